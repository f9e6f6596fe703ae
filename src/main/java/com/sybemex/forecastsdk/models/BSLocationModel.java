package com.sybemex.forecastsdk.models;

import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.SimpleCompletionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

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
     * Looks up the timezone of the coordinates.
     * Placeholder: there is no timezone lookup service yet, so the timezone stays as it is.
     */
    public void geocodeTimezone() {
    }

    /** Looks up the timezone unless it is known to match the coordinates, then calls handler. */
    public void geocodeTimezoneIfNeed(SimpleCompletionHandler handler) {
        if (!timeZoneIsCorrect)
            geocodeTimezone();
        if (handler != null)
            handler.onSuccess();
    }

    /**
     * Whether alerts can be subscribed for this location.
     * Placeholder: the alerts server is not available yet, so no location can take alerts.
     */
    public boolean canBeSubscribedForAlert() {
        return false;
    }

    public boolean isRegisteredOnServer() {
        return registeredOnServer;
    }

    /**
     * Registers the location with the alerts server.
     * Placeholder: the alerts server is not available yet, so this always fails.
     */
    public void initOnServer(CompletionHandler handler) {
        handler.onFailure(new IllegalStateException("alerts server not available"));
    }

    /**
     * Sends the subscriptions to the alerts server.
     * Placeholder: the alerts server is not available yet, so this always fails.
     */
    public void updateSubscriptionsOnServer(CompletionHandler handler) {
        handler.onFailure(new IllegalStateException("alerts server not available"));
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
        JSONArray subscribedCodes = new JSONArray();
        for (BSSubscription subscription : subscriptions.values()) {
            if (subscription.subscribed)
                subscribedCodes.put(subscription.code);
        }
        json.put("subscribedCodes", subscribedCodes);
        return json;
    }
}
