// Stand-in for Baron's velocityweather SDK (not served): base of the layers a WeatherMapbox shows. This stand-in draws nothing; a layer keeps
// the options it was added with.
package com.baronservices.velocityweather.Mapbox;

public class MapboxLayer {
    MapboxLayerOptions options;

    public MapboxLayer() {
    }
}
