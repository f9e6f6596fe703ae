package com.sybemex.forecastsdk.models;

/**
 * Told when one part of a location's weather data has been updated. Override the parts needed.
 */
public class BSWeatherLocationModelListener {
    protected void didUpdateAlerts() {
    }

    protected void didUpdateCurrentConditions() {
    }

    protected void didUpdateHourlyForecast() {
    }

    protected void didUpdateDailyForecast() {
    }

    protected void didUpdateSunEvents() {
    }

    protected void didUpdateMoonPhases() {
    }
}
