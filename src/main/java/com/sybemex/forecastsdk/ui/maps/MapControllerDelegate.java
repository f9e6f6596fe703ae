package com.sybemex.forecastsdk.ui.maps;

import com.baronservices.velocityweather.UI.Animation.AnimationBar;

import java.time.ZonedDateTime;

/**
 * The radar screen that a MapboxController reports map and animation events to.
 */
public interface MapControllerDelegate {
    void mapLoaded();

    void centerMapOnCurrentLocation();

    void updateProductIndicators();

    void mapUpdated();

    void setAnimationBarStartEndNowDate(ZonedDateTime startDate, ZonedDateTime endDate, ZonedDateTime nowDate);

    void setAnimationBarState(AnimationBar.AnimationBarState state);

    void setAnimationBarProgress(ZonedDateTime date, int progress);
}
