/*
 * Builds and binds the hourly-forecast pages of the forecast pager, with one page per entry of
 * locationModels. Each new page caches its graph view, warning strip and four ad views, installs
 * inset padding and links the ads to the fragment view's lifecycle. Binding collapses the graph,
 * fills it with the location's hourly forecasts and timezone, toggles the stale-data warning and
 * sets up ads. Whether hourly rows are expandable is read from the BaronForecast singleton on
 * every bind.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.ui.ads.BSAdView;

public class WeatherHourlyFragment extends WeatherBaseFragment {

    private static class WeatherHourlyFragmentHolder extends WeatherBaseFragment.PagerVH{

        final MasterGraphView hourlyForecastView;
        final View lastDataWarningView;
        final BSAdView bsAdView1;
        final BSAdView bsAdView2;
        final BSAdView bsAdView3;
        final BSAdView bsAdView4;

        public WeatherHourlyFragmentHolder(View v) {
            super(v);

            hourlyForecastView = v.findViewById(R.id.hourly_forecast_view);
            lastDataWarningView = v.findViewById(R.id.lastDataWarning);
            bsAdView1 = v.findViewById(R.id.adContainer1);
            bsAdView2 = v.findViewById(R.id.adContainer2);
            bsAdView3 = v.findViewById(R.id.adContainer3);
            bsAdView4 = v.findViewById(R.id.adContainer4);

            // Side-only padding from the combined system-bar and cutout insets keeps the warning
            // strip clear of landscape bars and notches. CONSUMED stops these insets from reaching
            // the strip's children.
            ViewCompat.setOnApplyWindowInsetsListener(v.findViewById(R.id.lastDataWarning), (target, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                target.setPadding(systemBars.left, 0, systemBars.right, 0);
                return WindowInsetsCompat.CONSUMED;
            });

            // The scroll view also pads its bottom so the last content can scroll above the
            // navigation bar. Its top padding stays 0.
            ViewCompat.setOnApplyWindowInsetsListener(v.findViewById(R.id.scroll_view), (target, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                target.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    public WeatherBaseFragment.PagerVH onAdapterCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_weather_hourly, parent, false);

        final WeatherHourlyFragmentHolder
                holder = new WeatherHourlyFragmentHolder(v);

        // One observer per created page passes the fragment view's pause, resume and destroy
        // events on to the four ad views, then unregisters itself on destroy.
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
                getViewLifecycleOwner().getLifecycle().removeObserver(this);
            }
        });


        return holder;
    }

    @Override
    public void onAdapterBindViewHolder(PagerVH viewHolder, final int position) {
        WeatherHourlyFragmentHolder holder = (WeatherHourlyFragmentHolder)viewHolder;

        // Collapsing on every bind means a page starts out collapsed even if it was expanded
        // during an earlier bind of the same holder.
        holder.hourlyForecastView.collapse();
        // position indexes locationModels directly and must be within that list's bounds.
        updateHourlyForecast(locationModels.get(position), holder.hourlyForecastView, holder.lastDataWarningView);
        setupAds(holder.itemView, adUnits);
    }

    /**
     * Shows the location's hourly forecasts in the graph view and toggles the stale data warning.
     */
    private void updateHourlyForecast(BSWeatherLocationModel locationModel, MasterGraphView hourlyGraphView, View lastDataWarningView) {

        // Only the graph view is checked here, so locationModel and lastDataWarningView are
        // expected to be non-null.
        if(hourlyGraphView == null)
            return;

        final boolean refreshed = locationModel.isHourlyForecastsRefreshed();

        if(refreshed){
            lastDataWarningView.setVisibility(View.GONE);
        }
        else{
            lastDataWarningView.setVisibility(View.VISIBLE);
        }

        // The expandable-rows setting is read from BaronForecast on each bind, so a change to it
        // takes effect the next time a page is bound.
        hourlyGraphView.displayData(locationModel.getHourlyForecasts(),
                locationModel.getTimezone(), BaronForecast.getInstance().isUseExpandableHourlyRows());
    }
}
