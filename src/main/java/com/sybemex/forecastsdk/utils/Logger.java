package com.sybemex.forecastsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logging that is written only by debuggable builds (or when no context is given).
 */
public final class Logger {
    private Logger() {
    }

    public static void iLog(String tag, String message, Context context) {
        if (isLogging(context))
            Log.i(tag, message);
    }

    public static void eLog(String tag, String message, Context context) {
        if (isLogging(context))
            Log.e(tag, message);
    }

    private static boolean isLogging(Context context) {
        return context == null || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
