// Stand-in for Baron's velocityweather SDK (not served): units of measure, with conversion between units of one kind.
package com.baronservices.velocityweather.Core;

/**
 * A unit of measure. Each unit belongs to one kind (temperature, distance, pressure, speed,
 * ratio) and converts to that kind's base unit linearly: base = value * factor + offset.
 */
public enum Units {
    CELSIUS(Kind.TEMPERATURE, 1, 0),
    FAHRENHEIT(Kind.TEMPERATURE, 5.0 / 9.0, -32 * 5.0 / 9.0),
    KILOMETERS(Kind.DISTANCE, 1000, 0),
    METERS(Kind.DISTANCE, 1, 0),
    MILES(Kind.DISTANCE, 1609.344, 0),
    MILLIBARS(Kind.PRESSURE, 1, 0),
    INCHES_OF_MERCURY(Kind.PRESSURE, 33.8639, 0),
    METERS_PER_SECOND(Kind.SPEED, 1, 0),
    KILOMETERS_PER_HOUR(Kind.SPEED, 1000.0 / 3600.0, 0),
    MILES_PER_HOUR(Kind.SPEED, 0.44704, 0),
    KNOTS(Kind.SPEED, 1852.0 / 3600.0, 0),
    PERCENT(Kind.RATIO, 1, 0);

    enum Kind { TEMPERATURE, DISTANCE, PRESSURE, SPEED, RATIO }

    final Kind kind;
    private final double factor;
    private final double offset;

    Units(Kind kind, double factor, double offset) {
        this.kind = kind;
        this.factor = factor;
        this.offset = offset;
    }

    /**
     * Converts value from this unit to target, or returns null when target measures another kind.
     */
    public Double convert(double value, Units target) {
        if (target == null || target.kind != kind) return null;
        double base = value * factor + offset;
        return (base - target.offset) / target.factor;
    }
}
