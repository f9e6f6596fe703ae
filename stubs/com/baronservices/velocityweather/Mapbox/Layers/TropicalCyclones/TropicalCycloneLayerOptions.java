// Stand-in for Baron's velocityweather SDK (not served): options of the TropicalCycloneLayer.
package com.baronservices.velocityweather.Mapbox.Layers.TropicalCyclones;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class TropicalCycloneLayerOptions extends MapboxLayerOptions {
}
