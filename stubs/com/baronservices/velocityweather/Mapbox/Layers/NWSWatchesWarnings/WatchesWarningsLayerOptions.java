// Stand-in for Baron's velocityweather SDK (not served): options of the WatchesWarningsLayer.
package com.baronservices.velocityweather.Mapbox.Layers.NWSWatchesWarnings;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class WatchesWarningsLayerOptions extends MapboxLayerOptions {
}
