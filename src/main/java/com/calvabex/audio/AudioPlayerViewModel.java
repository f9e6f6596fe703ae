package com.calvabex.audio;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.audiodownloads.AudioDownloadsModel;

import java.util.Observable;

/**
 * The audio player's shared state: the media now playing, whether it plays, and whether the
 * user's subscription was validated for it. Observers get the new MediaMetadataCompat when the
 * media changes, and a Boolean (playing) when the playing state changes.
 */
public class AudioPlayerViewModel extends Observable {

    private static AudioPlayerViewModel sInstance;

    private MediaMetadataCompat mMediaMetadata;
    private boolean mPlaying;
    private boolean mSubscriptionValidated;

    private AudioPlayerViewModel() {
    }

    public static synchronized AudioPlayerViewModel getInstance() {
        if (sInstance == null) {
            sInstance = new AudioPlayerViewModel();
        }
        return sInstance;
    }

    /**
     * Forgets the media and playing state (the audio service has ended). Observers stay
     * registered and are told that nothing plays.
     */
    public void destroy() {
        synchronized (this) {
            mMediaMetadata = null;
            mPlaying = false;
            mSubscriptionValidated = false;
        }
        setChanged();
        notifyObservers(Boolean.FALSE);
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean playing) {
        synchronized (this) {
            mPlaying = playing;
        }
        setChanged();
        notifyObservers(playing);
    }

    public void setMediaMetadata(MediaMetadataCompat mediaMetadata) {
        synchronized (this) {
            mMediaMetadata = mediaMetadata;
        }
        setChanged();
        notifyObservers(mediaMetadata);
    }

    public synchronized MediaMetadataCompat getCurrentMediaMetadata() {
        return mMediaMetadata;
    }

    /**
     * True when the current media is an advertisement (METADATA_KEY_ADVERTISEMENT is 1).
     */
    public synchronized boolean isCurrentMediaAdvt() {
        return mMediaMetadata != null
                && mMediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) == 1L;
    }

    /**
     * The media URI of the current media (its media id when it has no URI); "" when none.
     */
    public synchronized String getNowPlayingAudioUrl() {
        if (mMediaMetadata == null) {
            return "";
        }
        String url = mMediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        if (TextUtils.isEmpty(url)) {
            url = mMediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        }
        return url == null ? "" : url;
    }

    public synchronized boolean isSubscriptionValidated() {
        return mSubscriptionValidated;
    }

    public synchronized void setSubscriptionValidated(boolean subscriptionValidated) {
        mSubscriptionValidated = subscriptionValidated;
    }

    /**
     * The "SECTION_ID" of the current media; 0 when none.
     */
    public synchronized long getCurrentMediaSectionId() {
        return mMediaMetadata == null ? 0 : mMediaMetadata.getLong("SECTION_ID");
    }

    /**
     * True when the current media is downloaded, so it plays without a connection.
     */
    public boolean canPlayOffline() {
        String url = getNowPlayingAudioUrl();
        return !TextUtils.isEmpty(url) && AudioDownloadsModel.getInstance().isDownloaded(url);
    }
}
