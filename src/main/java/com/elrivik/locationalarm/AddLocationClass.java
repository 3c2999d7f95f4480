/*
 * Holds one saved location as a plain value passed between the map screen and the watching
 * service. The id is the row's _id as text and, like started, is fixed at construction. Name and
 * position can be changed in place, so a change of running state needs a new instance.
 */
package com.elrivik.locationalarm;

/**
 * One saved location: its row id, name, position and whether it is being watched.
 */
public class AddLocationClass {

    private final String id;
    private String name;
    private double latitude;
    private double longitude;
    private final boolean started;

    public AddLocationClass(String id, String name, double latitude, double longitude, boolean started) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.started = started;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isStarted() {
        return started;
    }
}
