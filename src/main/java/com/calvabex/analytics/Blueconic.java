package com.calvabex.analytics;

import android.content.Context;

import com.calvabex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * BlueConic profile helpers. The BlueConic SDK is not linked: properties are kept in memory for
 * this process, there is no profile id, and events go to the log.
 */
public class Blueconic {
    private static final Map<String, String> properties = new HashMap<>();

    public static void onLoginSuccess(Context context) {
        Utils.log("Blueconic", "onLoginSuccess()");
    }

    public static synchronized void setProperty(Context context, String name, String value) {
        properties.put(name, value);
    }

    public static synchronized String getProperty(Context context, String name) {
        return properties.get(name);
    }

    /** No profile exists without the SDK, so this is null. */
    public static String getProfileID(Context context, boolean forAds) {
        return null;
    }

    public static void LogCustomEvent(String eventName, String value) {
        Utils.log("Blueconic", eventName + ": " + value);
    }
}
