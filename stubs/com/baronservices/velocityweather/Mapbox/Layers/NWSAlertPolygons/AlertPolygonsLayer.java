// Stand-in for Baron's velocityweather SDK (not served): the AlertPolygonsLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.NWSAlertPolygons;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;

public class AlertPolygonsLayer extends MapboxLayer {
}
