// Stand-in for Baron's velocityweather SDK (not served): listener of taps on a storm vector's info window.
package com.baronservices.velocityweather.Mapbox.Layers.StormVectors;

import com.baronservices.velocityweather.Core.Models.StormVectors.StormVector;

public interface OnStormVectorInfoWindowClickListener {
    void onInfoWindowClick(StormVector stormVector);
}
