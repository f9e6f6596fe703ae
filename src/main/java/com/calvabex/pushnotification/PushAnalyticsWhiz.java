package com.calvabex.pushnotification;

import android.text.TextUtils;

import com.calvabex.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports an opened push to the push server's analytics URL.
 */
public class PushAnalyticsWhiz {

    /** Requests the URL (GET) on a background thread; an empty URL does nothing. */
    public static void logPushAnalytics(final String analyticsUrl) {
        if (TextUtils.isEmpty(analyticsUrl)) {
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(analyticsUrl).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                Utils.logPush("push analytics " + connection.getResponseCode());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}
