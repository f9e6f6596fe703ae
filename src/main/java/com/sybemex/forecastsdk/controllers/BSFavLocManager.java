package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favorite locations, kept in SharedPreferences as a JSON array. Before
 * BaronForecast has a context the list is kept in memory only.
 */
public class BSFavLocManager {
    private static final String PREFS_NAME = "BSFavoriteLocations";
    private static final String LOCATIONS_KEY = "locations";

    private static BSFavLocManager instance;

    private List<BSLocationModel> locations;
    /** Opens the alerts screen, which shows the active location; set by the app that shows it. */
    private Runnable alertsScreenOpener;

    public static synchronized BSFavLocManager getInstance() {
        if (instance == null)
            instance = new BSFavLocManager();
        return instance;
    }

    public void setAlertsScreenOpener(Runnable alertsScreenOpener) {
        this.alertsScreenOpener = alertsScreenOpener;
    }

    /** Makes the tapped location the active one and opens the alerts screen, which shows it. */
    public void alertTapped(BSLocationModel location) {
        BSActiveLocationManager.getInstance().setSelectedLocation(location != null ? location.getUuid() : null);
        Logger.iLog("BSFavLocManager", "alert tapped: " + (location != null ? location.getUuid() : null),
                BaronForecast.getInstance().getContext());
        if (alertsScreenOpener != null)
            alertsScreenOpener.run();
    }

    public synchronized BSLocationModel getLocationForId(String locationId) {
        for (BSLocationModel location : getLocations()) {
            if (location.getUuid().equals(locationId))
                return location;
        }
        return null;
    }

    /** Adds the location to the favorites, unless one with its uuid is there already. */
    public synchronized void addLocation(BSLocationModel location) {
        if (location == null || getLocationForId(location.getUuid()) != null)
            return;
        getLocations().add(location);
        store();
    }

    /** Stores the favorites again after one of them changed; other locations are ignored. */
    public synchronized void saveLocation(BSLocationModel location) {
        if (getLocations().contains(location))
            store();
    }

    /**
     * Removes the location from the favorites. Unless deleteLocalOnly is set, a location
     * registered with the alerts server is deleted there first; when that fails the handler gets
     * onFailure and nothing changes.
     */
    public void deleteLocation(BSLocationModel location, boolean deleteLocalOnly, CompletionHandler handler) {
        if (!deleteLocalOnly && location.isRegisteredOnServer()) {
            location.deleteOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    deleteLocation(location, true, handler);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    handler.onFailure(throwable);
                }
            });
            return;
        }
        synchronized (this) {
            if (getLocations().remove(location))
                store();
        }
        handler.onSuccess();
    }

    /** Sends the location's details to the alerts server, which takes a registration again as an update. */
    public void updateLocationOnServer(BSLocationModel location, CompletionHandler handler) {
        location.initOnServer(handler);
    }

    /** The saved locations, in the order they were added. */
    public synchronized List<BSLocationModel> getLocations() {
        if (locations == null) {
            locations = new ArrayList<>();
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                try {
                    JSONArray array = new JSONArray(prefs.getString(LOCATIONS_KEY, "[]"));
                    for (int i = 0; i < array.length(); i++)
                        locations.add(BSFavoriteLocationModel.fromJson(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Logger.eLog("BSFavLocManager", "stored locations unreadable: " + e, BaronForecast.getInstance().getContext());
                }
            }
        }
        return locations;
    }

    private void store() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return;
        try {
            JSONArray array = new JSONArray();
            for (BSLocationModel location : locations)
                array.put(location.toJson());
            prefs.edit().putString(LOCATIONS_KEY, array.toString()).apply();
        } catch (JSONException e) {
            Logger.eLog("BSFavLocManager", "locations not stored: " + e, BaronForecast.getInstance().getContext());
        }
    }

    private SharedPreferences getPrefs() {
        Context context = BaronForecast.getInstance().getContext();
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }
}
