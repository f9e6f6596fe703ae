package com.calvabex.audioplayer;

/**
 * The older name of {@link LiveAudioPlayer}: same player, same state.
 */
public final class AudioPlayer extends LiveAudioPlayer {

    private AudioPlayer() {
    }
}
