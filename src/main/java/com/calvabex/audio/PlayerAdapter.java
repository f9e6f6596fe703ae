/*
 * Asks for audio focus before playback and follows focus changes. play() starts the player only
 * when focus is granted. A short loss pauses the player and notes that it should resume, and a
 * full loss pauses it with no resume. stop() gives focus back. Subclasses supply the playback
 * itself through the abstract hooks, while this class decides when those hooks are called.
 */
package com.calvabex.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Base of the players used by the audio service. play(), pause() and stop() hold the audio focus
 * and call the player's onPlay(), onPause() and onStop().
 */
public abstract class PlayerAdapter {

    private final AudioManager mAudioManager;
    private AudioFocusRequest mFocusRequest;
    private boolean mPlayOnFocusGain;

    /**
     * Listener registered with the focus request. It is only called while this player holds or has
     * held focus through play().
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only if a short loss paused the player. The flag is cleared either way,
                // so a later gain never restarts audio the user paused. onPlay() is called instead
                // of play() because focus is already held here.
                if (mPlayOnFocusGain && !isPlaying()) {
                    onPlay();
                }
                mPlayOnFocusGain = false;
                break;
            // Ducking is treated like a short loss: the player pauses instead of lowering its
            // volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying()) {
                    mPlayOnFocusGain = true;
                    onPause();
                }
                break;
            // Focus is not abandoned here. The next play() requests it again.
            case AudioManager.AUDIOFOCUS_LOSS:
                mPlayOnFocusGain = false;
                pause();
                break;
        }
    };

    public PlayerAdapter(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void playFromMedia(MediaMetadataCompat metadata, Bundle extras);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    /**
     * Position in milliseconds.
     */
    public abstract long getProgress();

    public abstract void stopAd(boolean isCancelled);

    public final void play() {
        // When focus is denied, nothing plays and no error is reported.
        if (requestAudioFocus()) {
            onPlay();
        }
    }

    protected abstract void onPlay();

    public final void pause() {
        // A pause by the user cancels any pending resume from a short focus loss.
        mPlayOnFocusGain = false;
        onPause();
    }

    protected abstract void onPause();

    public final void stop() {
        mPlayOnFocusGain = false;
        // Focus is released before the player stops.
        abandonAudioFocus();
        onStop();
    }

    protected abstract void onStop();

    public abstract void seekTo(long position);

    public abstract void setVolume(float volume);

    public abstract void setPlaybackSpeed(float speed);

    /**
     * Forgets the media played now, so the next playFromMedia starts it afresh. Players that keep
     * no such state do nothing.
     */
    public void clearNowPlaying() {
    }

    private boolean requestAudioFocus() {
        // With no audio manager, focus counts as granted so playback can still start.
        if (mAudioManager == null) {
            return true;
        }
        // Built once and reused, so abandonAudioFocus() releases the same request that was
        // granted.
        if (mFocusRequest == null) {
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(mFocusListener)
                    .build();
        }
        // Any result other than granted, such as failed, makes play() skip onPlay().
        return mAudioManager.requestAudioFocus(mFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        // If play() never built a request, there is nothing to abandon.
        if (mAudioManager != null && mFocusRequest != null) {
            mAudioManager.abandonAudioFocusRequest(mFocusRequest);
        }
    }
}
