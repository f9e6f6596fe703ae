package com.sybemex.forecastsdk.utils;

import android.content.Context;

import com.sybemex.forecastsdk.controllers.BaronForecast;

/**
 * Background images of the forecast pages, served beside the weather data: one image by day and
 * one by night, whatever the weather code.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /** The URL of the background image for a weather code by day or night; null without a service. */
    public static String getBackgroundURLForCondition(int weatherCode, boolean daylight, Context context) {
        String service = BaronForecast.getInstance().getWeatherDataUrl();
        return service != null ? service + "backgrounds/" + (daylight ? "day" : "night") + ".png" : null;
    }
}
