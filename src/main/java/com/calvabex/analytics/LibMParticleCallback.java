package com.calvabex.analytics;

import android.webkit.WebView;

import com.calvabex.utils.Utils;

/**
 * mParticle page and media events. The mParticle SDK is not linked, so there is no instance and
 * callers skip these events; the methods only log.
 */
public class LibMParticleCallback {

    /** Always null: mParticle is not available. */
    public static LibMParticleCallback getInstance() {
        return null;
    }

    public void logPageView(boolean isLoggedIn, String callLetters, String sectionName, String location, String genres) {
        Utils.log("mParticle", "page view " + sectionName);
    }

    public void logMediaPlayEvent(boolean isLoggedIn, boolean isLive, String title, long position, long duration,
                                  String contentId, String callLetters, String broadcaster, String artist,
                                  String city, String genre) {
        Utils.log("mParticle", "media play " + title + " at " + position);
    }

    public void logMediaPauseEvent(int reason, long position) {
        Utils.log("mParticle", "media pause at " + position);
    }

    public void logMediaResumeEvent(long position) {
        Utils.log("mParticle", "media resume at " + position);
    }

    public void logMediaSessionEndEvent(long position) {
        Utils.log("mParticle", "media session end at " + position);
    }

    public void bindWebSdk(WebView webView) {
    }
}
