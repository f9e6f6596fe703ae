// Stand-in for Baron's velocityweather SDK (not served): the moon phase of one day (the project only passes it through).
package com.baronservices.velocityweather.Core.Models.Astronomy;

public class MoonPhase {
}
