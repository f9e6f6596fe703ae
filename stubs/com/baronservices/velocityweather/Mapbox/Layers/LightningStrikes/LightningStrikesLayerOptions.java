// Stand-in for Baron's velocityweather SDK (not served): options of the LightningStrikesLayer.
package com.baronservices.velocityweather.Mapbox.Layers.LightningStrikes;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class LightningStrikesLayerOptions extends MapboxLayerOptions {
}
