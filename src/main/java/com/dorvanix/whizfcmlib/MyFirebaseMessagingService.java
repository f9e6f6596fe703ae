/*
 * Handles Firebase Cloud Messaging callbacks. A new token subscribes the device to the config
 * topic and is saved in user prefs. Messages from that topic only refresh remote config. Other
 * messages are handed to the push handler when push is enabled.
 */
package com.dorvanix.whizfcmlib;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.RemoteConfig;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Subscribing on every token change keeps config-topic delivery working after the token is
        // rotated.
        FirebaseMessaging.getInstance().subscribeToTopic("UPDATE_CONFIG");
        Log.d(TAG, "onNewToken()");
        new ConfigPrefs.UserPrefs(this).setPushToken(token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived()");

        // Messages sent to the config topic only trigger a remote config refresh
        if (remoteMessage != null && remoteMessage.getFrom() != null && remoteMessage.getFrom().contains("UPDATE_CONFIG")) {
            RemoteConfig.init(this);
            return;
        }

        // Config refreshes above still run when the user has turned push off. Only user-facing
        // messages are dropped here.
        if (!PushMessageHandler.isPushEnabled()) {
            Log.d(TAG, "onMessageReceived() PUSH DISABLED BY USER");
            return;
        }

        // Only data payloads build a notification here. Notification-only messages are just logged
        // below.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "onMessageReceived(DATA): " + remoteMessage.getData());
            // Any exception from building the notification is caught and printed, so a bad payload
            // ends this callback without propagating.
            try {
                PushMessageHandler.sendNotification(getApplicationContext(), remoteMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "onMessageReceived(NOTIFICATION) " + remoteMessage.getNotification().getBody());
        }
    }
}
