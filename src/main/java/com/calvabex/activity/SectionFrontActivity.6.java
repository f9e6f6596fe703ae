package com.calvabex.activity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentContainerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.AudioPlayerBottomSheetFragment;
import com.calvabex.fragments.AudioSectionFrontFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.AppUpdateHelper;
import com.calvabex.utils.InAppReviewManager;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.weather.SybeMexLibraryInterface;
import com.calvabex.weather.Weather;

import java.util.ArrayList;
import java.util.Date;

public class SectionFrontActivity extends MFFragmentActivity
        implements View.OnClickListener, SectionHandler.OnSectionChangeListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        View.OnScrollChangeListener, SettingsPageFragment.OnSettingsMenuClosedListener,
        TimelineSettingsFragment.OnTimelineSettingsChangedListener, InstallStateUpdatedListener, AudioDownloadsFragment.DownloadFragmentClosedListener,
        OnContentDisplayedListener, FullPageStateChangeListener {

    public VideoPlayerStripFragment videoPlayerStripFragment;
    private View header;
    private FragmentContainerView sfListFragmentContainer;
    private HomePageFragment homePageFragment;
    private VideoChatFragment videoChatFragment;
    private MyHomeFragment myHomeSectionFragment;
    private SectionFrontFragment sectionFrontFragment;
    private AudioSectionFrontFragment audioSectionFrontFragment;
    private boolean isFullScreen;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MFApp", "SectionFrontActivity::onActivityResult()");
        // Codes not handled here fall through to super.
        switch (requestCode) {
            case 102: // Request code for rateUs dialog
                overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
                InAppReviewManager.requestReview(this);
                break;
            case 104: // Request code for location dialog
                // The wipe and restart happen only on RESULT_OK with a pub id other than -1. Any
                // other result leaves content and preferences untouched.
                if (resultCode == Activity.RESULT_OK && UserPrefs.getCurrentPubId() != -1) {
                    // Both the content tables and the pub preferences are cleared before the
                    // restart, so the relaunched process starts with no stored items or
                    // pub-specific settings.
                    ContentTable.getInstance().deleteAllContent();
                    ContentTable.getInstance().deleteAllSavedContent();
                    // reset paper specific app preferences, i.e., pub-id specific preferences
                    UserPrefs.resetPubPrefs();
                    restartApp();
                }
                break;
            case 105: // Request code for in-app update
                if (resultCode == RESULT_OK) {
                    Utils.log("App updated successfully");
                    // Reset last app update check date
                    UserPrefs.setAppUpdateCheckedDate(0);
                } else if (resultCode == RESULT_CANCELED) {
                    Utils.log("App update cancelled by user");
                    // Only a cancel stamps the current time. Success and failure both store 0.
                    UserPrefs.setAppUpdateCheckedDate(new Date().getTime());
                } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    Utils.log("App update failed");
                    // Reset last app update check date
                    UserPrefs.setAppUpdateCheckedDate(0);
                }
                break;

            // For a mandatory update, the check date is reset to 0 whatever the result. A cancel
            // offers only two choices, resume or exit and remove the task. A failure re-runs the
            // check with no dialog, so the user cannot get past it.
            case 106: // Request code for in-app mandatory update
                // Reset last app update check date
                UserPrefs.setAppUpdateCheckedDate(0);
                if (resultCode == RESULT_OK) {
                    Utils.log("App updated successfully");
                } else if (resultCode == RESULT_CANCELED) {
                    Utils.log("App update cancelled by user");
                    Runnable doAfterPositive = () -> new AppUpdateHelper().checkForUpdate(SectionFrontActivity.this);
                    Runnable doAfterNegative = () -> finishAndRemoveTask();
                    Utils.showDialog(this, "App Update Available",
                            getString(R.string.appUpdateMandatory),
                            "RESUME UPDATE", "EXIT APP", doAfterPositive, doAfterNegative);
                } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    Utils.log("App update failed");
                    // The update is mandatory, so ask for it again
                    AppUpdateHelper appUpdateHelper = new AppUpdateHelper();
                    appUpdateHelper.checkForUpdate(SectionFrontActivity.this);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finishes this activity, starts the package's launch intent, then ends the process with
     * System.exit(0), so every static and singleton is rebuilt on relaunch. The start call must
     * come before the exit, or nothing relaunches. An exception is only logged; finish() has
     * already run by then, so the activity still closes.
     */
    private void restartApp() {
        try {
            finish();
            Context context = getBaseContext();
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
            System.exit(0);
        } catch (Exception e) {
            Log.w(this.getClass().getName(), e);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.d("", "SectionFrontActivity::onConfigurationChanged()");
        if (isFullScreen) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                try {
                    // API 30 and above hide or show the status bar through WindowInsetsController.
                    // Older versions toggle FLAG_FULLSCREEN instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        final WindowInsetsController insetsController = getWindow().getInsetsController();
                        if (insetsController != null) {
                            insetsController.show(WindowInsets.Type.statusBars());
                        }
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                } catch (Exception e) {
                    Log.w(this.getClass().getName(), e);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape hiding also re-checks the activity's current resource configuration,
                // so the status bar is hidden only when both agree on landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            final WindowInsetsController insetsController = getWindow().getInsetsController();
                            if (insetsController != null) {
                                insetsController.hide(WindowInsets.Type.statusBars());
                            }
                        } else {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    } catch (Exception e) {
                        Log.w(this.getClass().getName(), e);
                    }
                }
            }
        }
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        // Section-specific relayout runs only on non-phone devices. Phones skip straight to the
        // mini player placeholder.
        if (section != null && !MFApp.isPhone()) {
            // Type 16 toggles video chat full screen only while that fragment is visible.
            if (section.mSectionType == 16 && videoChatFragment != null && videoChatFragment.isVisible()) {
                videoChatFragment.toggleFullScreen();
            } else if (contentList != null &&
                    (section.mSectionType == 2 || section.mSectionType == 11)) {
                try {
                    showHeader();
                    if (!contentList.isEmpty() && (contentList.get(0).getType() == 3)) {
                        // If section is audio, then replace fragment
                        loadAudioSectionFrontFragment();
                    } else {
                        if (sectionFrontFragment != null && sectionFrontFragment.isVisible()) {
                            sectionFrontFragment.updateSection();
                        }
                    }
                } catch (Exception e) {
                    Log.w(this.getClass().getName(), e);
                }
            } else if (section.mSectionType == 18 || section.mSectionType == 17)
                new Handler().postDelayed((Runnable) this::showHeader, 200);
        }
        // The mini player placeholder is recreated on every configuration change, before the call
        // to super.
        createPlaceHolderForMiniVideoPlayer();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.w("", "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("", "SectionFrontActivity::onNewIntent()");
        // setIntent makes later getIntent() calls return this intent rather than the one that
        // first created the activity.
        setIntent(intent);
        if (intent.getBooleanExtra("AudioPlayer", false)) {
            initActivityForNewIntentPlayerNotification();
        } else {
            initActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty result array, as from a cancelled request, counts as a denial. Push is
                // turned off, but sound and vibration are still set to enabled.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    WhizFCMInterface.setPushEnabled(MFApp.getContext(), false);
                    FCMTopicManager.enablePush(false);
                    WhizFCMInterface.setSoundEnabled(MFApp.getContext(), true);
                    WhizFCMInterface.setVibrationEnabled(MFApp.getContext(), true);
                } else {
                    // The broadcast is sent only when the configured push system is not "fcm".
                    // Topic setup and the enable flags follow in every case.
                    if (!getString(R.string.pushSystem).equals("fcm"))
                        Utils.sendPushEnabledBroadcast(true);
                    FCMTopicManager.initTopics();
                    WhizFCMInterface.setPushEnabled(this, true);
                    WhizFCMInterface.setSoundEnabled(this, true);
                    WhizFCMInterface.setVibrationEnabled(this, true);
                }
                break;
            case 109:
                // Tracking starts whenever Parsely is configured, regardless of the grant result.
                if (Parsely.isParselyConfigured(this))
                    Parsely.startTracking(getApplicationContext());
                break;
            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(sfListFragmentContainer,
                            "You can now download your favorite shows for offline listening!",
                            Snackbar.LENGTH_LONG).show();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 111:
                // The toast shows only for an explicit denial. An empty result array shows
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    showToast(getString(R.string.read_storage_permission_denied));
                break;
            case 112:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // On Q and above, the geofence is started only if background location is also
                    // held. Below Q, foreground access is enough, and the event is logged as
                    // "WHILE USING".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        boolean hasPermissions = checkBGLocationPermissionsV29(false);
                        if (hasPermissions) {
                            String geofenceURL = AppConfig.getGeofenceUrl();
                            // The URL is the base plus the pub id plus a slash. For example, base
                            // "g/" with pub id 42 gives "g/42/". A null or empty base skips the
                            // geofence but still logs the event.
                            if (!TextUtils.isEmpty(geofenceURL))
                                ((MFApp) getApplicationContext()).initGeofence(geofenceURL + Utils.getCurrentPubId() + "/");
                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                                    .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "ALWAYS")
                                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                                    .build());
                        } else
                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                                    .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "ALWAYS")
                                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                                    .build());
                    } else {
                        String geofenceURL = AppConfig.getGeofenceUrl();
                        if (!TextUtils.isEmpty(geofenceURL))
                            ((MFApp) getApplicationContext()).initGeofence(geofenceURL + Utils.getCurrentPubId() + "/");
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                                .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "WHILE USING")
                                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                                .build());
                    }
                    // On this request code, the weather library hears only grants. Denials are
                    // counted here instead.
                    if (SybeMexLibraryInterface.getInstance() != null)
                        SybeMexLibraryInterface.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                } else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)
                        && (permissions.length > 0) && !permissions[0].equalsIgnoreCase(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    Log.d("MF", "Fine location permission denied!");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                            .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                            .build());

                    UserPrefs.setLPDeniedCounter(UserPrefs.getLPDeniedCounter() + 1);
                }
                break;
            case 113:
                /**** Background Location Permission is Requested only for Android Q and above ****/
                if ((grantResults.length == 0)
                        || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    Log.d("MF", "Background location permission denied!");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                            .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                            .build());
                    if (SybeMexLibraryInterface.getInstance() != null)
                        SybeMexLibraryInterface.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                } else {
                    initGeofenceIfNeeded();
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                            .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "ALWAYS")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                            .build());
                }
                break;
            default:
                //Forward request to weather sdk only on fine/background location request
                if (permissions.length > 0 && (permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) || permissions[0].equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) && SybeMexLibraryInterface.getInstance() != null)
                    SybeMexLibraryInterface.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int actionId = -1;
        try {
            if (view.getTag() != null)
                actionId = (int) view.getTag();
        } catch (Exception e) {
            Log.w(this.getClass().getName(), e);
        }

        // A non-negative integer tag routes the click to handleClick and skips the view id
        // dispatch below. A missing tag, or one that is not an Integer, leaves actionId at -1; the
        // cast failure is caught and logged.
        if (actionId >= 0) {
            handleClick(actionId);
            return;
        }

        @IdRes int viewId;

        AudioPlayerBottomSheetFragment audioPlayerBottomSheetFragment =
                (AudioPlayerBottomSheetFragment) getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();

        viewId = view.getId();
        // Logo tap priority is My Home if that fragment exists, then the home page, then the
        // default section. The default section is skipped for section type 11 and for weather
        // apps. The analytics below fire whenever a section is set, even if no navigation
        // happened.
        if (viewId == R.id.appIcon || viewId == R.id.appIconSf) {

            if (myHomeSectionFragment != null)
                showMyHomeFragment();
            else if (SectionHandler.canShowHomePage()) {
                if (audioPlayerBottomSheetFragment != null)
                    audioPlayerBottomSheetFragment.collapse();

                showHomePage();
            } else if (section != null &&
                    section.mSectionType != 11 &&
                    !Utils.isWeatherApp()) {

                if (audioPlayerBottomSheetFragment != null)
                    audioPlayerBottomSheetFragment.collapse();

                SectionHandler.loadDefaultSection(false);
            }

            if (section != null) {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed")
                        .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                        .add("method", "Logo")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());

                Analytics.logEvent("Section Navigation",
                        "Logo Tap", null);
                WhizGoogleAnalytics.logEvent("Section Navigation",
                        "Logo Tap", "");
            }

        } else if (viewId == R.id.sectionName) {
            Log.d("SectionFrontActivity", "onClick() sectionName");
            if (homePageFragment != null && homePageFragment.isVisible())
                homePageFragment.scrollToTop();
            else if (myHomeSectionFragment != null && myHomeSectionFragment.isVisible())
                myHomeSectionFragment.scrollToTop();
            else if (sectionFrontFragment != null && sectionFrontFragment.isVisible()) {
                if (section.mSectionType == 2 || section.mSectionType == 11)
                    sectionFrontFragment.scrollToTop();
            } else if (audioSectionFrontFragment != null && audioSectionFrontFragment.isVisible()) {
                if (section.mSectionType == 2)
                    audioSectionFrontFragment.scrollToTop();
            }
        } else if (viewId == R.id.sectionSelector_button) {
            //Hide keyboard on section selector click while video chat is visible
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only while text input is active and video chat is visible.
            if (imm.isAcceptingText()) {
                if (videoChatFragment != null && videoChatFragment.isVisible())
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //hide keyboard
            }
            // Collapse mini player on section selector click
            if (audioPlayerBottomSheetFragment != null)
                audioPlayerBottomSheetFragment.collapse();

            showSettingsFragment(false);
        } else if (viewId == R.id.radioSection) {

            // Expand mini player on Radio tap.
            if (audioPlayerBottomSheetFragment != null)
                audioPlayerBottomSheetFragment.expand();

            SectionHandler.loadRadioSection();
        } else if (viewId == R.id.weatherLayout) {
            if (videoPlayerStripFragment != null)
                videoPlayerStripFragment.pauseVideo();

            // The strip video is paused and the mini player hidden before the weather screen
            // opens.
            setMiniPlayerVisibility(View.GONE, 0);

            try {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("WeatherWidgetTapped")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());

                Analytics.logEvent("Weather",
                        "Selection", null);
                WhizGoogleAnalytics.logScreenView("Weather",
                        "Weather", null, null);

                Weather.INSTANCE.onWeatherClicked(this, null);
            } catch (Exception e) {
                Log.w(this.getClass().getName(), e);
            }
        } else if (viewId == R.id.closeNewsAlertBar) {
            AlertBar.closeNewsAlertBar();
        } else if (viewId == R.id.closeTVAlertBar) {
            AlertBar.closeTVAlertBar();
        } else if (viewId == R.id.closeAlertTable) {
            AlertTable.closeAlertTable();
        } else if (viewId == R.id.timeline_settings || viewId == R.id.selectTimelineSections) {
            showTimelineSettingsFragment();
        } else if (viewId == R.id.share) {
            try {
                // The tag is read as the item's position in the content list. A non-Integer tag,
                // an out-of-range position or a null list is caught and logged, so no share
                // happens. Negative positions are ignored.
                int itemPos = (int) view.getTag();
                if (itemPos >= 0) {
                    ContentTable.ContentItem item = contentList.get(itemPos);

                    String contentType = "Photo";

                    // Type 5 shares as Video and type 3 as Audio. Any other type shares as Photo.
                    if (item.getType() == 5)
                        contentType = "Video";
                    else if (item.getType() == 3)
                        contentType = "Audio";

                    new SharingHelper(this)
                            .setTitle(item.getTitle())
                            .setContentUrl(item.getShareUrl())
                            .setSectionName(section.mLabel)
                            .setContentType(contentType)
                            .share();
                }
            } catch (Exception e) {
                Log.w(this.getClass().getName(), e);
            }
        }
    }

    /**
     * Sizes the sheet from the list container's height and width and the header's bottom edge.
     * Before layout these are all 0.
     */
    private void showTimelineSettingsFragment() {
        TimelineSettingsFragment
                .newInstance(sfListFragmentContainer.getHeight(), sfListFragmentContainer.getWidth(), header.getBottom())
                .show(getSupportFragmentManager(), "TimelineSettingsFragment");
    }
}
