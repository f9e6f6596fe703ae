package com.sybemex.forecastsdk.models;

/**
 * A location's subscription to one alert code.
 */
public class BSSubscription {
    public final String code;
    public boolean subscribed;

    public BSSubscription(String code, boolean subscribed) {
        this.code = code;
        this.subscribed = subscribed;
    }
}
