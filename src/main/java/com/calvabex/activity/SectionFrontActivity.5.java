package com.calvabex.activity;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.CCPAMessageDialogFragment;
import com.calvabex.fragments.DomainVerificationPromptBottomSheetDialogFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.PushNotificationConsentDialogFragment;
import com.calvabex.fragments.SavedStoryFragment;
import com.calvabex.fragments.SearchFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SettingsFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.fragments.WebkitFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.AppUpdateHelper;
import com.calvabex.utils.Constants;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.TabBarData;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

/**
 * Section front screen: a list container for section lists that sits over the home page, My Home
 * or video chat content, plus the mini video strip, the header and the first-run push, CCPA and
 * domain prompts.
 */
public class SectionFrontActivity extends MFFragmentActivity implements View.OnClickListener,
                                                             SectionHandler.OnSectionChangeListener, SwipeRefreshLayout.OnRefreshListener,
                                                             AbsListView.OnScrollListener,
                                                             View.OnScrollChangeListener, SettingsPageFragment.OnSettingsMenuClosedListener,
                                                             TimelineSettingsFragment.OnTimelineSettingsChangedListener,
                                                             InstallStateUpdatedListener, AudioDownloadsFragment.DownloadFragmentClosedListener,
                                                             OnContentDisplayedListener, FullPageStateChangeListener
{

    public VideoPlayerStripFragment videoPlayerStripFragment;
    int currentNavIndex;
    ArrayList<TabBarData> tabBarDataList;
    private View header;
    private View playerView;
    private boolean isFullScreen;
    private AppUpdateHelper mAppUpdater;
    private FragmentContainerView sfListFragmentContainer;
    private int audioPlayerViewStubId;
    private HomePageFragment homePageFragment;
    private MyHomeFragment myHomeSectionFragment;
    private VideoChatFragment videoChatFragment;

    public void setHeaderAppIcon()
    {
        if (getResources().getBoolean(R.bool.useCustomSFLayout))
        {
            findViewById(R.id.appIconSf).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.appIcon).setVisibility(View.VISIBLE);
        }
    }


    public void openMenuFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.sfListFragmentContainer);
        Fragment webkitFragment = fragmentManager.findFragmentById(R.id.sfHomePageFragmentContainer);

        boolean isWebkitLoaded = webkitFragment instanceof WebkitFragment;

        if (isWebkitLoaded || (fragment instanceof SectionFrontFragment))
        {
            // A webkit page or a section list is showing, so reload the current tab;
            // currentNavIndex must be a valid index into tabBarDataList.
            loadTabByType(tabBarDataList.get(currentNavIndex).getType(), currentNavIndex);
            if (isWebkitLoaded)
            {
                // Remove the webkit fragment only after the tab reload, and synchronously, so it
                // is gone before anything else looks up that container.
                fragmentManager.beginTransaction().remove(webkitFragment).commitNow();
            }
        }
        else
        {
            Fragment mainContentFragment = fragmentManager.findFragmentById(R.id.fragment_container);

            if (mainContentFragment instanceof SettingsFragment ||
                mainContentFragment instanceof SavedStoryFragment ||
                mainContentFragment instanceof SearchFragment)
            {
                //Check for any settings child fragment opened
                Fragment fragmentNotificationSettings = fragmentManager.findFragmentByTag("NOTIFICATION_SETTINGS_FRAGMENT");
                Fragment fragmentAboutPage = fragmentManager.findFragmentByTag("ABOUT_PAGE_FRAGMENT");
                Fragment fragmentPrivacySettings = fragmentManager.findFragmentByTag("PRIVACY_SETTINGS_FRAGMENT");

                // Settings child pages are found by tag, so these tags must match the ones they
                // are added with.
                if ((fragmentNotificationSettings == null &&
                     fragmentAboutPage == null &&
                     fragmentPrivacySettings == null))
                {
                    // From the menu tab, reload that tab; from any other tab, go back to My Home.
                    if (currentNavIndex == Utils.getMenuTabIndex(this))
                    {
                        loadTabByType(tabBarDataList.get(currentNavIndex).getType(), currentNavIndex);
                    }
                    else
                    {
                        showMyHomeFragment();
                    }
                }
                else
                {
                    // A settings child page is open, so clear it and return to the top settings
                    // page.
                    SettingsPageFragment.removeChildFragments(fragmentManager);
                    loadTabByType(Constants.TAB_TYPE_SETTINGS, currentNavIndex);
                }
            }
            else
            {
                showMyHomeFragment();
            }
        }
    }

    private void setupUI()
    {
        // Any exception in setup is logged and every step after it, including the floating submit
        // button, is skipped.
        try
        {
            header = findViewById(R.id.headerLayout);
            sfListFragmentContainer = findViewById(R.id.sfListFragmentContainer);

            // A child view in the list container means a section list now covers the screen, so
            // background media is paused while it shows.
            sfListFragmentContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
            {
                @Override
                public void onChildViewAdded(View parent, View child)
                {
                    Log.d("MF", "SectionFrontActivity::onChildViewAdded() ");
                    if (myHomeSectionFragment != null)
                    {
                        myHomeSectionFragment.onPause();
                    }
                    if (videoPlayerStripFragment != null)
                    {
                        videoPlayerStripFragment.pauseVideo();
                    }
                    if (videoChatFragment != null)
                    {
                        videoChatFragment.onPause();
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child)
                {
                    Log.d("MF", "SectionFrontActivity::onChildViewRemoved() ");
                    // Check again after 200 ms and act only if the container is still empty, so a
                    // remove that is quickly followed by an add changes nothing.
                    sfListFragmentContainer.postDelayed(() ->
                    {
                        if (sfListFragmentContainer.getChildCount() == 0)
                        {
                            // Fallback order when the last list closes: home page, then My Home,
                            // then video chat, else finish if on the first tab.
                            if (homePageFragment != null || SectionHandler.canShowHomePage())
                            {
                                showHomePage();
                            }
                            else if (myHomeSectionFragment != null || MyHomeSectionModel.getInstance() != null)
                            {
                                // My Home section stays as it is
                            }
                            else if (videoChatFragment != null)
                            {
                                if (videoChatFragment.isResumed())
                                {
                                    // Video chat was resumed, so reload it and restore full screen
                                    // if it had been in full screen.
                                    loadVideoChatSection(null);
                                    if (videoChatFragment.isFullScreen())
                                    {
                                        enterFullScreen(null);
                                    }
                                }
                                else
                                {
                                    videoChatFragment.onPause();
                                }
                            }
                            else
                            {
                                if (currentNavIndex == Constants.FIRST_TAB)
                                {
                                    // Return so the mini player is not rebuilt while the activity
                                    // finishes.
                                    finish();
                                    return;
                                }
                            }

                            // Rebuild the mini player when it is missing or hidden; only resume it
                            // when audioPlayerViewStubId is 0.
                            if (videoPlayerStripFragment == null ||
                                !videoPlayerStripFragment.isVisible())
                            {
                                recreateMiniVideoPLayer();
                            }
                            else if (audioPlayerViewStubId == 0)
                            {
                                videoPlayerStripFragment.resumeVideo(false);
                            }
                        }
                    }, 200L);
                }
            });


            if (getResources().getBoolean(R.bool.use_section_front_background_image))
            {
                findViewById(R.id.section_front_container).setBackgroundResource(R.drawable.section_front_background);
            }
            else
            {
                findViewById(R.id.section_front_container).setBackgroundColor(Color.WHITE);
            }

            if (Utils.isWeatherApp())
            {
                findViewById(R.id.weatherLayout).setVisibility(View.GONE);
                findViewById(R.id.appIconLayout).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.appIconLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.bell_icon).setVisibility(View.GONE);
                findViewById(R.id.weatherLayout).setOnClickListener(this);
            }

            final ImageView appIconSfImageView = findViewById(R.id.appIconSf);
            final ImageView appIconImageView = findViewById(R.id.appIcon);

            // Exactly one of the two app icon views stays visible and clickable; weather apps
            // always use the section-front one.
            if (getResources().getBoolean(R.bool.useCustomSFLayout) || Utils.isWeatherApp())
            {
                appIconSfImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_icon_sf));
                appIconSfImageView.setVisibility(View.VISIBLE);
                appIconSfImageView.setOnClickListener(this);
                appIconImageView.setVisibility(View.GONE);
            }
            else
            {
                appIconImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_icon));
                appIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                appIconImageView.setOnClickListener(this);
                appIconImageView.setVisibility(View.VISIBLE);
                appIconSfImageView.setVisibility(View.GONE);
            }


            findViewById(R.id.sectionName).setOnClickListener(this);

            final ImageView timelineSettingsImageView = findViewById(R.id.timeline_settings);
            // The layout may lack this view; its background must be a GradientDrawable, or the
            // cast throws and setup stops here.
            if(timelineSettingsImageView != null)
            {
                UIUtils.setAppColor(timelineSettingsImageView);
                final GradientDrawable bg = (GradientDrawable) timelineSettingsImageView.getBackground();
                bg.setStroke(2, AppConfig.getAppColorScheme());
            }
            UIUtils.setAppColor(findViewById(android.R.id.progress));

            createFloatingSubmitButton();
        }
        catch (Exception e)
        {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Back press should finish the app when the UI was never set up, or when at most one list is
     * open and there is no home page, My Home, video chat or weather view to fall back to.
     * Example: one child and none of those gives true; two children always give false.
     */
    public boolean shouldFinishAppOnBackPress()
    {
        if(sfListFragmentContainer == null)
        {
            return true;
        }
        boolean canCreateThirdTabOfMenuPage = homePageFragment != null || SectionHandler.canShowHomePage() ||
                                              myHomeSectionFragment != null || MyHomeSectionModel.getInstance() != null ||
                                              videoChatFragment != null || Utils.isWeatherApp();

        if (sfListFragmentContainer.getChildCount() > 1)
        {
            return false;
        }
        return !canCreateThirdTabOfMenuPage;
    }

    /**
     * True while at least one section list is in the list container.
     */
    public boolean isSectionFrontLoaded()
    {
        return sfListFragmentContainer != null && sfListFragmentContainer.getChildCount() > 0;
    }

    /**
     * Returns true only when push is still at the not-configured value and the consent flow has
     * started; an empty pushSystem string skips all of it.
     */
    private boolean showPushConfirmationDialog()
    {
        try
        {
            String pushService = getString(R.string.pushSystem);

            if (!pushService.isEmpty())
            {
                int isPushEnabled = UserPrefs.getWhizPushEnabled();
                int isWhizPushEnabledFirstTime = UserPrefs.getWhizPushEnabledFirstTime();

                if (isPushEnabled == getResources().getInteger(R.integer.pushNotConfigured))
                {
                    // On Android 13 and later, push consent comes from the system permission, not
                    // from the app's dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    {
                        // Check if disabled
                        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED)
                        {
                            // The permission request is asynchronous, so the CCPA or domain
                            // prompt, update check and geofence setup run at once without waiting
                            // for the answer.
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
                            UserPrefs.setWhizPushEnabledFirstTime(1);
                            if (!showCCPAMessageDialog())
                            {
                                showDomainVerificationDialog();
                            }
                            mAppUpdater.checkForUpdate(SectionFrontActivity.this);

                            initGeofenceIfNeeded();
                        }
                        else
                        {
                            // Permission already granted: push, sound and vibration are switched
                            // on directly, but only while the sound setting is 0.
                            if (UserPrefs.getWhizPushSoundEnabled() == 0)
                            {
                                UserPrefs.setWhizPushEnabledFirstTime(1);
                                if (!showCCPAMessageDialog())
                                {
                                    showDomainVerificationDialog();
                                }
                                mAppUpdater.checkForUpdate(SectionFrontActivity.this);

                                initGeofenceIfNeeded();

                                // The broadcast is sent only for push systems other than "fcm".
                                if (!getString(R.string.pushSystem).equals("fcm"))
                                {
                                    Utils.sendPushEnabledBroadcast(true);
                                }

                                FCMTopicManager.initTopics();
                                WhizFCMInterface.setPushEnabled(this, true);
                                WhizFCMInterface.setSoundEnabled(this, true);
                                WhizFCMInterface.setVibrationEnabled(this, true);
                            }
                        }
                    }
                    else
                    {
                        // Below Android 13 the app's own consent dialog is shown and cannot be
                        // cancelled; the follow-up prompts and update check run only when it
                        // closes.
                        PushNotificationConsentDialogFragment dialogFragment = new PushNotificationConsentDialogFragment();
                        dialogFragment.setOnDialogClosedListener(() ->
                        {
                            UserPrefs.setWhizPushEnabledFirstTime(1);
                            if (!showCCPAMessageDialog())
                            {
                                showDomainVerificationDialog();
                            }
                            mAppUpdater.checkForUpdate(SectionFrontActivity.this);
                        });

                        // Geofence setup starts before the dialog is shown, not after it closes.
                        initGeofenceIfNeeded();
                        dialogFragment.setCancelable(false);
                        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getName());
                    }

                    FBAnalytics.setPublication(AppConfig.getPaperName());
                    FBAnalytics.setBrand(getResources().getString(R.string.platform));
                    return true;
                }
                else
                    if (isWhizPushEnabledFirstTime == 0)
                    {
                        FCMTopicManager.initTopics();
                        WhizFCMInterface.setPushEnabled(this, true);
                        WhizFCMInterface.setSoundEnabled(getApplicationContext(), true);
                        WhizFCMInterface.setVibrationEnabled(getApplicationContext(), true);
                        Log.w("Push Test", "push got configured.");
                    }
            }
        }
        catch (Exception e)
        {
            Log.w(getClass().getName(), e);
        }
        // Also reached after an exception, so a failure reads as "no dialog shown".
        return false;
    }


    /**
     * Returns true only when the CCPA overlay was added: the device is online, in California and
     * has not yet accepted.
     */
    private boolean showCCPAMessageDialog()
    {
        if (!NetworkHelper.isNetworkConnected(SectionFrontActivity.this, false))
        {
            return false;
        }
        try
        {
            if (!UserPrefs.isCCPAAccpeted() && UserPrefs.isCCPADeviceInCA())
            {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay Display").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());
                WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Display");

                final CCPAMessageDialogFragment ccpaDialogFragment = new CCPAMessageDialogFragment();

                ccpaDialogFragment.setOnClickListener(new CCPAMessageDialogFragment.OnClickListener()
                {
                    @Override
                    public void onCCPAActionAccepted()
                    {
                        getSupportFragmentManager().beginTransaction().remove(ccpaDialogFragment).commit();
                        UserPrefs.setIsCCPAAccepted(true);
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());
                        WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");
                    }

                    @Override
                    public void onCCPAClickHereClicked()
                    {
                        getSupportFragmentManager().beginTransaction().remove(ccpaDialogFragment).commit();
                        // Choosing "click here" also counts as acceptance, then opens the
                        // do-not-sell page and logs both events.
                        UserPrefs.setIsCCPAAccepted(true);
                        showDNSFragment();

                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());
                        WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");

                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay DNS").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());
                        WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay DNS");
                    }
                });

                // Committed synchronously and allowed after state is saved, because this can run
                // from dialog close callbacks.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up_show, R.anim.slide_down_hide).add(R.id.section_front_container, ccpaDialogFragment).commitNowAllowingStateLoss();

                return true;
            }
        }
        catch (Exception e)
        {
            Log.w(getClass().getName(), e);
        }
        return false;
    }


    /**
     * Shown at most once and only on Android 12 and later; always returns false, so callers cannot
     * tell whether it appeared.
     */
    private boolean showDomainVerificationDialog()
    {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
           !UserPrefs.isDomainVerificationDialogShown() &&
           DomainVerificationPromptBottomSheetDialogFragment.isDomainVerificationNeeded(this))
        {
            DomainVerificationPromptBottomSheetDialogFragment dialogFragment = new DomainVerificationPromptBottomSheetDialogFragment();
            dialogFragment.setOnDialogClosedListener(() ->
                                                     {
                                                         UserPrefs.setWhizPushEnabledFirstTime(1);
                                                         // When it closes, the CCPA overlay is offered, so on
                                                         // a first run both prompts can appear in turn.
                                                         showCCPAMessageDialog();
                                                         mAppUpdater.checkForUpdate(SectionFrontActivity.this);
                                                     });

            dialogFragment.setCancelable(false);
            dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getName());
            // The flag is saved when the sheet is shown, not when it closes, so it is never shown
            // again even if it is never closed.
            UserPrefs.setDomainVerificationDialogShown();
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("", "SectionFrontActivity::onRestoreInstanceState()");
    }

    @Override
    public void enterFullScreen(View view)
    {
        // Full screen is ignored while a section list covers the content.
        if (isSectionFrontLoaded())
        {
            return;
        }

        Log.d("", getClass().getSimpleName() + "::enterFullScreen()");
        // hide decors and notification bar
        playerView = view;
        header.setVisibility(View.GONE);
        int orientation = getResources().getConfiguration().orientation;
        // The header is hidden in every orientation, but the status bar only in landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            try
            {
                // Android 11 and later use the insets controller; older versions use the window
                // fullscreen flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    final WindowInsetsController insetsController =
                            getWindow().getInsetsController();

                    if (insetsController != null)
                    {
                        insetsController.hide(WindowInsets.Type.statusBars());
                    }
                }
                else
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            catch (Exception e)
            {
                Log.w(getClass().getName(), e);
            }
        }

        isFullScreen = true;
    }

    /**
     * Always shows the status bar and header, whatever the orientation was, and returns the view
     * stored by the last enterFullScreen, which may be null.
     */
    @Override
    public View exitFullScreen()
    {
        // show decors and notification bar
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                final WindowInsetsController insetsController =
                        getWindow().getInsetsController();

                if (insetsController != null)
                {
                    insetsController.show(WindowInsets.Type.statusBars());
                }
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        catch (Exception e)
        {
            Log.w(getClass().getName(), e);
        }
        header.setVisibility(View.VISIBLE);
        isFullScreen = false;
        return playerView;
    }

}
