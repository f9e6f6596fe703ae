/*
 * Builds one pager page per location, showing current conditions, hourly and daily forecasts,
 * alerts, a radar preview and four ad slots. onAdapterCreateViewHolder inflates the page and ties
 * its ad and map views to the fragment's view lifecycle. onAdapterBindViewHolder then pushes the
 * location model at the pager position into each section through the private update helpers. Each
 * forecast section shows its stale-data warning when the model says that part was not refreshed.
 * Radar taps and the radar map button both end at the shared delegate.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.baronservices.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.baronservices.velocityweather.Core.Models.Astronomy.SunEvents;
import com.baronservices.velocityweather.Core.Models.Observation.Condition;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.ui.ads.BSAdView;
import com.sybemex.forecastsdk.ui.maps.SimpleMapboxView;
import com.sybemex.forecastsdk.ui.maps.WeatherMapboxView;

import java.util.List;

public class WeatherOverviewFragment extends WeatherBaseFragment implements RadarView.RadarViewDelegate{
    /**
     * Looks up every child view of one page once, so binding a page costs no further findViewById
     * calls.
     */
    private static class WeatherOverviewFragmentHolder extends PagerVH {

        final MasterGraphView hourlyForecastView;
        final ForecastView dailyForecastView;
        final CurrentDataView currentDataView;
        final RadarView radarView;
        final LinearLayout radarLayout;
        final BSAdView bsAdView1;
        final BSAdView bsAdView2;
        final BSAdView bsAdView3;
        final BSAdView bsAdView4;
        final SimpleMapboxView simpleMapboxView;
        final WeatherMapboxView weatherMapboxView;
        final View lastDataWarningCurrent;
        final View lastDataWarningHourly;
        final View lastDataWarningDaily;
        final LinearLayout viewMasterGraphView;

        public WeatherOverviewFragmentHolder(View itemView) {
            super(itemView);

            currentDataView = itemView.findViewById(R.id.currentDataView);
            hourlyForecastView = itemView.findViewById(R.id.hourly_forecast_view);
            dailyForecastView = itemView.findViewById(R.id.forecastView);
            viewMasterGraphView = itemView.findViewById(R.id.hourly_forecast_view_common);
            radarLayout = itemView.findViewById(R.id.viewRadar);
            radarView = itemView.findViewById(R.id.radarView);
            bsAdView1 = itemView.findViewById(R.id.adContainer1);
            bsAdView2 = itemView.findViewById(R.id.adContainer2);
            bsAdView3 = itemView.findViewById(R.id.adContainer3);
            bsAdView4 = itemView.findViewById(R.id.adContainer4);
            simpleMapboxView = itemView.findViewById(R.id.simple_mapbox_view);
            weatherMapboxView = itemView.findViewById(R.id.weather_mapbox_view);
            lastDataWarningCurrent = itemView.findViewById(R.id.lastDataWarningCurrent);
            lastDataWarningHourly = itemView.findViewById(R.id.lastDataWarningHourly);
            lastDataWarningDaily = itemView.findViewById(R.id.lastDataWarningDaily);

            View scrollView = itemView.findViewById(R.id.scroll_view);
            // Pads the scroll view left and right by the larger of system bars and display cutout,
            // so content stays clear of side bars and notches in landscape; top and bottom padding
            // are forced to zero.
            ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                        WindowInsetsCompat.Type.displayCutout());

                v.setPadding(insets.left, 0, insets.right, 0);

                // Return CONSUMED if you don't want the window insets to keep passing
                // down to descendant views.
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    public PagerVH onAdapterCreateViewHolder(@NonNull ViewGroup parent){
        // The flag is static, so clearing it here affects every ForecastView that reads it
        // afterwards, not only the one in this page.
        ForecastView.insetBottom = false;
        WeatherOverviewFragmentHolder holder = new WeatherOverviewFragmentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_weather_overview,parent, false));
        // getViewLifecycleOwner throws if the fragment has no view yet, so this method must only
        // run while the fragment's view exists; the anonymous observer keeps the holder alive
        // until onDestroy.
        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver(){
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onDestroy(owner);
                // Each ad and map view is released once the fragment's view is destroyed, so none
                // of them outlives the layout it sits in.
                holder.bsAdView1.onDestroy();
                holder.bsAdView2.onDestroy();
                holder.bsAdView3.onDestroy();
                holder.bsAdView4.onDestroy();
                holder.simpleMapboxView.onDestroy();
                holder.weatherMapboxView.onDestroy();
                // Unregisters itself so a destroyed observer does not keep the holder and its
                // views reachable.
                getViewLifecycleOwner().getLifecycle().removeObserver(this);
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
                // Pauses and resumes the four ad views and both maps together, so none of them
                // keeps running while the page is off screen.
                holder.bsAdView1.onPause();
                holder.bsAdView2.onPause();
                holder.bsAdView3.onPause();
                holder.bsAdView4.onPause();
                holder.simpleMapboxView.onPause();
                holder.weatherMapboxView.onPause();
            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
                holder.bsAdView1.onResume();
                holder.bsAdView2.onResume();
                holder.bsAdView3.onResume();
                holder.bsAdView4.onResume();
                holder.simpleMapboxView.onResume();
                holder.weatherMapboxView.onResume();
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
                // Only the weather map receives onStop; the simple map and the ads get no stop
                // call here.
                holder.weatherMapboxView.onStop();
            }
        });
        return holder;
    }

    /**
     * One listener shared by every page; it reads the current index from the view model at tap
     * time, not the position the page was bound to.
     */
    private final View.OnClickListener radarClickListener = view -> {
        List<BSLocationModel> locations = bsForecastFragmentViewModel.getLocations();
        int currentLocationIndex = bsForecastFragmentViewModel.getCurrentLocationIndex();
        // Guards against an index past the list end, e.g. index 3 with three locations skips
        // selecting a location but still notifies the delegate.
        if (currentLocationIndex < locations.size())
            BSActiveLocationManager.getInstance().setSelectedLocation(
                    locations.get(currentLocationIndex).getUuid());
        if (delegate != null) delegate.radarViewMapButtonPressed();
    };

    @Override
    public void onAdapterBindViewHolder(PagerVH holder,int position) {
        // The cast holds because onAdapterCreateViewHolder only creates this holder type.
        WeatherOverviewFragmentHolder hold = (WeatherOverviewFragmentHolder)holder;
        updateCurrentConditions(locationModels.get(position), hold.currentDataView, hold.lastDataWarningCurrent);
        updateHourlyForecast(locationModels.get(position), hold.hourlyForecastView, hold.lastDataWarningHourly);
        updateDailyForecast(locationModels.get(position), hold.dailyForecastView, hold.lastDataWarningDaily);
        updateAlerts(locationModels.get(position), hold.currentDataView);

        // When the radar section is hidden, both the wrapper layout and the radar view are set to
        // GONE so no empty space is left.
        if (!BaronForecast.getInstance().getHideRadarMapSection()) {
            hold.radarView.setOnClickListener(radarClickListener);
            updateRadar(locationModels.get(position), hold.radarView);
        } else {
            hold.radarLayout.setVisibility(View.GONE);
            hold.radarView.setVisibility(View.GONE);
        }
        // Rebinds the ad slots on every bind, using the adUnits of the fragment.
        setupAds(hold.itemView, adUnits);
        // Forces the hourly graph container to be visible at a fixed height each time a page is
        // bound.
        resizeHourlyLayout(hold.viewMasterGraphView);
        hold.hourlyForecastView.hideTomorrow(false);
    }

    /**
     * Returns early on a null view; otherwise each of condition, sun events and moon phase updates
     * the view only when present, so a missing part leaves the view showing its earlier data.
     */
    private void updateCurrentConditions(BSWeatherLocationModel model, CurrentDataView view, View lastDataWarning) {
        if (view == null) {
            return;
        }

        if (model.isCurrentsRefreshed()) {
            lastDataWarning.setVisibility(View.GONE);
        } else {
            lastDataWarning.setVisibility(View.VISIBLE);
        }

        Condition condition = model.getCondition();
        SunEvents sunEvents = model.getSunEvents();
        MoonPhase moonPhase = model.getMoonPhase();

        if (condition != null) {
            view.updateCurrentData(condition);
            // The tab delegate is only attached when a condition exists.
            view.delegate = tabLayoutActionDelegate;
        }
        if (sunEvents != null) {
            view.updateSunEventsData(model.getSunEvents(), model.getTimezone());
        }
        if (moonPhase != null) {
            view.updateMoonData(moonPhase);
        }
    }

    /**
     * Unlike the current conditions, the hourly data is passed on even when null, leaving
     * MasterGraphView to handle it.
     */
    private void updateHourlyForecast(BSWeatherLocationModel model, MasterGraphView view, View lastDataWarning) {
        if (view == null) {
            return;
        }

        if (model.isHourlyForecastsRefreshed()) {
            lastDataWarning.setVisibility(View.GONE);
        } else {
            lastDataWarning.setVisibility(View.VISIBLE);
        }
        view.displayData(model.getHourlyForecasts(), model.getTimezone());
        view.delegate = tabLayoutActionDelegate;
        // Repeats the same hideTomorrow(false) call made at the end of binding.
        view.hideTomorrow(false);
    }
    
    /**
     * Shows the warning when daily forecasts were not refreshed, then hands the list and the
     * location's timezone to the view.
     */
    private void updateDailyForecast(BSWeatherLocationModel model, ForecastView view, View lastDataWarning) {
        if (view == null) {
            return;
        }
        if (model.isDailyForecastsRefreshed()) {
            lastDataWarning.setVisibility(View.GONE);
        } else {
            lastDataWarning.setVisibility(View.VISIBLE);
        }
        view.updateData(model.getDailyForecasts(), model.getTimezone());
        view.delegate = tabLayoutActionDelegate;
    }
    
    /**
     * Writes alerts into the same CurrentDataView used for current conditions.
     */
    private void updateAlerts(BSWeatherLocationModel model, CurrentDataView view) {
        if (view == null) {
            return;
        }
        
        view.updateAlertsData(model.getAlerts());
        view.setOnAlertClickListener(alertSectionView -> {
            // The tapped location is rebuilt from latitude and longitude alone, so it carries none
            // of the model's other fields.
            BSFavLocManager.getInstance().alertTapped(new BSLocationModel(model.getLatitude(), model.getLongitude()));
        });
    }

    /**
     * Sets this fragment as the radar view's delegate so its map button reaches
     * radarViewMapButtonPressed below.
     */
    private void updateRadar(BSWeatherLocationModel model, RadarView view) {
        view.delegate = this;
        view.setLocation(model);
    }
    private void resizeHourlyLayout(View view){
        view.setVisibility(View.VISIBLE);

        int width = LinearLayout.LayoutParams.MATCH_PARENT;

        // Converts 190dp to pixels for the current screen density, e.g. density 2.0 gives 380 px;
        // the cast drops any fraction.
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,190,this.getResources().getDisplayMetrics());


        // full width, fixed height of 190dp
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(width, height);
        view.setLayoutParams(linLayoutParam);
    }
    @Override
    public void radarViewMapButtonPressed() {
        // Forwards the press to the fragment's own delegate without selecting a location, unlike
        // the radar tap listener.
        if (delegate != null)
            delegate.radarViewMapButtonPressed();
    }

}
