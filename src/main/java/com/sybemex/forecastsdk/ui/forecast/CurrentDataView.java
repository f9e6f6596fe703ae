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
 * The current conditions section: conditions, sun events, moon phase, and a line naming the
 * number of active alerts that can be tapped.
 * Placeholder: only the alerts line is drawn; the conditions, sun and moon data are kept.
 */
public class CurrentDataView extends BaseDataView {
    public TabLayoutActionDelegate delegate;

    private final TextView alertsView;
    private Condition condition;
    private SunEvents sunEvents;
    private TimeZone timeZone;
    private MoonPhase moonPhase;

    public CurrentDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        alertsView = new TextView(context);
        alertsView.setVisibility(GONE);
        addView(alertsView);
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
    }

    public void updateAlertsData(List<Alert> alerts) {
        if (alerts == null || alerts.isEmpty()) {
            emptyAlertsData();
            return;
        }
        alertsView.setText(alerts.size() == 1 ? "1 active alert" : alerts.size() + " active alerts");
        alertsView.setVisibility(VISIBLE);
    }

    public void emptyAlertsData() {
        alertsView.setText("");
        alertsView.setVisibility(GONE);
    }

    public void updateSunEventsData(SunEvents sunEvents, TimeZone timeZone) {
        this.sunEvents = sunEvents;
        this.timeZone = timeZone;
    }

    public void updateMoonData(MoonPhase moonPhase) {
        this.moonPhase = moonPhase;
    }
}
