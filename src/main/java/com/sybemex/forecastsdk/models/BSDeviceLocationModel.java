package com.sybemex.forecastsdk.models;

/**
 * The location of the device.
 */
public class BSDeviceLocationModel extends BSLocationModel {
    public BSDeviceLocationModel(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
