package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;

import com.baronservices.velocityweather.Core.Models.Forecast.DailyForecast;

import java.util.List;
import java.util.TimeZone;

/**
 * The daily forecast list. Children given in the layout (such as ad slots) stay in it.
 * Placeholder: no rows are drawn yet; the forecasts and display state are kept.
 */
public class ForecastView extends BaseDataView {
    /** Whether the list pads its end for the navigation bar; shared by every ForecastView. */
    public static boolean insetBottom;

    public TabLayoutActionDelegate delegate;

    private List<DailyForecast> forecasts;
    private TimeZone timeZone;
    private boolean motionEnabled;
    private boolean expanded;

    public ForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lets the rows animate when they expand or collapse. */
    public void enableMotion() {
        motionEnabled = true;
    }

    public void expand() {
        expanded = true;
    }

    public void updateData(List<DailyForecast> forecasts, TimeZone timeZone) {
        this.forecasts = forecasts;
        this.timeZone = timeZone;
    }
}
