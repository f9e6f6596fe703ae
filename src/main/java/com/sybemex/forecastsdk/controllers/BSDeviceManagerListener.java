package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;

/**
 * Told by BSDeviceManager when the device location has been geocoded. Override as needed.
 */
public class BSDeviceManagerListener {
    protected void currentLocationGeocoded(BSFavoriteLocationModel location, double accuracy) {
    }
}
