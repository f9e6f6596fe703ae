/*
 * Runs the app's main screen. It inflates the section-front layout, builds the bottom tab bar, and
 * moves fragments between two containers: sfListFragmentContainer holds section lists, settings
 * and weather screens, and sfHomePageFragmentContainer holds the home page, My Home, web pages,
 * More and video chat. Launch and new intents pass through initActivity, which reads push, alarm
 * and audio extras, picks a section, starts audio through prepareMediaBrowser or
 * sendPlaybackRequest, then strips the extras. Section changes from SectionHandler arrive in
 * onSectionChanged, which dispatches on section type; list and timeline content is fetched on a
 * worker thread and stored in the shared SectionContentModel singleton, which many handlers read
 * back. A hierarchy listener on the list container restores the page behind it when the last list
 * view is removed, and audio goes through a MediaBrowserHelper bound to AudioService.
 */
package com.calvabex.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;
import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.annotation.IdRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.calvabex.ads.nativo.NativoAdManager;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.AboutFragment;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.AudioSectionFrontFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.MoreFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.UserConsentBottomSheetDialogFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.fragments.WebkitFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.AppUpdateHelper;
import com.calvabex.utils.Constants;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.TabBarData;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.weather.SybeMexLibraryInterface;
import com.calvabex.adapter.SubSectionsAdapter;
import com.calvabex.ads.AdUtils;
import com.calvabex.ads.ForegroundAd;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.analytics.Parsely;
import com.calvabex.audio.AudioAutoStartHelper;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.ProductsTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.exoplayer.VideoPlayerPiPActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.AlarmBottomDialog;
import com.calvabex.fragments.AudioPlayerBottomSheetFragment;
import com.calvabex.fragments.CCPAMessageDialogFragment;
import com.calvabex.fragments.DiscoverStationsFragment;
import com.calvabex.fragments.DomainVerificationPromptBottomSheetDialogFragment;
import com.calvabex.fragments.ISayFragment;
import com.calvabex.fragments.LocationPermissionDialogFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.MiniAudioPlayerFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.fragments.PrivacySettingsFragment;
import com.calvabex.fragments.PushNotificationConsentDialogFragment;
import com.calvabex.fragments.SavedStoryFragment;
import com.calvabex.fragments.SearchFragment;
import com.calvabex.fragments.SettingsFragment;
import com.calvabex.fragments.TickerFragment;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.model.LiveTVSection;
import com.calvabex.model.PaymeterModel;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.InAppReviewManager;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.SharingHelper;
import com.calvabex.weather.Weather;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;

/**
 * Section front screen, the main screen: a list container for section lists that sits over the
 * home page, My Home or video chat content, plus the mini video strip, the header and the
 * first-run push, CCPA and domain prompts. It routes launch intents (push, alarm, audio) to a
 * section, the home page or My Home; it reacts to section changes, bottom navigation, Baron weather
 * screens and the mini audio player, manages the audio and video mini players, and auto-starts
 * live audio when the launch intent or the auto-start helper asks for it.
 */
public class SectionFrontActivity extends MFFragmentActivity
        implements View.OnClickListener,
        SectionHandler.OnSectionChangeListener,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        View.OnScrollChangeListener,
        SettingsPageFragment.OnSettingsMenuClosedListener,
        TimelineSettingsFragment.OnTimelineSettingsChangedListener,
        InstallStateUpdatedListener,
        AudioDownloadsFragment.DownloadFragmentClosedListener, OnContentDisplayedListener, FullPageStateChangeListener {

    /**
     * The play and stop values equal the private ALARM_FOREGROUND_PLAY and ALARM_FOREGROUND_STOP
     * constants near the end of the class. Those are the actions AlarmBroadcastReceiver is
     * registered for in onResume, so either name matches the same broadcast.
     */
    public final static String NOTIFY_ALARM_PLAY = "ALARM_FOREGROUND_PLAY";
    public final static String NOTIFY_ALARM_STOP = "ALARM_FOREGROUND_STOP";
    /**
     * Action that audioDownloadBroadcastReceiver listens for. When refreshAudioDownloadStatus is
     * true, onResume sends this action itself with a 'Download Complete' toastMsg extra.
     */
    public final static String NOTIFY_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
    /**
     * Process-wide flag that this class reads and clears. onResume turns a true value into a
     * NOTIFY_DOWNLOAD_COMPLETE broadcast, and the download receiver resets it after reloading an
     * audio list.
     */
    public static boolean refreshAudioDownloadStatus = false;
    /**
     * The video list and its section that VideoPlayerActivity plays from (its section-front origin).
     */
    public static List<ContentItem> mContentList;
    public static NewsSection mSection;
    /**
     * Request code of the POST_NOTIFICATIONS prompt in showPushConfirmationDialog;
     * onRequestPermissionsResult matches it to turn push on or off.
     */
    private final int REQUEST_CODE_NOTIFICATION = 100;

    /**
     * Header bar, looked up in setupUI, which initActivity calls. showHeader, hideHeader, the
     * settings openers and the full-screen methods toggle its visibility.
     */
    private View header = null;
    /**
     * The view handed to enterFullScreen; exitFullScreen returns it so the caller can put it back
     * where it came from.
     */
    private View playerView = null;
    /**
     * Page fragments are created on first use and then reused. The list and audio-list fragments
     * go into the list container; the home page, My Home and video chat fragments go into the page
     * container. finish() drops the home page, list and video chat references.
     */
    private SectionFrontFragment sectionFrontFragment;
    private AudioSectionFrontFragment audioSectionFrontFragment;
    private HomePageFragment homePageFragment;
    private MyHomeFragment myHomeSectionFragment;
    private VideoChatFragment videoChatFragment;
    /**
     * Set by initActivity when a push of type 6, type 5 with a live-audio section, or type 7
     * starts audio. autoStartLiveRadioPlayer then returns at once, so the auto-start stream does
     * not replace the pushed one.
     */
    private boolean launchedFromAudioPushNotification = false;
    /**
     * True between enterFullScreen or enterFullScreenVideoPlayerStrip and the matching exit call.
     * onConfigurationChanged uses it to hide or show the status bar again after rotation, and
     * loadVideoChatSection keeps the header hidden while it is set.
     */
    private boolean isFullScreen = false;
    private BottomNavigationView bottomNavigationView;
    /**
     * Its child count tells whether a list, settings or weather view covers the page container.
     * isSectionFrontLoaded, shouldFinishAppOnBackPress, onResume and onUserLeaveHint all test it.
     */
    private FragmentContainerView sfListFragmentContainer;
    /**
     * Holds the live TV strip; setMiniPlayerVisibility shows or hides it and
     * createPlaceHolderForMiniVideoPlayer sizes it.
     */
    private FragmentContainerView playerFragmentContainer;
    /**
     * Created in onCreate, and again in onResume if it is null. It runs the update check and the
     * pending-update check.
     */
    private AppUpdateHelper mAppUpdater = null;
    /**
     * Built by the first prepareMediaBrowser call and released in onDestroy. While it is null,
     * there is no connection to AudioService.
     */
    private MediaBrowserHelper mMediaBrowserHelper = null;
    /**
     * Set by the helper's onConnected callback. addAudioLibraryItemsToPlayQueue treats a null
     * controller as not connected and prepares the browser instead of queueing.
     */
    private MediaControllerCompat mMediaController = null;
    /**
     * Registered at most once, in onResume when the enableAlarm flag is set, and unregistered only
     * in onDestroy. The download receiver, by contrast, is registered on every resume and
     * unregistered on every pause.
     */
    private AlarmBroadcastReceiver alarmBroadcastReceiver = null;

    /**
     * Live TV strip added by createMiniVideoPlayer; null means there is no strip, and onDestroy
     * clears it. enterFullScreenVideoPlayerStrip can also replace it with the fragment it is
     * given.
     */
    public VideoPlayerStripFragment videoPlayerStripFragment;
    /**
     * Id of the inflated mini audio player view, 0 until createAudioPlayerUI inflates the stub.
     * While it is 0, showAudioPlayerViewStub does nothing and the hierarchy listener resumes the
     * strip video.
     */
    private int audioPlayerViewStubId = 0;

    /**
     * While true, onUserLeaveHint skips minimizing the video strip.
     */
    public boolean pipFlag = false;


    /**
     * Only stored by setLastSavedIndex and returned by getLastSavedIndex; this class does not read
     * it otherwise.
     */
    private int lastSavedIndex;

    public int getLastSavedIndex() {
        return lastSavedIndex;
    }

    /**
     * Position of the selected bottom tab. The navigation listener uses the menu item id as an
     * index into tabBarDataList, so item ids equal positions. markTabAsSelected and
     * loadSectionInTabBar keep this value in step with the checked item.
     */
    int currentNavIndex = Constants.FIRST_TAB;

    public int getCurrentNavIndex() {
        return currentNavIndex;
    }

    /**
     * One entry per bottom tab, in menu order. setUpTabBarUi replaces it with freshly parsed data,
     * and setUpDefaultTabs adds three entries when parsing yields none.
     */
    ArrayList<TabBarData> tabBarDataList = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause. On NOTIFY_DOWNLOAD_COMPLETE it reloads
     * the audio list when the current content is audio. It then shows the toastMsg extra, or the
     * cancel text when that extra is absent or empty; an intent without extras shows no toast.
     * Errors are logged.
     */
    private final BroadcastReceiver audioDownloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
                if (NOTIFY_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // A first item of type 3 marks the current list as audio, the same test
                    // loadSectionContent uses to choose AudioSectionFrontFragment.
                    if (contentList != null && !contentList.isEmpty() && contentList.get(0).getType() == 3) {
                        if (null != audioSectionFrontFragment) {
                            audioSectionFrontFragment.loadSectionContent();
                        }
                        refreshAudioDownloadStatus = false;
                    }
                    if (intent.getExtras() != null) {
                        String toastMsg = intent.getExtras().getString("toastMsg");
                        if (toastMsg != null && !toastMsg.isEmpty())
                            Toast.makeText(SectionFrontActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(SectionFrontActivity.this, R.string.download_cancel_text, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
        }
    };

    public ArrayList<TabBarData> getTabBarDataList() {
        return tabBarDataList;
    }


    /**
     * Opens About on top of the settings page. Without about text nothing happens. Otherwise the
     * settings page opens on the menu tab, the tap is logged, and AboutFragment is added over it
     * with the ABOUT_PAGE_FRAGMENT tag, the tag openMenuFragment looks for when deciding to return
     * to settings.
     */
    public void showAboutFragment() {
        if (!Utils.isAboutTextAvailable(SectionFrontActivity.this)) {
            return;
        }

        showSettingsFragment(false, Constants.TAB_TYPE_SETTINGS, Utils.getMenuTabIndex(this));
        markTabAsSelected(Utils.getMenuTabIndex(this));
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                .add(FBAnalytics.Param.SETTINGS_ITEM, "About App")
                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                .build());
        WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");

        // Added rather than replaced, so the settings page stays underneath in the same container.
        AboutFragment aboutfragment = new AboutFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.sfListFragmentContainer, aboutfragment, "ABOUT_PAGE_FRAGMENT")
                .commit();

    }

    /**
     * Returns true only when the consent sheet was put up. That needs consent not yet accepted, a
     * consent config string that is valid JSON, and a non-empty user_consent_text. A JSON error is
     * logged and counts as no sheet, so onCreate's delayed block continues to the push prompt.
     */
    private boolean showUserConsentDialog() {
        if (!UserPrefs.isUserConsentAccepted()) {
            String userConsentJSON = AppConfig.getUserConsentScreen();

            if (!TextUtils.isEmpty(userConsentJSON)) {
                try {
                    JSONObject jsonObject = new JSONObject(userConsentJSON);
                    if (!TextUtils.isEmpty(jsonObject.optString("user_consent_text"))) {
                        UserConsentBottomSheetDialogFragment userConsentBottomSheetDialogFragment = getUserConsentBottomSheetDialogFragment();
                        // DialogFragment.show commits normally, which throws once the state is
                        // saved. In that case the sheet is added with commitAllowingStateLoss
                        // instead.
                        if (getSupportFragmentManager().isStateSaved()) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(userConsentBottomSheetDialogFragment, "UserConsentBottomSheetDialogFragment")
                                    .commitAllowingStateLoss();
                        } else {
                            userConsentBottomSheetDialogFragment.show(getSupportFragmentManager(), "UserConsentBottomSheetDialogFragment");
                        }
                        return true;
                    }
                } catch (JSONException e) {
                    Log.w(getClass().getName(), e);
                }
            }
        }

        return false;
    }

    /**
     * Builds the consent sheet and makes it non-cancelable. Accepting continues the first-run
     * chain with the push prompt and, when the current section is video chat and its fragment
     * exists, starts its video. Declining finishes the activity, so the app cannot be used without
     * accepting.
     */
    @NonNull
    private UserConsentBottomSheetDialogFragment getUserConsentBottomSheetDialogFragment() {
        UserConsentBottomSheetDialogFragment userConsentBottomSheetDialogFragment = new UserConsentBottomSheetDialogFragment();
        userConsentBottomSheetDialogFragment.setUserConsentDialogEventListener(isAccepted -> {
            if (isAccepted) {
                showPushConfirmationDialog();
                SectionHandler.NewsSection currentSection = SectionHandler.getCurrentSection();
                // 16: video chat section
                if (currentSection != null && currentSection.mSectionType == SectionType.VIDEO_CHAT.code && videoChatFragment != null) {
                    videoChatFragment.playVideo();
                }
            } else {
                finish();
            }

        });
        userConsentBottomSheetDialogFragment.setCancelable(false);
        return userConsentBottomSheetDialogFragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both run before super.onCreate. The live TV listener has to be registered before the
        // feed can report back. The start ad is only posted to the main looper here, so its check
        // runs after onCreate returns.
        initLiveTVFeedHandler();
        showAppStartAd();
        super.onCreate(savedInstanceState);
        Log.d("", "SectionFrontActivity::onCreate()");
        setPortraitOnlyOnPhone();
        EdgeToEdge.enable(this);
        mAppUpdater = new AppUpdateHelper();
        setContentView(R.layout.section_front);
        Utils.setMarginFromStatusNavigationBar(this, findViewById(R.id.section_front_container));
        playerFragmentContainer = findViewById(R.id.playerFragmentContainer);
        // Sizes the strip container from the screen before the strip fragment is added half a
        // second later.
        createPlaceHolderForMiniVideoPlayer();

        overridePendingTransition(R.anim.slide_right_to_middle, com.calvabex.mflib_common.R.anim.fade_out);
        // The first-run prompts start one second after creation and run one at a time. Each show
        // method returns true when it put up a dialog, and that dialog's close callback carries
        // the chain on: consent leads to the push prompt, and the push prompt leads to CCPA or
        // domain verification and the update check. Only the first pending prompt starts here.
        new Handler().postDelayed(() -> {
            if (showUserConsentDialog()) {
                return;
            }

            if (showPushConfirmationDialog()) {
                return;
            }

            if (showCCPAMessageDialog()) {
                return;
            }

            // showDomainVerificationDialog returns false on every path, so this update check and
            // the geofence setup after it run whether or not its sheet appeared.
            if (!showDomainVerificationDialog()) {
                mAppUpdater.checkForUpdate(this);
            }

            initGeofenceIfNeeded();
        }, 1000);

        MFApp.onCreateDefaultActivity();
        // The analytics setup runs on its own thread, so this call returns at once.
        startAnalytics();
        // The radio stations (the player's stations sheet, the live-radio auto-start and alarm).
        Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl());

        //initialize SybeMexLibrary with the necessary data
        try {
            // The instance can be null, so it is checked before use; a startup failure is logged
            // and creation goes on.
            if (SybeMexLibraryInterface.getInstance() != null) {
                SybeMexLibraryInterface.getInstance().onBeginStartup(this);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
        initChromeTabs();
        NativoAdManager.init();
        validateAuth0User();
        Utils.isWeatherApp();
        showSnackBarForAppLaunchSound();

        // Posted on the container with a 500 ms delay. createMiniVideoPlayer adds the strip only
        // once the live TV section is initialized, and the feed listener set in
        // initLiveTVFeedHandler calls it again when the feed loads.
        findViewById(R.id.section_front_container).postDelayed(this::createMiniVideoPlayer, 500);
        // Builds the tabs now. initActivity calls setUpTabBarUi again at its end, and each call
        // clears the menu first so items are not duplicated.
        setUpTabBarUi();
    }

    /**
     * Resets SectionSelectorFragment's static group and expand state and rebuilds the bottom menu
     * from parsed tab data, with setUpDefaultTabs as the fallback. It then attaches the selection
     * listener, tints the icons and puts the paper name in the header.
     */
    private void setUpTabBarUi() {
        SectionSelectorFragment.lastOpenedGroupIndex = -1;
        SectionSelectorFragment.sectionsExpanded = true;
        SectionSelectorFragment.othersExpanded = true;
        bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.getMenu().clear();
        tabBarDataList = Utils.parseTabBarData(this, bottomNavigationView);
        if (tabBarDataList.isEmpty()) {
            setUpDefaultTabs();
        }
        bottomNavigationView.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        Utils.setIconTextColorTint(this, bottomNavigationView);
        ((TextView) findViewById(R.id.textPaperName)).setText(AppConfig.getPaperName());

    }

    /**
     * Adds three fallback tabs with item ids 0, 1 and 2, matching their list positions as the
     * selection listener requires. They are home (bound to the default section's id when a default
     * exists), sections and settings.
     */
    @SuppressLint("RestrictedApi")
    public void setUpDefaultTabs() {
        TabBarData home = Utils.getTabBarInfo(this, getString(com.calvabex.mflib_common.R.string.menu_home), getString(R.string.menu_home), 0, "house");
        home.setSection(getString(R.string.menu_section));
        if (SectionHandler.getDefaultSection() != null) {
            home.setSection_id(SectionHandler.getDefaultSection().mSectionId);
        }
        tabBarDataList.add(home);
        tabBarDataList.add(Utils.getTabBarInfo(this, getString(R.string.menu_text), getString(R.string.menu_sections), 1, ""));
        tabBarDataList.add(Utils.getTabBarInfo(this, getString(R.string.menu_settings), getString(R.string.menu_settings), 2, ""));
        bottomNavigationView.getMenu().add(0, 0, 0, tabBarDataList.get(0).getTitle()).setIcon(tabBarDataList.get(0).getDrawable());
        bottomNavigationView.getMenu().add(0, 1, 0, tabBarDataList.get(1).getTitle()).setIcon(tabBarDataList.get(1).getDrawable());
        bottomNavigationView.getMenu().add(0, 2, 0, tabBarDataList.get(2).getTitle()).setIcon(tabBarDataList.get(2).getDrawable());

    }

    /**
     * Selecting another tab loads its section when the tab has a positive section id, and
     * otherwise dispatches by tab type; a section id that resolves to nothing does nothing.
     * Returning false keeps the bar from checking the item itself. The load paths call
     * markTabAsSelected once they succeed, so a refused load, such as a denied location
     * permission, leaves the old tab checked.
     */
    @SuppressLint("NonConstantResourceId")
    private final NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener = item -> {

        if (currentNavIndex != item.getItemId()) {
            if (tabBarDataList.get(item.getItemId()).getSection_id() > 0) {
                SectionHandler.NewsSection tabSection = SectionHandler.getSection(tabBarDataList.get(item.getItemId()).getSection_id());
                if (tabSection != null) {
                    loadSectionInTabBar(item.getItemId(), tabSection, tabSection);
                }
            } else {
                if (tabBarDataList.get(item.getItemId()).getType() != null) {
                    loadTabByType(tabBarDataList.get(item.getItemId()).getType(), item.getItemId());
                }
            }
        } else {
            // Reselecting the current tab re-runs only home-type and 'More' tabs that have no
            // section, returning them to their top page. Other reselects are only logged.
            if (tabBarDataList.get(item.getItemId()).getSection_id() <= 0 && ((tabBarDataList.get(item.getItemId()).getType().equalsIgnoreCase(Constants.TAB_TYPE_HOME)) || tabBarDataList.get(item.getItemId()).getType().equalsIgnoreCase("More"))) {
                loadTabByType(tabBarDataList.get(item.getItemId()).getType(), item.getItemId());
            }

        }
        // Logged for every tap, reselects included.
        logTabViewedEvent(Objects.requireNonNull(item.getTitle()).toString());
        return false;
    };

    /**
     * Removes a web page from the page container synchronously with commitNow, so the next page
     * does not open on top of it. Any other fragment there stays, and errors are printed and
     * ignored.
     */
    public void removeWebKitFragment() {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);
            if (fragment instanceof WebkitFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tab without a section by its type, compared ignoring case. Menu, settings, search
     * and saved open the settings page with that type and hide the mini player and adhesion ad.
     * Home shows the floating button again, shows the header icon and opens My Home. The 'more'
     * string opens More. Unknown types only update the audio player stub, which is shown only for
     * the first tab.
     */
    public void loadTabByType(String type, int currentNav) {
        removeWebKitFragment();
        if (type.equalsIgnoreCase(Constants.TAB_TYPE_MENU) || type.equalsIgnoreCase(Constants.TAB_TYPE_SETTINGS) || type.equalsIgnoreCase(Constants.TAB_TYPE_SEARCH) || type.equalsIgnoreCase(Constants.TAB_TYPE_SAVED)) {
            // The web page in the page container is paused while settings shows in the list
            // container.
            pauseWebkitMedia();
            hideSubSectionsView();
            showSettingsFragment(false, type, currentNav);
            markTabAsSelected(currentNav);
            setMiniPlayerVisibility(View.GONE, 0);
            hideAdhesionAdLayout();
        } else if (type.equalsIgnoreCase(Constants.TAB_TYPE_HOME)) {
            onSettingsMenuClosed();
            hideSubSectionsView();
            setHeaderAppIcon();
            showMyHomeFragment();
            markTabAsSelected(currentNav);
        } else if (type.equalsIgnoreCase(this.getString(R.string.more))) {
            openMoreFragment();
            markTabAsSelected(currentNav);
            hideAdhesionAdLayout();
        }
        showAudioPlayerViewStub(currentNav);
    }

    /**
     * Does nothing when the More menu is empty. Otherwise the page container replaces the list and
     * subsection views, the header reads 'more', and a new MoreFragment replaces whatever page was
     * there. It marks the FIFTH_TAB constant, but when called from loadTabByType the currentNav
     * marked right after takes precedence.
     */
    public void openMoreFragment() {
        if (Utils.getMoreScreenMenu(this).isEmpty()) {
            return;
        }
        findViewById(R.id.sfListFragmentContainer).setVisibility(View.GONE);
        findViewById(R.id.subsections_recycler_view).setVisibility(View.GONE);
        findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.VISIBLE);
        TextView sectionName = findViewById(R.id.sectionName);
        sectionName.setText(getString(R.string.more));
        setHeaderButtons();
        Fragment fragment = new MoreFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.sfHomePageFragmentContainer, fragment).commitNow();
        showHeader();
        markTabAsSelected(Constants.FIFTH_TAB);
        setMiniPlayerVisibility(View.GONE, 0);

    }

    private void hideSubSectionsView() {
        findViewById(R.id.subsections_recycler_view).setVisibility(View.GONE);
    }

    /**
     * Opens a settings page in the list container. An existing SETTINGS_PAGE_FRAGMENT is removed
     * first, so only one fragment carries that tag; the new one receives openSettings,
     * menuSelected and type. The tab whose type equals type is marked, or the menu tab index when
     * no tab matches, and the header and floating submit button are hidden.
     */
    public void showSettingsFragment(boolean autoLogin, String type, int currentnav) {
        Analytics.logEvent("Section Navigation", "Menu", null);
        WhizGoogleAnalytics.logEvent("Section Navigation", "Menu", "");
        Bundle bundle = new Bundle();
        bundle.putBoolean("openSettings", autoLogin);
        bundle.putInt("menuSelected", currentnav);
        bundle.putString("type", type);
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
            if (fragment != null) {
                // Committed allowing state loss, so a call after onSaveInstanceState still drops
                // the old page instead of throwing.
                getSupportFragmentManager().beginTransaction().remove(Objects.requireNonNull(fragment)).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.sfListFragmentContainer).setVisibility(View.VISIBLE);
        SettingsPageFragment f = new SettingsPageFragment();
        f.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.sfListFragmentContainer, f, "SETTINGS_PAGE_FRAGMENT")
                .commit();

        // Example: tabs [home, saved, menu] with type 'saved' mark index 1; a type that no tab has
        // marks Utils.getMenuTabIndex.
        if (tabBarDataList != null && !tabBarDataList.isEmpty()) {
            int currentIndex = Utils.getMenuTabIndex(this);
            for (int i = 0; i < tabBarDataList.size(); i++) {
                if (type.equalsIgnoreCase(tabBarDataList.get(i).getType())) {
                    currentIndex = i;
                    break;
                }
            }
            markTabAsSelected(currentIndex);
        }

        header.setVisibility(View.GONE);
        hideFloatingSubmitButton();
    }

    /**
     * Calls the web fragment's onPause directly so its media stops while it stays attached; other
     * fragments are left alone.
     */
    private void pauseWebkitMedia() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);
        if (fragment instanceof WebkitFragment) {
            fragment.onPause();
        }
    }

    /**
     * Loads a tab bound to a section. Non-positive ids return before anything changes. Otherwise
     * the mini player, adhesion ad and subsection strip are hidden first, even when the permission
     * check then stops the load. currentNavIndex is stored before dispatch because
     * openListFragment and updateTabBarSectionName read the new tab through getCurrentNavIndex.
     */
    public void loadSectionInTabBar(int currentNavIndex, SectionHandler.NewsSection navigationSection, SectionHandler.NewsSection tabSection) {
        if (tabSection.mSectionId <= 0) {
            return;
        }
        setMiniPlayerVisibility(View.GONE, 0);
        showAudioPlayerViewStub(currentNavIndex);
        hideAdhesionAdLayout();
        findViewById(R.id.subsections_recycler_view).setVisibility(View.GONE);

        // False means the location dialog was just shown for a weather section; currentNavIndex
        // and the checked tab stay as they were.
        if (!canProceedWithSectionLoading(navigationSection)) return;

        this.currentNavIndex = currentNavIndex;
        SectionHandler.NewsSection newsSection = setUpSubSections(navigationSection, tabSection);
        if (newsSection == null) {
            return;
        }
        pauseWebkitMedia();
        handleSectionType(newsSection);
        updateTabBarSectionName(currentNavIndex, newsSection);
        markTabAsSelected(currentNavIndex);

    }

    // Weather sections (type 10) need location permission, unless it was already denied twice.
    private boolean canProceedWithSectionLoading(SectionHandler.NewsSection tabSection) {
        // Checks the section itself or its first subsection. Example: with permission not granted
        // and one recorded denial, the rationale dialog is shown and this returns false. With two
        // or more denials a snackbar is shown instead and loading goes on.
        if (tabSection.mSectionType == SectionType.BARON_WEATHER.code || (tabSection.mSubSectionList != null && !tabSection.mSubSectionList.isEmpty() && tabSection.mSubSectionList.get(0).mSectionType == SectionType.BARON_WEATHER.code)) {
            if (checkLocationPermissionsForBaron()) {
                return true;
            }
            return UserPrefs.getLPDeniedCounter() >= 2;
        }
        return true;
    }

    /**
     * Dispatches on raw section type codes; codes not listed here do nothing.
     */
    private void handleSectionType(SectionHandler.NewsSection section) {

        switch (section.mSectionType) {

            // Codes 17 and 18 reuse the page-container screens, My Home and the home page.
            case 17:
                showMyHomeFragment();
                break;
            case 18:
                showHomePage();
                break;
            // Code 6 switches to the page container. Labels containing 'E-Paper' go through
            // SectionSelectorFragment.loadSection; others open the URL inside the tab area and
            // hide the header. A null URL leaves the page container showing whatever it held.
            case 6:
                findViewById(R.id.sfListFragmentContainer).setVisibility(View.GONE);
                findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.VISIBLE);

                if (section.mUrl != null) {
                    if(section.mLabel.contains("E-Paper")) {
                        SectionSelectorFragment.loadSection(section, this);
                    } else {
                        Utils.launchUrlInTabBar(this, section.mUrl, section
                                .mLabel, section.mLabel, false);
                        hideHeaderForWebkit();
                    }
                }
                break;
            // Weather code 10: a URL of 'location' opens the weather library's location screen,
            // and any other URL shows the matching weather fragment. Nothing happens when the
            // library instance is null.
            case 10:
                if (SybeMexLibraryInterface.getInstance() != null) {
                    if("location".equalsIgnoreCase(section.mUrl)) {
                        SybeMexLibraryInterface.getInstance().launchBSLocationActivity(this);
                    } else {
                        displayBaronFragment(section);
                    }
                }
                break;
            // Code 2 sets the section-page header buttons and then loads the section into the list
            // container.
            case 2:
                setHeaderButtons();
                openListFragment(section.mSectionId);
                break;
            // Codes 13 and 20 hand the section to the weather detail page and to Utils.launchApp.
            case 13:
                Weather.INSTANCE.showWeatherDetailPage(this, section);
                break;

            case 20:
                Utils.launchApp(this, section);
                break;



        }

    }


    /**
     * Sets the header title for a tab. On FIFTH_TAB with a non-empty More menu, the title comes
     * from the More entry whose section id equals the section's id or its positive parent id, and
     * stays unchanged when no entry matches. Otherwise the tab's own title is used. Positions past
     * the end of the list change nothing.
     */
    private void updateTabBarSectionName(int tabBarPosition,
                                         SectionHandler.NewsSection section) {

        if (tabBarDataList != null && tabBarDataList.size() > tabBarPosition) {
            TextView sectionName = findViewById(R.id.sectionName);
            if(!Utils.getMoreScreenMenu(this).isEmpty() &&
                    Constants.FIFTH_TAB == getCurrentNavIndex()) {

                for(TabBarData tabBarData : Utils.getMoreScreenMenu(this)) {
                    if((section.mParentId > 0 && section.mParentId ==
                                    tabBarData.getSection_id()) ||
                            section.mSectionId == tabBarData.getSection_id()) {
                        sectionName.setText(tabBarData.getTitle());
                        return;
                    }
                }

            } else {
                sectionName.setText(tabBarDataList.get(tabBarPosition).getTitle());
            }

        }

    }


    /**
     * Shows the horizontal subsection strip for a parent with subsections and returns the section
     * to open. Only LIST and BARON_WEATHER children are listed, and the highlighted index is
     * defaultSection's place among them, or 0 when it is not listed. Example: children [list A,
     * web B, list C] with defaultSection C give strip [A, C], index 1, and C is returned; with the
     * parent as defaultSection, A is returned.
     */
    private SectionHandler.NewsSection setUpSubSections(SectionHandler.NewsSection parentSection,
         SectionHandler.NewsSection defaultSection) {
        // Without subsections the strip hides and the given section is returned unchanged.
        if (parentSection.mSubSectionList == null ||
                parentSection.mSubSectionList.isEmpty()) {
            findViewById(R.id.subsections_recycler_view).setVisibility(View.GONE);
            return defaultSection;
        }

        findViewById(R.id.subsections_recycler_view).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = findViewById(R.id.sb_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        if(!parentSection.mSubSectionList.isEmpty()) {
            findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            List<SectionHandler.NewsSection> subsections = new ArrayList<>();
            int selectedIndex=0;
            // Only news lists and weather sections are shown as subsections
            for(int i = 0; i<parentSection.mSubSectionList.size(); i++) {
                if(parentSection.mSubSectionList.get(i).mSectionType == SectionType.LIST.code ||
                        parentSection.mSubSectionList.get(i).mSectionType == SectionType.BARON_WEATHER.code) {

                    subsections.add(parentSection.mSubSectionList.get(i));
                    if(parentSection.mSubSectionList.get(i).mSectionId == defaultSection.mSectionId) {
                        selectedIndex=subsections.size()-1;
                    }
                }
            }

            // The adapter gets only the filtered children, so selectedIndex refers to the filtered
            // list, not to mSubSectionList.
            recyclerView.setAdapter(new SubSectionsAdapter(subsections, this,
                    selectedIndex));
            // When the parent itself was chosen, the first listed entry (the highlighted one) is
            // opened.
            if (defaultSection.mSectionId == parentSection.mSectionId && !subsections.isEmpty())
                defaultSection = subsections.get(0);
        } else {
            findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // When the parent itself was chosen and none is listed, the first entry of mSubSectionList
        // as stored is opened instead.
        if(defaultSection.mSectionId == parentSection.mSectionId) {
            defaultSection = parentSection.mSubSectionList.get(0);
        }

        return defaultSection;
    }

    /**
     * Shows a weather library fragment in the list container, chosen by exact label ignoring case:
     * forecast, radar or alerts. For forecast, the section's ad code is passed to the library
     * first. A label matching none of the three leaves the container unchanged but still runs
     * setBaronButtons. Each fragment goes in with commitNow, so it is attached before
     * setBaronButtons binds the radar settings action to it.
     */
    public void displayBaronFragment(SectionHandler.NewsSection section) {

        Fragment fragment = null;
            if(SybeMexLibraryInterface.getInstance() != null) {
                findViewById(R.id.sfListFragmentContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.GONE);
                showHeader();
                setHeaderButtons();
                if (section.mLabel.equalsIgnoreCase("Current Conditions & Forecast")) {
                    SybeMexLibraryInterface.getInstance().onLaunchBaronFragments(Utils.getBaronAdCode(section));
                    fragment = SybeMexLibraryInterface.getInstance().newBaronForeCastFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.sfListFragmentContainer, fragment)
                            .commitNow();
                } else if (section.mLabel.equalsIgnoreCase("Interactive Radar")) {
                    fragment = SybeMexLibraryInterface.getInstance().newBaronRadarFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.sfListFragmentContainer, fragment)
                            .commitNow();
                } else if (section.mLabel.equalsIgnoreCase("Watches & Warnings")) {
                    fragment = SybeMexLibraryInterface.getInstance().newBaronAlertsFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.sfListFragmentContainer, fragment)
                            .commitNow();
                }

                setBaronButtons(section.mLabel, fragment);
            }
    }

    /**
     * Sets up the weather header row by label. Forecast shows only the location button; radar
     * shows location and radar settings, with settings bound to the radar fragment; alerts hide
     * the whole row. The click handlers fetch the library instance when tapped, so a null instance
     * at that point does nothing.
     */
    private void setBaronButtons(String label, Fragment fragment) {
        findViewById(R.id.baron_layout).setVisibility(View.VISIBLE);
        if (label.equalsIgnoreCase("Current Conditions & Forecast")) {
            ImageView view = findViewById(  R.id.location_icon);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(v -> {
                if (SybeMexLibraryInterface.getInstance()  != null) {
                    SybeMexLibraryInterface.getInstance().launchBSLocationActivity(SectionFrontActivity.this);
                }
            });
            view = findViewById( R.id.baron_share);
            view.setVisibility(View.GONE);
            findViewById( R.id.baron_layout).findViewById(  R.id.radar_settings).setVisibility(View.GONE);
        } else if (label.equalsIgnoreCase("Interactive Radar")) {
            ImageView view = findViewById(  R.id.location_icon);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(v -> {
                if (SybeMexLibraryInterface.getInstance()  != null) {
                    SybeMexLibraryInterface.getInstance().launchBSLocationActivity(SectionFrontActivity.this);
                }
            });
            findViewById( R.id.baron_layout).findViewById( R.id.baron_share).setVisibility(View.GONE);
            view = findViewById(  R.id.radar_settings);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(v -> {
                if (SybeMexLibraryInterface.getInstance() != null) {
                    SybeMexLibraryInterface.getInstance().launchBSRadarSettingsActivity(SectionFrontActivity.this, fragment);
                }
            });
        } else if (label.equalsIgnoreCase("Watches & Warnings")) {
            findViewById(  R.id.baron_layout).setVisibility(View.GONE);
            findViewById(  R.id.baron_layout).findViewById(  R.id.location_icon).setVisibility(View.GONE);
            findViewById(  R.id.baron_layout).findViewById(  R.id.baron_share).setVisibility(View.GONE);
            findViewById(  R.id.baron_layout).findViewById(  R.id.radar_settings).setVisibility(View.GONE);
        }
    }

    /**
     * Logs the tab title together with the paper name and platform.
     */
    private void logTabViewedEvent(String title) {

        FBAnalytics.logEvent(
                new FBAnalytics.EventBuilder("TabViewed")
                  .add("item_name", title)
                .add(FBAnalytics.Param.SELECTED_LOCATION , AppConfig.getPaperName())
                .add(FBAnalytics.Param.PLATFORM , getResources().
                        getString(R.string.platform))
                .build()
        );
    }

    /**
     * Checks the item at menuPosition and stores it as currentNavIndex; a position at or past the
     * menu size changes nothing. Example: with three tabs, 3 is ignored and 2 checks the last tab.
     */
    public void markTabAsSelected(int menuPosition) {
        Menu botMenu = bottomNavigationView.getMenu();

        if(botMenu.size() > menuPosition) {
            botMenu.getItem(menuPosition).setChecked(true);
            currentNavIndex = menuPosition;
        }
    }

    /**
     * The hint shows while UserPrefs.isFirstLaunch() is false and the launch sound setting is 1.
     * Every call then sets the flag to true, so after the first creation the hint no longer shows.
     */
    private void showSnackBarForAppLaunchSound() {

        if(getResources().getInteger(R.integer.app_launch_sound_setting) == 1 &&
                !UserPrefs.isFirstLaunch()) {
            UIUtils.showSnackbarWithDismissAction(findViewById(R.id.section_front_container),
                    "You can disable app launch sound from setting.");

        }

        UserPrefs.setIsFirstLaunch(true);
    }

    /**
     * Called from onSectionContentDisplayed while no mini audio player exists, and returns at once
     * after a push started audio. On a worker thread it either reconnects to playback for an
     * AudioPlayer launch, or uses metadata from AudioAutoStartHelper. In that case it builds the
     * player UI, makes the item the only library entry, connects the browser with its URI, and
     * logs an autoplay event when live autoplay is on.
     */
    private void autoStartLiveRadioPlayer() {

        if(launchedFromAudioPushNotification) {
            return;
        }

        Thread autoStartLiveRadioPlayerThread = new Thread("autoStartLiveRadioPlayer"){
            @Override
            public void run () {


                if(getIntent().getBooleanExtra("AudioPlayer", false)) {
                    prepareMediaBrowser(null);
                } else {

                    if(getIntent().getBooleanExtra("RadioAlarm", false)) {
                        Log.d(getClass().getSimpleName(), "Radio Alarm Triggered!");
                    }

                   final MediaMetadataCompat mediaMetadata = AudioAutoStartHelper.getAudioMetaData();
                    if(mediaMetadata != null) {

                        // The view inflation inside createAudioPlayerUI is posted to the UI
                        // thread, so it runs there even though this is a worker thread.
                        createAudioPlayerUI();

                        AudioLibrary.getInstance().clear();
                        AudioLibrary.getInstance().addAudioItem(mediaMetadata);

                        String url = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                        // The URI is passed as the URL to start once the browser loads its
                        // children, under the start rules in prepareMediaBrowser.
                        prepareMediaBrowser(url);


                        long sectionId = mediaMetadata.getLong("SECTION_ID");
                        String pageTitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                        SectionHandler.NewsSection section = SectionHandler
                                .getSection(sectionId);
                        if(section != null) {
                            String sectionLabel = section.mLabel;
                            // For type 14 sections, the logged section name is the first favorite
                            // station's handle id instead of the section label.
                            if(section.mSectionType == 14 && StationsModel.getInstance() != null) {
                                sectionLabel = StationsModel.getInstance().getFavoriteStationsList().get(0).getHandleId();
                            }

                            if(UserPrefs.isLiveAudioAutoPlayEnabled()) {
                                FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
                                eventBuilder.setEventName("AudioPlayed");
                                eventBuilder.add(FBAnalytics.Param.CONTENT_URL, url)
                                        .add(FBAnalytics.Param.SECTION_NAME, sectionLabel)
                                        .add(FBAnalytics.Param.VIDEO_TITLE, pageTitle)
                                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, url)
                                        .add("method", "Autoplay")
                                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                        .add(FBAnalytics.Param.PLATFORM, getResources().
                                                getString(R.string.platform));

                                FBAnalytics.logEvent(eventBuilder.build());
                            }
                        }
                    }
                }
            }
        };
        autoStartLiveRadioPlayerThread.start();
    }

    /**
     * Defaults: section id 0 and no forced live autoplay.
     */
    private void prepareMediaBrowser(String urlToPlayImmediately) {
        prepareMediaBrowser(urlToPlayImmediately, 0);
    }

    private void prepareMediaBrowser(String urlToPlayImmediately, long sectionId) {
        prepareMediaBrowser(urlToPlayImmediately, sectionId, false);
    }

    /**
     * Creates the helper on the first call, and on every call runs its onStart on the UI thread.
     * The overridden callbacks capture the arguments of the call that created the helper. Later
     * calls reuse it, so their URL, section id and autoplay flag do not reach onChildrenLoaded.
     */
    private void prepareMediaBrowser(String urlToPlayImmediately, long sectionId, boolean autoplayLiveRadio) {

        try {
            // Prepare a media browser for playing.

            if (null == mMediaBrowserHelper) {
                mMediaBrowserHelper = new MediaBrowserHelper(SectionFrontActivity.this, AudioService.class) {

                    @Override
                    protected void onConnected(MediaControllerCompat mediaController) {
                        Log.d("MFApp", "onConnected(MFApp) " + SectionFrontActivity.this);
                        // Stored so the rest of the activity can queue items and send transport
                        // commands outside these callbacks.
                        SectionFrontActivity.this.mMediaController = mediaController;

                    }

                    @Override
                    protected void onChildrenLoaded(String parentId,
                                                    List<MediaBrowserCompat.MediaItem> children) {
                        // Queues the whole audio library on the controller, then decides whether
                        // to start urlToPlayImmediately.
                        super.onChildrenLoaded(parentId, children);

                        final MediaControllerCompat mediaController = getMediaController();
                        if (mediaController == null) {
                            return;
                        }

                        // Queue up all media items.
                        for (final MediaBrowserCompat.MediaItem mediaItem : AudioLibrary.getInstance().getMediaItems()) {
                            mediaController.addQueueItem(mediaItem.getDescription());
                        }


                        // Playback starts only when there is a URL and one of these holds: no
                        // playback state, a positive section id, or a player that is neither
                        // playing nor paused. Example: an autoplay call while a stream is paused
                        // leaves it paused, but a call with section id 42 starts the new URL
                        // whatever the state.
                        if (urlToPlayImmediately != null && (mediaController.getPlaybackState() == null || sectionId > 0 ||
                                (mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING &&
                                        mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PAUSED))) {
                            AudioPlayerViewModel.getInstance().setMediaMetadata(
                                    AudioLibrary.getInstance().getMetadata(urlToPlayImmediately));
                            // Each branch below plays only after SubscriptionManager reports true
                            // for the matching section or item; a false result plays nothing.
                            AudioPlayerViewModel.getInstance().setSubscriptionValidated(false);
                            if(sectionId > 0) {
                                SectionHandler.NewsSection mediaSection = SectionHandler.getSection(sectionId);
                                if(mediaSection != null) {
                                    // Type 14 sections are validated against the stations model's
                                    // section, and only when a stations model exists.
                                    if (mediaSection.mSectionType == 14) {
                                        if (StationsModel.getInstance() != null) {
                                            SubscriptionManager.getInstance().
                                                    validateSubscription(SectionFrontActivity.this, StationsModel.getInstance().getSection())
                                                    .addObserver((o, arg) -> {
                                                        if ((boolean) arg) {
                                                            mediaController.getTransportControls().
                                                                    playFromMediaId(urlToPlayImmediately, null);
                                                        }
                                                    });
                                        }
                                    } else if (mediaSection.mSectionType == SectionType.LIVEAUDIO.code) {
                                        SubscriptionManager.getInstance().
                                                validateSubscription(SectionFrontActivity.this, mediaSection).addObserver((o, arg) -> {
                                            if ((boolean) arg) {
                                                mediaController.getTransportControls().
                                                        playFromMediaId(urlToPlayImmediately, null);
                                            }
                                        });
                                    } else if (mediaSection.mSectionType == SectionType.LIST.code) {
                                        // For list sections, the stored item is looked up by URL
                                        // and section. The URL played is the first media entry's
                                        // 'media' field when the item has media, and otherwise its
                                        // URI; a JSON error leaves it null. Without a stored item,
                                        // the section is validated and the given URL is played.
                                        ContentTable.ContentItem contentItem = ContentTable.getInstance().findStoryContentByUrl(urlToPlayImmediately, sectionId);
                                        if (contentItem != null) {
                                            String uri = null;
                                            if(contentItem.getMediaCount() > 0) {
                                            JSONArray mediaItems = null;
                                                try {
                                                    mediaItems = new JSONArray(contentItem.getMediaList());
                                                    if(mediaItems.length() > 0 &&  (!mediaItems.isNull(0))) {
                                                    uri = mediaItems.getJSONObject(0).optString("media");
                                                }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                uri = contentItem.getUri();
                                            }
                                            final String url = uri;
                                            SubscriptionManager.getInstance().
                                                    validateSubscription(SectionFrontActivity.this, contentItem).addObserver((o, arg) -> {
                                                if ((boolean) arg) {
                                                    mediaController.getTransportControls().playFromMediaId(url, null);
                                                }
                                            });
                                        } else {
                                            SubscriptionManager.getInstance().
                                                    validateSubscription(SectionFrontActivity.this, mediaSection).addObserver((o, arg) -> {
                                                if ((boolean) arg) {
                                                    mediaController.getTransportControls().playFromMediaId(urlToPlayImmediately, null);
                                                }
                                            });
                                        }
                                    }
                                }
                            } else if(AudioAutoStartHelper.isAutoPlayEnabled(SectionFrontActivity.this) ||
                                    autoplayLiveRadio) {
                                // Without a section id, playback needs autoplay enabled or the
                                // live-radio flag. Validation then uses the stations section when
                                // a stations model exists, and otherwise the section of the view
                                // model's current media.
                                if (StationsModel.getInstance() != null) {
                                    SubscriptionManager.getInstance().
                                            validateSubscription(SectionFrontActivity.this,
                                                    StationsModel.getInstance().getSection())
                                            .addObserver((o, arg) -> {
                                                if ((boolean) arg){
                                                    mediaController.getTransportControls().playFromMediaId(urlToPlayImmediately, null);
                                                }
                                            });
                                } else {
                                    SectionHandler.NewsSection mediaSection = SectionHandler.getSection(
                                            AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());
                                    SubscriptionManager.getInstance().
                                            validateSubscription(SectionFrontActivity.this, mediaSection).addObserver((o, arg) -> {
                                        if ((boolean) arg) {
                                            mediaController.getTransportControls().playFromMediaId(urlToPlayImmediately, null);
                                        }
                                    });
                                }
                            }
                        }
                    }
                };
            }
            // Posted to the UI thread because autoStartLiveRadioPlayer calls this from a worker
            // thread. Any exception is logged, so a failed connect leaves playback unstarted.
            runOnUiThread(() -> mMediaBrowserHelper.onStart());

        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Returns true when the mini audio player is not yet in the hierarchy, meaning inflation was
     * requested. The inflation itself is posted, so the view may not exist when this returns; on
     * true, sendPlaybackRequest retries 800 ms later. Inflation sets the page container's bottom
     * margin to the player height, plus the scaled ticker height when a ticker is shown. Example:
     * a 60 px player and a ticker scaled to 80 px give 140 px.
     */
    public boolean createAudioPlayerUI() {
        if(findViewById(R.id.miniAudioPlayer) == null) {
            runOnUiThread(() -> {
                // A second call before the first post runs posts again. This stub check stops a
                // double inflate, because the inflated stub leaves the hierarchy.
                if(findViewById(R.id.miniAudioPlayerViewStub) != null) {
                    ViewStub stub = findViewById(R.id.miniAudioPlayerViewStub);
                    stub.inflate();
                    audioPlayerViewStubId = stub.getInflatedId();

                    View container = findViewById(R.id.sfHomePageFragmentContainer);
                    RelativeLayout.LayoutParams homePageFragContainerParams = (RelativeLayout
                            .LayoutParams) container.getLayoutParams();
                    homePageFragContainerParams.bottomMargin = getResources().
                            getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
                    container.setLayoutParams(homePageFragContainerParams);

                    // The ticker is lifted by the player height so both stay visible.
                    if(findViewById(R.id.tickerLayout) != null) {
                        View tickerLayout = findViewById(R.id.tickerLayout);
                        RelativeLayout.LayoutParams tickerParams = (RelativeLayout
                                .LayoutParams) tickerLayout.getLayoutParams();
                        tickerParams.bottomMargin = getResources().
                                getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);

                        tickerLayout.setLayoutParams(tickerParams);

                        String tickerData = AppConfig.getTicker();
                        if(tickerData != null && (!tickerData.isEmpty())) {
                            try {
                                JSONObject tickerJSON = new JSONObject(tickerData);
                                int height = tickerJSON.optInt("height");
                                homePageFragContainerParams.bottomMargin = homePageFragContainerParams
                                        .bottomMargin + Utils.scalePixels(this, height);
                                container.setLayoutParams(homePageFragContainerParams);
                            } catch (JSONException e) {
                                Log.w(getClass().getName(), e);
                            }

                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Inflates the ticker stub once and gives the list container a bottom margin of the configured
     * ticker height, scaled. It returns early when there is no ticker config, the ticker is
     * already inflated, or the stub is gone. An empty or non-JSON config still inflates the ticker
     * but leaves the margin as it was.
     */
    private void createTickerView(){

        if(AppConfig.getTicker() == null)
            return;

        if(findViewById(R.id.tickerLayout) != null)
            return;

        if(findViewById(R.id.tickerViewStub) == null)
            return;

        ViewStub stub = findViewById(R.id.tickerViewStub);

        stub.inflate();

        View listContainer = findViewById(R.id.sfListFragmentContainer);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();

        String ticker = AppConfig.getTicker();
        if(ticker != null && ticker.length() > 0) {

            try {
                JSONObject object = new JSONObject(ticker);

                int tickerHeight = object.optInt("height");
                layoutParams.bottomMargin = Utils.scalePixels(MFApp.getContext(), tickerHeight);
            }catch (JSONException e){

                e.printStackTrace();
            }
        }

        listContainer.setLayoutParams(layoutParams);

    }

    /**
     * The subscriber status is 1 when any of the three login flags is set, and 0 otherwise.
     */
    private void startAnalytics(){

        Thread t = new Thread("startAnalytics") {
            public void run() {
                Parsely.startTracking(getApplicationContext());
                AnalyticsManager.initAnalytics(SectionFrontActivity.this);
                AnalyticsManager.setUserSubscriberStatus((UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn()) ? 1 : 0);
            }
        };
        t.start();
    }

	/**
	 * Resumes the screen: builds or refreshes the content, updates alerts and weather, registers
	 * the receivers, replays a pending download notice, and checks for a pending app update.
	 */
	@Override
	public void onResume() {

		isSettingsPageOpen = isSettingsPageOpen();

		super.onResume();

        // With nothing in the list container, the strip video is the visible content, so it is
        // resumed.
        if(sfListFragmentContainer != null && sfListFragmentContainer.getChildCount()  == 0) {
            if (videoPlayerStripFragment != null && videoPlayerStripFragment.isVisible()) {
                videoPlayerStripFragment.resumeVideo(false);
            }
        }

        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        // Cold path, taken when there is no current section and none of the page fragments exist,
        // or when setupUI has not run yet. Sections, alert bars and the alert table are set up,
        // the content model is cleared, and initActivity runs. A failed section init shows a toast
        // and returns before any receiver below is registered.
        if((section == null && myHomeSectionFragment == null && homePageFragment == null && videoChatFragment == null) || sfListFragmentContainer == null){

            try {
                if (!SectionHandler.initSections(this, null)) {
                    showToast("Something went wrong. Cannot load news. Please try again later");
                    return;
                }
            }catch (Exception e){
                Log.w(getClass().getName(), e);
                showToast("Something went wrong. Cannot load news. Please try again later");
                return;
            }

            AlertBar.createAlertBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
            // My Home can show alerts itself; the separate alert table is set up, updated, paused
            // and destroyed only when it does not.
            if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
                AlertTable.getInstance(this, R.id.alertTableListLayout);
            }

            SectionContentModel.getInstance().destroy();

            initActivity();

        }else{

            // Warm path: section config is refreshed on a worker thread while the current section
            // is checked for staleness.
            Thread refreshSectionsThread = new Thread("RefreshAppConfig-WarmStart") {
                public void run() {
                    NetworkHelper.getSections(SectionFrontActivity.this, false); // refresh site sections
                }
            };
            refreshSectionsThread.start();

            Fragment f = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
            //skip if settings page fragment is visible or section is null
            if((f == null || !f.isVisible()) && section != null) {

                try {
                    // Timeline freshness is kept in UserPrefs; other sections use the section
                    // table's last update time.
                    long lastUpdated = section.mSectionType == SectionType.TIMELINE.code ? UserPrefs.getTimelineLastUpdated() : SectionTable.getInstance().getLastUpdated(section.mSectionId);
                    if (Utils.isUpdateNeeded(lastUpdated)) {

                        // Stale sections are reloaded with force, except in weather apps and for
                        // the two weather section types.
                        if(!Utils.isWeatherApp() && section.mSectionType != SectionType.BARON_WEATHER.code && section.mSectionType != SectionType.NATIVE_WEATHER.code)
                            SectionHandler.reloadCurrentSection(true);

                    }

                    // Radar and forecast weather fragments are rebuilt on every warm resume.
                    if(section.mSectionType == SectionType.BARON_WEATHER.code &&
                            (section.mLabel.equalsIgnoreCase("Interactive Radar") || section.mLabel.equalsIgnoreCase("Current Conditions & Forecast"))){
                        displayBaronFragment(section);
                    }

                }catch (Exception e){
                   Log.w(getClass().getName(), e);
                }
            }

        }

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);

        // The header weather widget is refreshed only while My Home is the visible page.
        if(!Utils.isWeatherApp() && findViewById(R.id.sfHomePageFragmentContainer).getVisibility() == View.VISIBLE && f instanceof MyHomeFragment) {
            Weather.INSTANCE.setWeather(this, R.id.weatherLayout, false);
        }

        AlertBar.update();
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.update();
        }

        MFApp.onResumeDefaultActivity();

        // Registered on every resume and unregistered in onPause, which keeps the pair balanced;
        // with RECEIVER_NOT_EXPORTED, other apps cannot reach it.
        IntentFilter intentFilter = new IntentFilter(NOTIFY_DOWNLOAD_COMPLETE);
        ContextCompat.registerReceiver(this, audioDownloadBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        //In case alarm is on, register for alarm broadcast
        if(getResources().getBoolean(R.bool.enableAlarm)) {
            if(alarmBroadcastReceiver == null) { //register only once

                alarmBroadcastReceiver = new AlarmBroadcastReceiver();
                IntentFilter alarmIntentFilter = new IntentFilter(ALARM_FOREGROUND_PLAY);
                alarmIntentFilter.addAction(ALARM_FOREGROUND_STOP);
                ContextCompat.registerReceiver(this, alarmBroadcastReceiver, alarmIntentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        //Display toast on completion of downloading non-active audio downloads
        if(refreshAudioDownloadStatus){
            Intent intent = new Intent();
            intent.putExtra("toastMsg","Download Complete");
            intent.setAction(NOTIFY_DOWNLOAD_COMPLETE);
            // Delivered to the receiver registered just above, which reloads an audio list and
            // shows the toast.
            MFApp.getContext().sendBroadcast(intent);
            refreshAudioDownloadStatus = false;
        }

        if(mAppUpdater == null)
            mAppUpdater = new AppUpdateHelper();

        // Asks AppUpdateHelper about a pending update, using the root container for any message.
        mAppUpdater.checkIfAppUpdateIsPending(this, findViewById(R.id.section_front_container));

    }

    @Override
    public void onPause() {

        Log.d("", "SectionFrontActivity::onPause()");

        AlertBar.pause();
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.pause();
        }

        MFApp.onPauseDefaultActivity();

        try{

            // unregisterReceiver throws when the receiver is not registered, for example after
            // onResume returned early on a failed section init, so the call is wrapped and the
            // error logged.
            if(audioDownloadBroadcastReceiver != null)
                unregisterReceiver(audioDownloadBroadcastReceiver);
        }catch (Exception e){
           Log.w(getClass().getName(), e);
        }

        super.onPause();

    }

    @Override
    protected void onStop() {
        if(videoPlayerStripFragment != null)
            videoPlayerStripFragment.setPauseDueToChildFragmentTransaction(true);

        super.onStop();
    }

    /**
     * Releases what onCreate and onResume set up: analytics tracking, the alarm receiver, the
     * media browser, the strip reference, the update listener and the live TV state.
     */
    @Override
    protected void onDestroy() {

        Log.e("MFDEBUG", "SectionFrontActivity::onDestroy()");

        Parsely.stopTracking(this);

        MFApp.onDestroyDefaultActivity();

        // Guarded by the same flag as the registration. The finally block nulls the field, so a
        // later onResume could register a fresh receiver.
        if(getResources().getBoolean(R.bool.enableAlarm)) {

            if (alarmBroadcastReceiver != null) {
                //unregister alarm broadcast receiver
                try {

                    unregisterReceiver(alarmBroadcastReceiver);
                } catch (Exception e) {
                    Log.w(getClass().getName(), e);

                } finally {
                    alarmBroadcastReceiver = null;
                }
            }
        }

        //request media browser helper to stop streaming
        if(mMediaBrowserHelper != null){
            // Disconnects from AudioService; the next prepareMediaBrowser call builds a new
            // helper.
            mMediaBrowserHelper.onStop();
            mMediaBrowserHelper = null;
        }

        videoPlayerStripFragment = null;

        // AppUpdateHelper.checkForUpdate registered this activity on Play's one update manager.
        AppUpdateManagerFactory.create(this).unregisterListener(this);

        LiveTVSection.destroy();

        ((MFApp)getApplication()).lastOpenedURLHashMap.clear();

		super.onDestroy();
	}

    @Override
    public void finish() {

        Log.e("MFDEBUG", "SectionFrontActivity::finish()");

        sendBroadcast(new Intent(VideoPlayerPiPActivity.STOP_PIP_MODE));

        //stop audio when this activity is about to close
        stopService(new Intent(SectionFrontActivity.this, AudioService.class));

        AlertBar.destroy();
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.destroy();
        }

        homePageFragment = null;
        sectionFrontFragment = null;
        videoChatFragment = null;

        SectionContentModel.getInstance().destroy();
        super.finish();
    }

    /**
     * Routes the current intent to a screen; called from onResume's cold path and from onNewIntent
     * for intents that are not player notifications. The UI and section listener are set up before
     * any section loads. The extras are stripped at the end, so a later call with the same intent
     * does not repeat the push handling. Any exception is logged and leaves the screen as far as
     * it got.
     */
    private void initActivity() {
        Log.d("", "SectionFrontActivity::initActivity()");

        try {
            String pushToken = UserPrefs.getPushToken();
            // With a push token and a BlueconicManager instance, the token is stored as a property
            // and a package-restricted ADD_ALIAS_BC_ID broadcast is sent.
            if (!TextUtils.isEmpty(pushToken) && BlueconicManager.getInstance() != null) {
                Blueconic.setProperty(this, "braze_android_token", pushToken);
                Intent addAliasIntent = new Intent(MFApp.getContext().getPackageName() + ".ADD_ALIAS_BC_ID");
                addAliasIntent.setPackage(MFApp.getContext().getPackageName());
                MFApp.getContext().sendBroadcast(addAliasIntent);
            }
        } catch (Exception e) {
            // A failure while sending the token is only logged; the UI and sections are still set
            // up below.
            Log.w(getClass().getName(), e);
        }

        long lastOpenSectionId = 0;
        try {
            lastOpenSectionId = UserPrefs.getLastOpenSectionId();
            // Sections are only initialized here when a previously opened section was stored
            if (lastOpenSectionId > 0) {
                // Cleared at once, so a stored id is used for one launch only.
                UserPrefs.setLastOpenSectionId(0);

                if (SectionHandler.initSections(this, null)) {
                    // With the UseCustomTabs remote flag, the known web, help and policy URLs are
                    // registered through addFutureUrls and addFutureUrl.
                    if (RemoteConfig.getBoolean("UseCustomTabs")) {
                        addFutureUrls(SectionHandler.getAllWebkitUrls());
                        addFutureUrl(AppConfig.getFaqUrl());
                        addFutureUrl(AppConfig.getLoginHelpUrl());
                        addFutureUrl(AppConfig.getForgotPasswordUrl());
                        addFutureUrl(AppConfig.getPrivacyPolicyUrl());
                        addFutureUrl(AppConfig.getTermsConditionsUrl());
                    }
                } else {
                    showToast("Something went wrong. Cannot load news. Please try again later");
                    return;
                }
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }

        try {
            setupUI();

            // Registered before any section loads below, so those loads reach onSectionChanged.
            SectionHandler.setOnSectionChangeListener(this);
            minimizeAudioPlayer();

            Intent intent = getIntent();

            int pushType = intent.getIntExtra("PushType", 0);
            boolean launchAudioPlayer = intent.getBooleanExtra("AudioPlayer", false);
            boolean launchedFromRadioAlarm = intent.getBooleanExtra("RadioAlarm", false);
            // SplashScreen and the push receiver pass the id as an int.
            long sectionId = intent.getLongExtra("SectionId", intent.getIntExtra("SectionId", 0));
            SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);

            // When no section matches the SectionId extra, the else at the end shows My Home in
            // non-weather apps; weather apps stay as they are.
            if (section != null) {
                // An AudioPlayer launch counts as a push launch for routing.
                boolean fromPushNotification = launchAudioPlayer ||
                        intent.getBooleanExtra("PushNotification", false);

                PushMessageHandler.logPushOpenedEvent(this, intent);

                // AppLaunchPush is logged for type 5 pushes except live-audio sections, whose
                // branch below logs AudioPlayed and AppLaunchDeepLink instead.
                if (fromPushNotification && pushType == 5 && section.mSectionType != SectionType.LIVEAUDIO.code) {
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AppLaunchPush")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                            .build());
                }

                // Alarm launch: shows the alarm sheet, clears the content model, then restores the
                // last opened section or loads and logs the default one.
                if (launchedFromRadioAlarm) {
                    AlarmBottomDialog alarmBottomSheet = new AlarmBottomDialog();
                    alarmBottomSheet.show(getSupportFragmentManager(), "bottomSheet");

                    SectionContentModel.getInstance().destroy();

                    if (lastOpenSectionId > 0) SectionHandler.setCurrentSection(lastOpenSectionId);
                    else {
                        SectionHandler.NewsSection defaultSection = SectionHandler.getDefaultSection(true);
                        if (defaultSection != null) {
                            logFBOpenEvent(defaultSection);
                            SectionHandler.loadDefaultSection(false);
                        }
                    }
                } else if (fromPushNotification && sectionId > 0 && section != null) {
                    SectionContentModel.getInstance().destroy();
                    // ISAY pushes show the home page when one exists, and otherwise the last
                    // opened or default section.
                    if (section.mSectionType == SectionType.ISAY.code) {
                        if (SectionHandler.canShowHomePage()) showHomePage();
                        else {
                            if (lastOpenSectionId > 0) SectionHandler.setCurrentSection(lastOpenSectionId);
                            else {
                                SectionHandler.loadDefaultSection(false);
                                logFBOpenEvent(SectionHandler.getDefaultSection(true));
                            }
                        }
                    }

                    // Player-notification launches: type 14 and live-audio sections load the
                    // default section, then the player UI is built and the browser reconnected
                    // without a URL.
                    if (launchAudioPlayer) {
                        if (section.mSectionType == 14 ||
                                section.mSectionType == SectionType.LIVEAUDIO.code)
                            SectionHandler.loadDefaultSection(false);
                        createAudioPlayerUI();
                        prepareMediaBrowser(null);
                    } else if (pushType == 6) {
                        String audioUrl = intent.getStringExtra("AudioUrl");
                        if (!TextUtils.isEmpty(audioUrl)) {
                            ContentTable.ContentItem contentItem = ContentTable.getInstance()
                                    .findStoryContentByUrl(audioUrl, sectionId);
                            if (contentItem != null) {
                                String mediaUrl = null;
                                if (contentItem.getMediaCount() > 0) {
                                    try {
                                        JSONArray mediaArray = new JSONArray(contentItem.getMediaList());
                                        if (mediaArray.length() > 0 && !mediaArray.isNull(0))
                                            mediaUrl = mediaArray.getJSONObject(0).optString("media");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else mediaUrl = contentItem.getUri();

                                AudioLibrary.getInstance().clear();
                                AudioLibrary.getInstance().addAudioItem(section, contentItem);

                                createAudioPlayerUI();

                                if (mMediaBrowserHelper == null || mediaUrl == null)
                                    prepareMediaBrowser(audioUrl, sectionId);
                                else {
                                    addAudioLibraryItemsToPlayQueue();
                                    sendPlaybackRequest(mediaUrl, true);
                                }
                                launchedFromAudioPushNotification = true;
                            }

                            logFBAudioPlayedEvent(audioUrl, intent.getStringExtra(
                                    "PushTitle"), section);
                            logDeepLinkEvent(audioUrl);

                            SectionContentModel.getInstance().destroy();
                        }
                    } else if (pushType == 5 &&
                            section.mSectionType == SectionType.LIVEAUDIO.code) {
                        // Type 5 with a live-audio section plays the section's own URL, with
                        // shouldStartPlayback false when a browser already exists.
                        String audioUrl = section.mUrl;
                        if (!TextUtils.isEmpty(audioUrl)) {
                            AudioLibrary.getInstance().clear();
                            AudioLibrary.getInstance().addLiveAudioSection(section);

                            createAudioPlayerUI();

                            if (mMediaBrowserHelper == null) prepareMediaBrowser(audioUrl, sectionId);
                            else {
                                addAudioLibraryItemsToPlayQueue();
                                sendPlaybackRequest(audioUrl, false, false);
                            }
                            launchedFromAudioPushNotification = true;

                            logFBAudioPlayedEvent(audioUrl, intent.getStringExtra(
                                    "PushTitle"), section);
                            logDeepLinkEvent(audioUrl);

                            SectionContentModel.getInstance().destroy();
                        }
                    } else if (pushType == 7) {
                        String audioUrl = intent.getStringExtra("AudioUrl");
                        if (!TextUtils.isEmpty(audioUrl)) {
                            String stationId = intent.getStringExtra("StationId");
                            boolean disableAds = intent.getBooleanExtra("NoPreroll", false);

                            if (StationsModel.getInstance() != null) {
                                Station station = StationsModel.getInstance().getStation(stationId);
                                if (station != null) {
                                    AudioLibrary.getInstance().clear();
                                    AudioLibrary.getInstance().addAudioItem(station, disableAds);

                                    createAudioPlayerUI();

                                    if (mMediaBrowserHelper == null) prepareMediaBrowser(audioUrl, sectionId);
                                    else {
                                        addAudioLibraryItemsToPlayQueue();
                                        sendPlaybackRequest(audioUrl, false, false);
                                    }
                                    launchedFromAudioPushNotification = true;

                                    logFBAudioPlayedEvent(audioUrl, intent.getStringExtra(
                                            "PushTitle"), section);
                                    logDeepLinkEvent(audioUrl);
                                }
                            }

                            SectionContentModel.getInstance().destroy();
                        }
                    }

                    // Next comes the visible section. For pushes other than type 7 and sections
                    // other than type 14, a video section first loads the default section. After
                    // that, a type 5 live-audio push loads the default section. Every other case
                    // loads the pushed section and, 300 ms later, hides the mini player and marks
                    // the current tab again. Type 7 and type 14 cases load the default section.
                    if (pushType != 7 &&
                            section.mSectionType != 14) {
                        if (section.mSectionType == SectionType.VIDEO.code)
                            SectionHandler.loadDefaultSection(false);
                        if (pushType == 5 &&
                                section.mSectionType == SectionType.LIVEAUDIO.code)
                            SectionHandler.loadDefaultSection(false);
                        else {
                            SectionSelectorFragment.loadSection(section, this);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                setMiniPlayerVisibility(View.GONE, 0);
                                markTabAsSelected(getCurrentNavIndex());
                            }, 300L);
                        }
                    } else SectionHandler.loadDefaultSection(false);
                } else if(AudioPlayerViewModel.getInstance().getCurrentMediaMetadata() != null) {
                    // Audio still known to the view model: the player UI is rebuilt and
                    // reconnected to the now-playing URL, then the last opened or default section
                    // is shown.
                    createAudioPlayerUI();
                    String mediaUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                    prepareMediaBrowser(mediaUrl);
                    if ( lastOpenSectionId > 0) SectionHandler.setCurrentSection(lastOpenSectionId);
                    else {
                        logFBOpenEvent(SectionHandler.getDefaultSection(true));
                        SectionHandler.loadDefaultSection(false);
                    }
                } else if (SectionHandler.canShowHomePage()) showHomePage();
                else if ( lastOpenSectionId > 0) SectionHandler.setCurrentSection(lastOpenSectionId);
                else {
                    // Last fallback after the home page and the last opened section: the default
                    // section, plus the mini video player.
                    logFBOpenEvent(SectionHandler.getDefaultSection(true));
                    SectionHandler.loadDefaultSection(false);
                    runOnUiThread(this::createMiniVideoPlayer);
                }
            } else if (!Utils.isWeatherApp()) showMyHomeFragment();

            clearLaunchIntent(intent);
            setUpTabBarUi();
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Logs a section-open event; a null section logs nothing.
     */
    private void logFBOpenEvent(SectionHandler.NewsSection section) {
        if (section != null) FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed")
                .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                .add("method", "Open")
                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                .build());
    }

    /**
     * section must be non-null; every caller passes the section already resolved from the intent.
     */
    private void logFBAudioPlayedEvent(String audioUrl, String title,
                                        SectionHandler.NewsSection section) {
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AudioPlayed")
                .add(FBAnalytics.Param.CONTENT_URL, audioUrl)
                .add(FBAnalytics.Param.VIDEO_TITLE, title)
                .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, audioUrl)
                .add("method", "Push")
                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                .add(FBAnalytics.Param.PLATFORM,
                        getResources().getString(R.string.platform))
                .build());
    }

    private void logDeepLinkEvent(String url) {
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AppLaunchDeepLink")
                .add(FBAnalytics.Param.CONTENT_URL, url)
                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                .add(FBAnalytics.Param.PLATFORM,
                        getResources().getString(R.string.platform))
                .build());
    }

    /**
     * Lighter path for player notification intents. It collapses the player sheet and shows My
     * Home or the home page for type 14 and live-audio sections; any other section is loaded only
     * when it differs from the current one. SectionId is read only as a long extra, and the extras
     * are kept.
     */
    private void initActivityForNewIntentPlayerNotification() {
        Log.d("", getClass().getSimpleName() + "::initActivityForNewIntentPlayerNotification()");

        Intent intent = getIntent();

        long sectionId = intent.getLongExtra("SectionId", 0L);
        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
        if (section != null) {
            minimizeAudioPlayer();
            if (section.mSectionType == 14 || section.mSectionType == SectionType.LIVEAUDIO.code) {
                if (MyHomeSectionModel.getInstance() != null) showMyHomeFragment();
                else if (SectionHandler.canShowHomePage()) showHomePage();
            } else {
                SectionHandler.NewsSection curSection = SectionContentModel.getInstance()
                        .getSection();
                if (curSection == null || !curSection.equals(section))
                    SectionHandler.loadSection(section, true);
            }
        }
    }

    /**
     * Collapses the audio sheet only when it exists and is expanded.
     */
    private void minimizeAudioPlayer() {
        AudioPlayerBottomSheetFragment fragment = (AudioPlayerBottomSheetFragment)
                getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        if (fragment != null && fragment.isExpanded()) fragment.collapse();
    }

    /**
     * Removes each extra by key, so onResume's cold path, which runs initActivity on the same
     * intent, cannot replay the push. getExtras returns a copy, so removing keys while iterating
     * it is allowed.
     */
    private void clearLaunchIntent(Intent intent) {
        if (intent.getExtras() != null)
            for (String key : intent.getExtras().keySet()) intent.removeExtra(key);
    }

    /**
     * This does nothing unless a type-18 section exists. The fragment is created only once; later
     * calls reuse it, putting it back in its container when another fragment took its place.
     */
    private void showHomePage() {
        SectionHandler.NewsSection homeSection =
                SectionHandler.findSectionByType(SectionType.HOME_PAGE.code);
        if (homeSection != null) {
            // clearSectionFrontFragments removes list and settings fragments but keeps the page
            // fragments and players.
            clearSectionFrontFragments();

            SectionHandler.setCurrentSection(homeSection.mSectionId);
            SectionContentModel.getInstance().setData(homeSection, null, 0);

            TextView tv = findViewById(R.id.sectionName);
            tv.setText(SectionHandler.getHomePageTitle());
            try {
                if (header != null) header.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
            // A list section may have hidden the container, and My Home taken its place in it.
            findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.VISIBLE);

            if (homePageFragment == null)
                homePageFragment = new HomePageFragment();
            // Committed only when another fragment holds the container, so repeated calls do not
            // replay the page or its animation.
            if (getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer) != homePageFragment) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left,R.anim.slide_middle_to_right)
                        .replace(R.id.sfHomePageFragmentContainer, homePageFragment)
                        .commitNow();
            }
        }
    }

    /**
     * Shows My Home in the page container, or loads the default section when no MY_HOME section
     * exists. The fragment is added once, and later calls replace the container with the same
     * instance. Both branches mark the first tab and update the audio stub for the current tab.
     * With a non-empty tab list, the first tab is also logged as viewed.
     */
    void showMyHomeFragment() {
        SectionHandler.NewsSection homeSection =
                SectionHandler.findSectionByType(SectionType.MY_HOME.code);
        if (homeSection != null) {
            findViewById(R.id.sfListFragmentContainer).setVisibility(View.GONE);
            findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.VISIBLE);

            // The strip is shown again only when it was created; setMiniPlayerVisibility still
            // hides it if the page container is hidden.
            if (videoPlayerStripFragment != null) setMiniPlayerVisibility(View.VISIBLE, 0);
            clearSectionFrontFragments();

            setHeaderButtons();
            setHeaderAppIcon();
            findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
            SectionHandler.setCurrentSection(homeSection.mSectionId);
            SectionContentModel.getInstance().setData(homeSection, null, 0);

            if (myHomeSectionFragment == null) {
                myHomeSectionFragment = new MyHomeFragment();
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left,R.anim.slide_middle_to_right)
                        .add(R.id.sfHomePageFragmentContainer, myHomeSectionFragment)
                        .commitNow();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left,R.anim.slide_middle_to_right)
                        .replace(R.id.sfHomePageFragmentContainer, myHomeSectionFragment)
                        .commitNow();
            }
            TextView tv = findViewById(R.id.sectionName);
            tv.setText(homeSection.mLabel);

            try {
                if (header != null) showHeader(false);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
            // Resets the selector's open group and the stored scroll position.
            SectionSelectorFragment.lastOpenedGroupIndex = -1;
            UserPrefs.setScrollPosition(0);
            markTabAsSelected(Constants.FIRST_TAB);
        } else {
            SectionHandler.loadDefaultSection(true);
            markTabAsSelected(Constants.FIRST_TAB);
        }
        showAudioPlayerViewStub(getCurrentNavIndex());

        if (tabBarDataList!=null && !tabBarDataList.isEmpty()) {
            logTabViewedEvent(tabBarDataList.get(Constants.FIRST_TAB).getTitle());
        }
    }

    /**
     * Once the mini audio player exists, it is shown only on the first tab, with its height
     * reserved at the bottom of the list container. On other tabs it is hidden and the margin is
     * set to 0. Example: with a 60 px player, the first tab gives a 60 px margin and the second
     * gives 0.
     */
    private void showAudioPlayerViewStub(int itemId) {
        if (audioPlayerViewStubId != 0) {
            View listFragmentContainer = findViewById(R.id.sfListFragmentContainer);

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)listFragmentContainer.getLayoutParams();

            if (itemId != Constants.FIRST_TAB) {
                findViewById(audioPlayerViewStubId).setVisibility(View.GONE);
                layoutParams.bottomMargin = 0;
            } else {
                findViewById(audioPlayerViewStubId).setVisibility(View.VISIBLE);
                layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
            }

            listFragmentContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows the list container for a section and asks SectionHandler to load it; -1 does nothing.
     * The spinner appears only before the first list fragment exists. On the first tab the header
     * shows the app icon and weather widget; on other tabs it shows the section buttons.
     * requireNonNull throws when the id matches no section.
     */
    public void openListFragment(long sectionId) {
        if (sectionId != -1L) {
            if (sectionFrontFragment == null)
                findViewById(R.id.localSpinner).setVisibility(View.VISIBLE);
            showHeader();
            if(getCurrentNavIndex() == Constants.FIRST_TAB) {
                setHeaderAppIcon();
                findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.baron_layout).setVisibility(View.GONE);
            }
            else {
                setHeaderButtons();
            }
            findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.GONE);
            findViewById(R.id.sfListFragmentContainer).setVisibility(View.VISIBLE);
            // Any settings page over the list is closed first.
            SettingsPageFragment.closeSettingsPageFragment(this);
            SectionHandler.loadSection(Objects.requireNonNull(
                    SectionHandler.getSection(sectionId)), false);
        }
    }

    /**
     * Hides the home-only header widgets for section pages. Weather apps hide the SF icon, bell
     * and weather row; other apps hide the icon, bell, weather widget, weather row and paper name.
     * Last, the icon variant chosen by useCustomSFLayout is hidden, the same one setHeaderAppIcon
     * shows.
     */
    public void setHeaderButtons() {
        if (Utils.isWeatherApp()){
            findViewById(R.id.appIconSf).setVisibility(View.GONE);
            findViewById(R.id.bell_icon).setVisibility(View.GONE);
            findViewById(R.id.baron_layout).setVisibility(View.GONE);
        }else{
            findViewById(R.id.appIcon).setVisibility(View.GONE);
            findViewById(R.id.bell_icon).setVisibility(View.GONE);
            findViewById(R.id.weatherLayout).setVisibility(View.GONE);
            findViewById(R.id.baron_layout).setVisibility(View.GONE);
            findViewById(R.id.textPaperName).setVisibility(View.GONE);
        }
        if (getResources().getBoolean(R.bool.useCustomSFLayout)){
            findViewById(R.id.appIconSf).setVisibility(View.GONE);
        }else{
            findViewById(R.id.appIcon).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the app icon variant chosen by useCustomSFLayout, undoing the last step of
     * setHeaderButtons.
     */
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


    /**
     * Menu action. With a web page or list fragment showing, the current tab runs again by type
     * and the web page is removed. With settings, saved stories or search in fragment_container
     * and no notification, About or privacy child open, the menu tab runs again and any other tab
     * shows My Home. If a child is open, the children are removed and settings reopens. Anything
     * else shows My Home.
     */
    public void openMenuFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.sfListFragmentContainer);
        Fragment webkitFragment = fragmentManager.findFragmentById(R.id.sfHomePageFragmentContainer);

        boolean isWebkitLoaded = webkitFragment instanceof WebkitFragment;

        if (isWebkitLoaded || (fragment instanceof SectionFrontFragment))
        {
            loadTabByType(tabBarDataList.get(currentNavIndex).getType(), currentNavIndex);
            if (isWebkitLoaded)
            {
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

                if ((fragmentNotificationSettings == null &&
                     fragmentAboutPage == null &&
                     fragmentPrivacySettings == null))
                {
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

    /**
     * Finds the header and list container and wires the header, background, icons, floating button
     * and ticker. initActivity runs it on each call, and setOnHierarchyChangeListener replaces the
     * earlier listener each time.
     */
    private void setupUI()
    {
        try
        {
            header = findViewById(R.id.headerLayout);
            sfListFragmentContainer = findViewById(R.id.sfListFragmentContainer);

            // A view added to the list container covers the page behind it, so My Home, the strip
            // video and video chat are paused.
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
                    // Checked 200 ms later, so a replace, which removes a view and then adds one,
                    // finds the container non-empty and skips the fallback. When it is empty, the
                    // page behind is restored: the home page if available, My Home as it is, or
                    // video chat, reloaded and back in full screen if it was. With none of these,
                    // the first tab finishes the activity. Then the strip is recreated when absent
                    // or hidden, or its video resumed when no mini audio player was inflated.
                    sfListFragmentContainer.postDelayed(() ->
                    {
                        if (sfListFragmentContainer.getChildCount() == 0)
                        {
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
                                // Nothing to fall back to: on the first tab the screen closes, and
                                // on other tabs the empty container stays.
                                if (currentNavIndex == Constants.FIRST_TAB)
                                {
                                    finish();
                                    return;
                                }
                            }

                            if (videoPlayerStripFragment == null ||
                                !videoPlayerStripFragment.isVisible())
                            {
                                recreateMiniVideoPlayer();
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

            // Weather apps hide the weather widget and icon layout. Other apps show them, hide the
            // bell, and send weather widget taps to onClick.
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

            // Weather apps always use the SF icon variant; both icons send taps to onClick's logo
            // branch.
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

            // The timeline settings button is optional in the layout; when present it is tinted
            // with the app color and given a 2 px stroke in that color.
            final ImageView timelineSettingsImageView = findViewById(R.id.timeline_settings);
            if(timelineSettingsImageView != null)
            {
                UIUtils.setAppColor(timelineSettingsImageView);
                final GradientDrawable bg = (GradientDrawable) timelineSettingsImageView.getBackground();
                bg.setStroke(2, AppConfig.getAppColorScheme());
            }
            UIUtils.setAppColor(findViewById(android.R.id.progress));

            // Created after the header is wired; createTickerView also sets the list container's
            // bottom margin.
            createFloatingSubmitButton();
            createTickerView();
        }
        catch (Exception e)
        {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * True when no list container exists yet, and false when more than one view sits in it.
     * Otherwise it is true only when nothing can show behind the list: no home page, My Home or
     * video chat, and not a weather app. Example: one child with a home page section gives false;
     * one child with none of these gives true.
     */
    public boolean shouldFinishAppOnBackPress()
    {
        if(sfListFragmentContainer == null)
        {
            return true;
        }
        boolean hasPageToFallBackTo = homePageFragment != null || SectionHandler.canShowHomePage() ||
                                              myHomeSectionFragment != null || MyHomeSectionModel.getInstance() != null ||
                                              videoChatFragment != null || Utils.isWeatherApp();

        if (sfListFragmentContainer.getChildCount() > 1)
        {
            return false;
        }
        return !hasPageToFallBackTo;
    }

    /**
     * True while any view sits in the list container; enterFullScreen refuses full screen then.
     */
    public boolean isSectionFrontLoaded()
    {
        return sfListFragmentContainer != null && sfListFragmentContainer.getChildCount() > 0;
    }

    /**
     * Returns true only while push is still unconfigured, meaning it took over the first-run
     * chain; an empty pushSystem string skips everything. Once push is configured but the
     * first-time flag is still 0, topics, push, sound and vibration are switched on and false is
     * returned. Errors are logged and also return false.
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
                    // Android 13 and later need the runtime POST_NOTIFICATIONS permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    {
                        // Check if disabled
                        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED)
                        {
                            // The answer arrives in onRequestPermissionsResult. Meanwhile the
                            // chain carries on with CCPA or domain verification, the update check
                            // and the geofence setup.
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION);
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
                            // Already granted with sound setting 0: push is enabled here directly.
                            // With any other sound setting this branch does nothing more and still
                            // returns true.
                            if (UserPrefs.getWhizPushSoundEnabled() == 0)
                            {
                                UserPrefs.setWhizPushEnabledFirstTime(1);
                                if (!showCCPAMessageDialog())
                                {
                                    showDomainVerificationDialog();
                                }
                                mAppUpdater.checkForUpdate(SectionFrontActivity.this);

                                initGeofenceIfNeeded();

                                // Push systems other than 'fcm' also receive the enabled
                                // broadcast.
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
                        // Before Android 13 a consent dialog asks instead. Its close callback
                        // continues the chain, while the geofence setup runs right away.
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

                        initGeofenceIfNeeded();
                        dialogFragment.setCancelable(false);
                        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getName());
                    }

                    // Sets the analytics publication and brand whenever push was unconfigured.
                    FBAnalytics.setPublication(AppConfig.getPaperName());
                    FBAnalytics.setBrand(getResources().getString(R.string.platform));
                    return true;
                }
                else
                    if (isWhizPushEnabledFirstTime == 0)
                    {
                        // Configured earlier but never switched on for the first time: push is
                        // enabled here and false is returned, so the startup chain moves on to
                        // CCPA.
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
        return false;
    }


    /**
     * Returns false when offline. Shows the CCPA overlay when CCPA is not yet accepted and
     * isCCPADeviceInCA holds, adding it to the root container with commitNowAllowingStateLoss.
     * Both buttons remove the overlay and record acceptance; the 'click here' button also opens
     * the privacy settings page and logs an extra DNS event.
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
                        UserPrefs.setIsCCPAAccepted(true);
                        showDNSFragment();

                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());
                        WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");

                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay DNS").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform)).build());
                        WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay DNS");
                    }
                });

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
     * On Android 12 and later, shows the domain verification sheet once, when the fragment says
     * verification is needed; the shown flag is saved right after show. Closing the sheet sets the
     * push first-time flag and chains to CCPA and the update check. Returns false on every path.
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
                                                         showCCPAMessageDialog();
                                                         mAppUpdater.checkForUpdate(SectionFrontActivity.this);
                                                     });

            dialogFragment.setCancelable(false);
            dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getName());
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

    /**
     * Refused while a list view covers the page. Otherwise it keeps the view for exitFullScreen,
     * hides the header and, only in landscape, hides the status bar (through the insets controller
     * from Android 11, the FULLSCREEN flag before). isFullScreen is set even in portrait, so a
     * later turn to landscape hides the bar in onConfigurationChanged.
     */
    @Override
    public void enterFullScreen(View view)
    {
        if (isSectionFrontLoaded())
        {
            return;
        }

        Log.d("", getClass().getSimpleName() + "::enterFullScreen()");
        // hide decors and notification bar
        playerView = view;
        header.setVisibility(View.GONE);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            try
            {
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
     * Shows the status bar and header again, clears isFullScreen, and returns the view kept by
     * enterFullScreen, which is null if none was ever given.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MFApp", "SectionFrontActivity::onActivityResult()");
        // Request codes 102, 104, 105 and 106 are handled here; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 102: // Request code for rateUs dialog
                overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
                InAppReviewManager.requestReview(this);
                break;
            case 104: // Request code for location dialog
                // Only on RESULT_OK with a publication id set: stored and saved content are
                // deleted, the publication preferences reset, and the app restarted.
                if (resultCode == Activity.RESULT_OK && UserPrefs.getCurrentPubId() != -1) {
                    ContentTable.getInstance().deleteAllContent();
                    ContentTable.getInstance().deleteAllSavedContent();
                    // reset paper specific app preferences, i.e., pub-id specific preferences
                    UserPrefs.resetPubPrefs();
                    restartApp();
                }
                break;
            case 105: // Request code for in-app update
                // A successful or failed update clears the last check date; a cancel stores the
                // current time instead.
                if (resultCode == RESULT_OK) {
                    Utils.log("App updated successfully");
                    // Reset last app update check date
                    UserPrefs.setAppUpdateCheckedDate(0);
                } else if (resultCode == RESULT_CANCELED) {
                    Utils.log("App update cancelled by user");
                    UserPrefs.setAppUpdateCheckedDate(new Date().getTime());
                } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    Utils.log("App update failed");
                    // Reset last app update check date
                    UserPrefs.setAppUpdateCheckedDate(0);
                }
                break;

            case 106: // Request code for in-app mandatory update
                // Reset last app update check date
                UserPrefs.setAppUpdateCheckedDate(0);
                // A cancel offers to resume the update or exit; exit removes the task.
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
                    new AppUpdateHelper().checkForUpdate(SectionFrontActivity.this);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finishes, starts the launcher activity again and ends the process with System.exit(0), so
     * every in-memory singleton starts afresh. Errors are logged.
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
        // Applies the full-screen status bar state again after rotation: portrait shows the status
        // bar and landscape hides it.
        if (isFullScreen) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                try {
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
        // Tablets only. Video chat toggles its own full screen. List and timeline sections are
        // drawn again, with the audio list fragment swapped in when the first item is audio. Home
        // and My Home show the header again after 200 ms.
        if (section != null && !MFApp.isPhone()) {
            if (section.mSectionType == SectionType.VIDEO_CHAT.code && videoChatFragment != null && videoChatFragment.isVisible()) {
                videoChatFragment.toggleFullScreen();
            } else if (contentList != null &&
                    (section.mSectionType == SectionType.LIST.code || section.mSectionType == SectionType.TIMELINE.code)) {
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
            } else if (section.mSectionType == SectionType.HOME_PAGE.code || section.mSectionType == SectionType.MY_HOME.code)
                new Handler().postDelayed(this::showHeader, 200);
        }
        // The strip placeholder height depends on the screen height, so it is recomputed after
        // each change.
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
        // setIntent makes the new intent the one initActivity reads; player notification intents
        // take the lighter path that skips the full routing.
        setIntent(intent);
        if (intent.getBooleanExtra("AudioPlayer", false)) {
            initActivityForNewIntentPlayerNotification();
        } else {
            initActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Dispatches on request codes from this screen and from the web page in the tab area.
        switch (requestCode) {
            case REQUEST_CODE_NOTIFICATION:
                // Denied, or dismissed with empty results: push is turned off, while the sound and
                // vibration settings are set on.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    WhizFCMInterface.setPushEnabled(MFApp.getContext(), false);
                    FCMTopicManager.enablePush(false);
                    WhizFCMInterface.setSoundEnabled(MFApp.getContext(), true);
                    WhizFCMInterface.setVibrationEnabled(MFApp.getContext(), true);
                } else {
                    if (!getString(R.string.pushSystem).equals("fcm"))
                        Utils.sendPushEnabledBroadcast(true);
                    FCMTopicManager.initTopics();
                    WhizFCMInterface.setPushEnabled(this, true);
                    WhizFCMInterface.setSoundEnabled(this, true);
                    WhizFCMInterface.setVibrationEnabled(this, true);
                }
                break;
            // Request 109 starts tracking again when it is configured.
            case 109:
                if (Parsely.isParselyConfigured(this))
                    Parsely.startTracking(getApplicationContext());
                break;
            // Request 110: a grant shows the offline download message, and the result also goes to
            // the superclass.
            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(sfListFragmentContainer,
                            "You can now download your favorite shows for offline listening!",
                            Snackbar.LENGTH_LONG).show();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    showToast(getString(R.string.read_storage_permission_denied));
                break;
            // Request 112 comes from the geofence fine-location flow. On Android 10 and later, a
            // grant leads straight to the background request (code 113) when background location
            // is not held, logged as WHILE USING; with background held, geofencing starts and
            // ALWAYS is logged. Earlier versions start geofencing at once. The result also goes to
            // the weather library.
            case 112:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        boolean hasPermissions = checkBGLocationPermissionsV29(false);
                        if (hasPermissions) {
                            String geofenceURL = AppConfig.getGeofenceUrl();
                            if (!TextUtils.isEmpty(geofenceURL))
                                ((MFApp) getApplicationContext()).initGeofence(geofenceURL + Utils.getCurrentPubId() + "/");
                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                                    .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "ALWAYS")
                                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                                    .build());
                        } else
                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                                    .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "WHILE USING")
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
                    if (SybeMexLibraryInterface.getInstance() != null)
                        SybeMexLibraryInterface.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                } else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)
                        && (permissions.length > 0) && !permissions[0].equalsIgnoreCase(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // A fine-location denial increments the denial counter; from two denials on,
                    // showLocationPermissionDialog shows a snackbar instead of its dialog.
                    Log.d("MF", "Fine location permission denied!");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                            .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                            .build());

                    UserPrefs.setLPDeniedCounter(UserPrefs.getLPDeniedCounter() + 1);
                }
                break;
            // Request 113: a denial is logged and forwarded to the weather library; a grant starts
            // geofencing through initGeofenceIfNeeded.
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
            case 114:
            case 204:
            case 203: // asked by the web page in the tab area (WebkitFragment's camera, gallery and geolocation prompts)
                // Forwarded to whatever fragment holds the page container; nothing happens when it
                // is empty.
                Fragment webPage = getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);
                if (webPage != null)
                    webPage.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            // For other codes, fine or background location results, judged by the first
            // permission, also go to the weather library, and every result goes to the superclass.
            default:
                //Forward request to weather sdk only on fine/background location request
                if (permissions.length > 0 && (permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) || permissions[0].equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) && SybeMexLibraryInterface.getInstance() != null)
                    SybeMexLibraryInterface.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles taps on the header, alert, timeline, share and tagged list views that use this
     * activity as their click listener.
     */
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

        // A non-negative integer tag on any view but a share button routes the click to
        // handleClick and skips the view id dispatch below. A missing tag, or one that is not an
        // Integer, leaves actionId at -1; the cast failure is caught and logged.
        if (actionId >= 0 && view.getId() != R.id.share) {
            handleClick(actionId);
            return;
        }

        @IdRes int viewId;

        AudioPlayerBottomSheetFragment audioPlayerBottomSheetFragment =
                (AudioPlayerBottomSheetFragment) getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();

        viewId = view.getId();
        // Logo tap: My Home when it was created, else the home page, else the default section when
        // the current section is not a timeline and the app is not a weather app. The audio sheet
        // collapses before the last two. The tap is logged against the section that was current
        // before it.
        if (viewId == R.id.appIcon || viewId == R.id.appIconSf) {

            if (myHomeSectionFragment != null)
                showMyHomeFragment();
            else if (SectionHandler.canShowHomePage()) {
                if (audioPlayerBottomSheetFragment != null)
                    audioPlayerBottomSheetFragment.collapse();

                showHomePage();
            } else if (section != null &&
                    section.mSectionType != SectionType.TIMELINE.code &&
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
            // A tap on the section name scrolls the visible page to the top; list fragments scroll
            // only for list or timeline sections.
            if (homePageFragment != null && homePageFragment.isVisible())
                homePageFragment.scrollToTop();
            else if (myHomeSectionFragment != null && myHomeSectionFragment.isVisible())
                myHomeSectionFragment.scrollToTop();
            else if (sectionFrontFragment != null && sectionFrontFragment.isVisible()) {
                if (section.mSectionType == SectionType.LIST.code || section.mSectionType == SectionType.TIMELINE.code)
                    sectionFrontFragment.scrollToTop();
            } else if (audioSectionFrontFragment != null && audioSectionFrontFragment.isVisible()) {
                if (section.mSectionType == SectionType.LIST.code)
                    audioSectionFrontFragment.scrollToTop();
            }
        } else if (viewId == R.id.sectionSelector_button) {
            //Hide keyboard on section selector click while video chat is visible
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                if (videoChatFragment != null && videoChatFragment.isVisible())
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //hide keyboard
            }
            // Collapse mini player on section selector click
            if (audioPlayerBottomSheetFragment != null)
                audioPlayerBottomSheetFragment.collapse();

            // The one-argument settings opener, which passes no tab type and marks no tab.
            showSettingsFragment(false);
        } else if (viewId == R.id.radioSection) {

            // Expand mini player on Radio tap.
            if (audioPlayerBottomSheetFragment != null)
                audioPlayerBottomSheetFragment.expand();

            SectionHandler.loadRadioSection();
        } else if (viewId == R.id.weatherLayout) {
            // A weather tap pauses and hides the strip before the weather screen opens; errors
            // while logging or opening are caught together.
            if (videoPlayerStripFragment != null)
                videoPlayerStripFragment.pauseVideo();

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
                // The share button's tag holds the item's position in the current content list.
                // Type 5 shares as Video, type 3 as Audio, anything else as Photo; a position
                // outside the list throws and is logged.
                int itemPos = (int) view.getTag();
                if (itemPos >= 0) {
                    ContentTable.ContentItem item = contentList.get(itemPos);

                    String contentType = "Photo";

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
     * Sizes the dialog from the list container and passes the header's bottom edge; setupUI must
     * have run first.
     */
    private void showTimelineSettingsFragment() {
        TimelineSettingsFragment
                .newInstance(sfListFragmentContainer.getHeight(), sfListFragmentContainer.getWidth(), header.getBottom())
                .show(getSupportFragmentManager(), "TimelineSettingsFragment");
    }

    /**
     * One-argument variant used by the section selector button. Only openSettings is passed, and
     * unlike the three-argument version it neither shows the list container nor marks a tab.
     */
    public void showSettingsFragment(boolean openSettings) {
        Analytics.logEvent("Section Navigation", "Menu", null);
        WhizGoogleAnalytics.logEvent("Section Navigation", "Menu", "");
        Bundle args = new Bundle();
        args.putBoolean("openSettings", openSettings);
        try {
            Fragment existing = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
            if (existing != null)
                getSupportFragmentManager().beginTransaction().remove(Objects.requireNonNull(existing)).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SettingsPageFragment settingsFragment = new SettingsPageFragment();
        settingsFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .add(com.calvabex.mflib_common.R.id.sfListFragmentContainer, settingsFragment, "SETTINGS_PAGE_FRAGMENT")
                .commit();
        header.setVisibility(View.GONE);
        hideFloatingSubmitButton();
    }

    /**
     * Routes by the tapped item's type. Type 2 goes through the access checks in launchContent,
     * and so do types 3 and 5 when online; offline they show a toast. Anything else opens the
     * story viewer. A bad position is logged.
     */
    private void handleClick(int position) {
        try {
            int type = SectionContentModel.getInstance().getContentList().get(position).getType();
            if (type == 2) {
                launchContent(position);
            } else if (type == 3 || type == 5) {
                // videos need a network connection
                if (NetworkHelper.isNetworkConnected(this, false))
                    launchContent(position);
                else
                    showToast("Cannot connect to internet. Please try again later...");
            } else {
                showStory(position);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    private SectionHandler.NewsSection findSection(int position) {
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        // mixed sections take the section of the item itself
        if (section.mSectionType == SectionType.TIMELINE.code)
            return SectionHandler.getSection(SectionContentModel.getInstance().getContentList().get(position).getSectionID());
        return section;
    }

    /**
     * Type 2 opens the photo gallery under the item's own section on a timeline, otherwise under
     * the current section. Types 3 and 5 open VideoPlayerActivity with the section from
     * findSection.
     */
    private void showContent(int position) {
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        ContentTable.ContentItem item = contentList.get(position);
        if (item.getType() == 2) {
            SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
            PhotoViewerActivity.openPhotoGallery(this, section.mSectionType == SectionType.TIMELINE.code ? item.getSectionID() : section.mSectionId, item);
        } else if (item.getType() == 5 || item.getType() == 3) {
            SectionHandler.NewsSection section = findSection(position);
            VideoPlayerActivity.startActivity(this, 0, item, section);
        }
    }

    /**
     * A subscription status of 2 shows the content at once. Otherwise, with a paymeter and free
     * content remaining, either the paymeter dialog appears (dismissing it still shows the
     * content) or a free view is counted and the content shown. With none left, the dialog offers
     * login only and dismissing it shows nothing, or else the login page opens. Without a paymeter
     * the login page opens.
     */
    private void launchContent(int position) {
        if (Subscription.getStatus(this, SectionContentModel.getInstance().getContentList().get(position)) == 2) {
            showContent(position);
        } else if (PaymeterModel.getInstance().canUsePaymeter()) {
            if (PaymeterModel.getInstance().canUseFreeContent()) {
                if (PaymeterModel.getInstance().shallShowPaymeter()) {
                    new PayMeterDialogFragment().setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                        @Override
                        public void onLoginButtonClicked() {
                            showLoginPage();
                        }

                        @Override
                        public void onPaymeterDismissed() {
                            showContent(position);
                        }
                    }).showNow(getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                } else {
                    PaymeterModel.getInstance().incrementFreeContentUsedCount();
                    showContent(position);
                }
            } else if (PaymeterModel.getInstance().shallShowPaymeter()) {
                new PayMeterDialogFragment().setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                    @Override
                    public void onLoginButtonClicked() {
                        showLoginPage();
                    }

                    @Override
                    public void onPaymeterDismissed() {
                    }
                }).showNow(getSupportFragmentManager(), PayMeterDialogFragment.TAG);
            } else {
                showLoginPage();
            }
        } else {
            showLoginPage();
        }
    }

    /**
     * Uses request code 102, so returning from the story runs onActivityResult's rate-us branch.
     */
    private void showStory(int position) {
        StoryView.launchActivityForResult(this, SectionContentModel.getInstance().getSection(), position, 102);
        overridePendingTransition(com.calvabex.mflib_common.R.anim.slide_right_to_middle, com.calvabex.mflib_common.R.anim.slide_middle_to_left);
    }

    /**
     * Picks the login by the configured type: 'piano' runs the browser login and records analytics
     * on success, 'auth0' runs the Auth0 login, and anything else shows the login dialog. The
     * first two return without action when offline.
     */
    public void showLoginPage() {
        if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            if (!NetworkHelper.isNetworkConnected(this, true))
                return;
            MFFragmentActivity.leaveCalled = true;
            ((MFApp) getApplication()).doBrowserLogin(this, null, new BrowserLoginListener() {
                @Override
                public void onLoginSuccess() {
                    Blueconic.onLoginSuccess(SectionFrontActivity.this);
                    FBAnalytics.setLoggedInProperty(true);
                }
            });
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            if (!NetworkHelper.isNetworkConnected(this, true))
                return;
            MFFragmentActivity.leaveCalled = true;
            ((MFApp) getApplication()).doAuth0Login(this, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
        } else {
            new LoginDialogFragment().show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
        }
    }

    private void clearSectionFrontFragments() {
        // Each removal commits at once, allowing state loss; a failed removal is logged and the
        // loop goes on with the next fragment.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // keep the persistent fragments, remove everything else
            if (fragment instanceof MyHomeFragment || fragment instanceof TickerFragment
                    || fragment instanceof DiscoverStationsFragment || fragment instanceof LoginDialogFragment
                    || fragment instanceof ISayFragment || fragment instanceof VideoChatFragment
                    || fragment instanceof HomePageFragment || fragment instanceof VideoPlayerStripFragment
                    || fragment instanceof AlarmBottomDialog || fragment instanceof MiniAudioPlayerFragment
                    || fragment instanceof AudioPlayerBottomSheetFragment)
                continue;
            try {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
        }
    }

    /**
     * Starts a live stream picked in the UI, pausing the strip first. Without the audio sheet it
     * only builds the player UI. With a connected controller it rebuilds the library and queue
     * from favorite stations or live-audio sections and requests the section URL. In both cases
     * the section is then added to the library and the browser prepared with live autoplay forced.
     */
    public void onLiveAudioSectionSelected(SectionHandler.NewsSection section) {
        AudioPlayerBottomSheetFragment fragment = (AudioPlayerBottomSheetFragment) getSupportFragmentManager().findFragmentById(com.calvabex.mflib_common.R.id.common_audio_player_fragment_container);
        if (videoPlayerStripFragment != null)
            videoPlayerStripFragment.pauseVideo();
        if (fragment == null) {
            createAudioPlayerUI();
        } else if (mMediaController != null) {
            AudioLibrary.getInstance().clear();
            mMediaController.removeQueueItem(null);
            ArrayList<MediaMetadataCompat> liveAudioMetadata = getAudioMetaData();
            if (liveAudioMetadata != null) {
                for (MediaMetadataCompat item : liveAudioMetadata) {
                    AudioLibrary.getInstance().addAudioItem(item);
                    mMediaController.addQueueItem(item.getDescription());
                }
            }
            sendPlaybackRequest(section.mUrl, false);
        }
        AudioLibrary.getInstance().addLiveAudioSection(section);
        prepareMediaBrowser(section.mUrl, 0L, true);
    }

    /**
     * With null, finds the VIDEO_CHAT section and makes it current. The fragment is created once;
     * later calls only call its onResume directly. The header stays hidden in full screen, and the
     * strip is hidden; the second argument, View.VISIBLE, is the int 0 and serves as the delay.
     */
    private void loadVideoChatSection(SectionHandler.NewsSection videoSection) {
        clearSectionFrontFragments();
        if (videoSection == null) {
            videoSection = SectionHandler.findSectionByType(SectionType.VIDEO_CHAT.code);
            SectionHandler.setCurrentSection(videoSection);
        }
        if (videoSection != null) {
            SectionContentModel.getInstance().destroy();
            ((TextView) findViewById(com.calvabex.mflib_common.R.id.sectionName)).setText(videoSection.mLabel);
            try {
                if (header != null && !isFullScreen)
                    header.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
            if (videoChatFragment == null) {
                videoChatFragment = VideoChatFragment.newInstance(videoSection);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(com.calvabex.mflib_common.R.anim.slide_in_left, com.calvabex.mflib_common.R.anim.slide_middle_to_right)
                        .replace(com.calvabex.mflib_common.R.id.sfHomePageFragmentContainer, videoChatFragment)
                        .commit();
            } else
                videoChatFragment.onResume();
            if (videoPlayerStripFragment != null && playerFragmentContainer != null)
                setMiniPlayerVisibility(View.GONE, View.VISIBLE);
        }
    }

    /**
     * Reacts to a section change from SectionHandler: it updates the header, ads, weather and
     * analytics, then dispatches on the new section's type.
     */
    @Override
    public void onSectionChanged(SectionHandler.NewsSection section, boolean shouldForceReload) {
        Log.d("", getClass().getSimpleName() + "::onSectionChanged: " + section.mLabel);
        if (!Utils.isWeatherApp())
            showHeader();
        SectionHandler.NewsSection lastSection = SectionContentModel.getInstance().getSection();
        // The same section again is ignored unless it is a timeline, home, My Home or list section
        // and a reload is forced.
        if (lastSection != null && lastSection.mSectionId == section.mSectionId) {
            if ((lastSection.mSectionType == SectionType.TIMELINE.code || lastSection.mSectionType == SectionType.HOME_PAGE.code || lastSection.mSectionType == SectionType.MY_HOME.code || lastSection.mSectionType == SectionType.LIST.code) && shouldForceReload) {
            } else {
                return;
            }
        }
        // The adhesion banner loads only for My Home; any other section hides it.
        if (section.mSectionType == SectionType.MY_HOME.code)
            AdUtils.loadAdhesionBannerAd(this, section);
        else
            hideAdhesionAdLayout();
        if (videoChatFragment != null && videoChatFragment.isVisible())
            videoChatFragment.onPause();
        if (!Utils.isWeatherApp() && getCurrentNavIndex() == Constants.FIRST_TAB)
            Weather.INSTANCE.setWeather(this, com.calvabex.mflib_common.R.id.weatherLayout, false);

        // Page-view analytics run on a worker thread and include station details when a station
        // exists for this app.
        new Thread(() -> {
            if (LibMParticleCallback.getInstance() != null) {
                String clString = "";
                String location = "";
                String genresString = "";
                StationsModel stationsModel = StationsModel.getInstance();
                if (stationsModel != null) {
                    Station station = stationsModel.getStationForThisApp();
                    if (station != null) {
                        clString = station.getCallLettersCurrent();
                        location = station.getLocation();
                        genresString = station.getGenresListAsString();
                    }
                }
                LibMParticleCallback.getInstance().logPageView(LoginManager.isLoggedIn(), clString, section.mLabel, location, genresString);
            }
            AnalyticsManager.setSection(section.mLabel);
            WhizGoogleAnalytics.logScreenView(section.mLabel, section.mLabel, null, null);
            FirebaseCrashlytics.getInstance().setCustomKey("SECTION_NAME", section.mLabel);
            if (BlueconicManager.getInstance() != null)
                Blueconic.LogCustomEvent("screen_view", "SectionName=" + section.mLabel);
        }).start();
        //clear this when moving off of list content
        if (section.mSectionType != SectionType.VIDEO.code && section.mSectionType != SectionType.LIVEAUDIO.code)
            SectionContentModel.getInstance().setData(section, null, 0);
        // Live audio: with no earlier section, the first list section loads behind the player. If
        // the section's URL is already playing, play and pause are toggled. Any other URL rebuilds
        // the library and queue and requests it when connected.
        if (section.mSectionType == SectionType.LIVEAUDIO.code) {
            //without a previous section, load the first list section
            if (lastSection == null) {
                SectionHandler.NewsSection firstSection = SectionHandler.getFirstListSection();
                if (firstSection != null)
                    SectionHandler.loadSection(firstSection, true);
            }
            AudioPlayerBottomSheetFragment fragment = (AudioPlayerBottomSheetFragment) getSupportFragmentManager().findFragmentById(com.calvabex.mflib_common.R.id.common_audio_player_fragment_container);
            if (fragment == null) {
                createAudioPlayerUI();
            } else {
                if (AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().equals(section.mUrl)) {
                    fragment.togglePlayPause(); //if it's same audio then just toggle play/pause
                } else {
                    if (mMediaController != null) {
                        AudioLibrary.getInstance().clear();
                        mMediaController.removeQueueItem(null);
                        ArrayList<MediaMetadataCompat> liveAudioMetadata = getAudioMetaData();
                        if (liveAudioMetadata != null) {
                            for (MediaMetadataCompat item : liveAudioMetadata) {
                                AudioLibrary.getInstance().addAudioItem(item);
                                mMediaController.addQueueItem(item.getDescription());
                            }
                        }
                        sendPlaybackRequest(section.mUrl, false);
                    }
                }
            }

            AudioLibrary.getInstance().addLiveAudioSection(section);
            prepareMediaBrowser(section.mUrl);
        } else if (section.mSectionType == SectionType.VIDEO_CHAT.code) {
            ((TextView) findViewById(com.calvabex.mflib_common.R.id.sectionName)).setText(section.mLabel);
            loadVideoChatSection(section);
        } else if (section.mSectionType == SectionType.TIMELINE.code || section.mSectionType == SectionType.LIST.code) {
            // List and timeline sections show the spinner and fetch content in loadSectionContent.
            showProgressSpinner(true);
            loadSectionContent(shouldForceReload);
        } else if (section.mSectionType == SectionType.HOME_PAGE.code) {
            hideSubSectionsView();
            showHomePage();
        } else if (section.mSectionType == SectionType.MY_HOME.code) {
            hideSubSectionsView();
            showMyHomeFragment();
        } else if (section.mSectionType == SectionType.VIDEO.code) {
            // A plain video section opens the player activity with its label and URL.
            VideoPlayerActivity.startActivity(this, 0, section.mLabel, section.mUrl, null);
        }
    }

    /**
     * Hides the adhesion banner and sets the list container's bottom margin to scalePixels(0).
     */
    public void hideAdhesionAdLayout() {
        findViewById(com.calvabex.mflib_common.R.id.adhesionBannerAd).setVisibility(View.GONE);
        View listContainer = findViewById(com.calvabex.mflib_common.R.id.sfListFragmentContainer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();
        params.bottomMargin = Utils.scalePixels(this, 0f);
        listContainer.setLayoutParams(params);
    }


    /**
     * Builds one metadata entry per favorite station, each tagged with the stations section id,
     * when a stations model with favorites exists. Otherwise it builds one per live-audio section,
     * or returns null when that list is null. Media id and URI are both the stream URL, the
     * duration is 0 and IS_LIVE is 'true'.
     */
    private ArrayList<MediaMetadataCompat> getAudioMetaData() {
        ArrayList<MediaMetadataCompat> mediaData = new ArrayList<>();
        ArrayList<Station> favStationsList;
        if (StationsModel.getInstance() != null && !(favStationsList = StationsModel.getInstance().getStationsListImmediate().getFavoriteStationsList()).isEmpty()) {
            for (Station station : favStationsList) {
                SectionHandler.NewsSection section = StationsModel.getInstance().getSection();
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.getStreamUrlAndroid()).putLong("SECTION_ID", section.mSectionId).putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.getDisplayName()).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.getDescription()).putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "").putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0).putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, station.getStreamUrlAndroid()).putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.getIconUrl()).putString("IS_LIVE", String.valueOf(true)).build();
                mediaData.add(metadata);
            }
            return mediaData;
        } else {
            ArrayList<SectionHandler.NewsSection> liveAudioSections = SectionHandler.getLiveAudioSections();
            if (liveAudioSections == null) return null;
            for (SectionHandler.NewsSection section : liveAudioSections) {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section.mUrl).putLong("SECTION_ID", section.mSectionId).putString(MediaMetadataCompat.METADATA_KEY_TITLE, section.mLabel).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "").putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "").putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0).putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, section.mUrl).putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, section.mIconUrl).putString("IS_LIVE", String.valueOf(true)).build();
                mediaData.add(metadata);
            }
            return mediaData;
        }
    }

    /**
     * Reuses one instance and replaces the list container with it, skipping the transaction when
     * the manager is destroyed or the activity is finishing; loadSectionContent on it runs either
     * way.
     */
    private void loadAudioSectionFrontFragment() {
        try {
            if (audioSectionFrontFragment == null)
                audioSectionFrontFragment = new AudioSectionFrontFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (!fragmentManager.isDestroyed() && !isFinishing()) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(com.calvabex.mflib_common.R.anim.slide_in_left, com.calvabex.mflib_common.R.anim.slide_middle_to_right)
                        .replace(com.calvabex.mflib_common.R.id.sfListFragmentContainer, audioSectionFrontFragment, "AudioSectionFrontFragment")
                        .commitNow();
            }
            audioSectionFrontFragment.loadSectionContent();
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Opens the system app details page for this package; the location snackbar uses it as its
     * action.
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
        // touched inside the runOnUiThread blocks below.
        new Thread(
            () -> {
                ArrayList<ContentItem> contentList = null;

                NewsSection section = SectionContentModel.getInstance().getSection();

                if (section == null) {
                    Log.e("loadSectionContent", "loadSectionContent() section object is null");
                    return;
                }

                // The timestamp stored with the content: the timeline time from UserPrefs, or the
                // section table's time for any other section.
                long timestamp = 0;
                if(SectionType.TIMELINE.code == section.mSectionType){
                    timestamp = UserPrefs.getTimelineLastUpdated();
                }else {
                    timestamp = SectionTable.getInstance().getLastUpdated(section.mSectionId);
                }
                // Fetches only when forced or stale, and online; offline it always falls back to
                // the cache. The timeline is fetched through TimeLineHelper and the live TV
                // section through HomeSectionModel.
                if ((forceUpdate || Utils.isUpdateNeeded(timestamp)) && MFApp.isOnline()) {
                    runOnUiThread(() -> showProgressSpinner(true));
                    if(section.mSectionType == SectionType.TIMELINE.code) {
                        contentList = TimeLineHelper.getTimelineContent(forceUpdate);
                    }else if(HomeSectionModel.getInstance() != null && HomeSectionModel.getInstance().getLiveTvSection() != null &&
                            HomeSectionModel.getInstance().getLiveTvSection().mSectionId == section.mSectionId){
                        contentList = HomeSectionModel.getInstance().downloadLiveTVSectionFeed();
                    }else {
                        contentList = NetworkHelper.getSectionContents(this, section,false);
                    }
                    // The timestamp moves to now only when the fetch returned items. An empty or
                    // failed fetch keeps the old time, so the section stays stale and is fetched
                    // again next time.
                    if ((contentList != null) && (contentList.isEmpty() == false)) {
                        timestamp = new Date().getTime();
                    }
                }
                // An empty or skipped fetch falls back to stored content.
                if ((contentList == null) || (contentList.isEmpty() == true)) {
                    if(section.mSectionType == SectionType.TIMELINE.code){
                        contentList = TimeLineHelper.getTimelineContentFromCache();
                    }else {
                        contentList = ContentTable.getInstance().getAllContentList(section.mSectionId, false);
                    }
                }

                // Written on the worker thread before the UI block below reads it.
                SectionContentModel.getInstance().setData(section, contentList, timestamp);

                ArrayList<ContentItem> finalContentList = contentList;

                runOnUiThread(() -> {
                    if (SectionContentModel.getInstance().getSection() != null) {
                        // The timeline's settings button shows while the timeline is listed.
                        findViewById(R.id.timeline_settings).setVisibility(
                                SectionContentModel.getInstance().getSection().mSectionType == SectionType.TIMELINE.code ? View.VISIBLE : View.GONE);
                        // Title, icon, weather widget and adhesion ad change only on the first
                        // tab.
                        if (showSectionTitle()) {
                            ((TextView) findViewById(R.id.sectionName)).setText(SectionContentModel.getInstance().getSection().mLabel);
                            if(Constants.FIRST_TAB == getCurrentNavIndex()){

                                setHeaderAppIcon();

                                findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
                                AdUtils.loadAdhesionBannerAd(this, SectionContentModel.getInstance().getSection());
                            }
                        }
                    }

                    // Audio content gets the audio list fragment; everything else gets the shared
                    // list fragment, which updateSection then redraws.
                    if ((finalContentList != null) && !finalContentList.isEmpty()
                            && (finalContentList.get(0).getType() == 3)) {
                        loadAudioSectionFrontFragment();
                    } else {
                        if (sectionFrontFragment == null)
                            sectionFrontFragment = new SectionFrontFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // The transaction is skipped once the manager is destroyed or the activity
                        // is finishing, since the worker can finish after the screen has closed.
                        if(!(fragmentManager.isDestroyed()) && !(isFinishing())) {
                            fragmentManager.beginTransaction()
                                    .replace(R.id.sfListFragmentContainer, sectionFrontFragment, "SectionFrontFragment").commitNowAllowingStateLoss();
                        }

                        try {
                            // On tablets in landscape the header is forced visible before the
                            // redraw.
                            if (!(MFApp.isPhone()) && (this.getResources().getConfiguration().orientation ==
                                    Configuration.ORIENTATION_LANDSCAPE))
                                header.setVisibility(View.VISIBLE);
                            sectionFrontFragment.updateSection();
                        } catch (Exception exception) {
                            Log.w(this.getClass().getName(), exception);
                        }
                    }
                    showProgressSpinner(false);
                });
            }

        ).start();
    }

    /**
     * Section names are written to the header only on the first tab.
     */
    private boolean showSectionTitle() {
        return (getCurrentNavIndex() == Constants.FIRST_TAB);
    }

    /**
     * True only when the settings page exists and is visible.
     */
    public boolean isSettingsPageOpen() {
        Fragment settingsPageFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
        if (settingsPageFragment != null && settingsPageFragment.isVisible()) {
            return true;
        }
        return false;
    }

    /**
     * Posted to the main looper with no delay, so it runs after onCreate returns; an absent or
     * invalid config also falls back to the foreground limit. The ad shows when the start flag is
     * set, push is already configured, and either no ad was shown yet (time 0) or more than the
     * interval has passed. Example: an interval of 30 gives 1,800,000 ms, so an ad 20 minutes ago
     * blocks it and one 31 minutes ago allows it.
     */
    public void showAppStartAd() {
        new Handler(this.getMainLooper()).postDelayed(() -> {
            // the interval in minutes comes from the interstitial ads config, with the foreground time limit as fallback
            String interstitialAdsJson  = AppConfig.getInterstitialAds();
            int foregroundTimeLimit = 0;
            try {
                JSONObject interstitialJson = new JSONObject(interstitialAdsJson);
                String timeLimitStr = interstitialJson.optString("app_foreground_freq");
                foregroundTimeLimit =  !TextUtils.isEmpty(timeLimitStr)?
                        Integer.parseInt(timeLimitStr): AppConfig.getForegroundTimeLimit();
            } catch (Exception e) {
                foregroundTimeLimit = AppConfig.getForegroundTimeLimit();
            }

            int pushSubscriptionState = UserPrefs.getWhizPushEnabled();
            long lastAdTime = UserPrefs.getAppStartAdTime();
            long elapsedTime = System.currentTimeMillis() - lastAdTime;

            if (MFApp.getAppStartAdFlag() && (lastAdTime == 0 || elapsedTime >
                    foregroundTimeLimit * 60 * 1000L)) {
                if (pushSubscriptionState !=
                        getResources().getInteger(R.integer.pushNotConfigured)) {
                    ForegroundAd.getInstance(this).showForegroundAd(this, true);
                    // Time and flag are updated only when the ad is shown; otherwise the start
                    // flag stays set.
                    UserPrefs.setAppStartAdTime(System.currentTimeMillis());
                    MFApp.setAppStartAdFlag(false);
                }
            }
        }, 0);

    }


    /**
     * Pull to refresh: reloads the current section, the home model's content and the alert bars,
     * and the alert table unless My Home shows the alerts.
     */
    @Override
    public void onRefresh() {

        NewsSection section = SectionContentModel.getInstance().getSection();
        if (section != null) {
            SectionHandler.reloadCurrentSection(true);
        }

        if (HomeSectionModel.getInstance() != null) {
            HomeSectionModel.getInstance().getContentListAsync();
        }

        AlertBar.createAlertBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
        AlertBar.update();
        //The alert table is refreshed here unless My Home shows the alerts
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.getInstance(this, R.id.alertTableListLayout);
            AlertTable.update();
        }
    }


    /**
     * Passes the loading state to each of the audio list, list and My Home fragments that is
     * resumed. The activity's own spinner shows only when none of them is resumed, and hides
     * whenever show is false. Every tab is disabled while loading.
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

    /**
     * Enables or disables every tab, on the UI thread.
     */
    public void disableTabBar(boolean disable) {
        runOnUiThread(() -> {
            for (int i = 0; i < bottomNavigationView.getMenu().size(); i++) {
                bottomNavigationView.getMenu().getItem(i).setEnabled(!disable);
            }
        });
    }

    /**
     * Hides the header with animation only while no strip exists.
     */
    public void hideHeader() {
        if (videoPlayerStripFragment == null) {
            hideHeader(true);
        }
    }

    /**
     * Does nothing when the header is already GONE, so the slide-up animation does not replay.
     */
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

    /**
     * Does nothing while the strip is full screen, or on tablets while the audio sheet is
     * expanded. On tablets with settings closed, the header's Z is raised to 1 so it draws above
     * its siblings. The visibility change is posted on the header.
     */
    public void showHeader(boolean animate) {
        if ((videoPlayerStripFragment != null) && videoPlayerStripFragment.isFullScreen()){
            return;
        }else {
            AudioPlayerBottomSheetFragment bottomSheetFragment = (AudioPlayerBottomSheetFragment)
                    getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);

            if(!(MFApp.isPhone()) && (bottomSheetFragment != null)  && bottomSheetFragment.isExpanded()){
                return;
            }else if(!(MFApp.isPhone()) && !(isSettingsPageOpen()) &&
                    ((bottomSheetFragment == null) || !bottomSheetFragment.isExpanded())) {
                header.setZ(1);  //bring header to front
            }
        }

        header.post(() -> {
            if ((header.getVisibility() != View.VISIBLE)) {
                header.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reloads the current section whenever timeline settings change, whatever sectionsChanged
     * says.
     */
    @Override
    public void onTimelineSettingsChanged(boolean sectionsChanged) {
        NewsSection section = SectionContentModel.getInstance().getSection();
        if (section != null) {
            SectionHandler.reloadCurrentSection(true);
        }
    }

    /**
     * Called by the Play update manager this activity is registered on; once an update has
     * finished downloading, a snackbar offers to complete it.
     */
    @Override
    public void onStateUpdate(InstallState installState) {
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            new AppUpdateHelper().popupSnackbarForCompleteUpdate(this,
                    findViewById(R.id.section_front_container));
        }
    }

    /**
     * Shows the floating submit button that the settings openers hid.
     */
    @Override
    public void onSettingsMenuClosed() {
        showFloatingSubmitButton();
    }

    /**
     * Redraws the audio list after the downloads screen closes, but only when the current list is
     * audio and has an adapter.
     */
    @Override
    public void onDownloadFragmentClosed() {
        ArrayList<ContentItem> contentItems = SectionContentModel.getInstance().getContentList();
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

    /**
     * Adds the privacy page over the list container with the PRIVACY_SETTINGS_FRAGMENT tag that
     * openMenuFragment checks; the header hides and comes back when the page reports it has
     * closed.
     */
    public void showDNSFragment() {
        PrivacySettingsFragment privacySettingsFragment = new PrivacySettingsFragment();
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
        // One validation, one playback: the result of this request only.
        java.util.Observer onValidated = (obj, result) -> {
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

                    // A station replaces the whole library, while a content item is appended to
                    // it.
                    updateAudioLibrary(station, startPlayback);
                    sendPlaybackRequest(station.getStreamUrlAndroid(), startPlayback);
                } else if (o instanceof ContentItem) {
                    ContentItem contentItem = (ContentItem) o;
                    NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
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
        };

        if (o instanceof Station) {
            if (StationsModel.getInstance() != null) {
                subscriptionManager.validateSubscription(this, StationsModel.getInstance().getSection()).addObserver(onValidated);
            }
        } else if (o instanceof ContentItem) {
            subscriptionManager.validateSubscription(this, (ContentItem) o).addObserver(onValidated);
        }
    }

    private void sendPlaybackRequest(String streamUrl, boolean shouldStartPlayback)  {
        sendPlaybackRequest(streamUrl,shouldStartPlayback,true);
    }

    /**
     * If the mini audio player is not inflated yet, this requests inflation and retries after 800
     * ms through the two-argument form. Otherwise the audio sheet plays the URL; with no sheet,
     * nothing happens.
     */
    private void sendPlaybackRequest(String streamUrl, boolean shouldStartPlayback
                            , boolean shouldAttachFBAnalyticsParams){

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

    /**
     * Appends the item under its section and queues again; an unknown section changes nothing.
     */
    private void updateAudioLibrary(ContentItem content) {
        NewsSection section = SectionHandler.getSection(content.getSectionID());
        if (section != null) {
            AudioLibrary.getInstance().addAudioItem(section, content);
            addAudioLibraryItemsToPlayQueue();
        }
    }

    /**
     * Replaces the library with the station, passes the flag to addAudioItem unchanged, then
     * rebuilds the queue.
     */
    private void updateAudioLibrary(Station station, boolean clear) {
        AudioLibrary.getInstance().clear();
        AudioLibrary.getInstance().addAudioItem(station, clear);
        addAudioLibraryItemsToPlayQueue();
    }

    /**
     * Without a connected controller, the browser is prepared instead and the queue filled later
     * in onChildrenLoaded. With one, removeQueueItem(null) is tried first, with any error logged,
     * then every library item is queued.
     */
    public void addAudioLibraryItemsToPlayQueue() {
        if ((mMediaBrowserHelper == null)||(mMediaController==null)){
            prepareMediaBrowser(null);
        }else {
            try {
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
     * Returns whether fine location is granted. If not, it runs the rationale flow for coarse and
     * fine location, with request code 112 in the sign-up case and 0 otherwise. Only 112 reaches
     * the geofence branch of onRequestPermissionsResult; 0 lands in its default case.
     */
    public boolean checkFineLocationPermissions(boolean isUserSignUpCase){
        boolean isFineLPGranted = true;
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            isFineLPGranted = false;
            int requestCode = 0;
            if(isUserSignUpCase){
                requestCode = 112;
            }
            showLocationPermissionDialog(new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, requestCode, true);
        }
        return isFineLPGranted;
    }

    /**
     * Returns whether background location is granted. If not, on Android 10 and later it requests
     * it with code 113, showing the rationale dialog only in the sign-up case.
     */
    public boolean checkBGLocationPermissionsV29(boolean isUserSignUpCase){
        boolean isBGLPGranted = true;
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            isBGLPGranted = false;
            if(Build.VERSION.SDK_INT >= 29) {
                showLocationPermissionDialog(new String[]{
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        }, 113,
                        isUserSignUpCase);
            }
        }
        return isBGLPGranted;
    }

    /**
     * Without rationale, the system is asked directly. With rationale and fewer than two recorded
     * denials, a custom dialog comes first; its positive button asks the system, or opens app
     * settings when the system would not prompt again. From two denials on, a snackbar with a
     * settings action replaces the dialog. Example on Android 10+: if the dialog was shown before
     * and shouldShowRequestPermissionRationale is false, the button opens settings.
     */
    private void showLocationPermissionDialog(String permissionsArr[], int requestCode,
                                              boolean showRationale) {
        boolean shouldRequestPermFromSys = true;
        if(Build.VERSION.SDK_INT >= 29){
            if(!showRationale) {
                ActivityCompat.requestPermissions(this,
                        permissionsArr
                        , requestCode);
                return;
            }else {
                shouldRequestPermFromSys = UserPrefs.isLocationPermissionDialogShown()?
                        this.shouldShowRequestPermissionRationale(permissionsArr[0]):true;
            }
        }else if(!showRationale){
            ActivityCompat.requestPermissions(this,
                    permissionsArr, requestCode);
            return;
        }
        //below code from this point onwards will execute only when showRationale is true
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
                    // Declining counts one more denial and carries on with the update check.
                    UserPrefs.setLPDeniedCounter(UserPrefs.getLPDeniedCounter() + 1);
                }
            });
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

    /**
     * Same strings as NOTIFY_ALARM_PLAY and NOTIFY_ALARM_STOP.
     */
    private static final String ALARM_FOREGROUND_PLAY = "ALARM_FOREGROUND_PLAY";

    private static final String ALARM_FOREGROUND_STOP = "ALARM_FOREGROUND_STOP";

    /**
     * Adds the floating submit button only when the remote flag is on and an ISAY section exists;
     * the button is labelled with that section and opens it. The ripple lightness moves 0.3 toward
     * the middle: 0.2 becomes 0.5, 0.9 becomes 0.6, and exactly 0.5 becomes 0.8. Text and icon are
     * white on a dark app color and black on a light one.
     */
    private void createFloatingSubmitButton() {
        if (!RemoteConfig.useCustomISay())
            return;

        NewsSection iSaySection = SectionHandler.findSectionByType(SectionType.ISAY.code);
        if (iSaySection == null)
            return;

        int colorInt = AppConfig.getAppColorScheme();
        boolean isColorDark = UIUtils.isColorDark(colorInt);
        RelativeLayout sectionFrontContainer = findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) LayoutInflater.from(this)
                .inflate(R.layout.floating_submit_button, sectionFrontContainer, false);
        fab.setBackgroundTintList(ColorStateList.valueOf(colorInt));
        final float[] hsv = new float[3];
        ColorUtils.colorToHSL(colorInt, hsv);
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

    /**
     * These helpers find the button by the btnSubmit id and do nothing when it was never added.
     */
    private void hideFloatingSubmitButton() {
        RelativeLayout sectionFrontContainer = findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = sectionFrontContainer.findViewById(R.id.btnSubmit);
        if (fab != null) {
            fab.hide();
        }
    }

    private void showFloatingSubmitButton() {
        RelativeLayout sectionFrontContainer = findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = sectionFrontContainer.findViewById(R.id.btnSubmit);
        if (fab != null) {
            fab.show();
        }
    }

    /**
     * Extends or shrinks the button label only when its current state differs.
     */
    private void expandFloatingSubmitButton(boolean expand) {
        RelativeLayout sectionFrontContainer = findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = sectionFrontContainer.findViewById(R.id.btnSubmit);
        if (fab != null) {
            if (expand) {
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

    /**
     * Runs only online with an Auth0 login stored. A failed credential check clears the login
     * flag, token, email, name, user id, expiry and product code, and deletes every product row.
     */
    private void validateAuth0User() {
        if (!MFApp.isOnline())
            return;
        if (UserPrefs.isAuth0LoggedIn()) {
            ((MFApp) getApplicationContext()).validateAuth0Credentials(
                    this, new Auth0LoginListener() {
                        @Override
                        public void onLoginFailure() {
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

    /**
     * Each displayed section tries the live radio auto start until the mini audio player exists;
     * once it is inflated, later displays skip it.
     */
    @Override
    public void onSectionContentDisplayed(boolean firstDisplay) {
        View miniAudioPlayer = findViewById(R.id.miniAudioPlayer);
        if (miniAudioPlayer == null)
            autoStartLiveRadioPlayer();
    }

    /**
     * Takes a View visibility constant; openEPaper passes VISIBLE to bring the bar back.
     */
    public void hideTabBar(int visibility) {
        bottomNavigationView.setVisibility(visibility);
    }

    public void setLastSavedIndex(int index) {
        lastSavedIndex = index;
    }

    /**
     * Posts its work to the UI thread and records a login for analytics. For a non-null section it
     * then loads the section, shows the tab bar, and marks its tab, or the menu tab if no tab
     * holds it.
     */
    public void openEPaper(final NewsSection eSection) {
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

    /**
     * context must be a SectionFrontActivity. Returns the first tab whose section id equals the
     * section's positive id, or else the menu tab index. Example: tab section ids [5, 0, 9] and
     * section 9 give 2; section 0 always gives the menu tab.
     */
    public static int getTabIndex(Context context, NewsSection eSection) {
        long targetSectionId = eSection.mSectionId;
        List<TabBarData> tabBarDataList = ((SectionFrontActivity) context).getTabBarDataList();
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
        // Before the location dialog has ever been shown, it runs the fine-location flow with code
        // 112 and starts at once only if fine location is already granted. After that it starts
        // when background location is granted, or below Android 10 when fine location is, since &&
        // binds tighter than ||. An empty URL still calls initGeofence with an empty string.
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
     * Inner class, so it can use the activity's audio methods. PLAY loads AudioAutoStartHelper's
     * stream as the only library item, queues it, and requests it with shouldStartPlayback false.
     * STOP pauses through the helper's transport controls when the browser exists. Errors are
     * logged.
     */
    public class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (ALARM_FOREGROUND_PLAY.equals(action)) {
                    MediaMetadataCompat mediaMetadataCompat = AudioAutoStartHelper.getAudioMetaData();
                    if (mediaMetadataCompat != null) {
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

    /**
     * Non-weather apps only. With the live TV section initialized, an existing strip is shown
     * again while My Home or the home page is resumed. Otherwise a new strip with the live TV
     * content is added, the page decorations and padding adjusted, and the strip shown. Without an
     * initialized live TV section, the strip container is hidden. Runs from onCreate after 500 ms,
     * from the feed listener, and from the default branch of initActivity.
     */
    private void createMiniVideoPlayer() {
        try {
            if (!Utils.isWeatherApp()) {
                LiveTVSection liveTVSection = LiveTVSection.getInstance();
                if (liveTVSection != null && liveTVSection.isLiveTVSectionInitialized()) {
                    if (videoPlayerStripFragment != null && videoPlayerStripFragment.isPlayerAdded()) {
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
                            recyclerView.invalidateItemDecorations();
                        }
                        if (homePageFragment != null && homePageFragment.getView() != null) {
                            View paddingView = homePageFragment.getView().findViewById(R.id.topPadding);
                            paddingView.setVisibility(View.GONE);
                        }
                        findViewById(R.id.playerFragmentContainer).setBackgroundColor(getColor(R.color.video_home_page_fragment));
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

    /**
     * True only when a strip exists and its container is VISIBLE.
     */
    public boolean isVideoPlayerStripVisible() {
        return videoPlayerStripFragment != null
                && playerFragmentContainer != null && playerFragmentContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs before super.onCreate. It registers a listener that posts createMiniVideoPlayer to the
     * main thread when the feed loads, then starts the async home content load. Any exception,
     * such as a null instance, is logged.
     */
    private void initLiveTVFeedHandler() {
        try {
            LiveTVSection liveTVSection = LiveTVSection.getInstance();
            liveTVSection.setLiveTVFeedLoadedListener(() -> new Handler(getMainLooper()).post(() -> createMiniVideoPlayer()));
            HomeSectionModel.getInstance().getContentListAsync();
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Runs only online, in non-weather apps, with no strip. A one-off executor registers the feed
     * listener again and reloads the feed; shutdown lets that queued task finish and then ends the
     * thread.
     */
    private void recreateMiniVideoPlayer() {
        if (!Utils.isWeatherApp() && MFApp.isOnline()) {
            if (videoPlayerStripFragment == null) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    LiveTVSection.getInstance().setLiveTVFeedLoadedListener(() -> handler.post(() -> createMiniVideoPlayer()));
                    LiveTVSection.getInstance().initLiveTVFeed(null);
                });
                executor.shutdown();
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
                // Phones with the placeholder flag get a strip 17.7% of the screen height; for
                // example, 2400 px gives 424 px after the int cast drops the fraction of 424.8.
                // Other devices with the flag use the fixed dimension, and without the flag the
                // height stays as inflated.
                int stripHeight = (int) (height * 0.177);
                ViewGroup.LayoutParams params = playerFragmentContainer.getLayoutParams();
                params.height = stripHeight;
            } else if (getResources().getBoolean(R.bool.miniVideoPlayerPlaceHolder)) {
                playerFragmentContainer.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.VideoPlayerStripHeight);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * When the user leaves the app while the strip is the visible content, the strip is minimized;
     * this is skipped while pipFlag is set.
     */
    @Override
    protected void onUserLeaveHint() {
        if (pipFlag) {
            return;
        }
        try {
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
            // Nothing changes while the strip runs in PiP. The container is forced GONE whenever
            // the page container is hidden, so the strip shows only alongside the page container.
            // The home page's top padding takes the opposite of the requested visibility. Hiding
            // after a PiP button hit marks the strip as in PiP, and showing clears that mark.
            // Example: VISIBLE requested while a list covers the page keeps the strip hidden but
            // still clears the PiP mark.
            playerFragmentContainer.postDelayed(() -> {
                if (videoPlayerStripFragment != null && videoPlayerStripFragment.isRunningInPiPMode()) {
                    return;
                }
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
                    paddingView.setVisibility(visible == View.GONE ? View.VISIBLE : View.GONE);
                }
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

    /**
     * Tests isResumed, not isVisible.
     */
    public boolean isSectionFrontFragmentVisible() {
        return sectionFrontFragment != null && sectionFrontFragment.isResumed();
    }

    /**
     * Returns the first NATIVE_WEATHER section whose parsed subtype equals the forecast subtype,
     * ignoring case. Returns null when none matches or on any error, including a null section
     * list.
     */
    public NewsSection getForeCastSection() {
        try {
            List<NewsSection> sectionList = SectionHandler.getSectionList();
            for (int i = 0; i < Objects.requireNonNull(sectionList).size(); i++) {
                NewsSection section = sectionList.get(i);
                if (section.mSectionType == SectionType.NATIVE_WEATHER.code) {
                    if (Utils.parseNativeWeatherInfo(section).getSubType().equalsIgnoreCase("wral_forecast")) {
                        return section;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the full-screen view to the root container, centered and matching its size, hides the
     * tab bar, and lets phones rotate by sensor. For views other than PlayerView, the given
     * fragment becomes videoPlayerStripFragment. isFullScreen is set for onConfigurationChanged.
     */
    public void enterFullScreenVideoPlayerStrip(View fullScreenView, Fragment fragment) {
        try {
            RelativeLayout container = findViewById(R.id.section_front_container);
            RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            fullScreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            fullScreenView.setLayoutParams(fullScreenParams);
            container.addView(fullScreenView);
            fullScreenView.bringToFront();
            hideTabBar(View.GONE);
        } catch (Exception e) {
            Log.w(this.getClass().getSimpleName(), e);
        }
        if (MFApp.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if (!(fullScreenView instanceof PlayerView)) {
            Log.d("MF", "StoryViewActivity.enterFullScreen() - FullScreenWebChromeClient");
            videoPlayerStripFragment = (VideoPlayerStripFragment) fragment;
        }
        isFullScreen = true;
    }

    /**
     * Shows the status bar and tab bar again, removes the view, and locks phones back to portrait.
     */
    public void exitFullScreenVideoPlayerStrip(View fullScreenView) {
        RelativeLayout container = findViewById(R.id.section_front_container);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            hideTabBar(View.VISIBLE);
        } catch (Exception e) {
            Log.w(this.getClass().getSimpleName(), e);
        }
        container.removeView(fullScreenView);
        if (MFApp.isPhone()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isFullScreen = false;
    }

    /**
     * Android 10 and later use the sign-up code 112, so the result runs the geofence branch;
     * earlier versions use 0. Both go through the rationale flow.
     */
    public boolean checkLocationPermissionsForBaron() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return checkFineLocationPermissions(true);
        } else {
            return checkFineLocationPermissions(false);
        }
    }

    /**
     * Required by AbsListView.OnScrollListener and View.OnScrollChangeListener; no scroll handling
     * happens here.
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
