package com.calvabex.pushnotification;

import android.content.Context;

import com.calvabex.utils.UserPrefs;

/**
 * The user's push switches, kept in the user prefs store: 1 on, 0 off (the push switch reads
 * R.integer.pushNotConfigured until it is first set).
 */
public class WhizFCMInterface {

    private static void putSwitch(Context context, String key, boolean enabled) {
        context.getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(key, enabled ? 1 : 0).apply();
    }

    public static boolean isPushEnabled(Context context) {
        return UserPrefs.getWhizPushEnabled() == 1;
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        putSwitch(context, "WHIZ_PUSH_ENABLED", enabled);
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        putSwitch(context, "WHIZ_PUSH_SOUND_ENABLED", enabled);
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        putSwitch(context, "WHIZ_PUSH_VIBRATION_ENABLED", enabled);
    }
}
