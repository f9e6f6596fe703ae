package com.sybemex.forecastsdk.ui.maps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.baronservices.velocityweather.UI.Animation.AnimationBar;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The interactive radar: the weather map on the saved camera with the saved products, centred on
 * the selected location, with play, stop and step of the animation. The map layers screen
 * (openMapLayers) changes the products.
 */
public class BSRadarFragment extends Fragment implements MapControllerDelegate {
    private static final int REQUEST_MAP_LAYERS = 1;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    private WeatherMapboxView mapView;
    private TextView productView, timeView;
    private Button playButton;
    private SeekBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bsradar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mapView = view.findViewById(R.id.radarMap);
        productView = view.findViewById(R.id.radarProduct);
        timeView = view.findViewById(R.id.radarTime);
        playButton = view.findViewById(R.id.radarPlay);
        progressBar = view.findViewById(R.id.radarProgress);
        playButton.setOnClickListener(v -> controller().toggleLapse());
        view.findViewById(R.id.radarStep).setOnClickListener(v -> {
            int next = progressBar.getProgress() + 1;
            if (controller().lapseActive)
                controller().toggleLapse();
            controller().setMapAnimationProgress(next);
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    controller().setMapAnimationProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                controller().pauseMapAnimation();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mapView.initMap(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    MapboxController controller() {
        return mapView.getController();
    }

    /** Opens the map layers screen on the map's products and settings; its result applies here. */
    public void openMapLayers() {
        startActivityForResult(new Intent(requireContext(), MapLayersActivity.class)
                .putExtras(controller().buildBundleForMapLayersActivity()), REQUEST_MAP_LAYERS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAP_LAYERS && resultCode == Activity.RESULT_OK && data != null) {
            controller().updateSettingsWithIntent(data);
            controller().updateMapForSettings(true);
        }
    }

    /** Pans to the location keeping the zoom; nothing when there is none (a device not located yet is at 0,0). */
    private void panTo(BSLocationModel location) {
        if (location != null && location.hasValidCoordinates() && controller() != null)
            controller().panToLocation(false, location.getLatitude(), location.getLongitude(), -1);
    }

    /** Centres on the location selected on the forecast screens (a saved one or the device's). */
    @Override
    public void mapLoaded() {
        String selected = BSActiveLocationManager.getInstance().getSelectedLocation();
        if (selected == null)
            return;
        BSLocationModel location = BSFavLocManager.getInstance().getLocationForId(selected);
        if (location == null)
            location = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
        if (location != null && selected.equals(location.getUuid()))
            panTo(location);
    }

    /**
     * Without a saved map position and with no selected location (mapLoaded centres on that): the
     * device location, once the map has taken its first camera.
     */
    @Override
    public void centerMapOnCurrentLocation() {
        if (BSActiveLocationManager.getInstance().getSelectedLocation() == null)
            new Handler(Looper.getMainLooper()).post(() -> panTo(BSDeviceManager.getInstance().getDeviceLocation(false, false, false)));
    }

    @Override
    public void updateProductIndicators() {
        MapProductEntry product = controller().getDisplayedProduct();
        productView.setText(product != null ? product.displayName : "");
    }

    /** The product line is already set by updateProductIndicators. */
    @Override
    public void mapUpdated() {
    }

    /** The bar runs over the animation's frames, so the span's dates are not shown. */
    @Override
    public void setAnimationBarStartEndNowDate(ZonedDateTime startDate, ZonedDateTime endDate, ZonedDateTime nowDate) {
    }

    @Override
    public void setAnimationBarState(AnimationBar.AnimationBarState state) {
        playButton.setText(state == AnimationBar.AnimationBarState.PLAYING ? R.string.radar_stop : R.string.radar_play);
    }

    @Override
    public void setAnimationBarProgress(ZonedDateTime date, int progress) {
        progressBar.setProgress(progress);
        timeView.setText(date != null ? TIME.format(date.withZoneSameInstant(ZoneId.systemDefault())) : "");
    }
}
