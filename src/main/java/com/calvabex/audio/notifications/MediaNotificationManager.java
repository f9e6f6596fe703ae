/*
 * Builds the audio service's notification from the current media and playback state. A new
 * MediaControllerCompat is made from the session token on every call. Each button is a
 * media-button PendingIntent carrying a PlaybackStateCompat action, and dismissing the
 * notification sends ACTION_STOP. onDestroy() removes the notification posted under
 * NOTIFICATION_ID.
 */
package com.calvabex.audio.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.calvabex.audio.AudioService;
import com.calvabex.audioplayer.AudioPlayerNotificationReceiver;
import com.calvabex.mflib_common.R;

/**
 * Builds the media-style notification of the audio service: the media's title and its display
 * subtitle (a podcast's episode), as the player screens show them, a play/pause button (with previous and next), tapping opens the session's activity.
 */
public class MediaNotificationManager {

    /** The id the audio service posts its notification under. */
    public static final int NOTIFICATION_ID = 412;

    private final AudioService mService;
    private final NotificationManager mNotificationManager;

    public MediaNotificationManager(AudioService service) {
        mService = service;
        // getSystemService may return null, so onDestroy() checks before cancelling.
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before a notification is posted on it.
        AudioPlayerNotificationReceiver.createNotificationChannel(service);
    }

    public void onDestroy() {
        if (mNotificationManager != null) {
            // Cancels only the notification posted under NOTIFICATION_ID.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * The notification for this media and state. With no metadata given, the session's own
     * metadata is shown.
     */
    public Notification getNotification(MediaMetadataCompat metadata,
                                        PlaybackStateCompat state,
                                        MediaSessionCompat.Token token) {
        // The controller supplies both the fallback metadata and the activity opened when the
        // notification is tapped.
        MediaControllerCompat controller = new MediaControllerCompat(mService, token);
        if (metadata == null) {
            metadata = controller.getMetadata();
        }
        // Only STATE_PLAYING counts as playing. A paused, buffering or null state shows the Play
        // button.
        boolean isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService,
                mService.getString(R.string.notificationChannelAudioPlayer));
        // setOnlyAlertOnce keeps repeated rebuilds on each state change from alerting the user
        // again. The delete intent stops playback when the notification is swiped away.
        builder.setSmallIcon(R.drawable.ic_stat_name)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(
                        mService, PlaybackStateCompat.ACTION_STOP));
        // When neither the caller nor the session has metadata, the title and text stay unset.
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            // The title comes from the description, while the text reads the display subtitle key
            // directly.
            builder.setContentTitle(description.getTitle())
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        }

        // Previous is always action index 0.
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, "Previous",
                MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        // Index 1 is Pause while playing and Play otherwise, so the middle button toggles.
        if (isPlaying) {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_PAUSE)));
        } else {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_PLAY)));
        }
        // Next is always action index 2.
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, "Next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));

        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(token)
                .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }
}
