/*
 * Fills the current-conditions column of a page from separate update calls. Conditions, alerts,
 * sun events and the moon phase each arrive on their own call and rewrite only their own rows.
 * Conditions go to the temperature and description rows and to the CurrentAdvDataView child, and
 * sun events go to that same child. The last Condition is kept so updateMetrics can redraw it
 * after a unit change.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.baronservices.velocityweather.Core.Models.Alerts.Alert;
import com.baronservices.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.baronservices.velocityweather.Core.Models.Astronomy.SunEvents;
import com.baronservices.velocityweather.Core.Models.Observation.Condition;

import java.util.List;
import java.util.TimeZone;

/**
 * The current conditions section: temperature and conditions, the observed details with sunrise
 * and sunset (CurrentAdvDataView), the moon phase, and a line naming the active alerts that can
 * be tapped.
 */
public class CurrentDataView extends BaseDataView {
    public TabLayoutActionDelegate delegate;

    private final TextView temperatureView;
    private final TextView descriptionView;
    private final CurrentAdvDataView advDataView;
    private final TextView moonView;
    private final TextView alertsView;
    /**
     * The last value given to updateCurrentData, null included. updateMetrics replays it, so a
     * unit change before any data arrives redraws the empty form.
     */
    private Condition condition;

    public CurrentDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows stack in creation order, which puts the alerts line at the top, above the
        // temperature. It stays hidden until updateAlertsData receives at least one alert.
        alertsView = addTextRow(this);
        alertsView.setVisibility(GONE);
        temperatureView = addTextRow(this);
        descriptionView = addTextRow(this);
        advDataView = new CurrentAdvDataView(context, null);
        addView(advDataView);
        moonView = addTextRow(this);
    }

    public void setOnAlertClickListener(OnClickListener listener) {
        alertsView.setOnClickListener(listener);
    }

    /** Shows the current data again in the units now chosen. */
    public void updateMetrics() {
        updateCurrentData(condition);
    }

    public void updateCurrentData(Condition condition) {
        this.condition = condition;
        // On null, the temperature row still goes through formatTemperature, so it shows that
        // method's empty form instead of keeping the previous reading.
        if (condition == null) {
            temperatureView.setText(formatTemperature(null));
            descriptionView.setText("");
            advDataView.displayEmptyCurrentData();
            return;
        }
        temperatureView.setText(formatTemperature(condition.temperature));
        descriptionView.setText(condition.weatherDescription);
        advDataView.displayCurrentData(condition);
    }

    public void updateAlertsData(List<Alert> alerts) {
        if (alerts == null || alerts.isEmpty()) {
            emptyAlertsData();
            return;
        }
        // With two alerts whose headlines are A and B, this builds "2 active alerts: A, B". With
        // one alert it builds "1 active alert: A".
        StringBuilder text = new StringBuilder(alerts.size() == 1 ? "1 active alert" : alerts.size() + " active alerts");
        for (int i = 0; i < alerts.size(); i++)
            text.append(i == 0 ? ": " : ", ").append(alerts.get(i).headline);
        alertsView.setText(text);
        alertsView.setVisibility(VISIBLE);
    }

    public void emptyAlertsData() {
        alertsView.setText("");
        alertsView.setVisibility(GONE);
    }

    public void updateSunEventsData(SunEvents sunEvents, TimeZone timeZone) {
        // Sun times are shown only when both the rise and the set time are present. A missing time
        // shows the empty sun form instead.
        if (sunEvents == null || sunEvents.riseTime == null || sunEvents.setTime == null)
            advDataView.displayEmptySunData();
        else
            advDataView.displaySunData(sunEvents, timeZone);
    }

    public void updateMoonData(MoonPhase moonPhase) {
        moonView.setText(moonPhase != null ? "Moon: " + moonPhase.phaseName : "");
    }
}
