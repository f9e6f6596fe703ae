package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This helper class is used with Google Play Core to perform in app update.
 * Call checkForUpdate() method to perform the operation.
 * The FLEXIBLE update type is used so the update is downloaded in the background.
 *
 * Updates are checked at most once per interval given by the remote config value
 * "AppUpdateCheckInterval" (in days), falling back to APP_UPDATE_CHECK_INTERVAL.
 *
 * To make it work you need to implement the InstallStateUpdatedListener interface
 * in activity.
 */
public class AppUpdateHelper {

    public static final String ACTION_APP_UPDATE_DOWNLOADED = "ACTION_APP_UPDATE_DOWNLOADED";
    public static final int APP_UPDATE_REQUEST_CODE = 99;

    private final int RETRY_ON_FAILURE = 3;
    private final int APP_UPDATE_CHECK_INTERVAL = 1; //In days
    private int updateRequestNumber = 0;
    private AppUpdateManager appUpdateManager = null;

    /**
     * Returns true once the whole days since the stored check time reach the interval.
     * DAYS.convert truncates, so with an interval of 1, 23 hours gives 0 (skip) and 47 hours gives
     * 1 (check). A remote value of 0, which is also what a missing key or a failed read yields,
     * falls back to one day.
     */
    private boolean shallCheckAppUpdate(Context context) {
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(context);
        long appUpdateCheckedDate = prefs.getAppUpdateCheckedDate();
        long intervalInDays = RemoteConfig.getLong("AppUpdateCheckInterval");
        if (intervalInDays == 0) {
            intervalInDays = APP_UPDATE_CHECK_INTERVAL;
        }

        // If the device clock is set back past the stored time, the difference is negative and
        // checks stay off until the clock passes it again.
        long timeSinceLastCheck = new Date().getTime() - appUpdateCheckedDate;
        long daysSinceLastCheck = TimeUnit.DAYS.convert(timeSinceLastCheck, TimeUnit.MILLISECONDS);

        return daysSinceLastCheck >= intervalInDays;
    }

    /**
     * This method needs to be called to perform the update check. It uses the
     * AppUpdateManagerFactory to perform the check and download update if available.
     *
     * @param context the main activity; any other context is ignored
     */
    public void checkForUpdate(final Context context) {
        // Later steps cast the context to InstallStateUpdatedListener and Activity, so only the
        // main activity goes on.
        if (!(context instanceof SectionFrontActivity)) {
            //if context is not instance of main activity stop the chain
            return;
        }

        if (!shallCheckAppUpdate(context)) {
            //return when checking for update is not needed
            return;
        }

        // Kept in the field so that the snackbar action completes the update through this same
        // manager.
        appUpdateManager = AppUpdateManagerFactory.create(context);
        //listen for install state changes of the update
        appUpdateManager.registerListener((InstallStateUpdatedListener)context);

        // Returns a task that you use to check for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            try {
                if (appUpdateInfo.updateAvailability()
                        == UpdateAvailability.UPDATE_AVAILABLE) {

                    Utils.log("Update is available");

                    // Only FLEXIBLE is started. If only another type is allowed, nothing happens
                    // and the check date is not saved, so the next call checks again.
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        Utils.log("Downloading update");
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, (Activity) context, APP_UPDATE_REQUEST_CODE);

                        // The date is saved only after the flow starts. When no update is
                        // available, the interval never holds back later calls.
                        new ConfigPrefs.UserPrefs(context).setAppUpdateCheckedDate(new Date().getTime());
                    }
                }
            } catch (IntentSender.SendIntentException e) {
                // A failed start also leaves the check date unsaved, because the save comes after
                // the start call.
                e.printStackTrace();
            }
        });
    }

    /**
     * This method is used to check periodically if a pending update
     * has completed downloading and is ready to get installed.
     * If the install status is DOWNLOADED, then it will construct a snackbar which
     * allows user to install the app.
     */
    public void checkIfAppUpdateIsPending(Context context, View view) {
        // May run before checkForUpdate has created a manager.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }
        //Returns a task that you use to check for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        //Checks whether a downloaded update is waiting to be installed.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Any other install status, including a download still in progress, shows nothing.
            if (appUpdateInfo.installStatus() ==
                    InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate(context, view);
            }
        });
    }

    /**
     * A snackbar prompts the user to install the update. Update installation
     * kills and restarts the app.
     */
    public void popupSnackbarForCompleteUpdate(Context context, View view) {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }

        // Posting to the view runs the snackbar on its UI thread. LENGTH_INDEFINITE keeps it up
        // until the user acts or it is dismissed.
        view.post(() -> {
            String message = context.getString(R.string.install_update_message);
            Snackbar snackbar =
                    Snackbar.make(
                            view,
                            message,
                            Snackbar.LENGTH_INDEFINITE);
            // Reads the field when clicked, so a later checkForUpdate that replaces the manager
            // changes which instance completes the update.
            snackbar.setAction("INSTALL", v -> appUpdateManager.completeUpdate());
            snackbar.setActionTextColor(Color.GREEN);
            snackbar.show();
        });
    }
}
