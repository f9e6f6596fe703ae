package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baronservices.velocityweather.Mapbox.WeatherMapbox;

/**
 * The view of a radar map: it holds Baron's weather map and the MapboxController that drives it,
 * and forwards its owner's lifecycle to the controller. The map is made by initMap; before that
 * (as on the overview page) the lifecycle calls have nothing to do.
 */
public class WeatherMapboxView extends FrameLayout {
    private MapboxController controller;

    public WeatherMapboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the map with the saved map settings; the delegate hears of it being loaded, of the
     * products and of the animation.
     */
    void initMap(MapControllerDelegate delegate) {
        controller = new MapboxController(getContext(), false);
        controller.delegate = delegate;
        controller.initMap(new WeatherMapbox());
    }

    /** The map's controller, or null before initMap and after onDestroy. */
    MapboxController getController() {
        return controller;
    }

    public void onPause() {
        if (controller != null)
            controller.onPause();
    }

    public void onResume() {
        if (controller != null)
            controller.onResume();
    }

    /** The settings are saved as they change, so there is nothing to do on stop. */
    public void onStop() {
    }

    public void onDestroy() {
        if (controller != null)
            controller.destroy();
        controller = null;
    }
}
