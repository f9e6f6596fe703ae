package com.calvabex.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioAutoStartHelper;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.database.ProductsTable;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.LiveTVSection;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.TabBarData;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SectionFrontActivity extends MFFragmentActivity implements View.OnClickListener,
        SectionHandler.OnSectionChangeListener,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        View.OnScrollChangeListener,
        SettingsPageFragment.OnSettingsMenuClosedListener,
        TimelineSettingsFragment.OnTimelineSettingsChangedListener,
        InstallStateUpdatedListener, AudioDownloadsFragment.DownloadFragmentClosedListener,
        OnContentDisplayedListener, FullPageStateChangeListener {
    private static final String ALARM_FOREGROUND_PLAY = "ALARM_FOREGROUND_PLAY";
    private static final String ALARM_FOREGROUND_STOP = "ALARM_FOREGROUND_STOP";
    private MyHomeFragment myHomeSectionFragment;
    private HomePageFragment homePageFragment;
    private BottomNavigationView bottomNavigationView;
    private View header;
    private SectionFrontFragment sectionFrontFragment;
    public VideoPlayerStripFragment videoPlayerStripFragment;
    private FragmentContainerView playerFragmentContainer;
    private MediaBrowserHelper mMediaBrowserHelper;
    private int lastSavedIndex;
    private boolean isFullScreen;
    private FragmentContainerView sfListFragmentContainer;
    /**
     * When true, onUserLeaveHint skips minimizing.
     */
    public boolean pipFlag;

    private void createFloatingSubmitButton() {
        // No button is created when the custom feature is off or no section of type 5 exists. The
        // hide, show and expand helpers then find nothing and do nothing.
        if (!RemoteConfig.useCustomISay())
            return;

        NewsSection iSaySection = SectionHandler.findSectionByType(5);
        if (iSaySection == null)
            return;

        int colorInt = AppConfig.getAppColorScheme();
        boolean isColorDark = UIUtils.isColorDark(colorInt);
        RelativeLayout sectionFrontContainer = (RelativeLayout) findViewById(R.id.section_front_container);
        // Inflated without attaching so it gets the container's layout params, then added
        // explicitly at the end.
        ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) LayoutInflater.from(this)
                .inflate(R.layout.floating_submit_button, sectionFrontContainer, false);
        fab.setBackgroundTintList(ColorStateList.valueOf(colorInt));
        final float[] hsv = new float[3];
        ColorUtils.colorToHSL(colorInt, hsv);
        // colorToHSL fills the array as hue, saturation, lightness, so index 2 is lightness.
        // Moving it 0.3 towards the middle keeps it within 0 to 1 and gives the ripple contrast:
        // 0.2 becomes 0.5, 0.8 becomes 0.5, and exactly 0.5 becomes 0.8.
        if (hsv[2] < 0.5) {
            hsv[2] += 0.3F;
        } else if (hsv[2] > 0.5) {
            hsv[2] -= 0.3F;
        } else {
            hsv[2] += 0.3F;
        }
        fab.setRippleColor(ColorStateList.valueOf(ColorUtils.HSLToColor(hsv)));
        fab.setText(iSaySection.mLabel);
        fab.setTextColor(isColorDark ? Color.WHITE : Color.BLACK);
        fab.setIconTint(ColorStateList.valueOf(isColorDark ? Color.WHITE : Color.BLACK));
        fab.setOnClickListener(view -> SectionSelectorFragment.loadSection(iSaySection, SectionFrontActivity.this));

        sectionFrontContainer.addView(fab);
    }

    private void hideFloatingSubmitButton() {
        RelativeLayout sectionFrontContainer = (RelativeLayout) findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = sectionFrontContainer.findViewById(R.id.btnSubmit);
        if (fab != null) {
            fab.hide();
        }
    }

    private void showFloatingSubmitButton() {
        RelativeLayout sectionFrontContainer = (RelativeLayout) findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = sectionFrontContainer.findViewById(R.id.btnSubmit);
        if (fab != null) {
            fab.show();
        }
    }

    private void expandFloatingSubmitButton(boolean expand) {
        RelativeLayout sectionFrontContainer = (RelativeLayout) findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = sectionFrontContainer.findViewById(R.id.btnSubmit);
        if (fab != null) {
            if (expand) {
                // extend and shrink are called only when the state would actually change.
                if (!fab.isExtended()) {
                    fab.extend();
                }
            } else {
                if (fab.isExtended()) {
                    fab.shrink();
                }
            }
        }
    }

    private void validateAuth0User() {
        // Validation is skipped while offline, so stored credentials are kept until a check can be
        // made.
        if (!MFApp.isOnline())
            return;
        if (UserPrefs.isAuth0LoggedIn()) {
            ((MFApp) getApplicationContext()).validateAuth0Credentials(
                    this, new Auth0LoginListener() {
                        @Override
                        public void onLoginFailure() {
                            // A failed validation clears every stored session field and all
                            // product rows, so no stale entitlement remains.
                            UserPrefs.setAuth0LoggedInStatus(false);
                            UserPrefs.setAuth0AccessToken("");
                            UserPrefs.setAuth0UserEmailID("");
                            UserPrefs.setAuth0UserName("");
                            UserPrefs.setAuth0UserID("");
                            UserPrefs.setExpiryDate("");
                            UserPrefs.setProductCode("");
                            ProductsTable productsTable = new ProductsTable();
                            productsTable.deleteAll();
                        }
                    }, false);
        }
    }

    @Override
    public void onSectionContentDisplayed(boolean firstDisplay) {
        View frameContainerView = findViewById(R.id.miniAudioPlayer);
        // Live radio auto-starts only when no mini audio player view is present.
        if (frameContainerView == null)
            autoStartLiveRadioPlayer();
    }

    public void hideTabBar(int visibility) {
        bottomNavigationView.setVisibility(visibility);
    }

    public void setLastSavedIndex(int index) {
        lastSavedIndex = index;
    }

    public void openEPaper(final NewsSection eSection) {
        // Analytics record the login even when eSection is null. The tab bar is made visible
        // before its tab is selected.
        runOnUiThread(() -> {
            Blueconic.onLoginSuccess(SectionFrontActivity.this);
            FBAnalytics.setLoggedInProperty(true);
            if (eSection != null) {
                int index = getTabIndex(SectionFrontActivity.this, eSection);
                SectionSelectorFragment.loadSection(SectionHandler.getSection(eSection.mSectionId), SectionFrontActivity.this);
                hideTabBar(View.VISIBLE);
                markTabAsSelected(index);
            }
        });
    }

    public static int getTabIndex(Context context, NewsSection eSection) {
        long targetSectionId = eSection.mSectionId;
        // The context must be a SectionFrontActivity, or this cast throws ClassCastException.
        List<TabBarData> tabBarDataList = ((SectionFrontActivity) context).getTabBarDataList();
        // Falls back to the menu tab index when no tab matches. Section ids of 0 or less never
        // match, and the first matching tab wins.
        int index = Utils.getMenuTabIndex(context);
        for (int i = 0; i < tabBarDataList.size(); i++) {
            if (targetSectionId > 0 && targetSectionId == tabBarDataList.get(i).getSection_id()) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void hideHeaderForWebkit() {
        if (header != null) header.setVisibility(View.GONE);
    }

    /**
     * Initializes the geofence when a geofence URL is configured.
     */
    private void initGeofenceIfNeeded() {
        String baseUrl = AppConfig.getGeofenceUrl();
        if (!TextUtils.isEmpty(baseUrl)) {
            if (!UserPrefs.isLocationPermissionDialogShown()) {
                if (checkFineLocationPermissions(true)) {
                    ((MFApp) getApplicationContext()).initGeofence(baseUrl + Utils.getCurrentPubId() + "/");
                }
            } else if (ActivityCompat.checkSelfPermission(MFApp.getContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ActivityCompat.checkSelfPermission(MFApp.getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ((MFApp) getApplicationContext()).initGeofence(baseUrl + Utils.getCurrentPubId() + "/");
            }
        } else {
            ((MFApp) getApplicationContext()).initGeofence("");
        }
    }

    /**
     * Inner non-static class so it can reach the activity's media helper and playback methods.
     * Exceptions are logged so a bad intent cannot crash the receiver.
     */
    public class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (ALARM_FOREGROUND_PLAY.equals(action)) {
                    MediaMetadataCompat mediaMetadataCompat = AudioAutoStartHelper.getAudioMetaData();
                    if (mediaMetadataCompat != null) {
                        // The library is replaced with the single alarm item before queueing, and
                        // playback is requested by its media URI.
                        AudioLibrary.getInstance().clear();
                        AudioLibrary.getInstance().addAudioItem(mediaMetadataCompat);
                        addAudioLibraryItemsToPlayQueue();
                        String mediaId = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                        sendPlaybackRequest(mediaId, false);
                    }
                } else if (ALARM_FOREGROUND_STOP.equals(action)) {
                    if (mMediaBrowserHelper != null) mMediaBrowserHelper.getTransportControls().pause();
                }
            } catch (Exception e) {
                Log.w(this.getClass().getName(), e);
            }
        }
    }

    public static class OpenSettingListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // Opens the system details screen for this app's own package.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", view.getContext().getPackageName(), null);
            intent.setData(uri);
            view.getContext().startActivity(intent);
        }
    }

    private void createMiniVideoPlayer() {
        try {
            // Weather apps never get a video strip. When the live TV feed is not initialised, the
            // strip is hidden.
            if (!Utils.isWeatherApp()) {
                LiveTVSection liveTVSection = LiveTVSection.getInstance();
                if (liveTVSection != null && liveTVSection.isLiveTVSectionInitialized()) {
                    if (videoPlayerStripFragment != null && videoPlayerStripFragment.isPlayerAdded()) {
                        // && binds tighter than ||, so the strip is reshown when either home
                        // fragment is resumed.
                        if (myHomeSectionFragment != null && myHomeSectionFragment.isResumed() || (homePageFragment != null && homePageFragment.isResumed())) {
                            setMiniPlayerVisibility(View.VISIBLE, 0);
                        }
                    } else {
                        videoPlayerStripFragment = new VideoPlayerStripFragment(
                                LiveTVSection.getInstance().getContentList(),
                                LiveTVSection.getInstance().getTvSection()
                        );
                        getSupportFragmentManager()
                                .beginTransaction()
                                .setReorderingAllowed(true)
                                .add(R.id.playerFragmentContainer, videoPlayerStripFragment, "VideoPlayerStripFragment")
                                .commit();
                        if (myHomeSectionFragment != null && myHomeSectionFragment.getView() != null) {
                            RecyclerView recyclerView = myHomeSectionFragment.getView().findViewById(R.id.recyclerView);
                            // Item decorations are recomputed so the list spacing accounts for the
                            // strip now above it.
                            recyclerView.invalidateItemDecorations();
                        }
                        if (homePageFragment != null && homePageFragment.getView() != null) {
                            View paddingView = homePageFragment.getView().findViewById(R.id.topPadding);
                            // The strip takes the place of the top padding, so the padding is
                            // hidden.
                            paddingView.setVisibility(View.GONE);
                        }
                        findViewById(R.id.playerFragmentContainer).setBackgroundColor(getColor(R.color.video_home_page_fragment));
                        // Marking the player as added makes later feed callbacks reshow the strip
                        // instead of adding a second fragment.
                        videoPlayerStripFragment.setPlayerAdded(true);
                        setMiniPlayerVisibility(View.VISIBLE, 0);
                    }
                } else {
                    setMiniPlayerVisibility(View.GONE, 0);
                }
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    public boolean isVideoPlayerStripVisible() {
        // Counts as visible only when a strip fragment exists and its container is shown.
        return videoPlayerStripFragment != null
                && playerFragmentContainer != null && playerFragmentContainer.getVisibility() == View.VISIBLE;
    }

    private void initLiveTVFeedHandler() {
        try {
            LiveTVSection liveTVSection = LiveTVSection.getInstance();
            // The feed listener is posted to the main looper so the fragment transaction and view
            // changes run on the UI thread, whichever thread fires it.
            liveTVSection.setLiveTVFeedLoadedListener(() -> new Handler(getMainLooper()).post(() -> createMiniVideoPlayer()));
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    private void recreateMiniVideoPLayer() {
        if (!Utils.isWeatherApp() && MFApp.isOnline()) {
            // Only rebuilds when no strip fragment exists yet.
            if (videoPlayerStripFragment == null) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    // The listener is set before the feed load starts so its completion is not
                    // missed; the load itself runs off the main thread.
                    LiveTVSection.getInstance().setLiveTVFeedLoadedListener(() -> handler.post(() -> createMiniVideoPlayer()));
                    LiveTVSection.getInstance().initLiveTVFeed(null);
                });
            }
        }
    }

    public VideoPlayerStripFragment getVideoPlayerStripFragment() {
        return videoPlayerStripFragment;
    }

    private void createPlaceHolderForMiniVideoPlayer() {
        try {
            if (MFApp.isPhone() && getResources().getBoolean(R.bool.miniVideoPlayerPlaceHolder)) {
                playerFragmentContainer = findViewById(R.id.playerFragmentContainer);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                //get screen height
                int height = displayMetrics.heightPixels;
                // The strip takes 17.7% of the screen height, truncated: a 2400 px tall screen
                // gives 424 px.
                int fifteenPercentHeight = (int) (height * 0.177);
                ViewGroup.LayoutParams params = playerFragmentContainer.getLayoutParams();
                params.height = fifteenPercentHeight;
            } else if (getResources().getBoolean(R.bool.miniVideoPlayerPlaceHolder)) {
                playerFragmentContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.VideoPlayerStripHeight);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // With pipFlag set, nothing is done here and super is not called either.
        if (pipFlag) {
            return;
        }
        try {
            // Minimizes only when the section-front list container is empty, i.e. when no list
            // fragment is shown over the home page.
            if (videoPlayerStripFragment != null && sfListFragmentContainer.getChildCount() == 0) {
                videoPlayerStripFragment.minimizeVideoPlayer();
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
        super.onUserLeaveHint();
    }

    public void setMiniPlayerVisibility(int visible, int delay) {
        // Updates the mini player visibility after the given delay
        if (playerFragmentContainer != null) {
            // Runs after the given delay on the container's message queue, and not at all when the
            // container is null.
            playerFragmentContainer.postDelayed(() -> {
                // While in PiP the container is left untouched, whatever visibility was asked for.
                if (videoPlayerStripFragment != null && videoPlayerStripFragment.isRunningInPiPMode()) {
                    return;
                }
                // An explicit request to show is overridden to GONE while the home page container
                // is gone.
                if (findViewById(R.id.sfHomePageFragmentContainer).getVisibility() == View.GONE) {
                    playerFragmentContainer.setVisibility(View.GONE);
                } else {
                    playerFragmentContainer.setVisibility(visible);
                }
                if (myHomeSectionFragment != null && myHomeSectionFragment.getView() != null) {
                    RecyclerView recyclerView = myHomeSectionFragment.getView().findViewById(R.id.recyclerView);
                    recyclerView.invalidateItemDecorations();
                }
                if (homePageFragment != null && homePageFragment.getView() != null) {
                    View paddingView = homePageFragment.getView().findViewById(R.id.topPadding);
                    // The top padding is the inverse of the requested visibility, so the strip and
                    // the padding never take space together.
                    paddingView.setVisibility(visible == View.GONE ? View.VISIBLE : View.GONE);
                }
                // Hiding while the PiP button was hit marks the strip as running in PiP; that
                // state also makes the next delayed update return early. Showing clears it.
                if (visible == View.GONE) {
                    if (videoPlayerStripFragment != null && videoPlayerStripFragment.isPiPButtonHit()) {
                        videoPlayerStripFragment.setRunningInPiPMode(true);
                    }
                } else if (visible == View.VISIBLE) {
                    if (videoPlayerStripFragment != null) {
                        videoPlayerStripFragment.setRunningInPiPMode(false);
                    }
                }
            }, delay);
        }

    }

    public boolean isSectionFrontFragmentVisible() {
        return sectionFrontFragment != null && sectionFrontFragment.isResumed();
    }

    public NewsSection getForeCastSection() {
        try {
            List<NewsSection> mSectionList = SectionHandler.getSectionList();
            // Returns the first type-13 section whose weather subtype matches. Returns null when
            // none matches, or on any failure, including a null section list.
            for (int i = 0; i < Objects.requireNonNull(mSectionList).size(); i++) {
                NewsSection mSection = mSectionList.get(i);
                if (mSection.mSectionType == 13) {
                    if (Utils.parseNativeWeatherInfo(mSection).getSubType().equalsIgnoreCase("wral_forecast")) {
                        return mSection;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void enterFullScreenVideoPlayerStrip(View fullScreenView, Fragment fragment) {
        try {
            RelativeLayout container = findViewById(R.id.section_front_container);
            // Fills and centres in the container and is brought to front so it covers the list and
            // the hidden tab bar.
            RelativeLayout.LayoutParams wrapContent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            wrapContent.addRule(RelativeLayout.CENTER_IN_PARENT);
            fullScreenView.setLayoutParams(wrapContent);
            container.addView(fullScreenView);
            fullScreenView.bringToFront();
            hideTabBar(View.GONE);
        } catch (Exception e) {
            Log.w(this.getClass().getSimpleName(), e);
        }
        if (MFApp.isPhone()) {
            // Phones may rotate freely while in full screen. Exiting locks them back to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // For views other than a PlayerView, the passed fragment replaces the current strip
        // fragment and must be a VideoPlayerStripFragment.
        if (!(fullScreenView instanceof PlayerView)) {
            Log.d("MF", "StoryViewActivity.enterFullScreen() - FullScreenWebChromeClient");
            videoPlayerStripFragment = (VideoPlayerStripFragment) fragment;
        }
        isFullScreen = true;
    }

    public void exitFullScreenVideoPlayerStrip(View fullScreenView) {
        RelativeLayout container = findViewById(R.id.section_front_container);
        try {
            // From Android 11 (R) the status bar is restored through the insets controller. Older
            // versions clear FLAG_FULLSCREEN instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            hideTabBar(View.VISIBLE);
        } catch (Exception e) {
            Log.w(this.getClass().getSimpleName(), e);
        }
        // Removal happens outside the try, so the view is detached even if restoring the bars
        // fails.
        container.removeView(fullScreenView);
        if (MFApp.isPhone()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isFullScreen = false;
    }

    public boolean checkLocationPermissionsForBaron() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Passes true only on Android 10 (Q) and later.
            return checkFineLocationPermissions(true);
        } else {
            return checkFineLocationPermissions(false);
        }
    }

    /**
     * Empty implementations that satisfy the listener interfaces.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    }
}
