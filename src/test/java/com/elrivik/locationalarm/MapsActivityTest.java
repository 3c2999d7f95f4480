/*
 * Exercises MapsActivity end to end on Robolectric. It covers markers and circles for each saved
 * row, the saved-locations list with its start, stop, edit, remove and navigate buttons, the
 * centre button's add and edit dialogs, and address search. Rows are written through InfoProvider
 * and reach the screen only when a loader reads again, so checks on markers or the list go through
 * await. The activity's private marker and circle maps, keyed by row id, are read by reflection.
 * The geocoder is replaced by HostGeocoder, whose static answer list tearDown empties along with
 * the service's state.
 */
package com.elrivik.locationalarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import static com.elrivik.locationalarm.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsActivityTest.HostGeocoder.class)
public class MapsActivityTest {

    private MapsActivity activity;
    private GoogleMap map;

    @After
    public void tearDown() throws Exception {
        resetService();
        // The geocoder's answer list is static, so it is emptied for the next test.
        HostGeocoder.addresses.clear();
    }

    private void open() {
        // setup runs create through resume, and idle then runs whatever the activity posted before
        // the map is fetched.
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        // getMap hands back the fragment's map directly, so tests can read and move its camera.
        map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private Map<String, Marker> markers() throws Exception {
        // Keyed by row id, with entries for stopped rows too, kept hidden.
        return field(MapsActivity.class, activity, "startedLocations");
    }

    private Map<String, Circle> circles() throws Exception {
        return field(MapsActivity.class, activity, "startedLocCircle");
    }

    private ListView openList(final int rows) throws Exception {
        // The menu item shows the list, and the wait covers the loader filling the adapter with
        // exactly rows entries.
        shadowOf(activity).clickMenuItem(R.id.ab_my_loc);
        final ListView list = (ListView) activity.findViewById(R.id.saved_loc_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static View listRow(ListView list, int position, int view) {
        // Inflates a fresh row for position, so clicks reach the handlers the adapter binds for
        // that row.
        return list.getAdapter().getView(position, null, list).findViewById(view);
    }

    private int containerVisibility() {
        return activity.findViewById(R.id.saved_loc_container).getVisibility();
    }

    private Dialog clickCentre() {
        activity.findViewById(R.id.center_marker).performClick();
        // The dialog is taken from the shadow's record of the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    @Test
    public void opensAtLastLocationWithRunningLocationsShown() throws Exception {
        String home = addRow("Home", 59.91, 10.75, true);
        String gym = addRow("Gym", 59.95, 10.70, false);
        // Setting map_type to true selects the hybrid map type.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("map_type", true).commit();
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(59.9139, 10.7522));
        open();
        // Both rows get a marker, whether running or not.
        await(() -> markers().size() == 2);

        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(59.9139, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(10.7522, map.getCameraPosition().target.longitude, 1e-9);
        assertTrue(markers().get(home).isVisible());
        assertTrue(circles().get(home).isVisible());
        // Circle radius is in metres, 500 here.
        assertEquals(500, circles().get(home).getRadius(), 0);
        assertEquals("Home", markers().get(home).getTitle());
        // The stopped row's marker and circle exist but stay hidden.
        assertFalse(markers().get(gym).isVisible());
        assertFalse(circles().get(gym).isVisible());
    }

    @Test
    public void searchBeforeTheFirstLoadKeepsTheMapGoing() throws Exception {
        String home = addRow("Home", 1, 2, true);
        // Five waiting tasks fill the loaders' pool, so the first cursor comes only when let go.
        CountDownLatch held = new CountDownLatch(1);
        // Read from the support library's loader task class, so holding its workers delays every
        // loader.
        Executor loaders = field(Class.forName("android.support.v4.content.ModernAsyncTask"), null,
                "THREAD_POOL_EXECUTOR");
        for (int i = 0; i < 5; i++) {
            loaders.execute(() -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        try {
            open();
            // Still empty, because no cursor has arrived yet.
            assertTrue(markers().isEmpty());
            ((SearchView) activity.findViewById(R.id.ab_loc_search)).setIconified(false);
            // Expanding the search keeps the list hidden even though no cursor has arrived yet.
            assertEquals(View.GONE, containerVisibility());
        } finally {
            // Released in finally, so a failed assertion cannot leave the shared pool blocked for
            // later tests.
            held.countDown();
        }
        // Once the pool is let go, the first cursor still draws the running row's marker.
        await(() -> markers().containsKey(home) && markers().get(home).isVisible());
    }

    @Test
    public void addsARunningAlarmAtTheCentreAndStartsTheService() throws Exception {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(59.9139, 10.7522));
        open();
        Dialog dialog = clickCentre();
        // The dialog shows the map centre, taken from the last known fix.
        assertEquals("Latitude: 59.9139", text(dialog, R.id.l_lat));
        assertEquals("Longitude: 10.7522", text(dialog, R.id.l_lng));
        ((EditText) dialog.findViewById(R.id.al_name)).setText("Office");
        dialog.findViewById(R.id.add_al).performClick();

        // Adding closes the dialog, stores a running row, watches it and asks for LocationService
        // to start.
        assertFalse(dialog.isShowing());
        String id = watched().get(0).getId();
        ContentValues row = row(id);
        assertEquals("Office", row.getAsString("loc_name"));
        assertEquals(59.9139, row.getAsDouble("loc_lat"), 1e-9);
        assertEquals(1, (int) row.getAsInteger("is_running"));
        assertEquals(LocationService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The marker appears only after the insert's change notice makes the loader read again.
        await(() -> markers().containsKey(id) && markers().get(id).isVisible());
    }

    @Test
    public void addStoresNothingWithoutANameOrWithGpsOff() throws Exception {
        open();
        Dialog dialog = clickCentre();
        // With no name, add keeps the dialog open and stores nothing.
        dialog.findViewById(R.id.add_al).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(watched().isEmpty());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ((EditText) dialog.findViewById(R.id.al_name)).setText("Office");
        // With a name but GPS off, the GPS prompt appears instead of a save.
        dialog.findViewById(R.id.add_al).performClick();
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gps_off), shadowOf(gpsOff).getMessage().toString());
        gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(watched().isEmpty());
        // A fresh table's first AUTOINCREMENT id is 1, so the absence of row 1 means nothing was
        // ever inserted.
        assertNull(row("1"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void savedListSortsRunningFirstCentresOnANameAndCloses() throws Exception {
        open();
        ListView list = openList(0);
        assertEquals(View.VISIBLE, containerVisibility());
        // An empty list shows the empty_loc view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_loc).getVisibility());

        addRow("Zed", 1, 2, true);
        addRow("Alpha", 3, 4, false);
        addRow("Beta", 5, 6, true);
        // Rows inserted while the list is open arrive through the cursor's change notice.
        await(() -> list.getAdapter().getCount() == 3);
        List<String> names = new ArrayList<>();
        // Column 1 is loc_name in the table's column order.
        for (int i = 0; i < 3; i++) names.add(((Cursor) list.getAdapter().getItem(i)).getString(1));
        // Running rows come before stopped ones.
        assertEquals(java.util.Arrays.asList("Beta", "Zed", "Alpha"), names);

        // Row 1 is Zed at (1, 2), so tapping its name centres the map there.
        listRow(list, 1, R.id.s_loc_name).performClick();
        assertEquals(1, map.getCameraPosition().target.latitude, 0);
        assertEquals(2, map.getCameraPosition().target.longitude, 0);

        // A tap on the map closes the list, the menu item reopens it, and Back closes it again
        // without finishing the activity.
        activity.getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
        assertEquals(View.GONE, containerVisibility());
        shadowOf(activity).clickMenuItem(R.id.ab_my_loc);
        assertEquals(View.VISIBLE, containerVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, containerVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startAndStopFromTheListFlipTheRowAndTheService() throws Exception {
        String id = addRow("Work", 5, 6, false);
        open();
        ListView list = openList(1);
        listRow(list, 0, R.id.start_stop).performClick();
        assertEquals(1, (int) row(id).getAsInteger("is_running"));
        assertEquals(id, watched().get(0).getId());
        // Builds the service the start click asked for, so its later stop can be seen.
        LocationService service = startRecordedService();

        // Waits for the list's cursor to show column 4, is_running, as 1, so the next click acts
        // as stop.
        await(() -> "1".equals(((Cursor) list.getAdapter().getItem(0)).getString(4)));
        listRow(list, 0, R.id.start_stop).performClick();
        assertEquals(0, (int) row(id).getAsInteger("is_running"));
        assertTrue(watched().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void editMovesTheAlarmToTheNewCentre() throws Exception {
        String id = watch("Gym", 5, 6);
        open();
        ListView list = openList(1);
        listRow(list, 0, R.id.edit_loc).performClick();
        Button centre = (Button) activity.findViewById(R.id.center_marker);
        // Edit mode relabels the centre button and moves the camera to the row.
        assertEquals(activity.getString(R.string.edit_alarm_marker), centre.getText().toString());
        assertEquals(5, map.getCameraPosition().target.latitude, 0);

        // A zero duration moves the camera at once.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(7, 8), 16), 0, null);
        Dialog dialog = clickCentre();
        assertEquals("Gym", text(dialog, R.id.al_name));
        // The dialog is filled with the old name and the new centre, and the latitude prints as 7,
        // not 7.0.
        assertEquals("Latitude: 7", text(dialog, R.id.l_lat));
        ((EditText) dialog.findViewById(R.id.al_name)).setText("New gym");
        dialog.findViewById(R.id.add_al).performClick();

        // Saving rewrites the row, moves the marker and circle, updates the watched entry, keeps
        // it running and leaves edit mode.
        ContentValues row = row(id);
        assertEquals("New gym", row.getAsString("loc_name"));
        assertEquals(7, row.getAsDouble("loc_lat"), 0);
        assertEquals(8, row.getAsDouble("loc_long"), 0);
        assertEquals(1, (int) row.getAsInteger("is_running"));
        assertEquals(7, markers().get(id).getPosition().latitude, 0);
        assertEquals(8, circles().get(id).getCenter().longitude, 0);
        assertEquals(7, watched().get(0).getLatitude(), 0);
        assertEquals("New gym", watched().get(0).getName());
        assertEquals(activity.getString(R.string.add_alarm_marker), centre.getText().toString());
    }

    @Test
    public void backCancelsEditMode() throws Exception {
        addRow("Gym", 5, 6, true);
        open();
        ListView list = openList(1);
        listRow(list, 0, R.id.edit_loc).performClick();
        // Edit hides the list, and Back leaves edit mode, restores the add label and brings the
        // list back.
        assertEquals(View.GONE, containerVisibility());
        activity.onBackPressed();
        Button centre = (Button) activity.findViewById(R.id.center_marker);
        assertEquals(activity.getString(R.string.add_alarm_marker), centre.getText().toString());
        assertEquals(View.VISIBLE, containerVisibility());
        clickCentre();
        // A fresh add dialog starts with an empty name, not the name from the edit.
        assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.al_name));
    }

    @Test
    public void removeDropsMarkerCircleRowAndWatch() throws Exception {
        String id = watch("Gym", 5, 6);
        open();
        ListView list = openList(1);
        // Kept before the click, because remove drops them from the maps.
        Marker marker = markers().get(id);
        Circle circle = circles().get(id);
        listRow(list, 0, R.id.remove).performClick();
        assertFalse(marker.isVisible());
        assertFalse(circle.isVisible());
        assertFalse(markers().containsKey(id));
        assertNull(row(id));
        assertTrue(watched().isEmpty());
        // The list shrinks once the delete's change notice has been read again.
        await(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void navigateSendsTheNavigationIntent() throws Exception {
        addRow("Gym", 5.5, 6.25, false);
        open();
        listRow(openList(1), 0, R.id.navigate_loc).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // 5.5 and 6.25 are exact in binary, so the printed coordinates are exact too.
        assertEquals("google.navigation:q=5.5,6.25", intent.getData().toString());
    }

    @Test
    public void searchListsGeocoderResultsAndMovesToThePickedOne() throws Exception {
        // Five answers are ready, one more than the screen lists.
        for (int i = 0; i < 5; i++) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Street " + i);
            address.setLocality("Oslo");
            address.setLatitude(60 + i);
            address.setLongitude(10 + i);
            HostGeocoder.addresses.add(address);
        }
        open();
        SearchView search = (SearchView) activity.findViewById(R.id.ab_loc_search);
        search.setQuery("street", true);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.search_result_list) != null);
        ListView results = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.search_result_list);
        // HostGeocoder honours maxResults, so four rows means the screen asks for at most four.
        assertEquals(4, results.getAdapter().getCount());
        // Each row is the address line, a comma, the locality and a trailing space.
        assertEquals("Street 1, Oslo ", results.getAdapter().getItem(1));
        shadowOf(results).performItemClick(2);
        // Item 2 is Street 2 at (62, 12).
        assertEquals(62, map.getCameraPosition().target.latitude, 0);
        assertEquals(12, map.getCameraPosition().target.longitude, 0);

        HostGeocoder.addresses.clear();
        search.setQuery("nowhere", true);
        // With no answers, a toast reports that nothing was found.
        await(() -> "No Location found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The host's geocoder, answering with the addresses that a test gives it. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Copies the first maxResults addresses, so the screen never holds the shared static
            // list.
            return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
        }
    }
}
