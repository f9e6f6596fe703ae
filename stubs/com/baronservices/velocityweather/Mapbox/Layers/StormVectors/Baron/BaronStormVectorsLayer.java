// Stand-in for Baron's velocityweather SDK (not served): the BaronStormVectorsLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.StormVectors.Baron;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;
import com.baronservices.velocityweather.Mapbox.Layers.StormVectors.OnStormVectorInfoWindowClickListener;

public class BaronStormVectorsLayer extends MapboxLayer {
    private boolean useInfoWindow;

    /** Whether tapping a feature of this layer opens an info window. */
    public void setUseInfoWindow(boolean useInfoWindow) {
        this.useInfoWindow = useInfoWindow;
    }

    private OnStormVectorInfoWindowClickListener infoWindowClickListener;

    /** Listener told when the info window of a storm vector is tapped. */
    public void setOnStormVectorInfowWindowClickListener(OnStormVectorInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }
}
