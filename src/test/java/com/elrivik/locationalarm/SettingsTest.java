/*
 * Runs the map screen and the settings screen side by side under Robolectric, with one watched
 * location, and checks that each setting reaches the live map or what starts next. The range list
 * must resize that location's circle to each entry's metres, and a fix inside the last range must
 * start LocationAlertAlarm. The map_type checkbox must switch the map between hybrid and normal.
 * The help and about rows must open dialogs titled like their preferences.
 */
package com.elrivik.locationalarm;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static com.elrivik.locationalarm.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit runs this after the test whether it passes or fails, so resetService is also called
     * after a failed assertion.
     */
    @After
    public void tearDown() throws Exception {
        resetService();
    }

    @Test
    public void rangeAndMapTypeFollowTheSettingsAndHelpAndAboutOpen() throws Exception {
        // The returned id is the key under which this location's circle is found in the map
        // activity's startedLocCircle.
        final String id = watch("Home", 59.91, 10.75);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // The reference is taken once, so the checks below see entries put into this map but would
        // not see a map that replaced it.
        final Map<String, Circle> circles = field(MapsActivity.class, maps, "startedLocCircle");
        // The circle can appear after setup returns, so the test waits for it instead of checking
        // at once.
        await(() -> circles.containsKey(id));
        GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets work posted while the settings screen was created run before its preferences are
        // read.
        idle();
        ListPreference range = (ListPreference) settings.findPreference("gps_range");
        assertEquals("500m", range.getValue());
        // Entry i of gps_range must give metres[i]; for example, choosing the second entry value
        // must leave the circle at 500.
        int[] metres = {200, 500, 1000, 2000, 5000};
        for (int i = 0; i < metres.length; i++) {
            // No idle() follows, so the circle is expected to resize synchronously from the
            // preference change itself.
            range.setValue(range.getEntryValues()[i].toString());
            assertEquals(metres[i], circles.get(id).getRadius(), 0);
        }
        // The loop leaves the last entry, 5000 m, in force; 0.03 degrees of latitude × about 111
        // km ≈ 3.3 km lies inside it, so the alarm is expected.
        shadowOf(locationManager()).simulateLocation(fix(59.94, 10.75)); // about 3.3 km
        idle();
        // Read from the application rather than from either activity, so the alarm is found
        // whichever context started it.
        Intent alarm = shadowOf(app()).getNextStartedActivity();
        assertEquals(LocationAlertAlarm.class.getName(), alarm.getComponent().getClassName());

        CheckBoxPreference mapType = (CheckBoxPreference) settings.findPreference("map_type");
        mapType.setChecked(true);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        mapType.setChecked(false);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        ListView list = settings.getListView();
        for (String key : new String[]{"help", "about"}) {
            // The preference's order is used as its row in the list, which matches only while the
            // screen lists preferences flat in that order.
            list.performItemClick(null, settings.getPreferenceScreen().findPreference(key).getOrder(), 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The newest dialog is checked right after each click, so each row is matched against
            // its own dialog.
            assertEquals(settings.findPreference(key).getTitle(), shadowOf(dialog).getTitle());
        }
    }
}
