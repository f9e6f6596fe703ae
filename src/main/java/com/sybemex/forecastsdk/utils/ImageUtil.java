package com.sybemex.forecastsdk.utils;

import android.content.Context;

/**
 * Background images of the forecast pages.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * The URL of the background image for a weather code by day or night.
     * Placeholder: there is no image set yet, so this returns null and no background is loaded.
     */
    public static String getBackgroundURLForCondition(int weatherCode, boolean daylight, Context context) {
        return null;
    }
}
