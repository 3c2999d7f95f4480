/*
 * Shows a map where the user pans a fixed center pointer to a spot, names it in a dialog, and
 * stores it as a location row through the content provider; the map then keeps a marker and a
 * range circle for each stored row. A cursor loader reads the rows, and each delivery refreshes a
 * slide-in list adapter and two id-keyed maps of markers and circles whose visibility follows each
 * row's running flag. The camera target is tracked in a shared center field that the add button,
 * the edit flow and search results all rely on. Editing is a mode: a list item enters it, the user
 * moves the map, and saving writes the row and replaces that row's marker. A preference listener
 * keeps circle radii and map type in step with settings, and a geocoder task turns search text
 * into at most four choices that move the camera.
 */
package com.elrivik.locationalarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivik.locationalarm.data.InfoProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapsActivity extends ActionBarActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Column order is fixed by index: showStartedMarkers reads 0 as id, 1 as name, 2 and 3 as
     * latitude and longitude, and 4 as the running flag, so reordering here changes what those
     * reads return.
     */
    private static final String[] LOCATION_COLUMNS={
      "location._id",
      "loc_name",
      "loc_lat",
      "loc_long",
      "is_running"
    };
    /**
     * Set to this activity in onCreate and held statically, so it is reachable from static code
     * after the first creation.
     */
    public static Context context;
    /**
     * Used as the circle radius, which the maps library takes in meters; derived by
     * Utility.stopLocRange from the "gps_range" preference string and recomputed on preference
     * change and whenever a circle is made.
     */
    private int stopRange;

    private GoogleApiClient mGoogleApiClient;

    private RelativeLayout savedLocContainer;
    private Button addMarkerNew,bar;
    private GoogleMap mMap;
    private LatLng center;
    private SearchView search;
    /**
     * Markers keyed by the row id string from column 0; startedLocCircle uses the same keys, and
     * every method here that adds or removes one does the same for the other, so both maps hold
     * the same key set.
     */
    private final HashMap<String,Marker> startedLocations = new HashMap<>();
    private final HashMap<String,Circle> startedLocCircle = new HashMap<>();
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * The location being edited while isEditing is true; its coordinates are overwritten with the
     * map center when the add button is pressed.
     */
    private AddLocationClass editLoc;
    private NewLocationAdapter savedLocAdapter;
    private ListView savedLocListView;
    /**
     * Last cursor delivered by the loader, kept so removeLocView can reapply running states
     * without waiting for a new load; null until the first delivery.
     */
    private Cursor loadedLocations;
    private final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private boolean misSearchView = false;
    private boolean misListView = false;

    /**
     * Guards onStart so the client is asked to connect only on the first start of this activity
     * instance.
     */
    private boolean isFirstTime = true;
    /**
     * True between editSavedLocation and either a saved edit (addEditMarker) or a back press; it
     * switches what the add button and the back key do.
     */
    private boolean isEditing = false;
    private static final int LOCATION_LOADER = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        /**
         * starting GoogleApiClient to get the location of the user
         */

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        try{
            // With readAgain false, the XML defaults are applied only the first time and never
            // over values already stored; any exception here is ignored and start-up continues.
            PreferenceManager.setDefaultValues(this,R.xml.pref_notification,false);
        }catch (Exception e){

        }

        context = this;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before any circle exists so circles made by the first loader delivery already use
        // the stored range; "500m" is the fallback when the key is absent.
        stopRange = Utility.stopLocRange(prefs.getString("gps_range", "500m"));


        // Held in a field because SharedPreferences keeps registered listeners only weakly; a
        // listener reachable from nothing else could be collected and stop firing.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefValue, String key) {
                if(key.equals("gps_range")){
                    // A range change updates both this activity's radius and LocationService's
                    // range, then resizes every circle already on the map so existing alarms show
                    // the new range at once.
                    stopRange = Utility.stopLocRange(prefs.getString("gps_range", "500m"));
                    LocationService.setStopRange(prefs.getString("gps_range", "500m"));
                    Utility.d("","*************** inside gpsrange "+stopRange);

                    for(String key1: startedLocCircle.keySet()){
                        startedLocCircle.get(key1).setRadius(stopRange);
                    }
                }
                Utility.d("","*************** inside prefchange " + key);
                // map_type true selects hybrid imagery, false the normal map, matching the check
                // in setUpMapIfNeeded.
                if(key.equals("map_type")){
                    if(prefValue.getBoolean("map_type", false))
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    else
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        addMarkerNew =(Button) findViewById(R.id.center_marker);
        bar = (Button) findViewById(R.id.add_al_bar);
        savedLocListView = (ListView) findViewById(R.id.saved_loc_list);
        // Results arrive later through onLoadFinished, which fills the adapter created just below
        // and the marker maps.
        getSupportLoaderManager().initLoader(LOCATION_LOADER, null, this);
        savedLocAdapter = new NewLocationAdapter(this,null,0);
        savedLocContainer =(RelativeLayout) findViewById(R.id.saved_loc_container);

        if(getSupportActionBar()!=null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor
                ("#ff009688")));

        // May leave mMap null if the map fragment has no map yet; onResume calls it again.
        setUpMapIfNeeded();

    }

    /**
     * For each row, a known id only gets its marker and circle shown or hidden by the running
     * flag; an unknown id first gets a marker titled from column 1 at the column 2/3 position plus
     * a range circle, then the same visibility rule. Rows that leave the cursor keep their markers
     * here; they go only through removeStoredMarker. An empty cursor does nothing, since
     * moveToFirst is false.
     */
    private void showStartedMarkers(Cursor startedLocation){

        if(startedLocation.moveToFirst()){
            do{
                if(startedLocations.containsKey(startedLocation.getString(0))){
                    // Only the exact string "1" counts as running; any other value hides both the
                    // marker and its circle.
                    if(startedLocation.getString(4).equals("1")){
                        startedLocations.get(startedLocation.getString(0)).setVisible(true);
                        startedLocCircle.get(startedLocation.getString(0)).setVisible(true);
                    }else{
                        startedLocations.get(startedLocation.getString(0)).setVisible(false);
                        startedLocCircle.get(startedLocation.getString(0)).setVisible(false);
                    }


                }else {

                    LatLng pos = new LatLng(startedLocation.getDouble(2),startedLocation.getDouble(3));

                    Marker started = mMap.addMarker(new MarkerOptions()
                            .position(pos)
                            .title(startedLocation.getString(1))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.saved_loc_marker)));

                    startedLocCircle.put(startedLocation.getString(0), addMarkerCircle(pos));
                    startedLocations.put(startedLocation.getString(0), started);

                    if (startedLocation.getString(4).equals("1")) {
                        startedLocations.get(startedLocation.getString(0)).setVisible(true);
                        startedLocCircle.get(startedLocation.getString(0)).setVisible(true);
                    } else {
                        startedLocations.get(startedLocation.getString(0)).setVisible(false);
                        startedLocCircle.get(startedLocation.getString(0)).setVisible(false);
                    }
                }
            }while(startedLocation.moveToNext());
        }
    }


    /**
     * Makes every marker visible, stopped ones included, while their circles keep their current
     * visibility; used when the saved-location list opens.
     */
    private void showAllStoredMarker(){
        for(Map.Entry<String,Marker> entry : startedLocations.entrySet()){
            entry.getValue().setVisible(true);
        }
    }


    /**
     * Removes both the map objects and the map entries for one id. The id must be present in both
     * maps; for a missing id get returns null and the remove call fails.
     */
    public void removeStoredMarker(String remId){
        startedLocations.get(remId).remove();
        startedLocCircle.get(remId).remove();
        startedLocations.remove(remId);
        startedLocCircle.remove(remId);
    }

    /**
     * Called after an edit is saved: the old marker and circle are dropped and new ones made at
     * the edited position with the edited name, then the screen leaves edit mode and reopens the
     * list. Visibility is not set from the running flag here; the next loader delivery or
     * removeLocView applies it.
     */
    public void addEditMarker(AddLocationClass locationClass){
        removeStoredMarker(locationClass.getId());

        LatLng pos = new LatLng( locationClass.getLatitude(),locationClass.getLongitude());
        Marker started = mMap.addMarker(new MarkerOptions()
                .position(pos)
                .title(locationClass.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.saved_loc_marker)));
        startedLocCircle.put(locationClass.getId(),addMarkerCircle(pos));
        startedLocations.put(locationClass.getId(), started);
        addMarkerInVisible();
        showLocView();
        isEditing = false;
        addMarkerNew.setText(getResources().getString(R.string.add_alarm_marker));
    }
    /**
     * Starts edit mode: the list closes, the center pointer and bar reappear, and the button label
     * changes so the next press opens the edit dialog at the map center instead of a new-location
     * dialog.
     */
    public void editSavedLocation(AddLocationClass locationClass){
        isEditing = true;
        editLoc = locationClass;
        removeLocView();
        addMarkerVisible();
        addMarkerNew.setText(getResources().getString(R.string.edit_alarm_marker));

    }



    @Override
    public void onBackPressed(){
        // Three states, checked in order: in edit mode with the list closed, back cancels the edit
        // and reopens the list; with the list open, back closes it and shows the add controls;
        // otherwise the activity handles back normally.
        if(isEditing && savedLocContainer.getVisibility() != View.VISIBLE) {
            showLocView();
            addMarkerInVisible();
            addMarkerNew.setText(getResources().getString(R.string.add_alarm_marker));
            isEditing = false;
        }else if( savedLocContainer.getVisibility() == View.VISIBLE){
            removeLocView();
            addMarkerVisible();
        }else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();

        // Restarting, not just initialising, reloads the rows each time the screen returns to the
        // foreground, so markers reflect rows changed while it was hidden.
        getSupportLoaderManager().restartLoader(LOCATION_LOADER, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // connect is called only on the first onStart of this instance; later starts after
        // onStop's disconnect do not call it here.
        if(isFirstTime) {
            isFirstTime = false;
            mGoogleApiClient.connect();
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

    }


    /**
     * getMap can return null when the map is not yet available; mMap then stays null and the next
     * call retries, so setUpMap runs once, on the call that first gets a map.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {

            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {

                if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("map_type", false))
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                else
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                mMap.getUiSettings().setMapToolbarEnabled(false);
                // Shows the device position layer; the position used to move the camera comes
                // separately from the fused provider in onConnected.
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);

                setUpMap();
            }
        }
    }

    private void setUpMap() {

       // center starts at the camera target and then follows each camera change, so it names the
       // point under the screen's fixed center pointer when a button is pressed.
       center = mMap.getCameraPosition().target;


        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                center = mMap.getCameraPosition().target;
            }
        });

        addMarkerNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In edit mode the edited location takes the current center as its new position
                // before the dialog shows it; otherwise a new-location dialog opens with an empty
                // name.
                if(isEditing) {
                    editLoc.setLatitude(center.latitude);
                    editLoc.setLongitude(center.longitude);
                    AddLocCustomDialog customDialog = new AddLocCustomDialog(MapsActivity.this,editLoc);
                    customDialog.show();

                } else{
                   addAlarmIntentView("");
                }

            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping the map while the list is open closes it, the same as the back key in
                // that state.
                if(savedLocContainer.getVisibility() == View.VISIBLE){
                    removeLocView();
                    addMarkerVisible();
                }
            }
        });
    }

    /**
     * Reads center at call time; center is null until setUpMap runs, and this is reached only
     * through the button listener installed there.
     */
    private void addAlarmIntentView(String locName){

       AddLocCustomDialog customDialog = new AddLocCustomDialog(this,center.latitude,center.longitude,
               locName);
        customDialog.show();

    }

    /**
     * Rereads the range preference each time, so a new circle matches the current setting even if
     * the listener has not run; it also refreshes stopRange. The fill is a translucent red given
     * in ARGB form, with a transparent outline.
     */
    private Circle addMarkerCircle(LatLng latLng){

        stopRange = Utility.stopLocRange(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("gps_range", "500m"));


        CircleOptions circleOptions = new CircleOptions()
                .center(latLng)
                .radius(stopRange)
                .fillColor(0x40FF0000)
                .strokeColor(Color.TRANSPARENT)
                .strokeWidth(2);
        return mMap.addCircle(circleOptions);
    }


    /**
     * addMarkerNew and bar change together in both helpers; visible means the user can drop an
     * alarm at the center.
     */
    private void addMarkerVisible(){
        addMarkerNew.setVisibility(View.VISIBLE);
        bar.setVisibility(View.VISIBLE);
    }
    private void addMarkerInVisible(){
        addMarkerNew.setVisibility(View.INVISIBLE);
        bar.setVisibility(View.INVISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.ab_loc_search);
        search = (SearchView) searchItem.getActionView();
        search.setSearchableInfo(manager.getSearchableInfo(getComponentName()));


        // Expanding the search hides the add controls, every other menu item and the list, so only
        // the search remains until it is closed.
        search.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMarkerInVisible();
                setItemsVisibility(menu,searchItem,false);
                removeLocView();
                misSearchView = true;
            }
        });


        search.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Returning false lets the SearchView collapse itself as usual.
                addMarkerVisible();
                setItemsVisibility(menu,searchItem,true);

                misSearchView = false;
                return false;
            }
        });

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Geocoding runs off the main thread in GetGeoLocation; clearing focus takes the
                // cursor out of the search field before the result dialog appears.
                new GetGeoLocation().execute(query);
                MapsActivity.this.search.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Typing does nothing; only submitted text is geocoded.
                return true;
            }
        });
        return true;
    }

    /**
     * Reference comparison keeps the search item itself visible so it can still be collapsed.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i=0; i<menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) item.setVisible(visible);
        }
    }

    /**
     * Shows a progress dialog, asks the platform Geocoder for at most four matches in the
     * background, then lists them as short text in a dialog; picking one moves the camera there.
     */
    private class GetGeoLocation extends AsyncTask<String,Void,List<Address>>{
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MapsActivity.this, "", "Searching Location ... ", true);
        }

        @Override
        protected List<Address> doInBackground(String ... locationName) {
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                // An IOException leaves addresses null, which onPostExecute treats like no match.
                addresses = geocoder.getFromLocationName(locationName[0], 4); // at most 4 results
            } catch (IOException e) {
                e.printStackTrace();
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(final List<Address> addresses) {

            progressDialog.dismiss();

            // Null (lookup failed) and empty (no match) both end in the toast.
            if (addresses!=null && addresses.size()!=0) {



                List<String> locResults = new ArrayList<>();
                int size = addresses.size();
                for (int i = 0; i < size; i++) {
                    Address address = addresses.get(i);
                    StringBuilder addressText = new StringBuilder();
                     // getMaxAddressLineIndex is -1 when the address has no lines, giving 0 lines;
                     // more than two are capped at 2. For lines "A" and "B", locality "C" and
                     // postal code "D", the text is "A, B, C D".
                     int addSize = address.getMaxAddressLineIndex() + 1;
                    if(addSize>1) addSize=2;

                    for(int m = 0;m<addSize;m++)
                        if(address.getAddressLine(m)!=null) addressText.append(address.getAddressLine(m)).append(", ");

                    if(address.getLocality()!=null) addressText.append(address.getLocality()).append(" ");
                    if(address.getPostalCode()!=null) addressText.append(address.getPostalCode());

                    locResults.add(addressText.toString() );

                }

                // keyList keeps the order of addresses, so a clicked position indexes the same
                // Address below.
                String[] keyList = locResults.toArray(new String[locResults.size()]);

                LayoutInflater inflater = (LayoutInflater)MapsActivity.this.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

                View customView = inflater.inflate(R.layout.custom_list_dialog,null,false);
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                builder.setView(customView);


                ListView list =(ListView) customView.findViewById(R.id.search_result_list);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(MapsActivity.this, R.layout.list_dialog_item_view,
                        R.id.list_item_text,keyList);
                list.setAdapter(adapter);

                final Dialog searchDialog = builder.create();


                     list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                        // position comes from the adapter over keyList, which matches addresses
                        // index for index.
                        LatLng selectedLatLng = new LatLng(addresses.get(position).getLatitude(), addresses.get(position).getLongitude());

                        onLocSearchSelected(selectedLatLng);

                        searchDialog.dismiss();

                        misSearchView = false;

                    }
                });
                searchDialog.show();

            }else {
                Toast.makeText(getBaseContext(), "No Location found",Toast.LENGTH_SHORT).show();
            }
        }


    }



    /**
     * Shows the add controls again so the user can drop an alarm at the found place; the camera
     * listener updates center as the camera moves to zoom 16 over one second.
     */
    private void onLocSearchSelected(LatLng selectedLocation){

        addMarkerVisible();
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, 16), 1000, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings returns true; the list item toggles the list and still falls through to the
        // superclass result.
        if (id == R.id.ab_settings) {
            Intent settingsIntent = new Intent();
            settingsIntent.setClass(getBaseContext(),SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        }

        if(id == R.id.ab_my_loc) {

            // Toggles between the open list and the add controls, so this item never leaves both
            // shown.
            if (savedLocContainer.getVisibility() == View.VISIBLE) {
                removeLocView();
                addMarkerVisible();
            } else {
                addMarkerInVisible();
                showLocView();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Moves the camera to a stored location with the same zoom and duration as a search result,
     * without changing list or marker state.
     */
    public void onItemClickLocation(AddLocationClass locDetail){

        LatLng latLng = new LatLng(locDetail.getLatitude(),locDetail.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16), 1000, null);
    }



    /**
     * Opening the list shows every stored marker and pads the bottom of the map by the container
     * height so map controls and the camera target stay above the list; if the container has not
     * been measured yet its height is 0 and no padding is added.
     */
    private void showLocView(){
        misListView = true;
        showAllStoredMarker();
        savedLocContainer.setVisibility(View.VISIBLE);
        Animation animSlideIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_in_anim);
        savedLocContainer.setAnimation(animSlideIn);
        savedLocListView.setEmptyView(findViewById(R.id.empty_loc));
        savedLocListView.setAdapter(savedLocAdapter);

        mMap.setPadding(0,0,0,savedLocContainer.getHeight());



    }
    private void removeLocView(){

        // showLocView made every marker visible, so closing the list reapplies each row's running
        // state from the last loaded cursor, once the loader has delivered one.
        if(loadedLocations!=null) showStartedMarkers(loadedLocations);
        Animation animSlideOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_out_anim);
        animSlideOut.setFillAfter(false);
        savedLocContainer.setVisibility(View.GONE);
        savedLocContainer.setAnimation(animSlideOut);
        misListView = false;

        // Padding is cleared so the full map area is usable again once the list is gone.
        mMap.setPadding(0,0,0,0);

    }






    /**
     * One dialog for both adding and editing: the four-argument constructor starts a new location,
     * the two-argument one edits an existing row and sets isEdit. It shows the name field and the
     * position formatted for display, and on confirm writes the row through the content provider.
     */
    public class AddLocCustomDialog extends Dialog {
        private Double mLat,mLng;
        private String mName,mId;
        private EditText locName;
        private boolean isStarted,isEdit;
        private AddLocationClass eLocation;



        public AddLocCustomDialog(Context context,Double lat,Double lng,String name) {
            super(context);
            mLat = lat;
            mLng = lng;
            mName = name;
        }
        /**
         * Copies id, position, name and running state from the edited location, and keeps the
         * object itself so its name can be updated and passed on after saving.
         */
        public AddLocCustomDialog(Context context,AddLocationClass editLocation){
            super(context);
            mLat = editLocation.getLatitude();
            mLng = editLocation.getLongitude();
            mName =editLocation.getName();
            mId = editLocation.getId();
            isStarted = editLocation.isStarted();
            eLocation = editLocation;
            isEdit = true;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.add_alarm_dialog);
            // Up to eight decimals with trailing zeros dropped; 12.3456789012 shows as
            // "12.3456789".
            DecimalFormat df = new DecimalFormat("###.########");
            locName = (EditText)findViewById(R.id.al_name);
            TextView tLat = (TextView)findViewById(R.id.l_lat);
            TextView tLng = (TextView)findViewById(R.id.l_lng);
            // mName is "" for a location started from the add button, so the field starts empty.
            locName.setText(mName.toString());
            tLat.setText(getContext().getString(R.string.loc_lat,df.format(mLat)));
            tLng.setText(getContext().getString(R.string.loc_lng, df.format(mLng)));

            Button addAlarm = (Button) findViewById(R.id.add_al);
            Button cancelAlarm =(Button) findViewById(R.id.cancel_al);

            addAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if(isEdit){
                        // An empty name is not saved; focus returns to the field and the dialog
                        // stays open.
                        if (locName.getText().toString().length() != 0) {
                            // The row keeps its stored running state; only name and position
                            // change.
                            ContentValues eventValues = new ContentValues();
                            eventValues.put("_id",mId);
                            eventValues.put("loc_name", locName.getText().toString());
                            eventValues.put("loc_lat", mLat);
                            eventValues.put("loc_long", mLng);
                            eventValues.put("is_running", isStarted);
                            getContext().getContentResolver().update(
                                    InfoProvider.LocationEntry.CONTENT_URI,
                                    eventValues,
                                    "_id=?",
                                    new String[]{mId}
                            );
                            eLocation.setName(locName.getText().toString());
                            // The map marker and the service get the renamed object only after the
                            // row is written.
                            addEditMarker(eLocation);
                            LocationService.getInstance().afterEditingLocation(eLocation);
                            dismiss();
                        }else {
                            locName.requestFocus();
                        }
                    }else {
                        // Only new locations need the GPS provider on; with it off nothing is
                        // stored and Utility.checkGPSStatus is called instead.
                        boolean statusOfGPS = ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))
                                .isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (statusOfGPS) {
                            if (locName.getText().toString().length() != 0) {

                                ContentValues eventValues = new ContentValues();
                                eventValues.put("loc_name", locName.getText().toString());
                                eventValues.put("loc_lat", mLat);
                                eventValues.put("loc_long", mLng);
                                // New locations start running, matching the true passed to
                                // AddLocationClass below.
                                eventValues.put("is_running", 1);

                                Uri rowUri = getContext().getContentResolver().insert(
                                        InfoProvider.LocationEntry.CONTENT_URI,
                                        eventValues
                                );
                                Utility.d("addLoc", "**************** inserted id is " + rowUri.getLastPathSegment());
                                // The new id is the last path segment of the URI the provider
                                // returns, so marker keys and the service use the same id as the
                                // stored row.
                                AddLocationClass addLocation = new AddLocationClass(rowUri.getLastPathSegment(),
                                        locName.getText().toString(),
                                        mLat,
                                        mLng,
                                        true);
                                // The service is started from here only when addStopLocation
                                // returns 0; any other result leaves it unstarted by this dialog.
                                if (LocationService.getInstance().addStopLocation(getContext().getApplicationContext()
                                        , addLocation) == 0) {
                                    Intent locService = new Intent();
                                    locService.setClass(getContext(), LocationService.class);
                                    getContext().startService(locService);
                                }

                                dismiss();
                            } else {
                                locName.requestFocus();
                            }
                        } else {
                            Utility.checkGPSStatus(getContext());

                        }
                    }
                }
            });

            cancelAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   dismiss();
                }
            });
        }

        /**
         * Only delegates to the superclass.
         */
        @Override
        public void setOnDismissListener(OnDismissListener listener) {

            super.setOnDismissListener(listener);
        }
    }






    //////////////////////////////////////////////GoogleApiClient callbacks /////////////////////////////////////




    @Override
    public void onConnected(Bundle bundle) {
        // The last known location can be null, for example with no recent fix; then center and the
        // camera are left as they are.
        Location location = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (location != null) {
            center =new LatLng(location.getLatitude() , location.getLongitude());
           addMarkerVisible();
            // Same zoom 16 and one-second animation as search results and list items.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 16), 1000, null);

        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once when the connection is suspended.
        mGoogleApiClient.connect();
    }

    /**
     * Failure is ignored; the map still works, but the camera is not moved to the user.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }




    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Running locations come first, then each group is ordered by name.
        String sortOrder = "is_running DESC, loc_name ASC";
        Uri locationsUri = InfoProvider.LocationEntry.buildCurrentUri();
        return new CursorLoader(this,
                locationsUri,
                LOCATION_COLUMNS,
                null,
                null,
                sortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The same cursor is shared by the list adapter, the marker refresh and later
        // removeLocView calls.
        savedLocAdapter.swapCursor(data);
        loadedLocations = data;
        showStartedMarkers(data);
        // showStartedMarkers just hid stopped markers, but an open list shows them all, so they
        // are made visible again to match showLocView.
        if(savedLocContainer.getVisibility() == View.VISIBLE) showAllStoredMarker();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the list; loadedLocations still refers to the last delivered
        // cursor.
        savedLocAdapter.swapCursor(null);
    }
}
