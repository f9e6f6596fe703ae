// Stand-in for Baron's velocityweather SDK (not served): one observed value with the unit it was reported in.
package com.baronservices.velocityweather.Core.Models.Observation;

import com.baronservices.velocityweather.Core.Units;

/**
 * One observed quantity of a Condition (cloud cover, visibility, dew point, pressure).
 */
public class Measurement {
    private final double sourceValue;
    private final Units sourceUnits;

    public Measurement(double sourceValue, Units sourceUnits) {
        this.sourceValue = sourceValue;
        this.sourceUnits = sourceUnits;
    }

    /** The value as reported, in its own unit. */
    public double getSourceValue() {
        return sourceValue;
    }

    /**
     * The value converted to units, or to fallbackUnits when units measures another kind; null
     * when neither fits.
     */
    public Double getValue(Units units, Units fallbackUnits) {
        Double value = sourceUnits.convert(sourceValue, units);
        if (value == null) value = sourceUnits.convert(sourceValue, fallbackUnits);
        return value;
    }
}
