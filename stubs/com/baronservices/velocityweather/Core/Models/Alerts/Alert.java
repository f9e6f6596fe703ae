// Stand-in for Baron's velocityweather SDK (not served): one weather alert (the project only passes lists of it through to its views).
package com.baronservices.velocityweather.Core.Models.Alerts;

public class Alert {
}
