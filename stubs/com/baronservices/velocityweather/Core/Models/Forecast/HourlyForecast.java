// Stand-in for Baron's velocityweather SDK (not served): one hour of forecast.
package com.baronservices.velocityweather.Core.Models.Forecast;

import com.baronservices.velocityweather.Core.Models.Observation.Measurement;

import java.util.Date;

public class HourlyForecast {
    /** The hour the forecast is for. */
    public Date validTime;
    public Measurement temperature;
    public String weatherDescription;
}
