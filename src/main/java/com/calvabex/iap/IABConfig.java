package com.calvabex.iap;

import android.content.Context;

/**
 * In-app billing settings. Billing is not available in this build: in-app purchases are never
 * offered and there is no licence key.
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
