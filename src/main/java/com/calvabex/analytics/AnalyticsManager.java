package com.calvabex.analytics;

import android.app.Activity;

import com.calvabex.utils.Utils;

/**
 * Page-view analytics with the current section and the user's subscriber status; written to
 * the log through Utils.log.
 */
public class AnalyticsManager {
    private static String section = null;
    private static int subscriberStatus = 0;

    public static void initAnalytics(Activity activity) {
        Utils.log("AnalyticsManager", "initAnalytics()");
    }

    /** 1 for a subscriber (logged in), 0 otherwise. */
    public static void setUserSubscriberStatus(int status) {
        subscriberStatus = status;
    }

    public static void setSection(String sectionName) {
        section = sectionName;
    }

    public static void logPageView(Activity activity, String title, String url, String pageName, String pageType) {
        Utils.log("AnalyticsManager", "page view " + pageName + " (" + title + ", " + url + ", " + pageType
                + ") section=" + section + " subscriber=" + subscriberStatus);
    }
}
