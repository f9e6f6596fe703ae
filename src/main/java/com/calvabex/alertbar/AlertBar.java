package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The two alert bars of the main screen: breaking news and live TV. Each sits in a layout of the
 * screen; its close button hides it.
 * Placeholder: no alert feed is read yet, so update() and pause() do not change the bars.
 */
public class AlertBar {

    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    private static int newsAlertBarLayoutId = View.NO_ID;
    private static int tvAlertBarLayoutId = View.NO_ID;

    /** Binds the bars to their layouts in activity (ids of breaking news and live TV). */
    public static void createAlerBars(Activity activity, int newsLayoutId, int tvLayoutId) {
        activityRef = new WeakReference<>(activity);
        newsAlertBarLayoutId = newsLayoutId;
        tvAlertBarLayoutId = tvLayoutId;
    }

    /** Refreshes the bars from the alert feed. */
    public static void update() {
    }

    /** Stops refreshing while the screen is not shown. */
    public static void pause() {
    }

    public static void destroy() {
        activityRef = new WeakReference<>(null);
        newsAlertBarLayoutId = View.NO_ID;
        tvAlertBarLayoutId = View.NO_ID;
    }

    public static void closeNewsAlertBar() {
        hide(newsAlertBarLayoutId);
    }

    public static void closeTVAlertBar() {
        hide(tvAlertBarLayoutId);
    }

    private static void hide(int layoutId) {
        Activity activity = activityRef.get();
        if (activity != null && layoutId != View.NO_ID) {
            View layout = activity.findViewById(layoutId);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }
}
