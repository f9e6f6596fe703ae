package com.calvabex.ads;

/**
 * Ad codes of a preroll: the video tag, the audio-only tag, and whether the Google ad may be
 * audio or video. This build has no preroll ads, so no properties are ever returned and callers
 * play without a preroll.
 */
public class PrerollAdProperties {
    private String videoAdCode;
    private String audioAdCode;
    private boolean googleAdIsAudioVideo;

    /** The app-wide preroll; null, as there is none. */
    public static PrerollAdProperties getDefaultProperties() {
        return null;
    }

    /** The preroll for a section's preroll setting; null, as there is none. */
    public static PrerollAdProperties forSection(String prerollAdUrl) {
        return null;
    }

    public boolean isGoogleAdIsAudioVideo() {
        return googleAdIsAudioVideo;
    }

    public String getVideoAdCode() {
        return videoAdCode;
    }

    public String getAudioAdCode() {
        return audioAdCode;
    }
}
