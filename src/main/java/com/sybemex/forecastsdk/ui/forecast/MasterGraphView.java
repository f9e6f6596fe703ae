package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;

import com.baronservices.velocityweather.Core.Models.Forecast.HourlyForecast;

import java.util.List;
import java.util.TimeZone;

/**
 * The hourly forecast, one row per hour with its temperature and conditions. The pages' display
 * state (expandable rows, collapsed, tomorrow hidden) is kept; every row is shown.
 */
public class MasterGraphView extends BaseDataView {
    public TabLayoutActionDelegate delegate;

    private List<HourlyForecast> forecasts;
    private TimeZone timeZone;
    private boolean expandableRows;
    private boolean collapsed;
    private boolean tomorrowHidden;

    public MasterGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the forecasts again in the units now chosen. */
    public void updateMetrics() {
        displayData(forecasts, timeZone, expandableRows);
    }

    public void displayData(List<HourlyForecast> forecasts, TimeZone timeZone) {
        displayData(forecasts, timeZone, expandableRows);
    }

    /** Shows the forecasts in the location's time zone, as expandable rows if asked. */
    public void displayData(List<HourlyForecast> forecasts, TimeZone timeZone, boolean expandableRows) {
        this.forecasts = forecasts;
        this.timeZone = timeZone;
        this.expandableRows = expandableRows;
        removeAllViews();
        if (forecasts == null)
            return;
        for (HourlyForecast forecast : forecasts) {
            addTextRow(this).setText(formatDate(forecast.validTime, timeZone, "h a") + "  "
                    + formatTemperature(forecast.temperature) + "  " + forecast.weatherDescription);
        }
    }

    public void collapse() {
        collapsed = true;
    }

    public void hideTomorrow(boolean hide) {
        tomorrowHidden = hide;
    }
}
