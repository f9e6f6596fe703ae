// Stand-in for Baron's velocityweather SDK (not served): the LightningStrikesLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.LightningStrikes;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;

public class LightningStrikesLayer extends MapboxLayer {
}
