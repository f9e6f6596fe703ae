package com.calvabex.alerttable;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The alert table of the main screen: a list of current alerts in a layout of the screen; its
 * close button hides it.
 * Placeholder: no alert feed is read yet, so update() and pause() do not change the table.
 */
public class AlertTable {

    private static AlertTable instance;

    private final WeakReference<Activity> activityRef;
    private final int layoutId;

    private AlertTable(Activity activity, int layoutId) {
        this.activityRef = new WeakReference<>(activity);
        this.layoutId = layoutId;
    }

    /** The table bound to layoutId in activity; a new one when the activity or layout changed. */
    public static synchronized AlertTable getInstance(Activity activity, int layoutId) {
        if (instance == null || instance.activityRef.get() != activity || instance.layoutId != layoutId) {
            instance = new AlertTable(activity, layoutId);
        }
        return instance;
    }

    /** Refreshes the table from the alert feed. */
    public static void update() {
    }

    /** Stops refreshing while the screen is not shown. */
    public static void pause() {
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public static synchronized void closeAlertTable() {
        if (instance == null) {
            return;
        }
        Activity activity = instance.activityRef.get();
        if (activity != null) {
            View layout = activity.findViewById(instance.layoutId);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }
}
