package com.calvabex.analytics;

/**
 * Entry to the BlueConic customer-data SDK, which is not linked in this build: there is no
 * instance, so callers skip their BlueConic work.
 */
public class BlueconicManager {

    /** Always null: BlueConic is not available. */
    public static BlueconicManager getInstance() {
        return null;
    }
}
