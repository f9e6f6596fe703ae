// Stand-in for Baron's velocityweather SDK (not served): one weather alert in effect at a place.
package com.baronservices.velocityweather.Core.Models.Alerts;

public class Alert {
    /** The alert's headline, e.g. "Heat Advisory". */
    public String headline;
}
