package com.calvabex.exoplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a video for the full-screen player, with the ad UI container for its ads. The pre-roll
 * of the video's ad tag is requested through the IMA SDK and played in the same player; when the
 * request fails, or no ad answers within {@link #AD_TIMEOUT_MS}, the content at the fallback URL
 * starts at the bookmark time. DAI streams are not played: their content plays at the fallback
 * URL.
 */
public class VideoAdsWrapper implements AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener {

    /** Receives the wrapper's log lines. */
    public interface Logger {
        void log(String message);
    }

    /** How long the ad may take to load before the content plays without it. */
    static final int AD_TIMEOUT_MS = 8000;

    private final Activity activity;
    private WhizVideoPlayer videoPlayer;
    private final ViewGroup adUiContainer;
    private String fallbackUrl;
    private Logger logger;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable adTimeout = () -> playContent("No ad answered in time");
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>();
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private AdMediaInfo currentAd;
    private double bookmarkTime;
    private boolean contentStarted = false;
    private boolean adPlayed = false;

    /** Plays the ad's media in the content's player and tells IMA its progress and its end. */
    private final VideoAdPlayer adPlayer = new VideoAdPlayer() {
        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
            currentAd = adMediaInfo;
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            if (videoPlayer == null) {
                return;
            }
            handler.removeCallbacks(adTimeout);
            adPlayed = true;
            videoPlayer.startPlayback(adMediaInfo.getUrl(), 0);
            videoPlayer.getPlayer().addListener(adListener);
            for (VideoAdPlayerCallback callback : adCallbacks) {
                callback.onPlay(adMediaInfo);
            }
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            if (videoPlayer != null) {
                videoPlayer.pause();
            }
            for (VideoAdPlayerCallback callback : adCallbacks) {
                callback.onPause(adMediaInfo);
            }
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            endAd();
        }

        @Override
        public void release() {
            endAd();
        }

        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            adCallbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback callback) {
            adCallbacks.remove(callback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            Player player = currentAd == null || videoPlayer == null ? null : videoPlayer.getPlayer();
            if (player == null || player.getDuration() <= 0) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            return new VideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
        }

        @Override
        public int getVolume() {
            return videoPlayer != null && videoPlayer.isMuted() ? 0 : 100;
        }
    };

    private final Player.Listener adListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED) {
                adFinished(false);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            adFinished(true);
        }
    };

    public VideoAdsWrapper(Activity activity, WhizVideoPlayer videoPlayer, ViewGroup adUiContainer) {
        this.activity = activity;
        this.videoPlayer = videoPlayer;
        this.adUiContainer = adUiContainer;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Requests the video's pre-roll, then plays the content from bookmarkTime (seconds).
     *
     * @param assetKey DAI asset key, empty for a plain stream
     * @param apiKey   DAI API key
     */
    public void requestAndPlayAds(String assetKey, String apiKey, double bookmarkTime) {
        this.bookmarkTime = bookmarkTime;
        contentStarted = false;
        if (!TextUtils.isEmpty(assetKey) || videoPlayer == null) {
            playContent("DAI stream " + assetKey);
            return;
        }
        VideoInfo videoInfo = videoPlayer.getVideoInfo();
        ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();
        AdDisplayContainer container = ImaSdkFactory.createAdDisplayContainer(adUiContainer, adPlayer);
        adsLoader = sdkFactory.createAdsLoader(activity, sdkFactory.createImaSdkSettings(), container);
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(videoInfo == null ? null : videoInfo.getAdTagUrl());
        request.setVastLoadTimeout(AD_TIMEOUT_MS);
        request.setContentProgressProvider(() -> VideoProgressUpdate.VIDEO_TIME_NOT_READY);
        log("Requesting pre-roll: " + request.getAdTagUrl());
        handler.postDelayed(adTimeout, AD_TIMEOUT_MS);
        adsLoader.requestAds(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        adsManager = event.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent event) {
        log("Ad event: " + event.getType());
        switch (event.getType()) {
            case LOADED:
                adsManager.start();
                break;
            case CONTENT_RESUME_REQUESTED:
                playContent("Pre-roll done");
                break;
            case ALL_ADS_COMPLETED:
                adsManager.destroy();
                adsManager = null;
                break;
            default:
                break;
        }
    }

    /** The ad request or the ad failed: the content plays. */
    @Override
    public void onAdError(AdErrorEvent event) {
        playContent("Ad error: " + event.getError().getMessage());
    }

    /** Current content position in seconds. */
    public double getContentTime() {
        if (videoPlayer == null || videoPlayer.getPlayer() == null) {
            return 0;
        }
        return videoPlayer.getPlayer().getContentPosition() / 1000.0;
    }

    public void release() {
        handler.removeCallbacks(adTimeout);
        endAd();
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if (adsLoader != null) {
            adsLoader.removeAdErrorListener(this);
            adsLoader.removeAdsLoadedListener(this);
            adsLoader.release();
            adsLoader = null;
        }
        videoPlayer = null;
    }

    /** Tells IMA that the playing ad ended or failed. */
    private void adFinished(boolean failed) {
        AdMediaInfo ad = currentAd;
        if (ad == null) {
            return;
        }
        endAd();
        for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(adCallbacks)) {
            if (failed) {
                callback.onError(ad);
            } else {
                callback.onEnded(ad);
            }
        }
    }

    private void endAd() {
        if (currentAd != null && videoPlayer != null && videoPlayer.getPlayer() != null) {
            videoPlayer.getPlayer().removeListener(adListener);
        }
        currentAd = null;
    }

    /** Plays the content at the fallback URL from the bookmark time, once per request. */
    private void playContent(String reason) {
        handler.removeCallbacks(adTimeout);
        if (contentStarted || videoPlayer == null) {
            return;
        }
        contentStarted = true;
        if (adPlayed) {
            // The ad's end told the player's listener of a completion, which turns autoplay off.
            videoPlayer.setShouldAutoPlay(true);
        }
        log(reason + "; playing content: " + fallbackUrl);
        videoPlayer.startPlayback(fallbackUrl, (long) (bookmarkTime * 1000));
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
