package com.sybemex.forecastsdk.ui.ads;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Shows one ad unit of a forecast page.
 */
public class AdFragment extends Fragment {
    private static final String AD_ID = "adId";
    private static final String AD_SIZE = "adSize";
    private static final String IS_ADHESION = "isAdhesion";

    /** True when there is no ad unit to show: no key, or a blank one. */
    public static boolean isEmptyAdvertisementUnit(String adId) {
        return adId == null || TextUtils.isEmpty(adId.trim());
    }

    public static AdFragment newInstance(String adId, String adSize, boolean isAdhesion) {
        AdFragment fragment = new AdFragment();
        Bundle arguments = new Bundle();
        arguments.putString(AD_ID, adId);
        arguments.putString(AD_SIZE, adSize);
        arguments.putBoolean(IS_ADHESION, isAdhesion);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A stand-in, like the app's other ad wrappers: no ad SDK is linked here, so no ad is
     * requested and the fragment shows an empty container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
