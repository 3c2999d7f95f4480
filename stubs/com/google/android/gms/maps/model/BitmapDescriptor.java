// Stand-in for Google Play services (not usable here): an icon, not drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
