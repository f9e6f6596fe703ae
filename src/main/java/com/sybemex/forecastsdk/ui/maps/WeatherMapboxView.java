package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The radar map preview of the overview page; the page forwards its view lifecycle to it.
 * Placeholder: no map is drawn yet, so the lifecycle calls have nothing to do.
 */
public class WeatherMapboxView extends FrameLayout {
    public WeatherMapboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
