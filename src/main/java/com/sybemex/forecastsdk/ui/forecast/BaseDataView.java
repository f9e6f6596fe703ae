package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baronservices.velocityweather.Core.Models.Observation.Measurement;
import com.baronservices.velocityweather.Core.Units;
import com.sybemex.forecastsdk.controllers.BaronForecast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the section views of the forecast pages: a vertical layout of text rows.
 */
public class BaseDataView extends LinearLayout {
    public BaseDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Adds an empty text row to the given layout and returns it. */
    protected TextView addTextRow(LinearLayout layout) {
        TextView row = new TextView(getContext());
        layout.addView(row);
        return row;
    }

    /** A temperature in BaronForecast's units, rounded, e.g. "72º"; "---º" when unknown. */
    protected static String formatTemperature(Measurement temperature) {
        Units units = BaronForecast.getInstance().getTemperatureUnits();
        Double value = temperature != null ? temperature.getValue(units, units) : null;
        return (value != null ? String.valueOf(Math.round(value)) : "---") + "\u00ba";
    }

    /** The date in the time zone (the device's when null) with the pattern, e.g. "h a". */
    protected static String formatDate(Date date, TimeZone timeZone, String pattern) {
        if (date == null)
            return "";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (timeZone != null)
            format.setTimeZone(timeZone);
        return format.format(date);
    }
}
