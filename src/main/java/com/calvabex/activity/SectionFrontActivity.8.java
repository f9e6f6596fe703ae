package com.calvabex.activity;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.calvabex.ads.AdUtils;
import com.calvabex.ads.ForegroundAd;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.AudioPlayerBottomSheetFragment;
import com.calvabex.fragments.AudioSectionFrontFragment;
import com.calvabex.fragments.LocationPermissionDialogFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.PrivacySettingsFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.model.SectionContentModel;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.AppUpdateHelper;
import com.calvabex.utils.Constants;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import org.json.JSONObject;

public class SectionFrontActivity extends MFFragmentActivity implements View.OnClickListener,
        SectionHandler.OnSectionChangeListener,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        View.OnScrollChangeListener,
        SettingsPageFragment.OnSettingsMenuClosedListener,
        TimelineSettingsFragment.OnTimelineSettingsChangedListener,
        InstallStateUpdatedListener,
        AudioDownloadsFragment.DownloadFragmentClosedListener,
        OnContentDisplayedListener,
        FullPageStateChangeListener{

    private BottomNavigationView bottomNavigationView;

    private View header;

    private SectionFrontFragment sectionFrontFragment = null;
    private MyHomeFragment myHomeSectionFragment = null;
    private AudioSectionFrontFragment audioSectionFrontFragment = null;

    private FragmentContainerView sfListFragmentContainer;

    public VideoPlayerStripFragment videoPlayerStripFragment;

    private AppUpdateHelper mAppUpdater;

    private MediaBrowserHelper mMediaBrowserHelper;
    private MediaControllerCompat mMediaController;

    /**
     * Opens the system app-details settings page for this app's own package.
     */
    public static class OpenSettingListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", view.getContext().getPackageName(), null);
            intent.setData(uri);
            view.getContext().startActivity(intent);
        }
    }


    // Loads the current section's content on a background thread, then shows it on the UI thread
    private void loadSectionContent(boolean forceUpdate) {

        // Work runs off the UI thread so network and database reads never block it. Views are only
        // touched inside the runOnUiThread block below.
        new Thread(
            () -> {
                ArrayList<ContentItem> contentList = null;

                NewsSection section = SectionContentModel.getInstance().getSection();

                if (section == null) {
                    Log.e("loadSectionContent", "loadSectionContent() section object is null");
                    return;
                }

                // Type 11 sections take the timeline path everywhere in this method: their
                // last-update time comes from UserPrefs, and content comes from TimeLineHelper
                // instead of SectionTable/ContentTable.
                long timestamp = 0;
                if(11 == section.mSectionType){
                    timestamp = UserPrefs.getTimelineLastUpdated();
                }else {
                    timestamp = SectionTable.getInstance().getLastUpdated(section.mSectionId);
                }
                // A fetch happens only when it is forced or the stored time is stale, and only
                // while online. Otherwise the cached content below is used.
                if ((forceUpdate || Utils.isUpdateNeeded(timestamp)) && MFApp.isOnline()) {
                    showProgressSpinner(true);
                    if(section.mSectionType == 11) {
                        contentList = TimeLineHelper.getTimelineContent(forceUpdate);
                    }else if(HomeSectionModel.getInstance() != null && HomeSectionModel.getInstance().getLiveTvSection() != null &&
                            HomeSectionModel.getInstance().getLiveTvSection().mSectionId == section.mSectionId){
                        contentList = HomeSectionModel.getInstance().downloadLiveTVSectionFeed();
                    }else {
                        contentList = NetworkHelper.getSectionContents(this, section,false);
                    }
                    // The timestamp moves forward only for a non-empty fetch. A failed or empty
                    // fetch keeps the old time, so the next load still counts as due.
                    if ((contentList != null) && (contentList.isEmpty() == false)) {
                        timestamp = new Date().getTime();
                    }
                }
                // A null or empty fetch result, or no fetch at all, falls back to cached content.
                // The result may still be null or empty.
                if ((contentList == null) || (contentList.isEmpty() == true)) {
                    if(section.mSectionType == 11){
                        contentList = TimeLineHelper.getTimelineContentFromCache();
                    }else {
                        contentList = ContentTable.getInstance().getAllContentList(section.mSectionId, false);
                    }
                }

                SectionContentModel.getInstance().setData(section, contentList, timestamp);

                ArrayList<ContentItem> finalContentList = contentList;

                // The section is read again here because it may have changed while the background
                // work ran.
                runOnUiThread(() -> {
                    if (SectionContentModel.getInstance().getSection() != null) {
                        if (showSectionTitle()) {
                            ((TextView) findViewById(R.id.sectionName)).setText(SectionContentModel.getInstance().getSection().mLabel);
                            if(Constants.FIRST_TAB == getCurrentNavIndex()){

                                setHeaderAppIcon();

                                findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
                                AdUtils.loadAdhesionBannerAd(this, SectionContentModel.getInstance().getSection());
                            }
                        }
                    }

                    // Only the first item's type decides the layout. A type 3 first item sends the
                    // whole section to the audio fragment.
                    if ((finalContentList != null) && !finalContentList.isEmpty()
                            && (finalContentList.get(0).getType() == 3)) {
                        loadAudioSectionFrontFragment();
                    } else {
                        if (sectionFrontFragment == null)
                            sectionFrontFragment = new SectionFrontFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // commitNowAllowingStateLoss runs synchronously, so updateSection below
                        // sees the fragment attached. The guard skips it once the activity is
                        // finishing or the manager is destroyed.
                        if(!(fragmentManager.isDestroyed()) && !(isFinishing())) {
                            fragmentManager.beginTransaction()
                                    .replace(R.id.sfListFragmentContainer, sectionFrontFragment, "SectionFrontFragment").commitNowAllowingStateLoss();
                        }

                        // Any failure in updating the list is logged and swallowed, so the spinner
                        // is still hidden afterwards.
                        try {
                            if (!(MFApp.isPhone()) && (this.getResources().getConfiguration().orientation ==
                                    Configuration.ORIENTATION_LANDSCAPE))
                                header.setVisibility(View.VISIBLE);
                            sectionFrontFragment.updateSection();
                        } catch (Exception exception) {
                            Log.w(this.getClass().getName(), exception);
                        }
                    }
                    // Reached on every path, including the cache fallback, so tabs are re-enabled
                    // and the spinner is cleared.
                    showProgressSpinner(false);
                });
            }

        ).start();
    }

    private boolean showSectionTitle() {
        return (getCurrentNavIndex() == Constants.FIRST_TAB);
    }

    public boolean isSettingsPageOpen() {
        Fragment settingsPageFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
        if (settingsPageFragment != null && settingsPageFragment.isVisible()) {
            return true;
        }
        return false;
    }

    public void showAppStartAd() {
        // A zero delay still defers the check until after the current main-thread message has
        // finished.
        new Handler(this.getMainLooper()).postDelayed(() -> {
            // the interval in minutes comes from the interstitial ads config, with the foreground time limit as fallback
            String interstitialAdsJson  = AppConfig.getInterstitialAds();
            int foregroundTimeLimit = 0;
            try {
                JSONObject interstitialJson = new JSONObject(interstitialAdsJson);
                String timeLimitStr = interstitialJson.optString("app_foreground_freq");
                // The frequency is in minutes. A missing key gives an empty string and uses the
                // config fallback, and an unparseable value also lands on the fallback through the
                // catch.
                foregroundTimeLimit =  !TextUtils.isEmpty(timeLimitStr)?
                        Integer.parseInt(timeLimitStr): AppConfig.getForegroundTimeLimit();
            } catch (Exception e) {
                foregroundTimeLimit = AppConfig.getForegroundTimeLimit();
            }

            int setPushSubscriptionState = UserPrefs.getWhizPushEnabled();
            long lastUpdateTime = UserPrefs.getAppStartAdTime();
            // Example: a limit of 30 means 30 * 60 * 1000 = 1,800,000 ms must pass since the last
            // ad. A stored time of 0 means the ad has never been shown and always qualifies.
            long elapsedTime = System.currentTimeMillis() - lastUpdateTime;

            if (MFApp.getAppStartAdFlag() && (lastUpdateTime == 0 || elapsedTime >
                    foregroundTimeLimit * 60 * 1000L)) {
                // The ad is skipped entirely while the push state equals the pushNotConfigured
                // resource value.
                if (setPushSubscriptionState !=
                        getResources().getInteger(R.integer.pushNotConfigured)) {
                    ForegroundAd.getInstance(this).showForegroundAd(this, true);
                    // The time is recorded and the flag cleared together, so the ad shows at most
                    // once until the flag is set again.
                    UserPrefs.setAppStartAdTime(System.currentTimeMillis());
                    MFApp.setAppStartAdFlag(false);
                }
            }
        }, 0);

    }


    @Override
    public void onRefresh() {

        NewsSection section = SectionContentModel.getInstance().getSection();
        if (section != null) {
            SectionHandler.reloadCurrentSection(true);
        }

        if (HomeSectionModel.getInstance() != null) {
            HomeSectionModel.getInstance().getContentListAsync();
        }

        AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
        AlertBar.update();
        //The alert table is refreshed here unless My Home shows the alerts
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.getInstance(this, R.id.alertTableListLayout);
            AlertTable.update();
        }
    }


    /**
     * Each resumed fragment shows its own loading state. The activity-level localSpinner is shown
     * only when none of them is resumed, but hiding always clears it.
     */
    public void showProgressSpinner(boolean show) {
        boolean overlay = false;
        if ((audioSectionFrontFragment != null) && audioSectionFrontFragment.isResumed()) {
            audioSectionFrontFragment.setLoading(show);
            overlay = true;
        }

        if ((sectionFrontFragment != null) && sectionFrontFragment.isResumed()) {
            sectionFrontFragment.setLoading(show);
            overlay = true;
        }

        if ((myHomeSectionFragment != null) && myHomeSectionFragment.isResumed()) {
            runOnUiThread(() -> myHomeSectionFragment.setRefreshing(show));
            // use the spinner on MyHomeFragment
            overlay = true;
        }


        // Tab switching is blocked for the whole load and re-enabled when show is false.
        runOnUiThread(() -> {
            for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
                bottomNavigationView.getMenu().getItem(i).setEnabled(!show);
            }
        });

        if (!show) {
            findViewById(R.id.localSpinner).setVisibility(View.GONE);
        } else if (!overlay) {
            findViewById(R.id.localSpinner).setVisibility(View.VISIBLE);
        }
    }

    public void disableTabBar(boolean disable) {
        runOnUiThread(() -> {
            for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
                bottomNavigationView.getMenu().getItem(i).setEnabled(!disable);
            }
        });
    }

    public void hideHeader() {
        // The header stays visible while a video strip fragment exists.
        if (videoPlayerStripFragment == null) {
            hideHeader(true);
        }
    }

    public void hideHeader(boolean animate) {
        if (header.getVisibility() != View.GONE) {
            if (animate) {
                Animation slideUpHide = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
                header.startAnimation(slideUpHide);
            }
            header.setVisibility(View.GONE);
        }
    }

    public void showHeader() {
        showHeader(true);
    }

    public void showHeader(boolean animate) {
        // A full-screen video keeps the header hidden.
        if ((videoPlayerStripFragment != null) && videoPlayerStripFragment.isFullScreen()){
            return;
        }else {
            AudioPlayerBottomSheetFragment bottomSheetFragment = (AudioPlayerBottomSheetFragment)
                    getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);

            // On non-phone devices an expanded audio bottom sheet also keeps the header hidden.
            if(!(MFApp.isPhone()) && (bottomSheetFragment != null)  && bottomSheetFragment.isExpanded()){
                return;
            }else if(!(MFApp.isPhone()) && !(isSettingsPageOpen()) &&
                    ((bottomSheetFragment == null) || !bottomSheetFragment.isExpanded())) {
                header.setZ(1);  //bring header to front
            }
        }

        // Posting to the header defers the visibility change to its next message-queue turn.
        header.post(() -> {
            if ((header.getVisibility() != View.VISIBLE)) {
                header.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onTimelineSettingsChanged(boolean lVal) {
        NewsSection section = SectionContentModel.getInstance().getSection();
        if (section != null) {
            SectionHandler.reloadCurrentSection(true);
        }
    }

    @Override
    public void onStateUpdate(InstallState installState) {
        // Only the DOWNLOADED state prompts the user. Other install states are ignored.
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            AppUpdateHelper appUpdateHelper = new AppUpdateHelper();
            appUpdateHelper.popupSnackbarForCompleteUpdate(this,
                    findViewById(R.id.section_front_container));
        }
    }

    @Override
    public void onSettingsMenuClosed() {
        showFloatingSubmitButton();
    }

    @Override
    public void onDownloadFragmentClosed() {
        ArrayList<ContentItem> contentItems = SectionContentModel.getInstance().getContentList();
        // The adapter refresh applies only when the current section is audio, detected by the
        // first item being type 3.
        if ((contentItems != null) && !contentItems.isEmpty() && (contentItems.get(0).getType() == 3)) {
            if ((audioSectionFrontFragment != null) &&
                    (audioSectionFrontFragment.getRecyclerView().getAdapter() != null)) {
                try {
                    audioSectionFrontFragment.getRecyclerView().getAdapter().notifyDataSetChanged();
                } catch (Exception exception) {
                    Log.w(this.getClass().getName(), exception);
                }
            }
        }

    }

    public void showDNSFragment() {
        PrivacySettingsFragment privacySettingsFragment = new PrivacySettingsFragment();
        // The fragment is added on top of the list rather than replacing it. The header is hidden
        // while it is open and restored by the close listener.
        privacySettingsFragment.setDnsClosedListener(() -> header.setVisibility(View.VISIBLE));

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left,
                        R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
                .add(R.id.sfListFragmentContainer, privacySettingsFragment, "PRIVACY_SETTINGS_FRAGMENT")
                .commit();

        header.setVisibility(View.GONE);
    }


    /**
     *
     * @param o - this is either a Station instance or a ContentItem
     */
    public void sendPlaybackRequest(Object o, boolean startPlayback) {
        Log.d("TEST","SectionFrontActivity::sendPlaybackRequest()");
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        subscriptionManager.addObserver((obj, result) -> {
            Log.d("TEST","SectionFrontActivity::sendPlaybackRequest().validateSubscription()-"+result);
            if ((Boolean) result == true) {
                FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
                eventBuilder.setEventName("AudioPlayed");
                if (o instanceof Station) {
                    Station station = (Station) o;

                    eventBuilder.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
                            .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
                            .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
                            .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, station.getStreamUrlAndroid())
                            .add("method", "SectionFront")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM,
                                    getResources().getString(R.string.platform));

                    updateAudioLibrary(station, startPlayback);
                    sendPlaybackRequest(station.getStreamUrlAndroid(), startPlayback);
                } else if (o instanceof ContentItem) {
                    ContentItem contentItem = (ContentItem) o;
                    NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                    // Analytics parameters for a ContentItem are added only when its section is
                    // known, but playback proceeds either way.
                    if (section != null) {
                        eventBuilder.add(FBAnalytics.Param.CONTENT_URL, contentItem.getUri())
                                .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                                .add(FBAnalytics.Param.VIDEO_TITLE, contentItem.getTitle())
                                .add("method", "SectionFront");
                    }
                    updateAudioLibrary(contentItem);
                    sendPlaybackRequest(contentItem.getUri(), startPlayback);
                }
                FBAnalytics.logEvent(eventBuilder.build());
            } else {
                runOnUiThread(() -> Toast.makeText(this, "Login failed!", Toast.LENGTH_LONG).show());
            }
        });

        // Only Station and ContentItem trigger validation. Any other type does nothing, and a
        // Station does nothing while StationsModel has no instance.
        if (o instanceof Station) {
            if (StationsModel.getInstance() != null) {
                subscriptionManager.validateSubscription(this, StationsModel.getInstance().getSection());
            }
        } else if (o instanceof ContentItem) {
            subscriptionManager.validateSubscription(this, (ContentItem) o);
        }
    }

    private void sendPlaybackRequest(String streamUrl, boolean shouldStartPlayback)  {
        sendPlaybackRequest(streamUrl,shouldStartPlayback,true);
    }

    private void sendPlaybackRequest(String streamUrl, boolean shouldStartPlayback
                            , boolean lShouldAttachFBAnalyticsParams){

        // While createAudioPlayerUI returns true, the request is retried after 800 ms. Each retry
        // re-enters through the two-argument overload.
        if (createAudioPlayerUI()) {
            sfListFragmentContainer.postDelayed(() ->
                    sendPlaybackRequest(streamUrl, shouldStartPlayback), 800);
            return;
        }

        AudioPlayerBottomSheetFragment bottomSheetFragment = (AudioPlayerBottomSheetFragment)
                getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        if (bottomSheetFragment != null) {
            bottomSheetFragment.playAudio(streamUrl, shouldStartPlayback);
        }
    }

    private void updateAudioLibrary(ContentItem content) {
        NewsSection section = SectionHandler.getSection(content.getSectionID());
        if (section != null) {
            AudioLibrary.getInstance().addAudioItem(section, content);
            addAudioLibraryItemsToPlayQueue();
        }
    }

    private void updateAudioLibrary(Station station, boolean clear) {
        // The library is always emptied before a station is added, so a station replaces any
        // queued items.
        AudioLibrary.getInstance().clear();
        AudioLibrary.getInstance().addAudioItem(station, clear);
        addAudioLibraryItemsToPlayQueue();
    }

    public void addAudioLibraryItemsToPlayQueue() {
        // Without a connected media browser or controller, only the browser is prepared here, and
        // the queue is not filled in this call.
        if ((mMediaBrowserHelper == null)||(mMediaController==null)){
            prepareMediaBrowser(null);
        }else {
            try {
                // Queue removal failures are logged, and the full library is then added to the
                // queue again.
                mMediaController.removeQueueItem(null);
            } catch (Exception exception) {
                Log.w(this.getClass().getName(), exception);
            }

            for (MediaBrowserCompat.MediaItem item : AudioLibrary.getInstance().getMediaItems()) {
                mMediaController.addQueueItem(item.getDescription());
            }
        }
    }

    /**
     * The method returns the permission state at call time, not the outcome of the request it may
     * start. Sign-up flows use request code 112; all others use 0.
     */
    public boolean checkFineLocationPermissions(boolean lIsUserSignUpCase){
        boolean isFineLPGranted = true;
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            isFineLPGranted = false;
            // Coarse and fine location are requested together, always with the rationale dialog.
            int requestCode = 0;
            if(lIsUserSignUpCase){
                requestCode = 112;
            }
            showLocationPermissionDialog(new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, requestCode, true);
        }
        return isFineLPGranted;
    }

    public boolean checkBGLocationPermissionsV29(boolean lIsUserSignUpCase){
        boolean isBGLPGranted = true;
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            isBGLPGranted = false;
            // Below SDK 29 the method returns false without prompting.
            if(Build.VERSION.SDK_INT >= 29) {
                showLocationPermissionDialog(new String[]{
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        }, 113,
                        lIsUserSignUpCase);
            }
        }
        return isBGLPGranted;
    }

    private void showLocationPermissionDialog(String permissionsArr[], int requestCode,
                                              boolean lShowRationale) {
        boolean shouldRequestPermFromSys = true;
        if(Build.VERSION.SDK_INT >= 29){
            // Without a rationale, the system prompt is requested directly and no app dialog is
            // shown.
            if(!lShowRationale) {
                ActivityCompat.requestPermissions(this,
                        permissionsArr
                        , requestCode);
                return;
            }else {
                // Once the app dialog has been shown before, the system prompt is used only while
                // Android still offers a rationale. Otherwise the positive button opens the app
                // settings instead.
                shouldRequestPermFromSys = UserPrefs.isLocationPermissionDialogShown()?
                        this.shouldShowRequestPermissionRationale(permissionsArr[0]):true;
            }
        }else if(!lShowRationale){
            ActivityCompat.requestPermissions(this,
                    permissionsArr, requestCode);
            return;
        }
        //below code from this point onwards will execute only when lShowRationale is true
        if(UserPrefs.getLPDeniedCounter() < 2){
            LocationPermissionDialogFragment locationPermissionDialogFragment =
                    new LocationPermissionDialogFragment();
            boolean finalShouldRequestPermFromSys = shouldRequestPermFromSys;
            locationPermissionDialogFragment.setLocationPermissionDialogEventListener(
                    new LocationPermissionDialogFragment.LocationPermissionEventListener() {
                @Override
                public void onPositiveButtonClicked() {
                    if(finalShouldRequestPermFromSys){
                        ActivityCompat.requestPermissions(SectionFrontActivity.this,
                                permissionsArr
                                , requestCode);
                    }else{
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }

                @Override
                public void onNegativeButtonClicked() {
                    mAppUpdater.checkForUpdate(SectionFrontActivity.this);
                    // Each negative click counts as one denial toward the limit of two.
                    UserPrefs.setLPDeniedCounter(UserPrefs.getLPDeniedCounter() + 1);
                }
            });
            // Not cancelable, so the user must press a button and one of the two paths above
            // always runs.
            locationPermissionDialogFragment.setCancelable(false);
            locationPermissionDialogFragment.show(getSupportFragmentManager(),
                    locationPermissionDialogFragment.getClass().getName());
        }else{
            String snackbarMsg = getResources().getString(R.string.snack_bar_msg_loc);
            Snackbar snackBar = Snackbar.make(findViewById(R.id.section_front_container),
                    snackbarMsg, Snackbar.LENGTH_LONG);
            snackBar.setAction(R.string.open_location_settings, new OpenSettingListener());
            ((TextView)snackBar.getView().
                    findViewById(R.id.snackbar_text)).setMaxLines(4);
            snackBar.show();
        }
    }

}
