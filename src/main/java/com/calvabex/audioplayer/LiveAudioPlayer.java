package com.calvabex.audioplayer;

import android.content.Context;
import android.util.Log;

import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

/**
 * The legacy live-radio player: starts and stops the live stream of a section through the
 * audioplayer {@link AudioService}, and keeps the player state that service reports.
 */
public class LiveAudioPlayer {

    public enum State {
        UNINITIALIZED, PREPARING, PLAYING, PAUSED, STOPPED, ERROR
    }

    private static volatile State sState = State.UNINITIALIZED;

    protected LiveAudioPlayer() {
    }

    /**
     * The player state last reported by the service.
     */
    public static State getState() {
        return sState;
    }

    /**
     * Called by the service on every state change.
     */
    public static void setState(State state) {
        sState = state == null ? State.UNINITIALIZED : state;
    }

    /**
     * Starts the live stream of the section.
     */
    public static void startLiveAudioPlayer(Context context, SectionHandler.NewsSection section) {
        AudioService.playAudio(context, section);
    }

    /**
     * Stops live playback and closes the player, if one was started.
     */
    public static void stopPlaying() {
        if (sState == State.UNINITIALIZED && !AudioService.isPlaying()) {
            return;
        }
        try {
            AudioService.closeAudio(MFApp.getMFAppContext());
        } catch (IllegalStateException e) {
            // The service cannot be started while the app is in the background.
            Log.w(LiveAudioPlayer.class.getSimpleName(), e);
        }
    }
}
