package com.calvabex.audioplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.calvabex.mflib_common.R;

/**
 * Notification set-up of the audio players.
 */
public final class AudioPlayerNotificationReceiver {

    private AudioPlayerNotificationReceiver() {
    }

    /**
     * Creates the channel (R.string.notificationChannelAudioPlayer) the audio player
     * notifications are posted on: low importance, without sound or vibration. Creating it again
     * does nothing.
     */
    public static void createNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        String channelId = context.getString(R.string.notificationChannelAudioPlayer);
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
