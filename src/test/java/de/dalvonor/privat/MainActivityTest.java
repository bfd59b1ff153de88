/*
 * Drives MainActivity under Robolectric and calls the bridge the way the page would: state saved
 * by one start and loaded by the next, refused licence keys and the free recipe limit, reminders
 * set and cleared, and the path from a fired alarm through its notification back to the activity.
 * The helpers web and bridge find the WebView in the content frame and fetch the object registered
 * under MainActivity.BRIDGE. Each start builds a new activity, so anything shared between starts
 * lives only in the database and the "lizenz" preferences of the one application context.
 */
package de.dalvonor.privat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Die Aufgaben der App, über MainActivity und die Brücke, die die Seite bekommt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setContentView(web) makes the WebView child 0 of the android.R.id.content frame, which is
     * why index 0 is taken.
     */
    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        // The cast holds because onCreate registers a new Bridge under this name with
        // addJavascriptInterface.
        return (MainActivity.Bridge) web(activity).getJavascriptInterface(MainActivity.BRIDGE);
    }

    /**
     * Runs a new MainActivity through setup on every call, so a second call sees only what the
     * first wrote to storage.
     */
    private static MainActivity.Bridge start() {
        return bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * For example, recipes(2) holds the names "Rezept 1" and "Rezept 2" plus an empty shopping
     * list; equal counts build equal strings, which the comparison after the second start relies
     * on.
     */
    private static String recipes(int count) throws JSONException {
        JSONArray recipes = new JSONArray();
        for (int i = 1; i <= count; i++) recipes.put(new JSONObject().put("name", "Rezept " + i));
        return new JSONObject().put("recipes", recipes).put("shopping", new JSONArray()).toString();
    }

    @Test
    public void startLoadsThePageWithBridgeChannelAndPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.PAGE, web(activity).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(TimerReceiver.CHANNEL));
        // This holds only when onCreate takes the TIRAMISU branch and finds notifications not yet
        // allowed.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recipesAndShoppingPersistAcrossStarts() {
        String state = "{\"recipes\":[{\"name\":\"Suppe\",\"text\":\"Lauch\"},{\"name\":\"Brot\"}],"
                + "\"shopping\":[{\"name\":\"Mehl\",\"done\":true}]}";
        assertTrue(start().save(state));
        MainActivity.Bridge again = start();
        assertEquals(state, again.load());
        // A state without a shopping list is refused, and the following load shows the saved state
        // unchanged.
        assertFalse(again.save("{\"recipes\":[]}"));
        assertEquals(state, again.load());
    }

    @Test
    public void badKeysAreNotKeptAndTheFreeVersionKeepsTen() throws JSONException {
        MainActivity.Bridge bridge = start();
        // An empty key is refused with its own message, before any format check.
        assertEquals("Bitte einen Lizenzschlüssel eingeben.", new JSONObject(bridge.license("")).getString("error"));
        JSONObject malformed = new JSONObject(bridge.license("HK1-ABCDE"));
        assertFalse(malformed.getBoolean("valid"));
        assertEquals("Der Schlüssel ist unvollständig. Bitte komplett einfügen.", malformed.getString("error"));
        // Only a valid result is written to the preferences, so neither refused key leaves a "key"
        // entry.
        assertFalse(context.getSharedPreferences("lizenz", Context.MODE_PRIVATE).contains("key"));
        assertFalse(new JSONObject(bridge.licenseState()).getBoolean("valid"));

        // Ten recipes pass, but eleven exceed LicenseVerifier.FREE_RECIPE_LIMIT without a valid
        // licence, so save returns false before reaching the database; this needs
        // BuildConfig.LICENSE_REQUIRED to be set.
        assertTrue(bridge.save(recipes(10)));
        assertFalse(bridge.save(recipes(11)));
        assertEquals(recipes(10), start().load());
    }

    @Test
    public void remindersAreSetAndCleared() throws JSONException {
        long now = System.currentTimeMillis();
        String timers = new JSONArray().put(new JSONObject().put("at", now + 3600000L).put("title", "Nudeln"))
                .put(new JSONObject().put("at", now - 3600000L).put("title", "vorbei"))
                .put(new JSONObject().put("at", now + 7200000L).put("title", "Soße")).toString();
        MainActivity.Bridge bridge = start();
        // The entry an hour in the past is skipped, so three entries give two alarms.
        assertEquals(2, bridge.schedule(timers));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // Unparsable input makes TimerReceiver.schedule throw JSONException, which the bridge
        // turns into -1.
        assertEquals(-1, bridge.schedule("kein JSON"));
        bridge.schedule(timers);
        // Scheduling again first, then cancelling, shows that cancel clears every alarm and not
        // just one.
        bridge.cancel();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void firedReminderOpensTheReminders() throws Exception {
        // Granted before the alarm fires, since the test expects a notification to be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        bridge(open.get()).schedule("[{\"at\":" + (System.currentTimeMillis() + 60000L)
                + ",\"title\":\"Kartoffeln abgießen\",\"text\":\"Topf 2\"}]");
        // Sends the alarm's PendingIntent by hand instead of waiting a minute; idling the main
        // looper then delivers the broadcast.
        shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(TimerReceiver.CHANNEL, notification.getChannelId());
        assertEquals("Kartoffeln abgießen", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TimerReceiver.ACTION_OPEN, tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // A cold start from the tap loads the page with #zeitplan, while the running activity only
        // evaluates zeitplan() without reloading, and setIntent keeps the tap as its current
        // intent.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(MainActivity.PAGE + "#zeitplan", web(fresh).getLastLoadedUrl());
        open.newIntent(tap);
        assertEquals("zeitplan()", web(open.get()).getLastEvaluatedJavascript());
        assertEquals(TimerReceiver.ACTION_OPEN, open.get().getIntent().getAction());
    }
}
