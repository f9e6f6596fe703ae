package com.calvabex.analytics;

import android.content.Context;

import com.calvabex.utils.Utils;

/**
 * comScore measurement. No comScore SDK is linked: events are written to the log through
 * Utils.log.
 */
public class ComScoreAnalytics {

    public static void initComScore(Context context) {
        Utils.log("ComScore", "initComScore()");
    }

    public static void onLogEvent(String name, String value) {
        Utils.log("ComScore", name + ": " + value);
    }
}
