package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.baronservices.velocityweather.Mapbox.WeatherMapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

/**
 * The radar preview of a location, whose map button opens the radar screen. Its weather map is
 * kept on the location.
 */
public class RadarView extends FrameLayout {
    /** Receives the map button presses. */
    public interface RadarViewDelegate {
        void radarViewMapButtonPressed();
    }

    private static final float PREVIEW_ZOOM = 7f;

    public RadarViewDelegate delegate;

    private Fragment fragment;
    private BSWeatherLocationModel location;
    private final WeatherMapbox map = new WeatherMapbox();

    /** Adds the map button: a plain button of one colour with its word. */
    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button mapButton = new Button(context);
        mapButton.setText(R.string.radar_map);
        mapButton.setBackgroundColor(0xFF1E5A96);
        mapButton.setTextColor(Color.WHITE);
        mapButton.setOnClickListener(v -> delegate.radarViewMapButtonPressed());
        addView(mapButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
    }

    /** The fragment hosting this view. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setLocation(BSWeatherLocationModel location) {
        this.location = location;
        map.moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), PREVIEW_ZOOM);
    }
}
