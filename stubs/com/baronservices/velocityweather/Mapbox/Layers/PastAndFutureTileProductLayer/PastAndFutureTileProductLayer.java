// Stand-in for Baron's velocityweather SDK (not served): the PastAndFutureTileProductLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.PastAndFutureTileProductLayer;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;

public class PastAndFutureTileProductLayer extends MapboxLayer {
}
