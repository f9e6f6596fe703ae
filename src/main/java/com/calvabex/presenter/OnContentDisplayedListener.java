package com.calvabex.presenter;

/**
 * Told when a section's content has been shown.
 */
public interface OnContentDisplayedListener {
    void onSectionContentDisplayed(boolean firstDisplay);
}
