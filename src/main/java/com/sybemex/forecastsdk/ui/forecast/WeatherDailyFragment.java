/*
 * Builds and binds the daily-forecast pages of the forecast pager, with one page per entry of
 * locationModels. Creating a page sets a static ForecastView flag, inflates the layout, enables
 * motion on the forecast view and links its four ad views to the fragment view's lifecycle.
 * Binding expands the forecast view, fills it with the location's daily forecasts and timezone,
 * toggles the stale-data warning and sets up ads.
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
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.ui.ads.BSAdView;

public class WeatherDailyFragment extends WeatherBaseFragment {

    private static class WeatherDailyFragmentHolder extends WeatherBaseFragment.PagerVH {

        final ForecastView dailyForecastView;
        final View lastDataWarningView;
        final BSAdView bsAdView1;
        final BSAdView bsAdView2;
        final BSAdView bsAdView3;
        final BSAdView bsAdView4;

        public WeatherDailyFragmentHolder(View v) {
            super(v);

            dailyForecastView = v.findViewById(R.id.forecastView);
            lastDataWarningView = v.findViewById(R.id.lastDataWarning);

            dailyForecastView.enableMotion();

            // The ad containers are looked up inside the forecast view rather than the page root,
            // so the layout must place them as descendants of forecastView.
            bsAdView1 = dailyForecastView.findViewById(R.id.adContainer1);
            bsAdView2 = dailyForecastView.findViewById(R.id.adContainer2);
            bsAdView3 = dailyForecastView.findViewById(R.id.adContainer3);
            bsAdView4 = dailyForecastView.findViewById(R.id.adContainer4);

            // Only the location header gets side padding here. Because the insets are returned
            // unchanged rather than as CONSUMED, they are still dispatched to the header's
            // children.
            ViewCompat.setOnApplyWindowInsetsListener(v.findViewById(R.id.forecastLocationView), (target, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                target.setPadding(systemBars.left, 0, systemBars.right, 0);
                return insets;
            });
        }
    }

    @Override
    public WeatherBaseFragment.PagerVH onAdapterCreateViewHolder(ViewGroup parent) {
        // insetBottom is static, so setting it affects every ForecastView and not just this page.
        // It is set before inflation so the value is already in place when the layout's
        // ForecastView is constructed.
        ForecastView.insetBottom = true;

        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_weather_daily, parent, false);

        final WeatherDailyFragmentHolder
                holder = new WeatherDailyFragmentHolder(v);

        // Each created page adds its own observer, which passes the fragment view's pause, resume
        // and destroy events on to the four ad views and removes itself on destroy.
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

        WeatherDailyFragmentHolder holder = (WeatherDailyFragmentHolder)viewHolder;

        holder.dailyForecastView.expand();
        // position indexes locationModels directly, so it must be within that list's bounds.
        updateDailyForecast(locationModels.get(position), holder.dailyForecastView, holder.lastDataWarningView);
        setupAds(holder.itemView, adUnits);
    }

    /**
     * Shows the warning when isDailyForecastsRefreshed is false and hides it otherwise, then hands
     * the forecasts to the view together with the location's timezone. The forecasts are not
     * null-checked here.
     */
    private void updateDailyForecast(BSWeatherLocationModel locationModel, ForecastView dailyForecastView, View lastDataWarningView) {

        if(dailyForecastView == null)
            return;

        final boolean refreshed = locationModel.isDailyForecastsRefreshed();

        if(refreshed){
            lastDataWarningView.setVisibility(View.GONE);
        }
        else{
            lastDataWarningView.setVisibility(View.VISIBLE);
        }

        dailyForecastView.updateData(locationModel.getDailyForecasts(), locationModel.getTimezone());
    }
}
