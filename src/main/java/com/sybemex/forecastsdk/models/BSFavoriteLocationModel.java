/*
 * Rebuilds a saved location from the JSON that BSFavLocManager stores, key by key, so that a
 * missing key keeps the constructor's default value or becomes null or false.
 */
package com.sybemex.forecastsdk.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.TimeZone;

/**
 * A location the user saved.
 */
public class BSFavoriteLocationModel extends BSLocationModel {
    public BSFavoriteLocationModel(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /** Builds a favorite from the form written by BSLocationModel.toJson. */
    public static BSFavoriteLocationModel fromJson(JSONObject json) {
        BSFavoriteLocationModel location = new BSFavoriteLocationModel(
                json.optDouble("latitude", 0), json.optDouble("longitude", 0));
        // Without a stored uuid the model keeps the one it was created with.
        location.uuid = json.optString("uuid", location.uuid);
        // A missing id keeps the model's current zone, while an unknown id gives GMT, as
        // TimeZone.getTimeZone does.
        location.timezone = TimeZone.getTimeZone(json.optString("timezone", location.timezone.getID()));
        location.timeZoneIsCorrect = json.optBoolean("timeZoneIsCorrect");
        location.actualName = optString(json, "actualName");
        location.nickName = optString(json, "nickName");
        location.state = optString(json, "state");
        location.country = optString(json, "country");
        location.city = optString(json, "city");
        location.streetAddress = optString(json, "streetAddress");
        location.registeredOnServer = json.optBoolean("registeredOnServer");
        JSONArray subscribedCodes = json.optJSONArray("subscribedCodes");
        if (subscribedCodes != null) {
            // Marks each stored code as subscribed again, so a missing array leaves no
            // subscriptions.
            for (int i = 0; i < subscribedCodes.length(); i++)
                location.setSubscribedForCode(true, subscribedCodes.optString(i));
        }
        return location;
    }

    /**
     * A missing key or a JSON null both give a Java null, where optString alone would give an
     * empty string.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
