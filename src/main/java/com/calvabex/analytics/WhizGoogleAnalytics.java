/*
 * Each method formats its arguments into one log line under a shared tag, and no state is kept
 * between calls. String concatenation turns null arguments into the text "null", so any of them
 * may be null.
 */
package com.calvabex.analytics;

import android.content.Context;

import com.calvabex.utils.Utils;

/**
 * Google Analytics events and screen views. No Google Analytics SDK is linked: everything is
 * written to the log through Utils.log.
 */
public class WhizGoogleAnalytics {
    /**
     * One tag for every line this class writes, so its output can be filtered together.
     */
    private static final String TAG = "GA";

    public static void initCustomDimensions(Context context) {
        Utils.log(TAG, "initCustomDimensions()");
    }

    /** No client id exists without the SDK, so this is null. */
    public static String getClientId() {
        return null;
    }

    public static void logEvent(String category, String action, String label) {
        Utils.log(TAG, "event " + category + " / " + action + " / " + label);
    }

    /**
     * Like the three-argument form, with section, story and asset context appended after the
     * label.
     */
    public static void logEvent(String category, String action, String label, String sectionLabel,
                                String storyUrl, String assetId) {
        Utils.log(TAG, "event " + category + " / " + action + " / " + label + " section=" + sectionLabel
                + " story=" + storyUrl + " asset=" + assetId);
    }

    /**
     * The search term is logged along with the method and URL.
     */
    public static void logSocialEvent(String method, String contentUrl, String sectionName, String searchTerm) {
        Utils.log(TAG, "social " + method + " " + contentUrl + " section=" + sectionName + " search=" + searchTerm);
    }

    public static void logScreenView(String screenName, String sectionLabel, String storyUrl, String assetId) {
        Utils.log(TAG, "screen " + screenName + " section=" + sectionLabel + " story=" + storyUrl + " asset=" + assetId);
    }

    public static void logSectionVideoEvent(String videoUrl, String sectionLabel, String storyUrl,
                                            String videoTitle, String assetKey) {
        Utils.log(TAG, "section video " + videoUrl + " section=" + sectionLabel + " story=" + storyUrl
                + " title=" + videoTitle + " asset=" + assetKey);
    }

    /**
     * The autoplay flag comes right after the video URL and before the section context.
     */
    public static void logArticleVideoEvent(boolean isAutoPlay, String videoUrl, String sectionLabel,
                                            String storyUrl, String videoTitle, String articleId) {
        Utils.log(TAG, "article video " + videoUrl + " autoplay=" + isAutoPlay + " section=" + sectionLabel
                + " story=" + storyUrl + " title=" + videoTitle + " article=" + articleId);
    }
}
