package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

/**
 * The radar preview of a location, whose map button opens the radar screen.
 * Placeholder: no radar map is drawn yet; the location and hosting fragment are kept.
 */
public class RadarView extends FrameLayout {
    /** Receives the map button presses. */
    public interface RadarViewDelegate {
        void radarViewMapButtonPressed();
    }

    public RadarViewDelegate delegate;

    private Fragment fragment;
    private BSWeatherLocationModel location;

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The fragment hosting this view. */
    public void setmFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setLocation(BSWeatherLocationModel location) {
        this.location = location;
    }
}
