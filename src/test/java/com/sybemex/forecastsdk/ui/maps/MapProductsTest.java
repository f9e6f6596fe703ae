/*
 * Builds the radar map's product controller from the application context and checks what it read
 * from the shipped product table: lookups between names, IDs and product codes, which severe
 * products are on by default, and the Bundle handed to the map layers screen.
 */
package com.sybemex.forecastsdk.ui.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The radar map's product table, from the configuration the module ships. */
@RunWith(RobolectricTestRunner.class)
public class MapProductsTest {

    @Test
    public void theProductTableParsesWithItsEnabledAndFixedSevereProducts() {
        MapboxProductController products = new MapboxProductController(RuntimeEnvironment.getApplication());

        assertEquals(0, products.getPrimaryProductIDForName("Radar"));
        assertEquals("north-american-radar", products.getProductCodeForID(0));
        assertEquals(2, products.getSecondaryProductIDForName("Watches & Warnings"));
        assertEquals("Lightning", products.getProductNameForID(4));
        assertArrayEquals(new int[]{2, 3}, products.getEnabledSevere());
        // Product 2 is the one severe product that cannot be switched off, as the bundle's
        // notSwitchableSevereArray below shows, so it is appended to a selection that lacks it:
        // {4} becomes {4, 2}.
        assertArrayEquals("the fixed product is added", new int[]{4, 2}, products.addEnabledAndNotSwitchableSevere(new int[]{4}));

        Bundle layers = products.buildBundleForMapLayersActivity();
        assertEquals(2, layers.getParcelableArray("overlays").length);
        assertEquals(5, layers.getParcelableArray("severe").length);
        assertArrayEquals(new int[]{2}, layers.getIntArray("notSwitchableSevereArray"));
    }
}
