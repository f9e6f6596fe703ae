package com.calvabex.presenter;

import android.util.Log;
import android.view.View;

/**
 * Callbacks for ad events: banner ad received, native ad received,
 * banner ad failed to load and native ad failed to load.
 * */
public interface AdReceivedListener extends onAdContainerReadyListener {

    /** A ready banner container is a received banner. */
    @Override
    default void onAdContainerReady(View ad) {
        onBannerAdReceived(ad);
    }

  /**
   * Every callback has a default body, so implementers override only the events they handle. The
   * two banner-received overloads do nothing.
   */
  default void onBannerAdReceived(View ad)
    {

    }

    /**
     * Overload of @onBannerAdReceived that also passes an index.
     * @param ad view
     * @param index ad index
     * */
    default void onBannerAdReceived(View ad,int index)
    {

    }

    /**
     * Called when a native ad is received.
     * @param index ad index
     * @param adNetworkId used for identifying ad network*/
    default void onNativeAdReceived(int index, int adNetworkId){
        // The logging defaults tag with the implementing class's name, so the log shows which
        // listener got the event.
        Log.d(this.getClass().getName(),"onNativeAdReceived()");
    }

    /**
     * Called when a banner ad fails to load.
     * @param index ad index
     * @param adNetworkId used for identifying ad network*/
    default void onBannerAdFailedToLoad(int index, int adNetworkId){
        Log.d(this.getClass().getName(),"onBannerAdFailedToLoad()");
    }

    /**
     * Called when a native ad fails to load.
     * @param index ad index
     * @param adNetworkId used for identifying ad network*/
    default void onNativeAdFailedToLoad(int index, int adNetworkId){
        Log.d(this.getClass().getName(),"onNativeAdFailedToLoad()");
    }



}
