// Stand-in for Baron's velocityweather SDK (not served): the BuoysLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.Buoys;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;

public class BuoysLayer extends MapboxLayer {
    private boolean useInfoWindow;

    /** Whether tapping a feature of this layer opens an info window. */
    public void setUseInfoWindow(boolean useInfoWindow) {
        this.useInfoWindow = useInfoWindow;
    }
}
