/*
 * Foreground service that watches the saved locations marked running and launches
 * LocationAlertAlarm when the device comes within range of one. Locations sit in a static list
 * shared with the adapter and the alarm screen through getInstance. Adding, editing or removing a
 * location updates that list, and the service stops itself when the list becomes empty. Each fused
 * location fix is checked against every watched location: inside the range starts the alarm,
 * within 1000 m beyond it switches to fast updates, and otherwise updates slow down. The isFast
 * and isSlow flags make a request re-register only when the mode actually changes.
 */
package com.elrivik.locationalarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final int ONGOING_NOTIFICATION_ID = 14;
    /**
     * Static, so the list is shared by every caller of getInstance and the running service; it
     * holds the locations currently being watched.
     */
    private static final List<AddLocationClass> stopLocations = new ArrayList<AddLocationClass>();
    /**
     * Set by the constructor, so once the system creates the service, getInstance and setStopRange
     * reach that instance.
     */
    private static LocationService locationService = null;
    private static final String TAG = "LocService";
    /**
     * Alarm radius compared against distanceTo results in metres; 0 means it has not yet been
     * loaded from the gps_range preference (see addStopLocation).
     */
    private static int stopRange = 0;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Record which request mode is registered; each reRegister method returns without
     * re-requesting when its own mode is already active.
     */
    private boolean isFast = false;
    private boolean isSlow = false;

    public LocationService() {
        locationService = this;
    }

    public static LocationService getInstance() {
        if (locationService == null) {
            locationService = new LocationService();
        }
        return locationService;
    }

    /**
     * Converts the range preference string through Utility.stopLocRange; with at least one
     * location watched it also switches to fast updates so the new radius is checked soon.
     */
    public static void setStopRange(String range) {
        stopRange = Utility.stopLocRange(range);
        Utility.d(TAG, "******************* is it coming here: " + range);
        if (stopLocations.size() >= 1) {
            locationService.reRegisterNearLocUpdates();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The first request polls every 1 s so a fix arrives quickly; the first onLocationChanged
        // then swaps it for the near or far request.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000 * 1);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

        // Tapping the ongoing notification opens MapsActivity with its parent back stack built by
        // TaskStackBuilder.
        Intent notificationIntent = new Intent(getApplicationContext(), MapsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MapsActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle("Location Alarm")
                .setContentText("")
                .setContentIntent(notificationPendingIntent);
        Notification notification = builder.build();
        // Foreground status is taken only after the client connects, so a failed connection leaves
        // the service without the ongoing notification.
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting makes onConnected run again, which re-requests updates and re-posts the
        // foreground notification.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Utility.d(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it; it is
        // started again from the adapter when the first location is added.
        return Service.START_NOT_STICKY;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than an activity. It fires again on every fix inside the range until the
     * alarm screen removes this id.
     */
    private void startLocationAlarm(AddLocationClass location) {
        Utility.d(TAG, "******************* calling alarm: ");
        Intent startAlarm = new Intent(getBaseContext(), LocationAlertAlarm.class);
        startAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startAlarm.putExtra("id", location.getId());
        startAlarm.putExtra("locName", location.getName());
        startAlarm.putExtra("locLat", location.getLatitude());
        startAlarm.putExtra("locLng", location.getLongitude());
        startAlarm.putExtra("locStatus", location.isStarted());
        getApplication().startActivity(startAlarm);
    }

    /**
     * Removes the first entry whose id matches case-insensitively; an unknown id changes nothing.
     * Emptying the list calls stopAll, which drops the notification, stops GPS updates and stops
     * the service.
     */
    public void removeLocation(String id) {
        int remItemLoc = -1;
        if (stopLocations != null) {
            final int size = stopLocations.size();
            for (int i = 0; i < size; i++) {
                if (stopLocations.get(i).getId().equalsIgnoreCase(id)) {
                    remItemLoc = i;
                    Utility.d("REmove", "***********removed location  " + i);
                    break;
                }
            }
            if (remItemLoc != -1) {
                stopLocations.remove(remItemLoc);
                if (stopLocations.size() == 0) {
                    stopAll();
                }
            }
        }
    }

    /**
     * Only acts when some location is watched: replaces the entry with the same id, or appends the
     * edited one when no id matches, then switches to fast updates so the new coordinates are
     * checked soon.
     */
    public void afterEditingLocation(AddLocationClass addLocation) {
        int remItemLoc = -1;
        if (stopLocations != null) {
            if (stopLocations.size() != 0) {
                final int size = stopLocations.size();
                for (int i = 0; i < size; i++) {
                    if (stopLocations.get(i).getId().equalsIgnoreCase(addLocation.getId())) {
                        remItemLoc = i;
                        Utility.d("REmove", "***********changed loc after editing " + i);
                        break;
                    }
                }
                if (remItemLoc != -1) {
                    stopLocations.remove(remItemLoc);
                }
                stopLocations.add(addLocation);
                reRegisterNearLocUpdates();
            }
        }
    }

    /**
     * Returns the list size before adding; the adapter starts the service only when this is 0. For
     * example, the first location returns 0 and the second returns 1 and switches to fast updates.
     * The range is loaded from gps_range (default "500m") on first use.
     */
    public int addStopLocation(Context cxt, AddLocationClass addLocation) {
        int result = stopLocations.size();
        if (result >= 1) {
            reRegisterNearLocUpdates();
        }
        if (stopRange == 0) {
            setStopRange(PreferenceManager.getDefaultSharedPreferences(cxt).getString("gps_range", "500m"));
        }
        stopLocations.add(addLocation);
        return result;
    }

    @Override
    public void onLocationChanged(Location location) {
        boolean isNear = false;

        // With a range of 500: a distance of 1200 sets isNear (500 < 1200 < 1500), 300 starts the
        // alarm, and 1600 does neither. A distance of exactly 500 matches neither branch.
        for (AddLocationClass stopLocation : stopLocations) {
            if (stopLocation != null) {
                Location sLocation = new Location(stopLocation.getName() + stopLocation.getId());
                sLocation.setLatitude(stopLocation.getLatitude());
                sLocation.setLongitude(stopLocation.getLongitude());

                float distance = location.distanceTo(sLocation);
                if ((stopRange + 1000 > distance) && (distance > stopRange)) {
                    isNear = true;
                } else if (distance < stopRange) {
                    startLocationAlarm(stopLocation);
                }
            }
            Utility.d("loc", "******************* Accuracy: " + location.getAccuracy() + " and speed is: " + location.getSpeed() + " Provider: " + location.getProvider());
        }

        // Any one location in the near band selects fast updates; otherwise, including when every
        // location is inside the alarm range, updates slow down.
        if (isNear) {
            reRegisterNearLocUpdates();
        } else {
            reRegisterFarLocUpdates();
        }
    }

    /**
     * Slow mode polls every 90 s (at most every 40 s) and only after 200 m of movement. Requesting
     * again with the same listener replaces the earlier request.
     */
    private void reRegisterFarLocUpdates() {
        if (!isSlow) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(90 * 1000);
            mLocationRequest.setFastestInterval(40 * 1000);
            mLocationRequest.setSmallestDisplacement(200);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);

            isSlow = true;
            isFast = false;
        }
    }

    /**
     * Fast mode polls every 6 s (at most every 4 s) with no minimum movement, so crossing into the
     * range is noticed quickly.
     */
    private void reRegisterNearLocUpdates() {
        if (!isFast) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mLocationRequest.setInterval(1000 * 6);
            mLocationRequest.setFastestInterval(1000 * 4);
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
            Utility.d("loc", "******************* near: ");
            isFast = true;
            isSlow = false;
        }
    }

    /**
     * Does the same steps as stopService; it runs when the last watched location is removed.
     */
    private void stopAll() {
        stopForeground(true);
        stopUsingGPS();
        Utility.d(TAG, "******************* in stopservice method");
        stopSelf();
    }

    @Override
    public boolean stopService(Intent name) {
        stopForeground(true);
        stopUsingGPS();
        Utility.d(TAG, "******************* in stopservice method");
        stopSelf();
        return true;
    }

    private void stopUsingGPS() {
        Utility.d("service", "in stopgps method");
        // Updates are removed only while connected, because removeLocationUpdates needs a
        // connected client.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }
}
