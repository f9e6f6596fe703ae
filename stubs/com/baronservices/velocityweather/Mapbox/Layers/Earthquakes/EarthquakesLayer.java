// Stand-in for Baron's velocityweather SDK (not served): the EarthquakesLayer (draws nothing here).
package com.baronservices.velocityweather.Mapbox.Layers.Earthquakes;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;

public class EarthquakesLayer extends MapboxLayer {
    private boolean useInfoWindow;

    /** Whether tapping a feature of this layer opens an info window. */
    public void setUseInfoWindow(boolean useInfoWindow) {
        this.useInfoWindow = useInfoWindow;
    }

    private int maxAge;
    private float minMagnitude;

    /** Hours back from now that earthquakes are shown for. */
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    /** Smallest magnitude shown. */
    public void setMinMagnintude(float minMagnitude) {
        this.minMagnitude = minMagnitude;
    }
}
