package com.calvabex.exoplayer;

/**
 * One video to play: its stream URL and title, the DAI asset and API keys, the pre-roll ad tag,
 * the thumbnail and the video group.
 */
public class VideoInfo {
    private final String videoUrl;
    private final String videoTitle;
    private String assetKey;
    private String apiKey;
    private String adTagUrl;
    private String thumbnailUrl;
    private String videoGroup;

    public VideoInfo(String videoUrl, String videoTitle) {
        this.videoUrl = videoUrl;
        this.videoTitle = videoTitle;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public void setAssetKey(String assetKey) {
        this.assetKey = assetKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setVideoGroup(String videoGroup) {
        this.videoGroup = videoGroup;
    }
}
