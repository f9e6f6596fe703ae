package com.sybemex.forecastsdk.models;

import com.baronservices.velocityweather.Core.Models.Alerts.Alert;
import com.baronservices.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.baronservices.velocityweather.Core.Models.Astronomy.SunEvents;
import com.baronservices.velocityweather.Core.Models.Forecast.DailyForecast;
import com.baronservices.velocityweather.Core.Models.Forecast.HourlyForecast;
import com.baronservices.velocityweather.Core.Models.Observation.Condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A place with its weather data: current conditions, alerts, hourly and daily forecasts, sun
 * events and moon phase. Each part is null (or an empty list) until it has been loaded, and its
 * refreshed flag says whether the last refresh brought it up to date.
 */
public abstract class BSWeatherLocationModel {
    /** The parts of the weather data that can be refreshed. */
    public enum BSWeatherType {
        CURRENT_CONDITIONS,
        TODAYS_FORECAST,
        SUN_EVENTS,
        ALERTS,
        DAILY_FORECAST
    }

    protected double latitude;
    protected double longitude;
    protected TimeZone timezone = TimeZone.getDefault();

    private Condition condition;
    private List<Alert> alerts = new ArrayList<>();
    private List<HourlyForecast> hourlyForecasts = new ArrayList<>();
    private List<DailyForecast> dailyForecasts = new ArrayList<>();
    private SunEvents sunEvents;
    private MoonPhase moonPhase;
    private boolean currentsRefreshed;
    private boolean hourlyForecastsRefreshed;
    private boolean dailyForecastsRefreshed;

    private final List<BSWeatherLocationModelListener> weatherListeners = new CopyOnWriteArrayList<>();

    protected BSWeatherLocationModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    public Condition getCondition() {
        return condition;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    public List<HourlyForecast> getHourlyForecasts() {
        return hourlyForecasts;
    }

    public List<DailyForecast> getDailyForecasts() {
        return dailyForecasts;
    }

    public SunEvents getSunEvents() {
        return sunEvents;
    }

    public MoonPhase getMoonPhase() {
        return moonPhase;
    }

    public boolean isCurrentsRefreshed() {
        return currentsRefreshed;
    }

    public boolean isHourlyForecastsRefreshed() {
        return hourlyForecastsRefreshed;
    }

    public boolean isDailyForecastsRefreshed() {
        return dailyForecastsRefreshed;
    }

    public void addWeatherListener(BSWeatherLocationModelListener listener) {
        if (listener != null && !weatherListeners.contains(listener))
            weatherListeners.add(listener);
    }

    public void removeWeatherListener(BSWeatherLocationModelListener listener) {
        weatherListeners.remove(listener);
    }

    /** Refreshes every part of the weather data, from the cache when it is still fresh. */
    public void refreshWeatherData() {
        refreshWeatherData(false);
    }

    /** Refreshes every part of the weather data; force skips the cache. */
    public void refreshWeatherData(boolean force) {
        refreshWeatherData(Arrays.asList(BSWeatherType.values()), force);
    }

    /**
     * Refreshes the given parts of the weather data; force skips the cache.
     * Placeholder: the data come from Baron's weather data service, which is not served, so
     * nothing is loaded, the data stay as they are and the refreshed flags stay false.
     */
    public void refreshWeatherData(List<BSWeatherType> types, boolean force) {
    }
}
