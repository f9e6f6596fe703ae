/*
 * Plays media through one android.media.MediaPlayer at a time and reports each state change to the
 * listener. playFromMedia resolves the URL and may first request a preroll through
 * AudioAdsPlayerManager; otherwise startPlayer opens the stream, and that player's prepared,
 * completion and error callbacks drive setNewState. Ad callbacks from the ads manager are posted
 * to the main looper. An audio ad plays through this same MediaPlayer while mAdContent holds the
 * content it delays. A video ad runs in the VideoAdPlayer activity, whose end broadcast is caught
 * by a receiver registered for that ad. endAd hands the waiting content back to the listener. The
 * state is built from mState, the player position and mSpeed.
 */
package com.calvabex.audio.players;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.audio.AudioAdsPlayerManager;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.presenter.ImaAdListener;

/**
 * Plays the media URI of the given metadata through android.media.MediaPlayer (a downloaded file
 * when the URL was downloaded) and reports its states to the listener, with the position, the
 * playback speed and, while playing, the duration (extra METADATA_KEY_DURATION, ms). New content
 * first asks for its preroll ad (AudioAdsPlayerManager); a Triton stream is handed to the
 * listener's Triton player.
 */
public final class MediaPlayerAdapter extends PlayerAdapter implements ImaAdListener {
    private static final String TAG = MediaPlayerAdapter.class.getSimpleName();

    private final PlaybackInfoListener mPlaybackInfoListener;
    private final Context mContext;
    /**
     * Every ad callback is posted through this main-looper handler, so player creation and
     * listener calls happen on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first requestAd and then reused; playAudioAd, playVideoAd and onAdError read
     * it, so they depend on requestAd having run first.
     */
    private AudioAdsPlayerManager mAdsManager;
    /** The content waiting for the ad that plays now; null while no ad plays. */
    private MediaMetadataCompat mAdContent;
    /**
     * Non-null only while a video ad plays; endAd uses it to choose between unregistering the
     * receiver and notifying the IMA SDK.
     */
    private BroadcastReceiver mVideoAdReceiver;

    /**
     * Null after release; every callback compares its MediaPlayer with this field to ignore
     * players that were already replaced.
     */
    private MediaPlayer mMediaPlayer;
    private MediaMetadataCompat mCurrentMedia;
    /**
     * URL opened by the current player; it is set to null after each release, so the next request
     * for the same URL reopens the stream instead of resuming it.
     */
    private String mAudioUrl;
    /**
     * True only between the prepared callback and release; the query methods and seekTo check it
     * before touching the player.
     */
    private boolean mPrepared;
    /**
     * Set before prepareAsync and by onPlay during preparation, and cleared by onPause and
     * release; the prepared callback reads it to choose between playing and PAUSED.
     */
    private boolean mPlayWhenPrepared;
    /**
     * The last state given to setNewState; getAvailableActions and onStop's early return read it.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * The requested speed, kept while paused and applied once playback starts.
     */
    private float mSpeed = 1f;
    /**
     * Kept so that every new player gets the same volume when it is prepared.
     */
    private float mVolume = 1f;

    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);
        // The application context is kept because the video ad receiver is registered, and the ad
        // activity started, from it after the caller may be gone.
        mContext = context.getApplicationContext();
        mPlaybackInfoListener = listener;
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata, Bundle extras) {
        if (metadata == null) {
            Log.e(TAG, "playFromMedia() called with NULL metadata");
            return;
        }
        // If the URI is empty, the media id is used; if both are empty, the call only logs and
        // changes no state.
        String url = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        if (TextUtils.isEmpty(url)) {
            url = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        }
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "playFromMedia(): no media URI");
            return;
        }

        // A Triton station plays through the Triton player; this player's stream stops.
        if (mPlaybackInfoListener.isTritonStream()) {
            release();
            // With the URL cleared, coming back to this player goes through startPlayer rather
            // than the resume branch.
            mAudioUrl = null;
            mPlaybackInfoListener.onPlayerChangeRequested();
            return;
        }

        // Stored before the ad check, so getCurrentMedia returns the content while the ad is
        // requested; startAd later replaces it with the ad's metadata.
        mCurrentMedia = metadata;
        AudioPlayerViewModel.getInstance().setMediaMetadata(metadata);

        // New content gets its preroll ad first, unless the ad has been played ("SKIP_AD") or
        // the item asks for none ("NoPreroll").
        boolean skipAd = (extras != null && extras.getBoolean("SKIP_AD")) || metadata.getLong("NoPreroll") == 1;
        // Because of short-circuiting, requestAd runs only for a new URL that is not skipped, so
        // resuming the same URL never asks for an ad; if requestAd returns false, the code falls
        // through to start the content.
        if (!url.equals(mAudioUrl) && !skipAd && requestAd(metadata)) {
            // The old stream stops and CONNECTING is reported until playAudioAd, playVideoAd or
            // onAdError arrives.
            release();
            mAudioUrl = null;
            setNewState(PlaybackStateCompat.STATE_CONNECTING);
            return;
        }

        // The same stream only resumes.
        if (url.equals(mAudioUrl) && mMediaPlayer != null) {
            play();
            return;
        }

        // Reached for a new URL whose ad is skipped or not available, or for the same URL whose
        // player was released.
        startPlayer(url);
    }

    /**
     * Opens the URL in a new player that starts once prepared. On completion an ad ends (the
     * content then plays), other media moves on.
     */
    private void startPlayer(String url) {
        // release leaves mAudioUrl unchanged, so the URL is set only after the old player is gone.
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
                // A pause requested during preparation ends here; the player reports PAUSED at
                // position 0, and the duration is now known.
                setNewState(PlaybackStateCompat.STATE_PAUSED);
            }
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            if (mp != mMediaPlayer) {
                return;
            }
            // A completion while mAdContent is set means the audio ad finished; endAd passes the
            // waiting content on with its play flag true.
            if (mAdContent != null) {
                endAd(false);
                return;
            }
            // The content itself finished: the view model and the state become paused before the
            // listener moves on.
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
            // Returning true tells MediaPlayer that the error was handled, so the completion
            // listener is not also called for it.
            return true;
        });
        try {
            // getSource may return a local file path instead of the URL.
            mMediaPlayer.setDataSource(getSource(url));
            // Set before prepareAsync so the prepared callback starts playback instead of
            // reporting PAUSED.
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
        // isDownloaded is also true for a record without a file path; the path check below then
        // falls back to streaming the URL.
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
        // Returns false before preparation and after release, without asking the MediaPlayer.
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public long getProgress() {
        // Returns 0 before preparation, so CONNECTING is always reported at position 0.
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Ends the ad playing now; the content that asked for it plays unless the ad is cancelled.
     */
    @Override
    public void stopAd(boolean isCancelled) {
        // Does nothing when no ad plays. For a video ad there is no player to release, and release
        // then only resets the flags.
        if (mAdContent != null) {
            release();
            mAudioUrl = null;
            endAd(isCancelled);
        }
    }

    /**
     * Asks for the preroll of the media; false when there is none to wait for.
     */
    private boolean requestAd(MediaMetadataCompat metadata) {
        if (mAdsManager == null) {
            mAdsManager = new AudioAdsPlayerManager(mContext, this);
        }
        // A true result means an ad callback or onAdError will follow for this request.
        return mAdsManager.requestAd(metadata);
    }

    /**
     * The ad's metadata, shown while it plays: the content's with the ad's URI, marked as an ad.
     */
    private MediaMetadataCompat startAd(AdMediaInfo adMediaInfo) {
        // The ads manager's metadata is the content that asked for the ad; while mAdContent is
        // non-null, the completion listener and stopAd treat the current playback as an ad.
        mAdContent = mAdsManager.getMediaMetadataCompat();
        // The builder starts from the content's metadata, so title and artwork stay the same; the
        // ad URL replaces both id and URI.
        MediaMetadataCompat ad = new MediaMetadataCompat.Builder(mAdContent)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, adMediaInfo.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, adMediaInfo.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Advertisement")
                .putLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT, 1)
                .build();
        // The content comes back only through the listener's onAdPlaybackCompleted; this adapter
        // does not restore mCurrentMedia itself.
        mCurrentMedia = ad;
        AudioPlayerViewModel.getInstance().setMediaMetadata(ad);
        mPlaybackInfoListener.onAdPlaybackStarted(ad);
        return ad;
    }

    private void endAd(boolean isCancelled) {
        MediaMetadataCompat content = mAdContent;
        // Cleared before the listener runs, so a content playback started from that call is not
        // mistaken for an ad when it completes.
        mAdContent = null;
        if (mVideoAdReceiver != null) {
            // The ad manager hears the video ad's end by itself.
            mContext.unregisterReceiver(mVideoAdReceiver);
            mVideoAdReceiver = null;
        } else {
            AudioAdsPlayerManager.notifyImaSdkAboutAdEnded();
        }
        // The second argument is true when the ad ran out or ended normally, and false when it was
        // cancelled.
        mPlaybackInfoListener.onAdPlaybackCompleted(content, !isCancelled);
    }

    @Override
    public void playAudioAd(AdMediaInfo adMediaInfo) {
        mMainHandler.post(() -> {
            startAd(adMediaInfo);
            // startAd runs first, so mAdContent is already set if the ad player completes; the ads
            // manager then receives the new MediaPlayer instance.
            startPlayer(adMediaInfo.getUrl());
            mAdsManager.setMediaPlayer(mMediaPlayer);
        });
    }

    /**
     * The video ad plays on the VideoAdPlayer screen, which reports its end by broadcast.
     */
    @Override
    public void playVideoAd(AdMediaInfo adMediaInfo, String clickThroughUrl) {
        mMainHandler.post(() -> {
            startAd(adMediaInfo);
            mVideoAdReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast that arrives after stopAd or a completion finds mAdContent null
                    // and is ignored.
                    if (mAdContent != null) {
                        endAd(false);
                    }
                }
            };
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
            ContextCompat.registerReceiver(mContext, mVideoAdReceiver,
                    new IntentFilter(VideoAdPlayer.INTENT_ACTION_VIDEO_AD), ContextCompat.RECEIVER_NOT_EXPORTED);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context.
            mContext.startActivity(new Intent(mContext, VideoAdPlayer.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(VideoAdPlayer.EXTRA_AD_URL, adMediaInfo.getUrl())
                    .putExtra(VideoAdPlayer.EXTRA_CLICK_THROUGH_URL, clickThroughUrl));
        });
    }

    /**
     * No ad: the content that asked for it plays.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // No ad started, so mAdContent and the player stay untouched; the content from the ads
        // manager is handed back with its play flag true.
        mMainHandler.post(() -> mPlaybackInfoListener.onAdPlaybackCompleted(mAdsManager.getMediaMetadataCompat(), true));
    }

    @Override
    protected void onPlay() {
        // Without a player, for example while waiting for an ad, a play request does nothing.
        if (mMediaPlayer == null) {
            return;
        }
        // During preparation the request is only remembered; the prepared callback starts
        // playback.
        if (!mPrepared) {
            mPlayWhenPrepared = true;
            return;
        }
        if (!mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            // The speed is applied after start because applySpeed acts only while the player is
            // playing.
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
        // Cleared even during preparation, so the prepared callback then reports PAUSED instead of
        // starting.
        mPlayWhenPrepared = false;
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        AudioPlayerViewModel.getInstance().setPlaying(false);
        setNewState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Override
    protected void onStop() {
        // An adapter that is idle or already stopped and has no player reports nothing, which
        // avoids repeated STOPPED states.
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
            // The target is clamped to 0..duration when the duration is known; for example, with a
            // duration of 120000, a target of 150000 becomes 120000 and -5 becomes 0. A duration
            // of 0 or less (unknown) only floors the target at 0.
            long to = Math.max(0, duration > 0 ? Math.min(position, duration) : position);
            mMediaPlayer.seekTo((int) to);
            // The same state is sent again so listeners get the new position.
            setNewState(mState);
        }
    }

    @Override
    public void setVolume(float volume) {
        // Kept even without a player; the prepared callback applies it to the next one.
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // A zero or negative speed is ignored and the previous speed stays.
        if (speed <= 0) {
            return;
        }
        mSpeed = speed;
        applySpeed();
        // Resending the state updates the reported speed, which is non-zero only while playing.
        setNewState(mState);
    }

    /**
     * Setting the speed starts a prepared player, so it is set only while playing.
     */
    private void applySpeed() {
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            try {
                // If the player rejects the speed, the failure is only logged and playback
                // continues.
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
        // The flags are reset even without a player, so a later prepare or play starts from a
        // clean state.
        mPrepared = false;
        mPlayWhenPrepared = false;
    }

    private void setNewState(int state) {
        mState = state;
        // The position is read after mState is updated; the speed is 0 unless playing, so
        // controllers advance the position only during playback, for example (PAUSED, 30000, 0).
        long position = getProgress();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions())
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? mSpeed : 0f);
        if (mMediaPlayer != null && mPrepared) {
            Bundle extras = new Bundle();
            // An unknown duration of -1 is reported as 0.
            extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Math.max(0, mMediaPlayer.getDuration()));
            builder.setExtras(extras);
        }
        mPlaybackInfoListener.onPlaybackStateChange(builder.build());
    }

    private long getAvailableActions() {
        // These actions are offered in every state; the switch adds the ones that depend on the
        // current state.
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
            // Covers NONE, CONNECTING, STOPPED and ERROR, which offer play, pause and stop but no
            // seek.
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        }
        return actions;
    }
}
