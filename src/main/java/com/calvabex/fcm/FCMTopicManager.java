package com.calvabex.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Push notification channels and the Firebase topics this app's pushes are sent to.
 */
public class FCMTopicManager {
    public static final String DND_CHANNEL_ID = "DND";

    private static final List<String> pushTopics = new ArrayList<>();

    private static void createChannel(Context context, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    /** The default channel; its id and name are R.string.notificationChannelName. */
    public static void createDefaultChannel(Context context) {
        String name = context.getString(R.string.notificationChannelName);
        createChannel(context, name, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /** The channel used when R.bool.customNotificationSound is set. */
    public static void createCustomSoundChannel(Context context) {
        if (context.getResources().getBoolean(R.bool.customNotificationSound)) {
            String name = context.getString(R.string.notificationChannelCustomSound);
            createChannel(context, name, name, NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /** A silent channel for pushes that must not disturb. */
    public static void createDNDChannel(Context context) {
        createChannel(context, DND_CHANNEL_ID, "Do Not Disturb", NotificationManager.IMPORTANCE_LOW);
    }

    /** The topics pushes are sent to: R.array.pushTopics. */
    public static List<String> getPushTopicList() {
        if (pushTopics.isEmpty()) {
            pushTopics.addAll(Arrays.asList(MFApp.getContext().getResources().getStringArray(R.array.pushTopics)));
        }
        return pushTopics;
    }

    private static SharedPreferences prefs() {
        return MFApp.getContext().getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Whether the user keeps the topic on (the default) or has switched it off. */
    public static boolean isTopicEnabled(String topic) {
        return prefs().getBoolean("PUSH_TOPIC_" + topic, true);
    }

    /** Switches the topic on or off; while push is on, subscribes to it or unsubscribes from it. */
    public static void setTopicEnabled(String topic, boolean enabled) {
        prefs().edit().putBoolean("PUSH_TOPIC_" + topic, enabled).apply();
        if (enabled && WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    /** Subscribes to every topic of getPushTopicList() that the user has not switched off. */
    public static void initTopics() {
        for (String topic : getPushTopicList()) {
            if (!isTopicEnabled(topic)) {
                continue;
            }
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            Utils.logPush("subscribed to " + topic);
        }
    }

    /** true subscribes to the topics again, false unsubscribes from all of them. */
    public static void enablePush(boolean enable) {
        if (enable) {
            initTopics();
            return;
        }
        for (String topic : getPushTopicList()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            Utils.logPush("unsubscribed from " + topic);
        }
    }
}
