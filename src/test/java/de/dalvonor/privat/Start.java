/*
 * Starts MainActivity as the launcher would and prints what it set up instead of asserting
 * anything: the loaded page, the bridge, whether the reminder channel exists, the requested
 * permission, the stored state and the licence state. It is run alone with the command in the
 * class comment.
 */
package de.dalvonor.privat;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Startet die App wie der Launcher und zeigt, was sie anzeigt: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Seite: " + MainActivityTest.web(activity).getLastLoadedUrl());
        MainActivity.Bridge bridge = MainActivityTest.bridge(activity);
        System.out.println("Brücke: window." + MainActivity.BRIDGE + " = " + bridge);
        System.out.println("Kanal \"" + TimerReceiver.CHANNEL + "\" vorhanden: "
                + (activity.getSystemService(NotificationManager.class).getNotificationChannel(TimerReceiver.CHANNEL) != null));
        // There is a last requested permission only when onCreate asked for notifications.
        System.out.println("Angefragte Berechtigung: "
                + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // On a database with no saved state this prints an empty value.
        System.out.println("Zustand (load): " + bridge.load());
        System.out.println("Lizenz: " + bridge.licenseState());
    }
}
