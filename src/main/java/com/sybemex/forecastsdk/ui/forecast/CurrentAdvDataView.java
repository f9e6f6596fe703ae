/*
 * A compound view that shows a location's sunrise and sunset times and its cloud cover,
 * visibility, dewpoint and pressure as labelled text. The values are converted and labelled in the
 * units held by the BaronForecast singleton. Every display method posts its work to the main
 * looper, so callers may use any thread. Missing values are shown with dashes next to a unit
 * label.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baronservices.velocityweather.Core.Models.Astronomy.SunEvents;
import com.baronservices.velocityweather.Core.Models.Observation.Condition;
import com.baronservices.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.google.android.gms.common.internal.Preconditions;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A compound view class that displays SunEvents, Metar data
 */
final class CurrentAdvDataView extends BaseDataView {
    private TextView sunriseTextView;
    private TextView sunsetTextView;

    private TextView visibilityTextView;
    private TextView dewTextView;
    private TextView pressureTextView;
    private TextView cloudCoverTextView;

    private SimpleDateFormat mDateFormat;
    /**
     * Create a new CurrentAdvDataView
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public CurrentAdvDataView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(
                R.layout.view_currentadvdata, this, true);

        this.sunriseTextView = view.findViewById(R.id.tv_currentSunrise);
        this.sunsetTextView = view.findViewById(R.id.tv_currentSunset);

        this.visibilityTextView = view.findViewById(R.id.tv_currentVis);
        this.dewTextView = view.findViewById(R.id.tv_currentDew);
        this.pressureTextView = view.findViewById(R.id.tv_currentPressure);
        this.cloudCoverTextView = view.findViewById(R.id.tv_cloudCover);

        // The pattern is chosen once, when the view is built, from the device's 12 or 24 hour
        // setting; "h:mma" yields for example "6:42PM", which is lowercased later.
        String timePattern = "h:mma";
        if ( DateFormat.is24HourFormat(getContext())){
            timePattern = "HH:mm";
        }

        // This one formatter is shared by the sun methods; since it is only used inside runnables
        // posted to the main thread, it is never used by two threads at once.
        mDateFormat = new SimpleDateFormat(timePattern);
    }

    public void displaySunData(final SunEvents sunEvents, final TimeZone timeZone) {
        // create a new handler on the main looper to display the text
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The time zone is set on each call, before formatting, so that times show in the
                // location's local time, e.g. a set time shown as "7:15pm" rather than in device
                // time.
                if (mDateFormat != null)
                    mDateFormat.setTimeZone(timeZone);
                sunriseTextView.setText("" + mDateFormat.format(sunEvents.riseTime).toLowerCase());
                sunsetTextView.setText("" + mDateFormat.format(sunEvents.setTime).toLowerCase());
            }
        });
    }

    public void displayEmptySunData() {
        // create a new handler on the main looper to display the text
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                sunriseTextView.setText("");
                sunsetTextView.setText("");
            }
        });
    }

    public void displayCurrentData(final Condition metar) {
        // The null check runs on the caller's thread before posting, so a missing condition fails
        // at the call instead of later on the main thread.
        Preconditions.checkNotNull(metar, "metar cannot be null");
        // create a new handler on the main looper to display the text
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaronForecast.getInstance().getWindUnits();
                Units distUnits = BaronForecast.getInstance().getDistanceUnits();
                Units presUnits = BaronForecast.getInstance().getPressureUnits();
                Units tempUnits = BaronForecast.getInstance().getTemperatureUnits();

                // update cloud cover text view
                double cCover = 0;
                if (metar.cloudCover != null) {
                    cCover = metar.cloudCover.getSourceValue();
                }
                cloudCoverTextView.setText("Cloud Cover: " + String.format("%.0f", cCover) + "%");

                // update visibility text view
                if (metar.visibility != null) {
                    Double vis = metar.visibility.getValue(distUnits, distUnits);
                    long intRepresentation;    // round to a whole number
                    // The value is rounded to a whole number, e.g. 9.6 becomes 10. The label is
                    // also picked from the rounded number, so the label and the shown number
                    // agree.
                    intRepresentation = Math.round(vis.doubleValue());
                    visibilityTextView.setText("Visibility: " + intRepresentation + " " + BaronForecast.getInstance().getDistanceLabel(Math.round(vis)));
                }
                else {
                    visibilityTextView.setText("Visibility: --- " + BaronForecast.getInstance().getDistanceLabel(0.0));
                }

                // update dewpoint text view
                if (metar.dewPoint != null) {
                    double dew = metar.dewPoint.getValue(tempUnits, tempUnits);
                    // The dewpoint is rounded and followed by a degree sign, e.g. 54.4 becomes
                    // "54º".
                    dewTextView.setText("Dewpoint: " + Math.round(dew) + "\u00ba");
                }
                else {
                    dewTextView.setText("Dewpoint: ---\u00ba");
                }

                // update pressure text view
                if (metar.pressure != null) {
                    double pressure = metar.pressure.getValue(presUnits, presUnits);
                    // "%.2f" gives two decimals, e.g. 30.0149 becomes "30.01", with the decimal
                    // separator of the default locale. The label is picked from the unrounded
                    // value.
                    pressureTextView.setText("Pressure: " + String.format("%.2f", pressure) + " " + BaronForecast.getInstance().getPressureLabel(pressure));
                }
                else {
                    pressureTextView.setText("Pressure: --- " + BaronForecast.getInstance().getPressureLabel(Math.round(0)));
                }
            }
        });
    }

    /**
     * Clears only the four condition fields; the sun times are cleared separately by
     * displayEmptySunData.
     */
    public void displayEmptyCurrentData() {
        // create a new handler on the main looper to display the text
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                cloudCoverTextView.setText("Cloud Cover: ---%");
                visibilityTextView.setText("Visibility: --- " + BaronForecast.getInstance().getDistanceLabel(0.0));
                dewTextView.setText("Dewpoint: ---\u00ba");
                pressureTextView.setText("Pressure: --- " + BaronForecast.getInstance().getPressureLabel(Math.round(0)));
            }
        });
    }
}
