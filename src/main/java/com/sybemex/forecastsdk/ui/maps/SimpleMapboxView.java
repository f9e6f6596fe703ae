package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty frame in the overview page's radar section, below its RadarView; the page forwards
 * its view lifecycle to it. It holds and draws no map, so the lifecycle calls have nothing to do.
 */
public class SimpleMapboxView extends FrameLayout {
    public SimpleMapboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
