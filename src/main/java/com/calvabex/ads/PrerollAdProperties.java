package com.calvabex.ads;

import android.text.TextUtils;

import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

/**
 * Ad codes of a preroll: the video tag, the audio-only tag, and whether the Google ad may be
 * audio or video. A section's preroll setting is one ad tag, which serves audio and video alike.
 */
public class PrerollAdProperties {
    private String videoAdCode;
    private String audioAdCode;
    private boolean googleAdIsAudioVideo;

    /** The app-wide preroll of the config; null when the config sets none. */
    public static PrerollAdProperties getDefaultProperties() {
        return forSection(new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getPrerollAdUrl());
    }

    /** The preroll for a section's preroll setting; null when the section has none. */
    public static PrerollAdProperties forSection(String prerollAdUrl) {
        if (TextUtils.isEmpty(prerollAdUrl)) {
            return null;
        }
        PrerollAdProperties properties = new PrerollAdProperties();
        properties.videoAdCode = prerollAdUrl;
        properties.googleAdIsAudioVideo = true;
        return properties;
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
