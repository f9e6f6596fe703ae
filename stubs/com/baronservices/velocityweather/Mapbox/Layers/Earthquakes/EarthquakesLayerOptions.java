// Stand-in for Baron's velocityweather SDK (not served): options of the EarthquakesLayer.
package com.baronservices.velocityweather.Mapbox.Layers.Earthquakes;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class EarthquakesLayerOptions extends MapboxLayerOptions {
}
