// Stand-in for Google Play services (not usable here): a range circle the map keeps.
package com.google.android.gms.maps.model;

/**
 * Holds centre and radius; after remove, isVisible returns false. Nothing is drawn.
 */
public class Circle {
    private final LatLng center;
    private double radius;
    private boolean visible = true;
    private boolean removed;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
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
