// Stand-in for Baron's velocityweather SDK (not served): options of the SpaghettiPlotLayer.
package com.baronservices.velocityweather.Mapbox.Layers.SpaghettiPlots;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class SpaghettiPlotLayerOptions extends MapboxLayerOptions {
}
