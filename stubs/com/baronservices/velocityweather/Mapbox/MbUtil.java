// Stand-in for Baron's velocityweather SDK (not served): map helpers.
package com.baronservices.velocityweather.Mapbox;

public final class MbUtil {
    private MbUtil() {
    }

    /**
     * Converts a Google Maps zoom level to the Mapbox one, which is one lower (Mapbox tiles are
     * 512 px, Google's 256 px).
     */
    public static float fromGm(double zoom) {
        return (float) (zoom - 1);
    }
}
