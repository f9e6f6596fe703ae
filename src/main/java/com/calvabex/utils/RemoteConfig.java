/*
 * Wraps Firebase Remote Config. init sets the fetch interval and starts an asynchronous
 * fetch-and-activate. The getters read the currently active values and turn any exception into
 * false, null or 0, so callers such as AppUpdateHelper treat 0 as unset.
 */
package com.calvabex.utils;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfig {

    /**
     * This method will initialize the remote configuration
     * and fetch and activate the config values.
     */
    public static void init(Context context) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // 3600 seconds means a fetch within an hour of the last successful one is served from the
        // cached values.
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);

        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    // true when newly fetched values were activated, false when the active values
                    // were already current.
                    boolean updated = task.getResult();
                    Utils.log("RemoteConfig fetchAndActivate().onComplete(): " + updated);
                } else {
                    Utils.log("RemoteConfig fetchAndActivate() failed.");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        });
    }

    public static boolean getBoolean(String key) {
        boolean value = false;

        try {
            value = FirebaseRemoteConfig.getInstance().getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public static String getString(String key) {
        String value = null;

        try {
            value = FirebaseRemoteConfig.getInstance().getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Whether the ISay screen is the custom (in-app) one; the "UseCustomISay" flag.
     */
    public static boolean useCustomISay() {
        return getBoolean("UseCustomISay");
    }

    public static long getLong(String key) {
        // A missing key and a failed read both give 0, so callers cannot tell them apart.
        long value = 0;

        try {
            value = FirebaseRemoteConfig.getInstance().getLong(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }
}
