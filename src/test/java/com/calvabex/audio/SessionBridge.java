package com.calvabex.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's framework media session passes no controller command on. These shadows (named in
 * the test's @Config) hand every MediaController's transport controls and commands to the running
 * AudioService's session callback, and the session's metadata to the controllers' callbacks, as
 * the platform does.
 */
public final class SessionBridge {
    private static MediaSession.Callback session;
    private static final List<Controller> controllers = new ArrayList<>();

    private SessionBridge() {
    }

    /** Creates the audio service, lets media browsers bind to it and sends the commands to it. */
    public static ServiceController<AudioService> startService() {
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaSessionCompat.Callback callback = ReflectionHelpers.getField(service.get(), "mCallback");
        session = ReflectionHelpers.getField(callback, "mCallbackFwk");
        controllers.clear();
        return service;
    }

    /**
     * IMA's JavaScript does not run under Robolectric, so it answers no ad request. On a device it
     * answers the stand-in server's missing preroll tag with a load error; this hands that answer
     * to the preroll request the service's player is waiting for, if there is one.
     */
    public static void failPendingAdRequest(AudioService service) {
        AudioAdsPlayerManager ads = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mPlayback"), "mAdsManager");
        if (ads != null && ReflectionHelpers.getField(ads, "adsRequest") != null) {
            ads.onAdError(new AdErrorEvent() {
                @Override
                public AdError getError() {
                    return new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR, "404");
                }

                @Override
                public Object getUserRequestContext() {
                    return null;
                }
            });
        }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /** Hands the new metadata to every controller's callbacks. */
        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            for (Controller controller : new ArrayList<>(controllers)) {
                controller.setMetadata(metadata);
                controller.executeOnMetadataChanged(metadata);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(this);
        }

        @Implementation
        protected long getFlags() {
            return MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            session.onCommand(command, args, cb);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation
        protected void play() {
            session.onPlay();
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            session.onPlayFromMediaId(mediaId, extras);
        }

        @Implementation
        protected void pause() {
            session.onPause();
        }

        @Implementation
        protected void stop() {
            session.onStop();
        }

        @Implementation
        protected void seekTo(long pos) {
            session.onSeekTo(pos);
        }

        @Implementation
        protected void fastForward() {
            session.onFastForward();
        }

        @Implementation
        protected void rewind() {
            session.onRewind();
        }

        @Implementation
        protected void skipToNext() {
            session.onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            session.onSkipToPrevious();
        }

        @Implementation
        protected void setPlaybackSpeed(float speed) {
            session.onSetPlaybackSpeed(speed);
        }
    }
}
