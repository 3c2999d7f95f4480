/*
 * Wraps the Robolectric steps the app tests repeat, so each test reads as user actions. Rows go
 * straight through InfoProvider, location fixes are built for the shadow LocationManager, and a
 * service start the app asked for is turned into a running LocationService. The main looper only
 * advances when idle runs it, so helpers that trigger posted work call it themselves. await
 * alternates idle with real sleeps for work on loader threads. LocationService keeps static state,
 * which resetService must wipe after every test.
 */
package com.elrivik.locationalarm;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elrivik.locationalarm.data.InfoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Does Android's part for the tests: rows, fixes, started services, waiting for loaders. */
final class AppTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the loaders' background work has brought about the state. */
    static void await(Callable<Boolean> state) throws Exception {
        // Runs at most 500 rounds of 10 ms, about five seconds, before the final check fails the
        // test.
        for (int i = 0; i < 500 && !state.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(state.call());
    }

    static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static String addRow(String name, double lat, double lng, boolean running) {
        ContentValues values = new ContentValues();
        values.put("loc_name", name);
        values.put("loc_lat", lat);
        values.put("loc_long", lng);
        values.put("is_running", running ? 1 : 0);
        // The row id comes back as the last path segment of the returned uri.
        return app().getContentResolver().insert(InfoProvider.LocationEntry.CONTENT_URI, values)
                .getLastPathSegment();
    }

    /** The row with this id, or null when there is none. */
    static ContentValues row(String id) {
        // Rows are matched by _id only, since the provider ignores the uri's path.
        Cursor cursor = app().getContentResolver().query(InfoProvider.LocationEntry.CONTENT_URI,
                null, "_id=?", new String[]{id}, null);
        ContentValues values = null;
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        cursor.close();
        return values;
    }

    /** Android's part of startService: builds the service from the recorded intent. */
    static LocationService startRecordedService() {
        // Takes the oldest start request still recorded, so each call uses up one. Start id 1 and
        // flags 0 stand for a first, ordinary start.
        Intent intent = shadowOf(app()).getNextStartedService();
        LocationService service = Robolectric.buildService(LocationService.class, intent).create()
                .startCommand(0, 1).get();
        idle();
        return service;
    }

    /** A running location that the service watches, as the app leaves it after adding one. */
    static String watch(String name, double lat, double lng) {
        String id = addRow(name, lat, lng, true);
        LocationService.getInstance().addStopLocation(app(), new AddLocationClass(id, name, lat, lng, true));
        // Depends on addStopLocation having asked for the service to start, since that recorded
        // intent is the one that gets built.
        startRecordedService();
        return id;
    }

    static List<AddLocationClass> watched() throws Exception {
        // A null owner reads the static field.
        return field(LocationService.class, null, "stopLocations");
    }

    /** The service's list and range are static and outlive each test's application. */
    static void resetService() throws Exception {
        watched().clear();
        // Nulling the instance and zeroing the range keep one test's service from leaking into the
        // next.
        Field instance = LocationService.class.getDeclaredField("locationService");
        instance.setAccessible(true);
        instance.set(null, null);
        Field range = LocationService.class.getDeclaredField("stopRange");
        range.setAccessible(true);
        range.set(null, 0);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
