package com.sybemex.forecastsdk.models;

import android.os.Handler;
import android.os.Looper;

import com.baronservices.velocityweather.Core.Models.Alerts.Alert;
import com.baronservices.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.baronservices.velocityweather.Core.Models.Astronomy.SunEvents;
import com.baronservices.velocityweather.Core.Models.Forecast.DailyForecast;
import com.baronservices.velocityweather.Core.Models.Forecast.HourlyForecast;
import com.baronservices.velocityweather.Core.Models.Observation.Condition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.gson.DateGson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A place with its weather data: current conditions, alerts, hourly and daily forecasts, sun
 * events and moon phase. Each part is null (or an empty list) until it has been loaded, and its
 * refreshed flag says whether the last refresh brought it up to date.
 */
public abstract class BSWeatherLocationModel {
    /** The parts of the weather data that can be refreshed. */
    public enum BSWeatherType {
        CURRENT_CONDITIONS,
        /** Today's hourly forecasts. */
        TODAYS_FORECAST,
        /** Sun events and moon phase. */
        SUN_EVENTS,
        ALERTS,
        DAILY_FORECAST
    }

    /** Loaded data stay fresh this long; an unforced refresh within it uses them again. */
    private static final long CACHE_MILLIS = 10 * 60 * 1000;

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateGson.Deserializer()).create();

    /** The weather data service's answer for one location. */
    private static class WeatherData {
        String timezone;
        Condition current;
        List<Alert> alerts;
        List<HourlyForecast> hourly;
        List<DailyForecast> daily;
        SunEvents sunEvents;
        MoonPhase moonPhase;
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

    private WeatherData cachedData;
    private String cachedUrl;
    private long cachedTime;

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
     * Refreshes the given parts of the weather data from the weather data service (in the
     * background); force skips the cache. On the main thread the parts are then set, marked
     * refreshed and announced to the listeners. When the service fails, the parts keep their data
     * and are marked not refreshed.
     */
    public void refreshWeatherData(List<BSWeatherType> types, boolean force) {
        String service = BaronForecast.getInstance().getWeatherDataUrl();
        if (service == null)
            return;
        String url = service + String.format(Locale.US, "%.2f,%.2f", latitude, longitude);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (!force && url.equals(cachedUrl) && System.currentTimeMillis() - cachedTime < CACHE_MILLIS) {
            WeatherData data = cachedData;
            mainHandler.post(() -> apply(types, data));
            return;
        }
        new Thread(() -> {
            WeatherData data = null;
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful())
                    data = GSON.fromJson(response.body().string(), WeatherData.class);
                else
                    Logger.eLog("BSWeatherLocationModel", url + ": " + response.code(), BaronForecast.getInstance().getContext());
            } catch (IOException | RuntimeException e) {
                Logger.eLog("BSWeatherLocationModel", url + ": " + e, BaronForecast.getInstance().getContext());
            }
            WeatherData loaded = data;
            mainHandler.post(() -> {
                if (loaded != null) {
                    cachedData = loaded;
                    cachedUrl = url;
                    cachedTime = System.currentTimeMillis();
                }
                apply(types, loaded);
            });
        }).start();
    }

    /** Sets the given parts from data, or marks them not refreshed when data is null. */
    private void apply(List<BSWeatherType> types, WeatherData data) {
        for (BSWeatherType type : types) {
            if (type == BSWeatherType.CURRENT_CONDITIONS)
                currentsRefreshed = data != null;
            else if (type == BSWeatherType.TODAYS_FORECAST)
                hourlyForecastsRefreshed = data != null;
            else if (type == BSWeatherType.DAILY_FORECAST)
                dailyForecastsRefreshed = data != null;
        }
        if (data == null)
            return;
        if (data.timezone != null)
            timezone = TimeZone.getTimeZone(data.timezone);
        for (BSWeatherType type : types) {
            switch (type) {
                case CURRENT_CONDITIONS:
                    condition = data.current;
                    announce(BSWeatherLocationModelListener::didUpdateCurrentConditions);
                    break;
                case TODAYS_FORECAST:
                    hourlyForecasts = orEmpty(data.hourly);
                    announce(BSWeatherLocationModelListener::didUpdateHourlyForecast);
                    break;
                case DAILY_FORECAST:
                    dailyForecasts = orEmpty(data.daily);
                    announce(BSWeatherLocationModelListener::didUpdateDailyForecast);
                    break;
                case ALERTS:
                    alerts = orEmpty(data.alerts);
                    announce(BSWeatherLocationModelListener::didUpdateAlerts);
                    break;
                case SUN_EVENTS:
                    sunEvents = data.sunEvents;
                    moonPhase = data.moonPhase;
                    announce(BSWeatherLocationModelListener::didUpdateSunEvents);
                    announce(BSWeatherLocationModelListener::didUpdateMoonPhases);
                    break;
            }
        }
    }

    private void announce(Consumer<BSWeatherLocationModelListener> update) {
        for (BSWeatherLocationModelListener listener : weatherListeners)
            update.accept(listener);
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : new ArrayList<>();
    }
}
