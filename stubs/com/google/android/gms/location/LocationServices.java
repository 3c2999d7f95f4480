// Stand-in for Google Play services (not usable here): fused location handed on to Android's
// LocationManager (GPS provider) of the client's context.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        /**
         * Returns void here, while the real method returns a PendingResult for the request's
         * status.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener handOn = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, handOn);
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                    request.smallestDisplacement, handOn, Looper.getMainLooper());
        }

        /**
         * Also void here instead of returning a PendingResult.
         */
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener handOn = listeners.remove(listener);
            if (handOn != null) manager(client).removeUpdates(handOn);
        }
    }
}
