package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;

import com.baronservices.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.baronservices.velocityweather.Core.Models.Astronomy.SunEvents;

import java.util.TimeZone;

/**
 * The sun and moon section.
 * Placeholder: nothing is drawn yet; the sun events and moon phase are kept.
 */
public class MasterSunMoonView extends BaseDataView {
    private SunEvents sunEvents;
    private TimeZone timeZone;
    private MoonPhase moonPhase;

    public MasterSunMoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateSunData(SunEvents sunEvents, TimeZone timeZone) {
        this.sunEvents = sunEvents;
        this.timeZone = timeZone;
    }

    public void updateMoonData(MoonPhase moonPhase) {
        this.moonPhase = moonPhase;
    }
}
