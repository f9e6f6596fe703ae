package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;

/**
 * Reads the map product configuration.
 */
public class MapProductParser {
    public MapProductParser() {
    }

    /**
     * Placeholder: there is no product configuration yet, so the table is empty (no overlays,
     * no severe products).
     */
    public ProductEntryTable getProductConfig(Context context) {
        return new ProductEntryTable(new MapProductEntry[0], new MapProductEntry[0], new int[0], new int[0]);
    }
}
