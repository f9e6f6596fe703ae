package com.sybemex.forecastsdk.controllers;

import android.content.Context;

import com.baronservices.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.DefaultMapCoordinate;

/**
 * The weather library's settings: units of measure, display options, the weather data service
 * and the application context the library stores its data with.
 */
public class BaronForecast {
    private static BaronForecast instance;

    private Context context;
    private final Units distanceUnits = Units.MILES;
    private final Units pressureUnits = Units.INCHES_OF_MERCURY;
    private final Units temperatureUnits = Units.FAHRENHEIT;
    private final Units windUnits = Units.MILES_PER_HOUR;
    private final boolean useExpandableHourlyRows = false;
    private final boolean hideRadarMapSection = false;
    private final boolean forceDefaultSecondaryProductsSet = false;
    /** Null means no app-wide default: the saved map position is used. */
    private final DefaultMapCoordinate defaultMapCoordinate = null;

    public static synchronized BaronForecast getInstance() {
        if (instance == null)
            instance = new BaronForecast();
        return instance;
    }

    /** Keeps the application context of the given context. */
    public void setContext(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }

    /** The application context, or null before setContext. */
    public Context getContext() {
        return context;
    }

    /**
     * The address of the weather data service, which takes the location's coordinates after it:
     * the stand-in server at the app's baseUrl (Baron's service is not available here). Null
     * before setContext.
     */
    public String getWeatherDataUrl() {
        return context != null ? context.getString(R.string.baseUrl) + "forecast/" : null;
    }

    /**
     * The address of the alerts server of saved locations, which takes a location's uuid after
     * it: the stand-in server at the app's baseUrl. Null before setContext.
     */
    public String getAlertsUrl() {
        return context != null ? context.getString(R.string.baseUrl) + "alerts/" : null;
    }

    public Units getDistanceUnits() {
        return distanceUnits;
    }

    public Units getPressureUnits() {
        return pressureUnits;
    }

    public Units getTemperatureUnits() {
        return temperatureUnits;
    }

    public Units getWindUnits() {
        return windUnits;
    }

    /** The distance unit's label for the value, e.g. "mile" for 1 and "miles" otherwise. */
    public String getDistanceLabel(double value) {
        switch (distanceUnits) {
            case MILES:
                return value == 1 ? "mile" : "miles";
            case KILOMETERS:
                return "km";
            default:
                return "m";
        }
    }

    /** The pressure unit's label for the value: "in" or "mb". */
    public String getPressureLabel(double value) {
        return pressureUnits == Units.INCHES_OF_MERCURY ? "in" : "mb";
    }

    public boolean isUseExpandableHourlyRows() {
        return useExpandableHourlyRows;
    }

    public boolean getHideRadarMapSection() {
        return hideRadarMapSection;
    }

    public DefaultMapCoordinate getDefaultMapCoordinate() {
        return defaultMapCoordinate;
    }

    public boolean isForceDefaultSecondaryProductsSet() {
        return forceDefaultSecondaryProductsSet;
    }
}
