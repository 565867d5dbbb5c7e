/*
 * Immutable holder for a track's position and bounding box in JSON form. TrackPolylineJsonUtil
 * sets latitude and longitude from the first location point of the first segment, or 0.0 for both
 * when no such point exists.
 */
package com.draridor.track.internal.json.model;

public class Geo {

    private final double latitude;
    private final double longitude;
    private final GeoBounds bounds;

    public Geo(double latitude, double longitude, GeoBounds bounds) {
        this.latitude  = latitude;
        this.longitude = longitude;
        this.bounds    = bounds;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public GeoBounds getBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        return "Geo [latitude=" + latitude + ", longitude=" + longitude + ", bounds=" + bounds + "]";
    }
}
