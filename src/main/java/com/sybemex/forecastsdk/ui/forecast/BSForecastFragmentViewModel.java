package com.sybemex.forecastsdk.ui.forecast;

import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/**
 * The locations the forecast pages show, and the index of the one on screen.
 */
public class BSForecastFragmentViewModel {
    private final List<BSLocationModel> locations;
    private int currentLocationIndex;

    public BSForecastFragmentViewModel(List<BSLocationModel> locations) {
        this.locations = locations;
    }

    public List<BSLocationModel> getLocations() {
        return locations;
    }

    public int getCurrentLocationIndex() {
        return currentLocationIndex;
    }

    public void setCurrentLocationIndex(int currentLocationIndex) {
        this.currentLocationIndex = currentLocationIndex;
    }
}
