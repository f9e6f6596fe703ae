package com.calvabex.exoplayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * A video played inside a page (story media, home-page strip, picture-in-picture). It owns a
 * {@link WhizVideoPlayer} and can move it between player views of either UI library.
 */
public class InlineVideoPlayer {
    private WhizVideoPlayer whizVideoPlayer;
    private VideoAdsWrapper adsWrapper;
    private VideoInfo videoInfo;
    private TextView castingStatus;
    private View playIcon;

    public InlineVideoPlayer() {
    }

    /** For an ExoPlayer 2 view; pre-roll ads are not played. */
    public void create(Activity activity, PlayerView playerView, View progressBar, VideoInfo videoInfo) {
        init(activity, progressBar, videoInfo, null);
        whizVideoPlayer.setPlayerView(playerView);
    }

    /** For a media3 view, with the container of the ad UI. */
    public void create(Activity activity, androidx.media3.ui.PlayerView playerView, View progressBar,
                       VideoInfo videoInfo, ViewGroup adUiContainer) {
        init(activity, progressBar, videoInfo, adUiContainer);
        whizVideoPlayer.setPlayerView(playerView);
    }

    private void init(Activity activity, View progressBar, VideoInfo videoInfo, ViewGroup adUiContainer) {
        onDestroy();
        this.videoInfo = videoInfo;
        whizVideoPlayer = new WhizVideoPlayer(activity, true);
        whizVideoPlayer.setProgressBar(progressBar);
        whizVideoPlayer.setVideoInfo(videoInfo);
        if (adUiContainer != null) {
            adsWrapper = new VideoAdsWrapper(activity, whizVideoPlayer, adUiContainer);
            adsWrapper.setFallbackUrl(videoInfo.getVideoUrl());
        }
    }

    /** Starts the video; the play icon and the casting status are hidden. */
    public void play() {
        if (whizVideoPlayer == null) {
            return;
        }
        if (playIcon != null) {
            playIcon.setVisibility(View.GONE);
        }
        if (castingStatus != null) {
            castingStatus.setVisibility(View.GONE);
        }
        if (whizVideoPlayer.isStreamRequested()) {
            whizVideoPlayer.resumeVideo();
        } else if (adsWrapper != null) {
            adsWrapper.requestAndPlayAds(videoInfo.getAssetKey(), videoInfo.getApiKey(), 0);
        } else {
            whizVideoPlayer.startPlayback(videoInfo.getVideoUrl(), 0);
        }
    }

    public void pauseVideo() {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.pause();
        }
    }

    public void resumeVideo() {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.resumeVideo();
        }
    }

    /** Releases the player and the ads wrapper. */
    public void onDestroy() {
        if (adsWrapper != null) {
            adsWrapper.release();
            adsWrapper = null;
        }
        if (whizVideoPlayer != null) {
            whizVideoPlayer.destroy();
        }
    }

    public void muteAudio(boolean mute) {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.setMuted(mute);
        }
    }

    public void setAutoPlayMute(boolean mute) {
        muteAudio(mute);
    }

    public void setPlayerStateListener(WhizVideoPlayer.VideoPlayerStateListener listener) {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.setPlayerStateListener(listener);
        }
    }

    public void setWhizVideoPlayerCallback(WhizVideoPlayer.WhizVideoPlayerCallback callback) {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.setWhizVideoPlayerCallback(callback);
        }
    }

    /** Views hidden once playback starts. */
    public void setPlayerUIViews(TextView castingStatus, View playIcon) {
        this.castingStatus = castingStatus;
        this.playIcon = playIcon;
    }

    public WhizVideoPlayer getWhizVideoPlayer() {
        return whizVideoPlayer;
    }

    /** Moves the playing video to an ExoPlayer 2 view. */
    public void switchPlayerView(PlayerView playerView) {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.setPlayerView(playerView);
        }
    }

    /** Moves the playing video to a media3 view. */
    public void switchPlayerView(androidx.media3.ui.PlayerView playerView) {
        if (whizVideoPlayer != null) {
            whizVideoPlayer.setPlayerView(playerView);
        }
    }
}
