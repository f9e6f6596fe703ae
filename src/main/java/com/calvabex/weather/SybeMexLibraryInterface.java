package com.calvabex.weather;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.utils.SectionHandler;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.ads.AdFragment;
import com.sybemex.forecastsdk.ui.alerts.BSAlertsFragment;
import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;
import com.sybemex.forecastsdk.ui.locations.addLocation.BSAddLocationActivity;
import com.sybemex.forecastsdk.ui.maps.BSRadarFragment;

import java.util.ArrayList;

/**
 * The app's entry to the weather library (type 10 sections): startup, the forecast, radar and
 * alerts screens, the location screens and location permission results.
 */
public class SybeMexLibraryInterface {
    /** Size of the ad unit given by a section. */
    private static final String AD_SIZE = "320x50";

    private static SybeMexLibraryInterface instance;

    private final ArrayList<BSAdInfo> adUnits = new ArrayList<>();

    public static synchronized SybeMexLibraryInterface getInstance() {
        if (instance == null)
            instance = new SybeMexLibraryInterface();
        return instance;
    }

    /**
     * Gives the library the application context it stores its data with, and locates the device
     * (when location permission was given).
     */
    public void onBeginStartup(Activity activity) {
        BaronForecast.getInstance().setContext(activity);
        BSDeviceManager.getInstance().getDeviceLocation(true, true, true);
    }

    /** Keeps the section's ad unit for the forecast screen created next. */
    public void onLaunchBaronFragments(String adCode) {
        adUnits.clear();
        if (!AdFragment.isEmptyAdvertisementUnit(adCode))
            adUnits.add(new BSAdInfo(adCode, AD_SIZE));
    }

    /**
     * The forecast screen: a page for the device location and each saved one. A page's radar map
     * button opens the radar section, an alert tap the watches and warnings section, on its location.
     */
    public Fragment newBaronForeCastFragment() {
        BSForecastFragment fragment = new BSForecastFragment();
        fragment.setDataSource(new ManagerDataSource());
        fragment.setDelegate(() -> openSection(fragment.getActivity(), "Interactive Radar"));
        fragment.setAdUnits(new ArrayList<>(adUnits));
        BSFavLocManager.getInstance().setAlertsScreenOpener(() -> openSection(fragment.getActivity(), "Watches & Warnings"));
        return fragment;
    }

    /** The interactive radar screen. */
    public Fragment newBaronRadarFragment() {
        return new BSRadarFragment();
    }

    /** The watches and warnings screen of the selected location. */
    public Fragment newBaronAlertsFragment() {
        return new BSAlertsFragment();
    }

    /** Opens the main screen's section with the label in the tab shown, as choosing it does. */
    private static void openSection(Activity activity, String label) {
        SectionHandler.NewsSection section = SectionHandler.getSection(label);
        if (activity instanceof SectionFrontActivity && section != null)
            ((SectionFrontActivity) activity).loadSectionInTabBar(((SectionFrontActivity) activity).getCurrentNavIndex(), section, section);
    }

    /**
     * Opens the location screen: editing the selected location when it is a saved one, else
     * adding a new location.
     */
    public void launchBSLocationActivity(Activity activity) {
        String selected = BSActiveLocationManager.getInstance().getSelectedLocation();
        BSAddLocationActivity.open(activity, BSFavLocManager.getInstance().getLocationForId(selected) != null ? selected : null);
    }

    /** Opens the map layers screen of the radar fragment, whose products its result changes. */
    public void launchBSRadarSettingsActivity(Activity activity, Fragment radarFragment) {
        if (radarFragment instanceof BSRadarFragment)
            ((BSRadarFragment) radarFragment).openMapLayers();
    }

    /** Once a location permission is granted, asks for the device location. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean location = Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                    || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]);
            if (location && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                BSDeviceManager.getInstance().getDeviceLocation(true, true, true);
                return;
            }
        }
    }

    /** Reads the locations from the library's managers; stateless, so it survives saved state. */
    private static class ManagerDataSource implements BSLocationDataSource {
        private static final long serialVersionUID = 1L;

        @Override
        public BSLocationModel getDeviceLocation() {
            return BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
        }

        @Override
        public BSLocationModel getLocationForId(String locationId) {
            return BSFavLocManager.getInstance().getLocationForId(locationId);
        }
    }
}
