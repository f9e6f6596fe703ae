package com.sybemex.forecastsdk.ui.forecast;

/**
 * Told when the shared vertical scroll offset of the forecast pages changes.
 */
public interface BSScrollListener {
    void scrollValueChanged(float yOffset);
}
