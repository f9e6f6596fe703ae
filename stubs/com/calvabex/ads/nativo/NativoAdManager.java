package com.calvabex.ads.nativo;

import com.calvabex.utils.Utils;

/**
 * Stand-in for the Nativo native ads manager (the Nativo SDK, an ad service that no registry serves
 * and that is not rebuilt): no native ad is ever loaded.
 */
public class NativoAdManager {

    public static void init() {
        Utils.log("NativoAdManager: Nativo not available, no native ads");
    }
}
