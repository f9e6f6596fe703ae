package com.calvabex.castutils;

import android.app.Activity;
import android.content.Context;

/**
 * Chromecast helpers. The cast framework is not part of this build, so casting is never
 * configured and the cast button is never set up.
 */
public class ChromeCastUtils {

    /**
     * Always false: there is no cast framework, hence no cast device to reach.
     */
    public static boolean isChromeCastConfigured(Context context) {
        return false;
    }

    /**
     * Does nothing: without the cast framework there is no route button to bind.
     */
    public static void setUpChromecastButton(Activity activity, boolean showOnlyWhenConnected) {
    }
}
