/*
 * Holds one selected location id in a lazily created singleton: BSFavLocManager.alertTapped sets
 * it and the location screen reads it, with null meaning none selected.
 */
package com.sybemex.forecastsdk.controllers;

/**
 * Remembers which location the radar and alerts screens open on.
 */
public class BSActiveLocationManager {
    private static BSActiveLocationManager instance;

    private String selectedLocationId;

    public static synchronized BSActiveLocationManager getInstance() {
        if (instance == null)
            instance = new BSActiveLocationManager();
        return instance;
    }

    public void setSelectedLocation(String locationId) {
        this.selectedLocationId = locationId;
    }

    public String getSelectedLocation() {
        return selectedLocationId;
    }
}
