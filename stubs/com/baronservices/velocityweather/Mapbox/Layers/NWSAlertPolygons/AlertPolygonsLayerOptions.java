// Stand-in for Baron's velocityweather SDK (not served): options of the AlertPolygonsLayer.
package com.baronservices.velocityweather.Mapbox.Layers.NWSAlertPolygons;

import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;

public class AlertPolygonsLayerOptions extends MapboxLayerOptions {
}
