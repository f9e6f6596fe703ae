package com.sybemex.forecastsdk.models;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.SimpleCompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A named location (favorite or device) with its address parts, its alert subscriptions and its
 * registration with the alerts server.
 */
public class BSLocationModel extends BSWeatherLocationModel {
    protected String uuid = UUID.randomUUID().toString();
    protected String actualName;
    protected String nickName;
    protected String state;
    protected String country;
    protected String city;
    protected String streetAddress;
    protected boolean timeZoneIsCorrect;
    protected boolean registeredOnServer;
    protected HashMap<String, BSSubscription> subscriptions = new HashMap<>();

    /** The country (as the platform's Geocoder names it) that the alerts server covers. */
    private static final String ALERTS_COUNTRY = "United States";

    public BSLocationModel(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public String getUuid() {
        return uuid;
    }

    /** Gives the location a new random uuid, e.g. after its server record was deleted. */
    public void setUuidToRandomDefault() {
        uuid = UUID.randomUUID().toString();
    }

    public void setCoordinate(LatLng coordinate) {
        latitude = coordinate.latitude;
        longitude = coordinate.longitude;
    }

    /** True for coordinates on the globe other than the 0,0 placeholder of a new location. */
    public boolean hasValidCoordinates() {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    public String getActualName() {
        return actualName;
    }

    public void setActualName(String actualName) {
        this.actualName = actualName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public void setTimeZoneIsCorrect(boolean timeZoneIsCorrect) {
        this.timeZoneIsCorrect = timeZoneIsCorrect;
    }

    /**
     * Looks up the timezone of the coordinates: the weather data service answers it with the
     * weather data, which a refresh sets (in the background).
     */
    public void geocodeTimezone() {
        refreshWeatherData(true);
    }

    /** Looks up the timezone unless it is known to match the coordinates, then calls handler. */
    public void geocodeTimezoneIfNeed(SimpleCompletionHandler handler) {
        if (!timeZoneIsCorrect)
            geocodeTimezone();
        if (handler != null)
            handler.onSuccess();
    }

    /** Whether alerts can be subscribed for this location: the alerts cover the United States. */
    public boolean canBeSubscribedForAlert() {
        return hasValidCoordinates() && ALERTS_COUNTRY.equals(country);
    }

    public boolean isRegisteredOnServer() {
        return registeredOnServer;
    }

    /** Registers the location (its name and coordinates) with the alerts server, or updates it there. */
    public void initOnServer(CompletionHandler handler) {
        try {
            JSONObject json = new JSONObject().put("name", nickName).put("latitude", latitude).put("longitude", longitude);
            callAlertsServer("POST", "", json.toString(), () -> registeredOnServer = true, handler);
        } catch (JSONException e) {
            handler.onFailure(e);
        }
    }

    /** Sends the alert codes the location is subscribed to to the alerts server. */
    public void updateSubscriptionsOnServer(CompletionHandler handler) {
        JSONArray codes = new JSONArray();
        for (BSSubscription subscription : subscriptions.values()) {
            if (subscription.subscribed)
                codes.put(subscription.code);
        }
        callAlertsServer("POST", "/subscriptions", codes.toString(), () -> { }, handler);
    }

    /** Removes the location (with its subscriptions) from the alerts server. */
    public void deleteOnServer(CompletionHandler handler) {
        callAlertsServer("DELETE", "", null, () -> registeredOnServer = false, handler);
    }

    /**
     * Sends the request to the location's address at the alerts server (in the background); on
     * the main thread then runs done and the handler's onSuccess, or the handler's onFailure.
     */
    private void callAlertsServer(String method, String path, String json, Runnable done, CompletionHandler handler) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        String url = BaronForecast.getInstance().getAlertsUrl() + uuid + path;
        new Thread(() -> {
            RequestBody body = json != null ? RequestBody.create(MediaType.parse("application/json"), json) : null;
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).method(method, body).build()).execute()) {
                if (!response.isSuccessful())
                    throw new IOException(url + ": " + response.code());
                mainHandler.post(() -> {
                    done.run();
                    handler.onSuccess();
                });
            } catch (IOException | RuntimeException e) {
                Logger.eLog("BSLocationModel", e.toString(), BaronForecast.getInstance().getContext());
                mainHandler.post(() -> handler.onFailure(e));
            }
        }).start();
    }

    public void setSubscriptionMap(HashMap<String, BSSubscription> subscriptions) {
        this.subscriptions = subscriptions != null ? subscriptions : new HashMap<>();
    }

    public void setSubscribedForCode(Boolean subscribed, String alertCode) {
        BSSubscription subscription = subscriptions.get(alertCode);
        if (subscription == null)
            subscriptions.put(alertCode, new BSSubscription(alertCode, Boolean.TRUE.equals(subscribed)));
        else
            subscription.subscribed = Boolean.TRUE.equals(subscribed);
    }

    /** Stores the location, if it is one of the favorites. */
    public void save() {
        BSFavLocManager.getInstance().saveLocation(this);
    }

    /** The stored form of this location, read back by BSFavoriteLocationModel.fromJson. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("timezone", timezone.getID());
        json.put("timeZoneIsCorrect", timeZoneIsCorrect);
        json.put("actualName", actualName);
        json.put("nickName", nickName);
        json.put("state", state);
        json.put("country", country);
        json.put("city", city);
        json.put("streetAddress", streetAddress);
        json.put("registeredOnServer", registeredOnServer);
        JSONArray subscribedCodes = new JSONArray();
        for (BSSubscription subscription : subscriptions.values()) {
            if (subscription.subscribed)
                subscribedCodes.put(subscription.code);
        }
        json.put("subscribedCodes", subscribedCodes);
        return json;
    }
}
