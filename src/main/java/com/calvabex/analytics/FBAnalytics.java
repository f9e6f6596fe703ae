/*
 * Events are built with EventBuilder, which copies its parameters into an Event; logEvent writes
 * that Event's toString form. The user-property setters all go through one private method that
 * logs a name=value pair. getAppID is the only method that reads anything, the manifest meta-data
 * through PackageManager.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calvabex.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App event analytics. No analytics SDK is linked: events and user properties are written to
 * the log through Utils.log.
 */
public class FBAnalytics {

    /** Event parameter names. */
    public static class Param {
        /**
         * Key names for EventBuilder.add; nothing here checks that the keys used come from this
         * class.
         */
        public static final String CONTENT_URL = "content_url";
        public static final String ARTICLE_TITLE = "article_title";
        public static final String SECTION_NAME = "section_name";
        public static final String VIDEO_TITLE = "video_title";
        public static final String VIDEO_TYPE = "video_type";
        public static final String VIDEO_GUID = "video_guid";
        public static final String SOURCE_ARTICLE_URL = "source_article_url";
        public static final String AD_TYPE = "ad_type";
        public static final String AD_PROVIDER = "ad_provider";
        public static final String CCPA_ITEM = "ccpa_item";
        public static final String GEOFENCE_LOCATION_PERMISSION_TYPE = "geofence_location_permission_type";
        public static final String SELECTED_LOCATION = "selected_location";
        public static final String PLATFORM = "platform";
        public static final String SETTINGS_ITEM = "settings_item";
        public static final String CHOICE = "choice";
        public static final String PiP_METHOD = "pip_method";
        public static final String PiP_ACTION = "pip_action";
    }

    /** A named event with its parameters, in the order they were added. */
    public static class Event {
        /**
         * Null when the builder never set a name, and then logged as "null".
         */
        private final String name;
        private final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            // For example, name "play" with one parameter gives "play {video_title=Intro}".
            return name + " " + params;
        }
    }

    public static class EventBuilder {
        private String name;
        /**
         * LinkedHashMap keeps insertion order, so the logged parameters appear in the order they
         * were added; adding a key twice keeps its first place but takes the last value.
         */
        private final Map<String, String> params = new LinkedHashMap<>();

        public EventBuilder() {
        }

        public EventBuilder(String name) {
            this.name = name;
        }

        /**
         * Lets a builder made with the no-argument constructor be named later; a name that is
         * never set stays null.
         */
        public void setEventName(String name) {
            this.name = name;
        }

        /**
         * Returns this so calls chain, e.g. new EventBuilder("share").add(Param.PLATFORM,
         * "x").build().
         */
        public EventBuilder add(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Event build() {
            // Copies the map so later add calls on this builder do not change events already
            // built.
            return new Event(name, new LinkedHashMap<>(params));
        }
    }

    public static void logEvent(Event event) {
        Utils.log("FBAnalytics", "event " + event);
    }

    private static void setUserProperty(String name, String value) {
        Utils.log("FBAnalytics", "user property " + name + "=" + value);
    }

    /**
     * The flag is sent as the text "true" or "false".
     */
    public static void setLoggedInProperty(boolean loggedIn) {
        setUserProperty("logged_in", String.valueOf(loggedIn));
    }

    public static void setVideoAutoPlayProperty(String value) {
        setUserProperty("video_autoplay", value);
    }

    public static void setPublication(String publication) {
        setUserProperty("publication", publication);
    }

    public static void setBrand(String brand) {
        setUserProperty("brand", brand);
    }

    /**
     * The Facebook app id from the manifest's "com.facebook.sdk.ApplicationId" meta-data, or
     * null when there is none.
     */
    public static String getAppID(Context context) {
        // Any failure, including a package that cannot be found, is printed and falls through to
        // the null return.
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                // The meta-data value may not be stored as a String, so it is read as Object and
                // turned into text with toString.
                Object id = metaData.get("com.facebook.sdk.ApplicationId");
                return id == null ? null : id.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
