package com.calvabex.analytics;

import android.content.Context;

import com.calvabex.utils.Utils;

/**
 * Parse.ly tracking. The Parse.ly SDK is not linked, so it is never configured and tracking
 * only logs.
 */
public class Parsely {

    public static boolean isParselyConfigured(Context context) {
        return false;
    }

    public static void startTracking(Context context) {
        Utils.log("Parsely", "startTracking()");
    }

    public static void stopTracking(Context context) {
        Utils.log("Parsely", "stopTracking()");
    }
}
