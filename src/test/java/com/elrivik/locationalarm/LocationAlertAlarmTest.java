/*
 * Checks the screen shown when a watched location is reached. It lists each reached location once,
 * marks its row stopped, drops it from the service's watch list, and vibrates until dismissed or
 * silenced. It also covers the missed-alarm path, where an unattended screen posts a notification
 * and closes after a timer, and the vibrate preference. Every test watches its locations through
 * AppTestSupport, and tearDown resets the service's static state.
 */
package com.elrivik.locationalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.elrivik.locationalarm.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationAlertAlarmTest {

    @After
    public void tearDown() throws Exception {
        resetService();
    }

    /** What LocationService sends when a location is reached. */
    private static Intent reached(String id, String name) {
        // Only the id and name vary between calls; the position extras are the same for every
        // location.
        return new Intent(app(), LocationAlertAlarm.class).putExtra("id", id).putExtra("locName", name)
                .putExtra("locLat", 59.91).putExtra("locLng", 10.75).putExtra("locStatus", true);
    }

    private static Vibrator vibrator() {
        return (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void showsEachReachedLocationOnceStopsItAndDismisses() throws Exception {
        String home = watch("Home", 59.91, 10.75);
        String work = watch("Work", 59.92, 10.76);
        ActivityController<LocationAlertAlarm> controller =
                Robolectric.buildActivity(LocationAlertAlarm.class, reached(home, "Home")).setup();
        LocationAlertAlarm alarm = controller.get();
        TextView desc = (TextView) alarm.findViewById(R.id.desc);
        assertEquals("You have reached Home\n", desc.getText().toString());
        // The alarm itself stops the reached location, both in its row and in the service's list,
        // which leaves only Work watched.
        assertEquals(0, (int) row(home).getAsInteger("is_running"));
        assertEquals(work, watched().get(0).getId());
        assertEquals(1, watched().size());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Read as a Vibrator pattern: wait 0 ms, vibrate 900 ms, pause 900 ms.
        assertArrayEquals(new long[]{0, 900, 900}, shadowOf(vibrator()).getPattern());

        // A second intent for an id already shown adds nothing, while a new id appends its own
        // line.
        controller.newIntent(reached(home, "Home"));
        assertEquals("You have reached Home\n", desc.getText().toString());
        controller.newIntent(reached(work, "Work"));
        assertEquals("You have reached Home\nYou have reached Work\n", desc.getText().toString());
        assertTrue(watched().isEmpty());

        // Dismiss both stops the vibration and finishes the screen.
        alarm.findViewById(R.id.dismiss).performClick();
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void volumeKeySilencesAndAMissedAlarmNotifiesAfter100SecondsUnlessDestroyed() throws Exception {
        String home = watch("Home", 59.91, 10.75);
        LocationAlertAlarm alarm = Robolectric.buildActivity(LocationAlertAlarm.class, reached(home, "Home"))
                .setup().get();
        // The volume key is consumed, since onKeyDown returns true, and it silences the alarm
        // without closing the screen.
        assertTrue(alarm.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(shadowOf(vibrator()).isVibrating());

        // Idling 99 seconds and then 2 more brackets the 100-second timer: the screen is still
        // open at 99 and has notified and is finishing by 101.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
        assertFalse(alarm.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Notification missed = shadowOf(notifications()).getNotification(146);
        assertEquals("Missed Location !!", shadowOf(missed).getContentTitle().toString());
        // The text is the reached names, each followed by a tab.
        assertEquals("Home\t", shadowOf(missed).getContentText().toString());
        assertTrue(alarm.isFinishing());

        // A screen destroyed without dismiss, as on rotation, leaves no timer behind.
        notifications().cancelAll();
        Robolectric.buildActivity(LocationAlertAlarm.class, reached(home, "Home")).setup().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
        // This holds only because cancelAll cleared the notification left by the first part of the
        // test.
        assertNull(shadowOf(notifications()).getNotification(146));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void doesNotVibrateWhenTheSettingsSayNo() throws Exception {
        // commit writes synchronously, so the setting is in place before the screen is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("alarm_vibrate", false).commit();
        String home = watch("Home", 59.91, 10.75);
        Robolectric.buildActivity(LocationAlertAlarm.class, reached(home, "Home")).setup();
        assertFalse(shadowOf(vibrator()).isVibrating());
    }
}
