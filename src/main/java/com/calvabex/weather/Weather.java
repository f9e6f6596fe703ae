package com.calvabex.weather;

import android.app.Activity;

import com.calvabex.utils.SectionHandler;

/**
 * The app's own weather (not the weather library): the weather box of the home screen and the
 * weather detail page of type 13 sections.
 */
public final class Weather {
    public static final Weather INSTANCE = new Weather();

    private Weather() {
    }

    /**
     * Fills the weather box with the given layout id.
     * Placeholder: there is no weather feed yet, so the box is left as it is.
     */
    public void setWeather(Activity activity, int weatherLayoutId, boolean forceRefresh) {
    }

    /**
     * Handles a tap on the weather box.
     * Placeholder: there is no weather detail screen yet, so nothing opens.
     */
    public void onWeatherClicked(Activity activity, SectionHandler.NewsSection section) {
    }

    /**
     * Shows the weather detail page of a section.
     * Placeholder: there is no weather detail screen yet, so nothing opens.
     */
    public void showWeatherDetailPage(Activity activity, SectionHandler.NewsSection section) {
    }
}
