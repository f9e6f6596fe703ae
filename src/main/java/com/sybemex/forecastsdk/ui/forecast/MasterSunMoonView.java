/*
 * Keeps two text rows, with the sun times above the moon phase. Each row is rewritten only by its
 * own update method, and a null input blanks just that row.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.baronservices.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.baronservices.velocityweather.Core.Models.Astronomy.SunEvents;

import java.util.TimeZone;

/**
 * The sun and moon section: sunrise and sunset in the location's time zone, and the moon phase.
 */
public class MasterSunMoonView extends BaseDataView {
    private final TextView sunView;
    private final TextView moonView;

    public MasterSunMoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sunView = addTextRow(this);
        moonView = addTextRow(this);
    }

    public void updateSunData(SunEvents sunEvents, TimeZone timeZone) {
        // Both times use the given time zone and the pattern "h:mm a", giving for example "Sunrise
        // 6:12 AM  Sunset 8:05 PM".
        sunView.setText(sunEvents == null ? "" : "Sunrise " + formatDate(sunEvents.riseTime, timeZone, "h:mm a")
                + "  Sunset " + formatDate(sunEvents.setTime, timeZone, "h:mm a"));
    }

    public void updateMoonData(MoonPhase moonPhase) {
        moonView.setText(moonPhase != null ? "Moon: " + moonPhase.phaseName : "");
    }
}
