/*
 * Drives LocationService with simulated GPS fixes. It checks that the service runs in the
 * foreground, changes its GPS request rate with distance to the watched location, and starts the
 * alarm screen once inside the range. It also checks that the service releases GPS and stops when
 * nothing is left to watch.
 */
package com.elrivik.locationalarm;

import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.elrivik.locationalarm.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @After
    public void tearDown() throws Exception {
        resetService();
    }

    private static LocationRequest request() {
        // Exactly one GPS request must exist, so each speed change has to replace the old request
        // rather than add another.
        List<LocationRequest> requests = shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        return requests.get(0);
    }

    private static void feed(double lat, double lng) {
        shadowOf(locationManager()).simulateLocation(fix(lat, lng));
        idle();
    }

    @Test
    public void watchesFixesSwitchesSpeedAndStartsTheAlarmInsideTheRange() throws Exception {
        String id = watch("Home", 59.91, 10.75);
        LocationService service = LocationService.getInstance();
        assertEquals(14, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(1000, request().getIntervalMillis());

        feed(59.917, 10.75); // about 780 m: near
        // 0.007 degrees of latitude is about 0.007 × 111 km, roughly 780 m. That is outside the
        // range but close enough for the 6-second rate.
        assertEquals(6000, request().getIntervalMillis());
        assertNull(shadowOf(app()).getNextStartedActivity());
        feed(59.96, 10.75); // about 5.6 km: far
        assertEquals(90000, request().getIntervalMillis());
        // Far mode also asks for updates only after 200 m of movement.
        assertEquals(200, request().getMinUpdateDistanceMeters(), 0);

        feed(59.9101, 10.75); // about 11 m: inside the 500 m range
        // Only this last fix, about 11 m away, starts an activity, and it carries the location's
        // id, name and position.
        Intent alarm = shadowOf(app()).getNextStartedActivity();
        assertEquals(LocationAlertAlarm.class.getName(), alarm.getComponent().getClassName());
        assertEquals(id, alarm.getStringExtra("id"));
        assertEquals("Home", alarm.getStringExtra("locName"));
        assertEquals(59.91, alarm.getDoubleExtra("locLat", 0), 0);
        assertEquals(10.75, alarm.getDoubleExtra("locLng", 0), 0);

        service.removeLocation(id);
        // Removing the only watched location stops the service and drops its GPS request.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
