/*
 * Checks TimerReceiver.schedule directly against Robolectric's AlarmManager: each call clears the
 * alarms of the call before, sets at most sixty, skips entries without "at", and throws on
 * unparsable input only after the old alarms are gone.
 */
package de.dalvonor.privat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Die Regeln von TimerReceiver.schedule. */
@RunWith(RobolectricTestRunner.class)
public class TimerReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test
    public void scheduleCapsAtSixtyAndSkipsEntriesWithoutTime() throws JSONException {
        // One entry without a time plus 61 timed ones, a minute apart: sixty come back, so the
        // untimed one is skipped and the 61st is over the cap.
        JSONArray timers = new JSONArray().put(new JSONObject().put("title", "ohne Zeit"));
        for (int i = 1; i <= 61; i++) {
            timers.put(new JSONObject().put("at", System.currentTimeMillis() + i * 60000L).put("title", "T" + i));
        }
        assertEquals(60, TimerReceiver.schedule(context, timers.toString()));
        assertEquals(60, alarms());
        // Only an untimed entry leaves zero alarms, so the sixty from the call before were
        // removed.
        assertEquals(0, TimerReceiver.schedule(context, "[{\"title\":\"ohne Zeit\"}]"));
        assertEquals(0, alarms());
    }

    @Test
    public void invalidJsonThrowsAfterTheOldAlarmsAreGone() throws JSONException {
        TimerReceiver.schedule(context, "[{\"at\":" + (System.currentTimeMillis() + 60000L) + "}]");
        assertEquals(1, alarms());
        // The JSONException comes after the clearing, which is why the one earlier alarm is gone
        // afterwards.
        assertThrows(JSONException.class, () -> TimerReceiver.schedule(context, "kein JSON"));
        assertEquals(0, alarms());
    }
}
