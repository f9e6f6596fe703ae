package com.calvabex.analytics;

import com.calvabex.utils.Utils;

/**
 * General app analytics; events are written to the log through Utils.log.
 */
public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Utils.log("Analytics", "event " + category + " / " + action + " / " + label);
    }

    public static void logSocialEvent(String method, String contentUrl) {
        Utils.log("Analytics", "social " + method + " " + contentUrl);
    }
}
