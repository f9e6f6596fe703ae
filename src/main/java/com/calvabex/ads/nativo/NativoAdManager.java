package com.calvabex.ads.nativo;

import com.calvabex.utils.Utils;

/**
 * Nativo native ads. The Nativo SDK is not linked, so no native ad is ever loaded.
 */
public class NativoAdManager {

    public static void init() {
        Utils.log("NativoAdManager: Nativo not available, no native ads");
    }
}
