package com.calvabex.exoplayer;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Plays one video with ExoPlayer 2. The player renders into an ExoPlayer 2 PlayerView or a media3
 * PlayerView (through {@link Media3PlayerBridge}); the view can be switched while playing.
 * Playback starts through {@link VideoAdsWrapper} or {@link InlineVideoPlayer}.
 */
public class WhizVideoPlayer {

    /** Told when playback fails (null message: the caller's generic text) or reaches the end. */
    public interface VideoPlayerStateListener {
        void onPlaybackError(String message);

        void onPlaybackComplete();
    }

    /** Finer playback events, used by the home-page video strip. */
    public interface WhizVideoPlayerCallback {
        void onTrackChanged(boolean showAdControls);

        void onAdsComplete();

        void onPlaybackStateChanged(int state);

        void onIsPlayingChanged(boolean isPlaying);

        void onMuteButtonClick();
    }

    /**
     * The view the player renders into, of either UI library. Both kinds answer
     * {@link #hideController()} and {@link #getPlayer()}.
     */
    public class PlayerViewRef {
        public void hideController() {
            if (playerView != null) {
                playerView.hideController();
            }
            if (media3PlayerView != null) {
                media3PlayerView.hideController();
            }
        }

        /** The engine, or null while no view is bound. */
        public Player getPlayer() {
            return (playerView != null || media3PlayerView != null) ? player : null;
        }
    }

    /** Mute state that new inline players start with (autoplay on a story page). */
    private static boolean autoPlayMute = false;

    private final Activity activity;
    private final PlayerViewRef playerViewRef = new PlayerViewRef();
    private ExoPlayer player;
    private PlayerView playerView;
    private androidx.media3.ui.PlayerView media3PlayerView;
    private Media3PlayerBridge media3Bridge;
    private View headerLayout;
    private View progressBar;
    private View ccButton;
    private VideoInfo videoInfo;
    private VideoPlayerStateListener stateListener;
    private WhizVideoPlayerCallback callback;
    private String streamUrl;
    private boolean streamRequested = false;
    private boolean shouldAutoPlay = true;
    private boolean pausedByUser = false;
    private boolean muted;
    private boolean seekToLivePosition = false;
    private boolean playingAd = false;
    private int seekPosition = 0;
    private int resumeWindow = C.INDEX_UNSET;
    private long resumePosition = C.TIME_UNSET;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (progressBar != null) {
                progressBar.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }
            if (callback != null) {
                callback.onPlaybackStateChanged(state);
            }
            if (state == Player.STATE_ENDED && stateListener != null) {
                stateListener.onPlaybackComplete();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (callback != null) {
                callback.onIsPlayingChanged(isPlaying);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            boolean ad = player != null && player.isPlayingAd();
            if (callback != null) {
                callback.onTrackChanged(ad);
                if (playingAd && !ad) {
                    callback.onAdsComplete();
                }
            }
            playingAd = ad;
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            updateResumePosition();
            if (stateListener != null) {
                stateListener.onPlaybackError(null);
            }
        }
    };

    /**
     * @param isInline true for a player inside a page (it starts with the autoplay mute state),
     *                 false for the full-screen player (it starts with sound)
     */
    public WhizVideoPlayer(Activity activity, boolean isInline) {
        this.activity = activity;
        this.muted = isInline && autoPlayMute;
    }

    public static void setAutoPlayMute(boolean mute) {
        autoPlayMute = mute;
    }

    public void setPlayerStateListener(VideoPlayerStateListener listener) {
        this.stateListener = listener;
    }

    void setWhizVideoPlayerCallback(WhizVideoPlayerCallback callback) {
        this.callback = callback;
    }

    public void setPlayerView(PlayerView view) {
        unbindViews();
        playerView = view;
        media3PlayerView = null;
        bindViews();
    }

    void setPlayerView(androidx.media3.ui.PlayerView view) {
        unbindViews();
        playerView = null;
        media3PlayerView = view;
        bindViews();
    }

    /** The header is shown and hidden together with the player's controller. */
    public void setHeaderLayout(View header) {
        this.headerLayout = header;
        if (playerView != null) {
            playerView.setControllerVisibilityListener(
                    visibility -> {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(visibility);
                        }
                    });
        }
    }

    /** Shown while the player buffers. */
    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    /** A click on the button turns subtitles (text tracks) off and on. Null unbinds it. */
    public void setCCButton(View button) {
        if (ccButton != null) {
            ccButton.setOnClickListener(null);
        }
        ccButton = button;
        if (ccButton != null) {
            ccButton.setOnClickListener(v -> {
                if (player != null) {
                    boolean disabled = player.getTrackSelectionParameters()
                            .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !disabled)
                            .build());
                }
            });
        }
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /** Start position in milliseconds for the next stream. */
    public void setSeekPosition(int positionMs) {
        this.seekPosition = positionMs;
    }

    public void setShouldAutoPlay(boolean shouldAutoPlay) {
        this.shouldAutoPlay = shouldAutoPlay;
    }

    /**
     * Builds the engine if needed and plays the URL from the resume position, else from
     * startPositionMs, else from the seek position.
     */
    void startPlayback(String url, long startPositionMs) {
        streamUrl = url;
        streamRequested = true;
        if (player == null) {
            player = new ExoPlayer.Builder(activity).build();
            player.addListener(playerListener);
            player.setVolume(muted ? 0f : 1f);
            bindViews();
        }
        player.setMediaItem(MediaItem.fromUri(url == null ? "" : url));
        if (resumeWindow != C.INDEX_UNSET && resumePosition != C.TIME_UNSET) {
            player.seekTo(resumePosition);
        } else if (startPositionMs > 0) {
            player.seekTo(startPositionMs);
        } else if (seekPosition > 0) {
            player.seekTo(seekPosition);
        }
        player.setPlayWhenReady(shouldAutoPlay);
        player.prepare();
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /** Plays again; a released engine is rebuilt at its resume position. */
    public void resumeVideo() {
        if (player == null) {
            if (streamRequested) {
                boolean autoPlay = shouldAutoPlay;
                shouldAutoPlay = true;
                startPlayback(streamUrl, 0);
                shouldAutoPlay = autoPlay;
            }
            return;
        }
        if (seekToLivePosition && player.isCurrentMediaItemLive()) {
            player.seekToDefaultPosition();
        }
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /** Keeps the resume position and frees the engine; {@link #resumeVideo()} rebuilds it. */
    public void release() {
        if (player != null) {
            updateResumePosition();
            unbindViews();
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * Client-side ads are not played by this player (no ads loader), so there is nothing to
     * release.
     */
    public void releaseAdsLoader() {
    }

    /** Releases the engine and drops the views and listeners. */
    public void destroy() {
        release();
        setCCButton(null);
        playerView = null;
        media3PlayerView = null;
        headerLayout = null;
        progressBar = null;
        stateListener = null;
        callback = null;
    }

    public void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    public void setResumePosition(long positionMs) {
        resumeWindow = player != null ? player.getCurrentMediaItemIndex() : 0;
        resumePosition = positionMs;
    }

    public long getResumePosition() {
        updateResumePosition();
        return resumePosition;
    }

    public int getResumeWindow() {
        updateResumePosition();
        return resumeWindow;
    }

    private void updateResumePosition() {
        if (player != null) {
            resumeWindow = player.getCurrentMediaItemIndex();
            resumePosition = Math.max(0, player.getContentPosition());
        }
    }

    public boolean isStreamRequested() {
        return streamRequested;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPlayingAd() {
        return player != null && player.isPlayingAd();
    }

    public boolean isPlayingLiveVideo() {
        return player != null && player.isCurrentMediaItemLive();
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    /** No cast framework in this build: nothing to listen to. */
    public void prepareCastListener() {
    }

    /** No cast framework in this build: nothing to remove. */
    public void removeCastListener() {
    }

    /** The PlayerView's controller keeps its play/pause button in step by itself. */
    public void updatePlayPauseButton() {
    }

    /** The bound ExoPlayer 2 view handles media keys; returns whether it used the key. */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return playerView != null && playerView.dispatchKeyEvent(event);
    }

    /** The engine, or null before a stream was requested and after release. */
    public Player getPlayer() {
        return player;
    }

    public PlayerViewRef getPlayerView() {
        return playerViewRef;
    }

    public boolean isPausedByUser() {
        return pausedByUser;
    }

    public void setPausedByUser(boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
    }

    public boolean isMuted() {
        return muted;
    }

    void setMuted(boolean mute) {
        muted = mute;
        if (player != null) {
            player.setVolume(mute ? 0f : 1f);
        }
    }

    /** When enabled, resuming a live stream jumps to the live edge. */
    public void enableSeekToLivePosition(boolean enable) {
        seekToLivePosition = enable;
    }

    private void bindViews() {
        if (player == null) {
            return;
        }
        if (playerView != null) {
            playerView.setPlayer(player);
            setHeaderLayout(headerLayout);
        }
        if (media3PlayerView != null) {
            media3Bridge = new Media3PlayerBridge(player);
            media3PlayerView.setPlayer(media3Bridge);
        }
    }

    private void unbindViews() {
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (media3PlayerView != null) {
            media3PlayerView.setPlayer(null);
        }
        if (media3Bridge != null) {
            media3Bridge.detach();
            media3Bridge = null;
        }
    }
}
