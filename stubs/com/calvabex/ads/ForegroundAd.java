package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;

import com.calvabex.utils.Utils;

/**
 * Stand-in for the full-page ad shown when the app comes back to the foreground (an ad service,
 * not rebuilt): showing one does nothing.
 */
public class ForegroundAd {
    private static ForegroundAd instance;

    private ForegroundAd() {
    }

    public static synchronized ForegroundAd getInstance(Context context) {
        if (instance == null) {
            instance = new ForegroundAd();
        }
        return instance;
    }

    /** Shows no ad. */
    public void showForegroundAd(Activity activity, boolean isAppStart) {
        Utils.log("ForegroundAd: no ad shown");
    }
}
