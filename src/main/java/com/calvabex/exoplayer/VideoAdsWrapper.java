package com.calvabex.exoplayer;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Starts a video for the full-screen player, with the ad UI container for its ads. Ads (DAI
 * streams and pre-rolls) are not played yet: the content at the fallback URL starts at the
 * bookmark time.
 */
public class VideoAdsWrapper {

    /** Receives the wrapper's log lines. */
    public interface Logger {
        void log(String message);
    }

    private final Activity activity;
    private WhizVideoPlayer videoPlayer;
    private final ViewGroup adUiContainer;
    private String fallbackUrl;
    private Logger logger;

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
     * Plays the content from bookmarkTime (seconds).
     *
     * @param assetKey DAI asset key, empty for a plain stream
     * @param apiKey   DAI API key
     */
    public void requestAndPlayAds(String assetKey, String apiKey, double bookmarkTime) {
        log("Playing content without ads: " + fallbackUrl);
        if (videoPlayer != null) {
            videoPlayer.startPlayback(fallbackUrl, (long) (bookmarkTime * 1000));
        }
    }

    /** Current content position in seconds. */
    public double getContentTime() {
        if (videoPlayer == null || videoPlayer.getPlayer() == null) {
            return 0;
        }
        return videoPlayer.getPlayer().getContentPosition() / 1000.0;
    }

    public void release() {
        videoPlayer = null;
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
