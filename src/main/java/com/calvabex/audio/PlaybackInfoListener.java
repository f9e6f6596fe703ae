package com.calvabex.audio;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Listener for playback events of a {@link PlayerAdapter}: state changes, completion, ads and
 * stream metadata. Only the state change must be handled; the other events are optional.
 */
public abstract class PlaybackInfoListener {

    public abstract void onPlaybackStateChange(PlaybackStateCompat state);

    public void onPlaybackCompleted() {
    }

    public void onAdPlaybackStarted(MediaMetadataCompat meta) {
    }

    /**
     * @param fromRequest true when the content that asked for the ad should start now
     */
    public void onAdPlaybackCompleted(MediaMetadataCompat meta, boolean fromRequest) {
    }

    /**
     * The current media needs another player (e.g. a Triton stream).
     */
    public void onPlayerChangeRequested() {
    }

    public boolean isTritonStream() {
        return false;
    }

    /**
     * Stream metadata (cue points); null means the stream carries none now.
     */
    public void onMetadataReceived(Bundle metadata) {
    }
}
