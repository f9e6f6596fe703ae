/*
 * Builds and binds the current-conditions pages of the forecast pager, with one page per entry of
 * locationModels picked by adapter position. onAdapterCreateViewHolder inflates a page, caches its
 * subviews in a holder and ties the holder's four ad views to the fragment view's lifecycle.
 * onAdapterBindViewHolder then expands the basic-data panel, fills in the condition, sun and moon
 * data, clears alerts and sets up ads. A warning strip is shown whenever the location's current
 * data is not marked refreshed.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.baronservices.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.baronservices.velocityweather.Core.Models.Astronomy.SunEvents;
import com.baronservices.velocityweather.Core.Models.Observation.Condition;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.ui.ads.BSAdView;

public class WeatherCurrentsFragment extends WeatherBaseFragment {

    /**
     * Looks up the page's subviews once per inflated page so that binding does not repeat
     * findViewById calls, and installs the page's inset handling.
     */
    private static class WeatherCurrentsFragmentHolder extends WeatherBaseFragment.PagerVH{

        final CurrentDataView currentDataView;
        final CurrentBasicDataView currentBasicDataView;
        final View lastDataWarningView;
        final BSAdView bsAdView1;
        final BSAdView bsAdView2;
        final BSAdView bsAdView3;
        final BSAdView bsAdView4;

        public WeatherCurrentsFragmentHolder(View v) {
            super(v);

            currentDataView = v.findViewById(R.id.currentDataView);
            currentBasicDataView = v.findViewById(R.id.view_currentbasicdata);
            lastDataWarningView = v.findViewById(R.id.lastDataWarning);
            bsAdView1 = v.findViewById(R.id.adContainer1);
            bsAdView2 = v.findViewById(R.id.adContainer2);
            bsAdView3 = v.findViewById(R.id.adContainer3);
            bsAdView4 = v.findViewById(R.id.adContainer4);


            // Pads the warning strip only at the sides, using the combined system-bar and
            // display-cutout insets, so it clears side bars and notches in landscape. Returning
            // CONSUMED keeps these insets from being passed on to the strip's children.
            ViewCompat.setOnApplyWindowInsetsListener(v.findViewById(R.id.lastDataWarning), (target, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                target.setPadding(systemBars.left, 0, systemBars.right, 0);
                return WindowInsetsCompat.CONSUMED;
            });

            // The scroll view also takes the bottom inset so its content can scroll clear of the
            // navigation bar. Its top padding stays 0.
            ViewCompat.setOnApplyWindowInsetsListener(v.findViewById(R.id.scroll_view), (target, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                target.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    /**
     * Each call registers a separate lifecycle observer on the view lifecycle owner, so every
     * created page pauses, resumes and destroys its own ad views along with the fragment's view.
     */
    @Override
    public WeatherBaseFragment.PagerVH onAdapterCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_weather_currents, parent, false);

        final WeatherCurrentsFragmentHolder
                holder = new WeatherCurrentsFragmentHolder(v);

        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
                holder.bsAdView1.onPause();
                holder.bsAdView2.onPause();
                holder.bsAdView3.onPause();
                holder.bsAdView4.onPause();
            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
                holder.bsAdView1.onResume();
                holder.bsAdView2.onResume();
                holder.bsAdView3.onResume();
                holder.bsAdView4.onResume();
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onDestroy(owner);
                holder.bsAdView1.onDestroy();
                holder.bsAdView2.onDestroy();
                holder.bsAdView3.onDestroy();
                holder.bsAdView4.onDestroy();
                // The observer unregisters itself once the view lifecycle it watches is destroyed,
                // so it is not kept past that view.
                getViewLifecycleOwner().getLifecycle().removeObserver(this);
            }
        });


        return holder;
    }

    /**
     * position indexes locationModels directly, so the adapter's item count must stay within that
     * list's size or get throws IndexOutOfBoundsException.
     */
    @Override
    public void onAdapterBindViewHolder(PagerVH viewHolder, final int position) {
        WeatherCurrentsFragmentHolder holder = (WeatherCurrentsFragmentHolder)viewHolder;

        holder.currentBasicDataView.expand();
        updateCurrentConditions(locationModels.get(position), holder.currentDataView, holder.lastDataWarningView);
        updateAlerts(holder.currentDataView);
        updateAds(holder.itemView);
    }

    private void updateAds(View view)
    {
        if(view == null)
            return;

        setupAds(view, adUnits);
    }

    /**
     * Shows the warning when isCurrentsRefreshed is false and hides it otherwise, then pushes each
     * non-null section into currentDataView. If the condition, sun events or moon phase is null,
     * that part of the view is left as it was.
     */
    private void updateCurrentConditions(BSWeatherLocationModel locationModel, CurrentDataView currentDataView, View lastDataWarningView) {

        // Only currentDataView is checked here, so locationModel and lastDataWarningView must be
        // non-null when this is called.
        if(currentDataView == null)
            return;

        final boolean refreshed = locationModel.isCurrentsRefreshed();

        if(refreshed){
            lastDataWarningView.setVisibility(View.GONE);
        }
        else{
            lastDataWarningView.setVisibility(View.VISIBLE);
        }

        //current conditions
        @Nullable
        Condition condition = locationModel.getCondition();

        @Nullable
        SunEvents sunEvents = locationModel.getSunEvents();

        @Nullable
        MoonPhase moonPhase = locationModel.getMoonPhase();

        if (condition != null) {
            currentDataView.updateCurrentData(condition);
        }

        if (sunEvents != null) {
            currentDataView.updateSunEventsData(locationModel.getSunEvents(), locationModel.getTimezone());
        }

        if (moonPhase != null) {
            currentDataView.updateMoonData(moonPhase);
        }
    }

    /**
     * Alerts are not filled from the location model. The alerts area is emptied on every bind.
     */
    private void updateAlerts(final CurrentDataView currentDataView) {
        if(currentDataView == null)
            return;

        currentDataView.emptyAlertsData();
    }
}
