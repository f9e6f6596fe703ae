// Stand-in for Baron's velocityweather SDK (not served): the SpaghettiPlotLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.SpaghettiPlots;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;

public class SpaghettiPlotLayer extends MapboxLayer {
    private boolean useInfoWindow;

    /** Whether tapping a feature of this layer opens an info window. */
    public void setUseInfoWindow(boolean useInfoWindow) {
        this.useInfoWindow = useInfoWindow;
    }
}
