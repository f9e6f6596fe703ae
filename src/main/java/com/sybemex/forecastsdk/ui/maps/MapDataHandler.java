package com.sybemex.forecastsdk.ui.maps;

/**
 * Hands the place picked on the map screen to the add/edit location screen. didUpdate() is
 * true from a pick until reset().
 */
public class MapDataHandler {
    private static MapDataHandler instance;

    private boolean updated;
    private double latitude;
    private double longitude;
    private String address = "";

    public static synchronized MapDataHandler getInstance() {
        if (instance == null)
            instance = new MapDataHandler();
        return instance;
    }

    public boolean didUpdate() {
        return updated;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public void reset() {
        updated = false;
        latitude = 0;
        longitude = 0;
        address = "";
    }
}
