package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the device location model and the listeners of its changes.
 */
public class BSDeviceManager {
    private static BSDeviceManager instance;

    /** Holds 0,0 (no valid coordinates) until the device has been located. */
    private final BSDeviceLocationModel deviceLocation = new BSDeviceLocationModel(0.0, 0.0);
    private final List<BSDeviceManagerListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized BSDeviceManager getInstance() {
        if (instance == null)
            instance = new BSDeviceManager();
        return instance;
    }

    public void addDeviceChangeListener(BSDeviceManagerListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeDeviceChangeListener(BSDeviceManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the device location model.
     * Placeholder: there is no location provider yet, so the device is never located or
     * geocoded, the flags (update the position, geocode it, tell the listeners) are not acted on
     * and the model keeps its 0,0 coordinates.
     */
    public BSLocationModel getDeviceLocation(boolean updateLocation, boolean geocode, boolean notifyListeners) {
        return deviceLocation;
    }
}
