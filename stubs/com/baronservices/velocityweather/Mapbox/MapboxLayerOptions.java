// Stand-in for Baron's velocityweather SDK (not served): base of the options a map layer is added with.
package com.baronservices.velocityweather.Mapbox;

public class MapboxLayerOptions {
}
