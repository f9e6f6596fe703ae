// Stand-in for Baron's velocityweather SDK (not served): one day of forecast.
package com.baronservices.velocityweather.Core.Models.Forecast;

import com.baronservices.velocityweather.Core.Models.Observation.Measurement;

import java.util.Date;

public class DailyForecast {
    /** The day the forecast is for. */
    public Date validDate;
    public Measurement maxTemperature;
    public Measurement minTemperature;
    public String weatherDescription;
}
