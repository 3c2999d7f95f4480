// Stand-in for Google Play services (not usable here): a marker the map keeps.
package com.google.android.gms.maps.model;

/**
 * Holds position and title; after remove, isVisible returns false; nothing drawn.
 */
public class Marker {
    private final LatLng position;
    private final String title;
    private boolean visible = true;
    private boolean removed;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible && !removed;
    }

    public void remove() {
        removed = true;
    }
}
