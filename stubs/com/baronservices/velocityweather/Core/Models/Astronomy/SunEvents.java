// Stand-in for Baron's velocityweather SDK (not served): sunrise and sunset of one day.
package com.baronservices.velocityweather.Core.Models.Astronomy;

import java.util.Date;

public class SunEvents {
    public Date riseTime;
    public Date setTime;
}
