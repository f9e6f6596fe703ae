package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;

import com.google.gson.Gson;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the map product configuration the module ships (res/raw/map_products.json): the
 * overlays, the severe products, and by code the severe products enabled by default and those
 * the user cannot switch.
 */
public class MapProductParser {
    /** The configuration file's form. */
    private static class ProductConfig {
        MapProductEntry[] overlays = new MapProductEntry[0];
        MapProductEntry[] severe = new MapProductEntry[0];
        String[] enabledSevere = new String[0];
        String[] notSwitchableSevere = new String[0];
    }

    public MapProductParser() {
    }

    /** The product table; an empty one when the configuration cannot be read. */
    public ProductEntryTable getProductConfig(Context context) {
        ProductConfig config;
        try (Reader reader = new InputStreamReader(context.getResources().openRawResource(R.raw.map_products), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, ProductConfig.class);
        } catch (IOException | RuntimeException e) {
            Logger.eLog("MapProductParser", "product configuration unreadable: " + e, context);
            config = new ProductConfig();
        }
        return new ProductEntryTable(config.overlays, config.severe,
                severeIds(config, config.enabledSevere), severeIds(config, config.notSwitchableSevere));
    }

    /** The table ids (after the overlays) of the severe products with the given codes. */
    private static int[] severeIds(ProductConfig config, String[] codes) {
        int[] ids = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            ids[i] = -1;
            for (int j = 0; j < config.severe.length; j++) {
                if (codes[i].equals(config.severe[j].code))
                    ids[i] = config.overlays.length + j;
            }
        }
        return ids;
    }
}
