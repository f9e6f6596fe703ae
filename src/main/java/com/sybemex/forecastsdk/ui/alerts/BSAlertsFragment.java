/*
 * Each time the screen resumes it picks its location again, draws whatever alerts that location
 * already holds, then listens for alert updates and starts a refresh whose result redraws the list
 * on the main thread. The listener is removed on pause, so the location field must still hold the
 * same object when onPause runs.
 */
package com.sybemex.forecastsdk.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.baronservices.velocityweather.Core.Models.Alerts.Alert;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

/**
 * The watches and warnings screen: the alerts of the selected location (a saved one), else of
 * the device location, one row each; a line says when there are none, or none could be loaded.
 */
public class BSAlertsFragment extends Fragment {
    private BSLocationModel location;

    private final BSWeatherLocationModelListener weatherListener = new BSWeatherLocationModelListener() {
        @Override
        protected void didUpdateAlerts() {
            showAlerts();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bsalerts, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selected id is looked up among the saved locations; a null result falls back to the
        // device location.
        location = BSFavLocManager.getInstance().getLocationForId(BSActiveLocationManager.getInstance().getSelectedLocation());
        if (location == null)
            location = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
        showAlerts();
        // The listener is added before the refresh starts, because the refresh announces its
        // result by posting to the main thread.
        location.addWeatherListener(weatherListener);
        location.refreshWeatherData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this, a refresh that ends after the pause would run showAlerts, and requireView
        // throws once the view is gone.
        location.removeWeatherListener(weatherListener);
    }

    private void showAlerts() {
        LinearLayout list = requireView().findViewById(R.id.alertsList);
        // Old rows are cleared first, because this runs on every resume and on every alert update.
        list.removeAllViews();
        for (Alert alert : location.getAlerts()) {
            TextView row = new TextView(requireContext());
            row.setPadding(32, 24, 32, 24);
            row.setText(alert.headline);
            list.addView(row);
        }
        requireView().findViewById(R.id.alertsNone).setVisibility(location.getAlerts().isEmpty() ? View.VISIBLE : View.GONE);
    }
}
