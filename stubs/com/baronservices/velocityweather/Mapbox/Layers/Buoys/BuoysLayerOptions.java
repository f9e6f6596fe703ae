// Stand-in for Baron's velocityweather SDK (not served): options of the BuoysLayer.
package com.baronservices.velocityweather.Mapbox.Layers.Buoys;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class BuoysLayerOptions extends MapboxLayerOptions {
}
