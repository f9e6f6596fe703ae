package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.baronservices.velocityweather.Core.Models.Forecast.DailyForecast;

import java.util.List;
import java.util.TimeZone;

/**
 * The daily forecast list: one row per day with its high, low and conditions. Children given in
 * the layout (such as ad slots) stay in it, below the rows.
 */
public class ForecastView extends BaseDataView {
    /** Whether the list pads its end for the navigation bar; shared by every ForecastView. */
    public static boolean insetBottom;

    public TabLayoutActionDelegate delegate;

    private final LinearLayout rowsView;
    private boolean motionEnabled;
    private boolean expanded;

    public ForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowsView = new LinearLayout(context);
        rowsView.setOrientation(VERTICAL);
        addView(rowsView);
    }

    /** Lets the rows animate when they expand or collapse. */
    public void enableMotion() {
        motionEnabled = true;
    }

    public void expand() {
        expanded = true;
    }

    /** Shows one row per day, dated in the location's time zone, e.g. "Mon 6/1  81º / 63º  Sunny". */
    public void updateData(List<DailyForecast> forecasts, TimeZone timeZone) {
        rowsView.removeAllViews();
        if (forecasts == null)
            return;
        for (DailyForecast forecast : forecasts) {
            addTextRow(rowsView).setText(formatDate(forecast.validDate, timeZone, "EEE M/d") + "  "
                    + formatTemperature(forecast.maxTemperature) + " / " + formatTemperature(forecast.minTemperature)
                    + "  " + forecast.weatherDescription);
        }
    }
}
