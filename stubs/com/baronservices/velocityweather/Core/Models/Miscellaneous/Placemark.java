// Stand-in for Baron's velocityweather SDK (not served): a geocoded place.
package com.baronservices.velocityweather.Core.Models.Miscellaneous;

import com.google.android.gms.maps.model.LatLng;

public class Placemark {
    public LatLng coordinate;
    public String address;
    public String fullName;
    public String city;
    public State state;
    public String country;

    /** A state or province. */
    public static class State {
        private final String shortName;

        public State(String shortName) {
            this.shortName = shortName;
        }

        public String getShortName() {
            return shortName;
        }
    }
}
