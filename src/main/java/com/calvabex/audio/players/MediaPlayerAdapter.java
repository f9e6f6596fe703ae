package com.calvabex.audio.players;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;

/**
 * Plays the media URI of the given metadata through android.media.MediaPlayer (a downloaded file
 * when the URL was downloaded) and reports its states to the listener, with the position, the
 * playback speed and, while playing, the duration (extra METADATA_KEY_DURATION, ms).
 */
public final class MediaPlayerAdapter extends PlayerAdapter {
    private static final String TAG = MediaPlayerAdapter.class.getSimpleName();

    private final PlaybackInfoListener mPlaybackInfoListener;

    private MediaPlayer mMediaPlayer;
    private MediaMetadataCompat mCurrentMedia;
    private String mAudioUrl;
    private boolean mPrepared;
    private boolean mPlayWhenPrepared;
    private int mState = PlaybackStateCompat.STATE_NONE;
    private float mSpeed = 1f;
    private float mVolume = 1f;

    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);
        mPlaybackInfoListener = listener;
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata, Bundle extras) {
        if (metadata == null) {
            Log.e(TAG, "playFromMedia() called with NULL metadata");
            return;
        }
        String url = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        if (TextUtils.isEmpty(url)) {
            url = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        }
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "playFromMedia(): no media URI");
            return;
        }

        mCurrentMedia = metadata;
        AudioPlayerViewModel.getInstance().setMediaMetadata(metadata);

        // The same stream only resumes.
        if (url.equals(mAudioUrl) && mMediaPlayer != null) {
            play();
            return;
        }

        release();
        mAudioUrl = url;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mMediaPlayer.setOnPreparedListener(mp -> {
            if (mp != mMediaPlayer) {
                return;
            }
            mPrepared = true;
            applySpeed();
            mMediaPlayer.setVolume(mVolume, mVolume);
            if (mPlayWhenPrepared) {
                play();
            } else {
                setNewState(PlaybackStateCompat.STATE_PAUSED);
            }
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            if (mp != mMediaPlayer) {
                return;
            }
            AudioPlayerViewModel.getInstance().setPlaying(false);
            setNewState(PlaybackStateCompat.STATE_PAUSED);
            mPlaybackInfoListener.onPlaybackCompleted();
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp == mMediaPlayer) {
                Log.e(TAG, "MediaPlayer error " + what + "/" + extra + " for " + mAudioUrl);
                // The broken player is dropped, so the next play request starts afresh.
                release();
                mAudioUrl = null;
                AudioPlayerViewModel.getInstance().setPlaying(false);
                setNewState(PlaybackStateCompat.STATE_ERROR);
            }
            return true;
        });
        try {
            mMediaPlayer.setDataSource(getSource(url));
            mPlayWhenPrepared = true;
            setNewState(PlaybackStateCompat.STATE_CONNECTING);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playFromMedia: cannot open " + url, e);
            release();
            mAudioUrl = null;
            setNewState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * The downloaded file of the URL when there is one, else the URL.
     */
    private static String getSource(String url) {
        AudioDownloadsModel downloads = AudioDownloadsModel.getInstance();
        if (downloads.isDownloaded(url)) {
            AudioDownloadsTable.AudioDownloadItem item = downloads.getDownloadInfo(url);
            if (item != null && !TextUtils.isEmpty(item.getFilePath())) {
                return item.getFilePath();
            }
        }
        return url;
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public long getProgress() {
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * This player plays no ads, so there is none to stop.
     */
    @Override
    public void stopAd(boolean isCancelled) {
    }

    @Override
    protected void onPlay() {
        if (mMediaPlayer == null) {
            return;
        }
        if (!mPrepared) {
            mPlayWhenPrepared = true;
            return;
        }
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            applySpeed();
        }
        AudioPlayerViewModel.getInstance().setPlaying(true);
        setNewState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    protected void onPause() {
        if (mMediaPlayer == null) {
            return;
        }
        mPlayWhenPrepared = false;
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        AudioPlayerViewModel.getInstance().setPlaying(false);
        setNewState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Override
    protected void onStop() {
        if (mMediaPlayer == null
                && (mState == PlaybackStateCompat.STATE_NONE || mState == PlaybackStateCompat.STATE_STOPPED)) {
            return;
        }
        AudioPlayerViewModel.getInstance().setPlaying(false);
        release();
        mAudioUrl = null;
        setNewState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void clearNowPlaying() {
        mCurrentMedia = null;
    }

    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null && mPrepared) {
            long duration = mMediaPlayer.getDuration();
            long to = Math.max(0, duration > 0 ? Math.min(position, duration) : position);
            mMediaPlayer.seekTo((int) to);
            setNewState(mState);
        }
    }

    @Override
    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (speed <= 0) {
            return;
        }
        mSpeed = speed;
        applySpeed();
        setNewState(mState);
    }

    /**
     * Setting the speed starts a prepared player, so it is set only while playing.
     */
    private void applySpeed() {
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(mSpeed));
            } catch (Exception e) {
                Log.w(TAG, "setPlaybackSpeed failed", e);
            }
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mPlayWhenPrepared = false;
    }

    private void setNewState(int state) {
        mState = state;
        long position = getProgress();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions())
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? mSpeed : 0f);
        if (mMediaPlayer != null && mPrepared) {
            Bundle extras = new Bundle();
            extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Math.max(0, mMediaPlayer.getDuration()));
            builder.setExtras(extras);
        }
        mPlaybackInfoListener.onPlaybackStateChange(builder.build());
    }

    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_REWIND;
        switch (mState) {
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        }
        return actions;
    }
}
