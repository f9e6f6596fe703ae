// Stand-in for Baron's velocityweather SDK (not served): the moon phase of one day.
package com.baronservices.velocityweather.Core.Models.Astronomy;

public class MoonPhase {
    /** The phase's name, e.g. "Waxing Gibbous". */
    public String phaseName;
}
