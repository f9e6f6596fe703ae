// Stand-in for Baron's velocityweather SDK (not served): one day of forecast (the project only passes lists of it through to its views).
package com.baronservices.velocityweather.Core.Models.Forecast;

public class DailyForecast {
}
