package com.calvabex.utils;

import android.content.Context;

import com.calvabex.weather.SybeMexLibraryInterface;

/**
 * Starts the SybeMex weather library.
 */
public class SybeMexHelper {

    /** Creates the weather library's interface; MFApp calls this on a background thread. */
    public static void initialize(Context context) {
        SybeMexLibraryInterface.getInstance();
        Utils.log("SybeMexHelper::initialize()");
    }
}
