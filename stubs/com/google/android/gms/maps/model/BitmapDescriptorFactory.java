// Stand-in for Google Play services (not usable here).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    /**
     * The resource id is ignored here, while the real factory builds the icon from it.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
