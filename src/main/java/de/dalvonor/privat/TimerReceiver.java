/*
 * Turns a JSON list of reminders into alarms and posts a notification when each one fires.
 * schedule first cancels the previous alarms, then registers up to 60 future ones with request
 * codes from 4000 up, and stores how many it set in shared preferences. cancel reads that count
 * back to rebuild and cancel the same PendingIntents. When an alarm fires, onReceive posts a
 * notification on the reminder channel that opens MainActivity.
 */
package de.dalvonor.privat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lokale Erinnerungen ohne Internet. */
public final class TimerReceiver extends BroadcastReceiver {
    static final String CHANNEL = "zeitplan";
    static final String ACTION_OPEN = "de.dalvonor.privat.ZEITPLAN";
    private static final String PREFS = "timers";
    private static final int MAX = 60;
    /**
     * Offset for request codes: slot n uses BASE + n both for the alarm broadcast and as the
     * notification id.
     */
    private static final int BASE = 4000;

    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returns early when the channel already exists, so it is created once and later user
        // changes to it are kept.
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Zeitplan", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Erinnerungen von „Alles gleichzeitig fertig“");
        channel.enableVibration(true);
        // Alternating off and on times in milliseconds: no delay, then three 400 ms pulses with
        // 200 ms pauses.
        channel.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 400});
        manager.createNotificationChannel(channel);
    }

    static boolean notificationsAllowed(Context context) {
        // From Android 13 on, posting needs the runtime notification permission; below that only
        // the app-level switch is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    static boolean exactAllowed(Context context) {
        // Below Android 12, exact alarms need no special permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        return alarms != null && alarms.canScheduleExactAlarms();
    }

    private static PendingIntent pending(Context context, int index, Intent extras, int flags) {
        Intent intent = extras != null ? extras : new Intent(context, TimerReceiver.class);
        // Setting the component makes the intent match the one from schedule when cancel looks it
        // up by request code; extras play no part in that match.
        intent.setClass(context, TimerReceiver.class);
        return PendingIntent.getBroadcast(context, BASE + index, intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns how many alarms were set. If json cannot be parsed or an entry is not an object,
     * JSONException is thrown after the earlier alarms have already been cancelled; alarms set
     * before a bad entry stay set and counted, so cancel still clears them.
     */
    static int schedule(Context context, String json) throws JSONException {
        cancel(context);
        JSONArray timers = new JSONArray(json == null ? "[]" : json);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return 0;
        boolean exact = exactAllowed(context);
        long now = System.currentTimeMillis();
        int count = 0;
        // Slots are numbered by count, not by list index, so skipped entries leave no gaps. For
        // entries [past, future, future] the two alarms get request codes 4000 and 4001, and the
        // stored count is 2.
        for (int index = 0; index < timers.length() && count < MAX; index++) {
            JSONObject timer = timers.getJSONObject(index);
            long at = timer.optLong("at", 0);
            // Entries without "at" default to 0 and are skipped like past ones.
            if (at <= now) continue;
            String title = timer.optString("title", "Beispielherd");
            if (title.length() > 120) title = title.substring(0, 120);
            String text = timer.optString("text", "");
            if (text.length() > 400) text = text.substring(0, 400);
            PendingIntent intent = pending(context, count,
                    new Intent(context, TimerReceiver.class).putExtra("id", BASE + count)
                            .putExtra("title", title).putExtra("text", text),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
                else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
            } catch (SecurityException e) {
                // If the exact call is refused at run time, the reminder is still set as an
                // inexact alarm.
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
            }
            count++;
            // Stored after each alarm (cancel above stored 0) so that a later cancel, even in a new
            // process, knows how many request codes to clear.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("count", count).apply();
        }
        return count;
    }

    static void cancel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Negative stored values are clamped to 0, and the loop caps larger counts at MAX.
        int count = Math.max(prefs.getInt("count", 0), 0);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (int index = 0; index < Math.min(count, MAX); index++) {
            // With FLAG_NO_CREATE this returns null instead of creating a PendingIntent when none
            // exists for that request code.
            PendingIntent intent = pending(context, index, null, PendingIntent.FLAG_NO_CREATE);
            if (intent != null) {
                if (alarms != null) alarms.cancel(intent);
                intent.cancel();
            }
        }
        prefs.edit().putInt("count", 0).apply();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Also removes every notification the app is showing, not only reminders.
        if (manager != null) manager.cancelAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!notificationsAllowed(context)) return;
        ensureChannel(context);
        // The extra is BASE plus the slot, so each reminder gets its own notification and its own
        // content PendingIntent. FLAG_UPDATE_CURRENT refreshes one left over from an earlier alarm
        // in the same slot.
        int id = intent.getIntExtra("id", BASE);
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        if (title == null || title.isEmpty()) title = "Beispielherd";
        if (text == null) text = "";
        PendingIntent open = PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class).setAction(ACTION_OPEN)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF984A28)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setShowWhen(true).setAutoCancel(true)
                .setContentIntent(open).build();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // A SecurityException from notify is ignored, so that reminder is dropped without any
            // notice.
            try { manager.notify(id, notification); } catch (SecurityException ignored) {}
        }
    }
}
