// Stand-in for Baron's velocityweather SDK (not served): an observed weather condition.
package com.baronservices.velocityweather.Core.Models.Observation;

/**
 * Observed conditions at one place. Each measurement may be null when it was not reported.
 */
public class Condition {
    /** Weather code of the condition (picks the background image). */
    public int weatherCodeValue;
    /** Whether the observation was made in daylight. */
    public boolean daylight;
    /** The condition in words, e.g. "Partly Cloudy". */
    public String weatherDescription;
    public Measurement temperature;
    public Measurement cloudCover;
    public Measurement visibility;
    public Measurement dewPoint;
    public Measurement pressure;
}
