package com.sybemex.forecastsdk.models;

/**
 * An app-wide map centre and zoom that takes precedence over the saved map position.
 */
public class DefaultMapCoordinate {
    private final double latitude;
    private final double longitude;
    private final float zoom;

    public DefaultMapCoordinate(double latitude, double longitude, float zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getZoom() {
        return zoom;
    }
}
