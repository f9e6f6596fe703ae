/*
 * A single forecast page for one location: at creation it resolves its location model from a data
 * source, and each time it resumes it fills every section (current conditions, alerts, hourly
 * graph, daily forecast, sun and moon, name, radar, ads) from the model's data. It then registers
 * listeners so later model, geocoding and scroll updates redraw the matching section. Pages share
 * one vertical offset through BSScrollManager: a user scroll here is published there, and offsets
 * published by others scroll this page. Listeners added in onResume are removed in onPause, so
 * updates only reach a resumed page.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.baronservices.velocityweather.Core.Models.Observation.Condition;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.ui.ads.AdFragment;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class BSForecastLocationFragment extends Fragment  implements ViewTreeObserver.OnScrollChangedListener, BSScrollListener, RadarView.RadarViewDelegate {
    /**
     * Bundle key for the saved data source; it is the class's simple name plus a suffix.
     */
    private static final String DATA_SOURCE_BUNDLE = BSForecastLocationFragment.class.getSimpleName()+"_dataSource";

    /**
     * Supplies the location model by ID or the device location; it must be set through
     * setDataSource before onCreate, or be restorable from the saved state written by
     * onSaveInstanceState.
     */
    private BSLocationDataSource dataSource;

    private BSLocationModel location;       // location to display in this fragment
    private NestedScrollView scrollView;
    private ImageView bgImageView;
    /**
     * Last scroll position seen by onScrollChanged, used to publish only real changes.
     */
    private float lastScrollY = 0;

    private BSLocationDelegate delegate;
    /**
     * Ad slots to fill; null or empty means no ads are placed.
     */
    private ArrayList<BSAdInfo> adUnits;

    /**
     * Periodic refresh timer; it is non-null only between startUpdateTimer and stopUpdateTimer.
     */
    private Timer timer;

    // listener to get updates from the weather model object
    private BSWeatherLocationModelListener weatherListener = new BSWeatherLocationModelListener() {
        // Each callback redraws only the section whose data changed, always reading from this
        // page's own location model.
        protected void didUpdateAlerts() {
            updateAlerts(location);
        }

        protected void didUpdateCurrentConditions() { updateCurrentConditions(location); }

        protected void didUpdateHourlyForecast() {
            updateHourlyForecast(location);
        }

        protected void didUpdateDailyForecast() {
            updateDailyForecast(location);
        }

        protected void didUpdateSunEvents() { updateSunEvents(location); }

        protected void didUpdateMoonPhases() {
            updateMoonPhases(location);
        }
    };

    // listener to get updates from the location object
    private BSCoreLocationModelListener coreLocationListener = new BSCoreLocationModelListener() {
        public void locationChanged() {
        }

        public void locationNameChanged() {
            // A rename of the model only refreshes the header view; the other sections are left as
            // they are.
            updateLocationName(location);
        }

        public void didUpdateTimezone() {
            updateTimezone();
        }
    };

    // listener to get updates from the device manager
    private BSDeviceManagerListener devMgrListener = new BSDeviceManagerListener()
    {
        // Redraws the header with the newly geocoded model passed in, not with this page's
        // location field.
        protected void currentLocationGeocoded(final BSFavoriteLocationModel pLocation, final double accuracy) {
            updateLocationName(pLocation);
        }
    };

    // fragment property to be used to instantiate an instance of this class after the fragment is created
    public static BSForecastLocationFragment newInstance(String pLocationId, Boolean pIsDeviceLocation) {
        // The ID and device flag go into the arguments Bundle rather than into fields, because
        // arguments survive the fragment being recreated while fields do not; onCreate reads them
        // back.
        BSForecastLocationFragment fragment = new BSForecastLocationFragment();

        // store the location ID and device boolean as a fragment argument
        Bundle arguments = new Bundle();
        arguments.putString("locationId", pLocationId);
        arguments.putBoolean("isDevice", pIsDeviceLocation);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the fragment arguments
        Bundle arguments = this.getArguments();

        // determine if this is a gps device location
        boolean isDeviceLocation = arguments.getBoolean("isDevice");

        // get the ID of the location for which the fragment needs to show
        String locationID = arguments.getString("locationId");

        // A data source set by the host takes precedence; the saved copy is only used when the
        // fragment was recreated without one.
        if (dataSource == null)
            dataSource = (BSLocationDataSource) savedInstanceState.getSerializable(DATA_SOURCE_BUNDLE);

        // get a reference to the current location data for this fragment
        location = isDeviceLocation ? dataSource.getDeviceLocation() : dataSource.getLocationForId(locationID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bsforecastlocationview, container, false);

        scrollView = view.findViewById(R.id.sv_location);
        // Starts at the shared offset so this page lines up with the pages already shown, once laid
        // out (before that the scroll view has no height to scroll in).
        scrollView.post(() -> scrollView.scrollTo(0, (int)BSScrollManager.getInstance().getScrollYOffset()));
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

        bgImageView = view.findViewById(R.id.iv_forecastLocationBG);

        CurrentDataView currentDataView = view.findViewById(R.id.currentDataView);
        // Tapping the alert banner reports this page's location to the favorites manager.
        currentDataView.setOnAlertClickListener(v -> BSFavLocManager.getInstance().alertTapped(location));

        RadarView radarView = view.findViewById(R.id.radarView);
        radarView.setFragment(this);
        // Lets the radar's map button call back radarViewMapButtonPressed on this page.
        radarView.delegate = this;

        // return the inflated view
        return view;
    }

    /**
     * Posts one batch to the main thread that pushes whatever data the model already holds into
     * every section, points the radar at the location and places the ads. Because onResume calls
     * it on every resume, the ad step relies on safeReplaceAdvFragment to skip containers that are
     * already filled.
     */
    public void initUI(final View pView) {
        // create a new handler on the main looper to perform the loads on the ui thread
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCurrentConditions(location);
                updateAlerts(location);
                updateDailyForecast(location);
                updateHourlyForecast(location);
                updateMoonPhases(location);
                updateSunEvents(location);
                updateLocationName(location);

                RadarView radarView = pView.findViewById(R.id.radarView);
                radarView.setLocation(location);

                setupAds(getChildFragmentManager(), adUnits);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        initUI(getView());

        // The listener is attached before the refresh so that data arriving from that refresh
        // reaches the views.
        if (location != null)
            location.addWeatherListener(weatherListener);

        // Loads the location's weather (the cached data while they are fresh); the listener redraws.
        if (location != null)
            location.refreshWeatherData();

        // Only a device location is renamed by geocoding, so only device pages listen to the
        // device manager.
        if (location instanceof BSDeviceLocationModel)
            BSDeviceManager.getInstance().addDeviceChangeListener(devMgrListener);

        // Starts receiving offsets published by other pages; this is undone in onPause.
        BSScrollManager.getInstance().addScrollListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        BSScrollManager.getInstance().removeScrollListener(this);

        if (location != null)
            location.removeWeatherListener(weatherListener);

        if (location instanceof BSDeviceLocationModel)
            BSDeviceManager.getInstance().removeDeviceChangeListener(devMgrListener);
    }

    @Override
    public void onDestroyView() {
        if (getView() != null){
            CurrentDataView currentDataView = getView().findViewById(R.id.currentDataView);
            currentDataView.setOnAlertClickListener(null);
        }
        // Once the view was attached, the scroll listener sits in the window's observer, where the
        // detached view no longer reaches: it is removed there.
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState ) {
        super.onSaveInstanceState(outState);

        // The data source is stored as a Serializable, so whatever implementation is set must be
        // serializable for the restore in onCreate to work.
        if (!outState.containsKey(DATA_SOURCE_BUNDLE))
            outState.putSerializable(DATA_SOURCE_BUNDLE, dataSource);
    }

    public void setDataSource(BSLocationDataSource dataSource) {
        this.dataSource = dataSource;
    }

    // delegate will receive radar map button presses
    public void setDelegate(BSLocationDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAdUnits(ArrayList<BSAdInfo> adUnits) {
        this.adUnits = adUnits;
    }

    // update the views when the units of measure are updated
    public void updateMetrics() {
        // Redraws the views that format values in units, then asks the model for a daily forecast
        // refresh, which comes back through weatherListener.
        if (getView() != null) {
            ((CurrentDataView)getView().findViewById(R.id.currentDataView)).updateMetrics();
            ((MasterGraphView)getView().findViewById(R.id.masterGraphView)).updateMetrics();
        }
        List<BSWeatherLocationModel.BSWeatherType> updateItems = new ArrayList<>();
        updateItems.add(BSWeatherLocationModel.BSWeatherType.DAILY_FORECAST);
        location.refreshWeatherData(updateItems, true);
    }

    /**
     * Brings this page to an offset published by another page; scrollValueChanged calls it.
     */
    public void scrollViewTo(float pPosY) {
        // sync scrolling
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
        scrollView.scrollTo(0, (int)pPosY);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    public String getLocationID() {
        // The model's uuid; radarViewMapButtonPressed sets it as the selected location.
        return location.getUuid();
    }

    @Override
    public void scrollValueChanged(float pYVal) {
        scrollViewTo(pYVal);
    }

    public void setScrollYOffset(float pVal) {
        // Writes the shared offset directly, which is the same value onScrollChanged publishes.
        BSScrollManager.getInstance().setScrollYOffset(pVal);
    }

    private void updateCurrentConditions(final BSWeatherLocationModel pLocation) {
        // The condition goes to the current data view even when it is null; only the background
        // image needs a non-null condition.
        Condition metar = pLocation.getCondition();
        View pView = getView();
        if (pView == null) return;

        CurrentDataView currentDataView = pView.findViewById(R.id.currentDataView);
        if (currentDataView == null) return;

        currentDataView.updateCurrentData(metar);

        if (metar == null) return;
        // The background is chosen from the weather code and the day or night flag. Picasso's
        // fit() scales the image to the image view's size.
        final String url = ImageUtil.getBackgroundURLForCondition(metar.weatherCodeValue, metar.daylight, getContext());
        // create a new handler on the main looper to perform the loads on the ui thread
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // load the current background image
                Picasso.with(getContext())
                        .load(url)
                        .fit()
                        .into(bgImageView);
            }
        });

    }

    private void updateAlerts(final BSWeatherLocationModel pLocation) {
        View pView = getView();
        if (pView == null) return;
        // get a reference to the current data view
        CurrentDataView currentDataView = pView.findViewById(R.id.currentDataView);
        if (currentDataView == null) return;
        // pass the alerts to the current data view
        currentDataView.updateAlertsData(pLocation.getAlerts());
    }

    private void updateHourlyForecast(final BSWeatherLocationModel pLocation) {
        View pView = getView();
        if (pView == null) return;
        // get a reference to the master graph view
        MasterGraphView masterGraphView = pView.findViewById(R.id.masterGraphView);
        if (masterGraphView == null) return;
        // pass the hourly data to the master graph view
        masterGraphView.displayData(pLocation.getHourlyForecasts(), pLocation.getTimezone());
    }

    private void updateDailyForecast(final BSWeatherLocationModel pLocation) {
        View pView = getView();
        if (pView == null) return;
        // get a reference to the forecast view
        ForecastView forecastView = pView.findViewById(R.id.forecastView);
        if (forecastView == null) return;
        // pass the daily data to the forecast view
        forecastView.updateData(pLocation.getDailyForecasts(), pLocation.getTimezone());
    }

    private void updateSunEvents(final BSWeatherLocationModel pLocation) {
        View pView = getView();
        if (pView == null) return;
        // get a reference to the current data view
        CurrentDataView currentDataView = pView.findViewById(R.id.currentDataView);
        if (currentDataView == null) return;
        // pass the sun data to the current data view
        currentDataView.updateSunEventsData(pLocation.getSunEvents(), pLocation.getTimezone());
        // get a reference to the master sun moon view
        MasterSunMoonView masterSunMoonView = getView().findViewById(R.id.masterSunMoonView);
        // pass the sun data to the master sun moon view
        masterSunMoonView.updateSunData(pLocation.getSunEvents(), pLocation.getTimezone());
    }

    private void updateMoonPhases(final BSWeatherLocationModel pLocation) {
        View pView = getView();
        if (pView == null) return;
        // get a reference to the master sun moon view
        MasterSunMoonView masterSunMoonView = pView.findViewById(R.id.masterSunMoonView);
        if (masterSunMoonView == null) return;
        // set the moon phase on the master sun moon view
        masterSunMoonView.updateMoonData(pLocation.getMoonPhase());
    }

    private void updateLocationName(BSLocationModel pLocation) {
        View pView = getView();
        if (pView == null) return;

        CurrentLocationView currentLocationView = pView.findViewById(R.id.currentLocationView);
        if (currentLocationView == null) return;

        // Works for both device and favorite models because it takes the base location type.
        currentLocationView.updateData(pLocation);
    }

    private void updateTimezone() {
    }

    /**
     * Re-targets the radar at a given location, doing nothing when the view or the radar is
     * missing.
     */
    private void updateRadarLocation(BSLocationModel pLocation) {
        View pView = getView();
        if (pView == null) return;
        RadarView rView = pView.findViewById(R.id.radarView);
        if (rView != null)
            rView.setLocation(pLocation);
    }

    @Override
    public void onScrollChanged() {
        // Publishes the offset only when it changed since the last event, for example events at
        // 120 then 120 again publish once. lastScrollY is updated either way.
        float scrollY = scrollView.getScrollY();
        if (scrollY != lastScrollY) {
            BSScrollManager.getInstance().setScrollYOffset(scrollY);
        }
        lastScrollY = scrollY;
    }

    @Override
    public void radarViewMapButtonPressed() {
        // The radar screen opens on the selected location: this page's.
        BSActiveLocationManager.getInstance().setSelectedLocation(getLocationID());
        if (delegate != null)
            delegate.radarViewMapButtonPressed();
    }

    private void startUpdateTimer() {
        this.timer = new Timer();
        Random random = new Random();
        // The random part spreads requests out: diff is 0 to 1000, so both the first delay and the
        // period fall between 1,800,000 ms (30 minutes) and 2,800,000 ms (about 46.7 minutes).
        int diff = random.nextInt(1001);

        this.timer.schedule(
                new UpdateCurrentWeatherScheduler(location),
                (1800 + diff) * 1000,
                (1800 + diff) * 1000);
    }

    private void stopUpdateTimer() {
        // Cancelling stops future runs; the field is cleared so a later start creates a new Timer.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Timer task that refreshes a model on the timer's background thread; it keeps its own
     * reference to the model.
     */
    private class UpdateCurrentWeatherScheduler extends TimerTask {

        private BSWeatherLocationModel location;

        public UpdateCurrentWeatherScheduler(BSWeatherLocationModel location) {
            this.location = location;
        }

        @Override
        public void run() {
            List<BSWeatherLocationModel.BSWeatherType> updateItems = new ArrayList<>();
            updateItems.add(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS);
            updateItems.add(BSWeatherLocationModel.BSWeatherType.TODAYS_FORECAST);
            updateItems.add(BSWeatherLocationModel.BSWeatherType.SUN_EVENTS);
            updateItems.add(BSWeatherLocationModel.BSWeatherType.ALERTS);

            this.location.refreshWeatherData(false);
        }
    }

    /**
     * Indices 0 to 3 map to containers 1 to 4; any higher index also maps to container 4.
     */
    private int getFragmentIdByIndex(int pIndex) {
        int result;
        switch (pIndex) {
            case 0:
                result = R.id.adContainer1;
                break;
            case 1:
                result = R.id.adContainer2;
                break;
            case 2:
                result = R.id.adContainer3;
                break;
            case 3:
                result = R.id.adContainer4;
                break;
            default:
                result = R.id.adContainer4;
                break;
        }
        return result;
    }

    private void setupAds(final FragmentManager fm, final ArrayList<BSAdInfo> pAdUnits){
        if (pAdUnits == null || pAdUnits.isEmpty())
            return;
        else if (pAdUnits.size() == 1){
            final String sAdId = pAdUnits.get(0).getAdNetworkKey();
            if (AdFragment.isEmptyAdvertisementUnit(sAdId)){
                return;
            }
            final String advSize = pAdUnits.get(0).getAdSizeAsString();
            safeReplaceAdvFragment(fm,R.id.adContainer4, sAdId, advSize);

        } else {
            // With several units, each one's list position picks its container, so an empty unit
            // leaves its container blank instead of shifting later ads forward.
            for ( int i = 0; i < pAdUnits.size(); i++){
                final String sAdId = pAdUnits.get(i).getAdNetworkKey();
                if (AdFragment.isEmptyAdvertisementUnit(sAdId)){
                    continue;
                }
                final String advSize = pAdUnits.get(i).getAdSizeAsString();
                safeReplaceAdvFragment(fm, getFragmentIdByIndex(i), sAdId, advSize);
            }
        }
    }

    private void safeReplaceAdvFragment(FragmentManager pFm, final int pContainerId, final String pAdId, final String pAdSize){
        // A container that already holds a fragment is left alone, so repeated resumes do not
        // stack ads. The commit is skipped once state is saved, because commit would throw at that
        // point.
        if (pFm.findFragmentById(pContainerId) == null){
            AdFragment adFragment = AdFragment.newInstance(pAdId,pAdSize,false);
            FragmentTransaction ft = pFm.beginTransaction();
            ft.replace(pContainerId, adFragment);
            if (!pFm.isStateSaved())
                ft.commit();
        }
    }
}
