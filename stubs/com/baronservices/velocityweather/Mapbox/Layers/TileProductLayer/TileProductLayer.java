// Stand-in for Baron's velocityweather SDK (not served): the TileProductLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.TileProductLayer;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;

public class TileProductLayer extends MapboxLayer {
}
