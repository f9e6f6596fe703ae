package com.sybemex.forecastsdk.interfaces;

/**
 * Receives the radar map button presses of a forecast page.
 */
public interface BSLocationDelegate {
    void radarViewMapButtonPressed();
}
