// Stand-in for Baron's velocityweather SDK (not served): options of a layer that blends an observed (past) and a forecast (future) tile product.
package com.baronservices.velocityweather.Mapbox.Layers.PastAndFutureTileProductLayer;

import com.baronservices.velocityweather.Mapbox.Layers.TileProductLayer.TileProductLayerOptions;

/**
 * Carries the first product's code, configuration and step, and keeps both products' options.
 */
public class PastAndFutureTileProductLayerOptions extends TileProductLayerOptions {
    private final TileProductLayerOptions pastOptions;
    private final TileProductLayerOptions futureOptions;

    public PastAndFutureTileProductLayerOptions(TileProductLayerOptions pastOptions, TileProductLayerOptions futureOptions) {
        super(pastOptions.productCode, null, 0);
        this.pastOptions = pastOptions;
        this.futureOptions = futureOptions;
    }
}
