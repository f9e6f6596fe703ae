package com.sybemex.forecastsdk.models;

/**
 * Told when a location's coordinates, name or timezone change.
 */
public interface BSCoreLocationModelListener {
    void locationChanged();

    void locationNameChanged();

    void didUpdateTimezone();
}
