package com.calvabex.presenter;

import android.view.View;

/**
 * Implemented by the screen that hosts a player which can go full screen.
 */
public interface FullPageStateChangeListener {
    /** Shows the given view over the whole screen. */
    void enterFullScreen(View view);

    /** Leaves full screen and returns the view that was shown. */
    View exitFullScreen();
}
