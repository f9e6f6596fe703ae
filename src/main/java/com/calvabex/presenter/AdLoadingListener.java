package com.calvabex.presenter;

import android.view.View;

import com.calvabex.ads.AdUtils;

/**
 * Told when one tier of the banner ad waterfall has loaded its ad.
 */
public interface AdLoadingListener {
    void onAdReady(View adView, AdUtils.AdDataHolder data);
}
