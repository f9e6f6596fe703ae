package com.sybemex.forecastsdk.ui.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sybemex.forecastsdk.models.BSAdInfo;

/**
 * An ad slot placed in a forecast page's layout; the page forwards its view lifecycle to it.
 */
public class BSAdView extends FrameLayout {
    private BSAdInfo adInfo;

    public BSAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the ad unit of this slot. A stand-in, like the app's other ad wrappers: no ad SDK is
     * linked here, so no ad is requested and the unit is only kept.
     */
    public void setAdInfo(BSAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        adInfo = null;
    }
}
