package com.sybemex.forecastsdk.interfaces;

import com.sybemex.forecastsdk.models.BSLocationModel;

import java.io.Serializable;

/**
 * Supplies the location models a forecast page shows. It is kept in the page's saved state, so
 * it must be Serializable.
 */
public interface BSLocationDataSource extends Serializable {
    BSLocationModel getDeviceLocation();

    BSLocationModel getLocationForId(String locationId);
}
