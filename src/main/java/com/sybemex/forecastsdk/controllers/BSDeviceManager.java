package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.calvabex.utils.LocationHelper;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the device location model and the listeners of its changes. The position comes from the
 * platform's last known location (with location permission), the name from the platform Geocoder.
 */
public class BSDeviceManager {
    private static BSDeviceManager instance;

    /** Holds 0,0 (no valid coordinates) until the device has been located. */
    private final BSDeviceLocationModel deviceLocation = new BSDeviceLocationModel(0.0, 0.0);
    private final List<BSDeviceManagerListener> listeners = new CopyOnWriteArrayList<>();
    private double accuracy;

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
     * Returns the device location model. updateLocation moves it to the device's last known
     * position; geocode then looks up its name in the background, and notifyListeners tells the
     * listeners (on the main thread) once the name is known. Without a context, permission or
     * known position the model keeps its coordinates.
     */
    public BSLocationModel getDeviceLocation(boolean updateLocation, boolean geocode, boolean notifyListeners) {
        Context context = BaronForecast.getInstance().getContext();
        if (context == null)
            return deviceLocation;
        if (updateLocation) {
            Location position = LocationHelper.getLastKnownLocation(context);
            if (position != null) {
                deviceLocation.setCoordinate(new LatLng(position.getLatitude(), position.getLongitude()));
                accuracy = position.getAccuracy();
            }
        }
        if (geocode && deviceLocation.hasValidCoordinates())
            new Thread(() -> geocode(context, notifyListeners)).start();
        return deviceLocation;
    }

    private void geocode(Context context, boolean notifyListeners) {
        double latitude = deviceLocation.getLatitude();
        double longitude = deviceLocation.getLongitude();
        List<Address> addresses;
        try {
            addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
        } catch (IOException | IllegalArgumentException e) {
            Logger.eLog("BSDeviceManager", "geocoding failed: " + e, context);
            return;
        }
        if (addresses == null || addresses.isEmpty())
            return;
        Address address = addresses.get(0);
        String state = Util.getStateAbr(address.getAdminArea());
        String name = address.getLocality() != null && state != null ? address.getLocality() + ", " + state
                : address.getLocality() != null ? address.getLocality() : state;
        BSFavoriteLocationModel geocoded = new BSFavoriteLocationModel(latitude, longitude);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (BSLocationModel location : new BSLocationModel[]{deviceLocation, geocoded}) {
                location.setActualName(name);
                location.setCity(address.getLocality());
                location.setState(state);
                location.setCountry(address.getCountryName());
            }
            if (notifyListeners) {
                for (BSDeviceManagerListener listener : listeners)
                    listener.currentLocationGeocoded(geocoded, accuracy);
            }
        });
    }
}
