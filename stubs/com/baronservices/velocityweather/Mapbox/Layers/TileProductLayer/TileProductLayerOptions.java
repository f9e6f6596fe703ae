// Stand-in for Baron's velocityweather SDK (not served): options of a tiled weather product layer.
package com.baronservices.velocityweather.Mapbox.Layers.TileProductLayer;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

/**
 * A weather product drawn from tiles: product code and configuration, the time step between
 * frames in minutes, and fluent display settings.
 */
public class TileProductLayerOptions extends MapboxLayerOptions {
    public String productCode;
    String config;
    float step;
    float opacity = 1f;
    float zIndex;
    int maxAge;
    int instancesLimit;
    boolean animated = true;

    public TileProductLayerOptions(String productCode, String config, float step) {
        this.productCode = productCode;
        this.config = config;
        this.step = step;
    }

    public TileProductLayerOptions opacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public TileProductLayerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /** Hours back from now that frames are kept for. */
    public TileProductLayerOptions maxAge(int maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    /** Most frames kept. */
    public TileProductLayerOptions instancesLimit(int instancesLimit) {
        this.instancesLimit = instancesLimit;
        return this;
    }

    public TileProductLayerOptions animated(boolean animated) {
        this.animated = animated;
        return this;
    }
}
