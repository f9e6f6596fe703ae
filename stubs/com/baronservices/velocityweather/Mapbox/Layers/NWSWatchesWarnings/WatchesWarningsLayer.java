// Stand-in for Baron's velocityweather SDK (not served): the WatchesWarningsLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.NWSWatchesWarnings;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;

public class WatchesWarningsLayer extends MapboxLayer {
}
