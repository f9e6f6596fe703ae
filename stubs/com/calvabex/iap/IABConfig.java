package com.calvabex.iap;

import android.content.Context;

/**
 * Stand-in for the app's in-app billing settings (Google Play billing, a billing service that is
 * not rebuilt): in-app purchases are never offered and there is no licence key.
 */
public class IABConfig {

    public IABConfig(Context context) {
    }

    /** Always false: in-app purchases are not offered. */
    public static boolean useIAP(Context context) {
        return false;
    }

    /** The Play licence key; null, as billing is not set up. */
    public String getGoogleLicenseKey() {
        return null;
    }
}
