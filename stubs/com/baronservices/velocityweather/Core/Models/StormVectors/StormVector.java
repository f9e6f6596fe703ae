// Stand-in for Baron's velocityweather SDK (not served): a storm vector shown on the map.
package com.baronservices.velocityweather.Core.Models.StormVectors;

public class StormVector {
    private final String title;

    public StormVector(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
