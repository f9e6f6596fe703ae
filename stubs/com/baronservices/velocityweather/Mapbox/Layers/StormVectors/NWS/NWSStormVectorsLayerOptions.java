// Stand-in for Baron's velocityweather SDK (not served): options of the NWSStormVectorsLayer.
package com.baronservices.velocityweather.Mapbox.Layers.StormVectors.NWS;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class NWSStormVectorsLayerOptions extends MapboxLayerOptions {
}
