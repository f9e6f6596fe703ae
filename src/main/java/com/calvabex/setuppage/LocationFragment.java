package com.calvabex.setuppage;

/**
 * Setup step 1 (without topic choice): asks the user to share the device location.
 */
public class LocationFragment extends SetupPageFragment {
    @Override
    String getMessage() {
        return "Share your location to get local news, weather and alerts for where you are.";
    }
}
