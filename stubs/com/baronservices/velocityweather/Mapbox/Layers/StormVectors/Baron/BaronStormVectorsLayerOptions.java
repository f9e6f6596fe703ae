// Stand-in for Baron's velocityweather SDK (not served): options of the BaronStormVectorsLayer.
package com.baronservices.velocityweather.Mapbox.Layers.StormVectors.Baron;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class BaronStormVectorsLayerOptions extends MapboxLayerOptions {
}
