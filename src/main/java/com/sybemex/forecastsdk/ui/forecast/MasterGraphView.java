package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;

import com.baronservices.velocityweather.Core.Models.Forecast.HourlyForecast;

import java.util.List;
import java.util.TimeZone;

/**
 * The hourly forecast graph, collapsed to today or expanded.
 * Placeholder: no graph is drawn yet; the forecasts and display state are kept.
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
    }

    public void collapse() {
        collapsed = true;
    }

    public void hideTomorrow(boolean hide) {
        tomorrowHidden = hide;
    }
}
