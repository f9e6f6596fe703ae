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

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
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

import java.util.ArrayList;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;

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

    public final static String NOTIFY_ALARM_PLAY = "ALARM_FOREGROUND_PLAY";
    public final static String NOTIFY_ALARM_STOP = "ALARM_FOREGROUND_STOP";
    public final static String NOTIFY_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
    /**
     * Cleared after the audio section list is reloaded on download completion.
     */
    public static boolean refreshAudioDownloadStatus = false;
    private final int REQUEST_CODE_NOTIFICATION = 100;

    private View header = null;
    private View playerView = null;
    private SectionFrontFragment sectionFrontFragment;
    private AudioSectionFrontFragment audioSectionFrontFragment;
    private HomePageFragment homePageFragment;
    private MyHomeFragment myHomeSectionFragment;
    private VideoChatFragment videoChatFragment;
    private boolean launchedFromAudioPushNotification = false;
    private boolean isFullScreen = false;
    private BottomNavigationView bottomNavigationView;
    private FragmentContainerView sfListFragmentContainer;
    private FragmentContainerView playerFragmentContainer;
    private AppUpdateHelper mAppUpdater = null;
    private MediaBrowserHelper mMediaBrowserHelper = null;
    private MediaControllerCompat mMediaController = null;
    private AlarmBroadcastReceiver alarmBroadcastReceiver = null;

    public VideoPlayerStripFragment videoPlayerStripFragment;
    private int audioPlayerViewStubId = 0;

    public boolean pipFlag = false;


    private int lastSavedIndex;

    public int getLastSavedIndex() {
        return lastSavedIndex;
    }

    int currentNavIndex = Constants.FIRST_TAB;

    public int getCurrentNavIndex() {
        return currentNavIndex;
    }

    ArrayList<TabBarData> tabBarDataList = new ArrayList<>();

    private final BroadcastReceiver audioDownloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
                if (NOTIFY_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // The list is reloaded only when the first content item has type 3. An empty
                    // or null list skips the reload, and refreshAudioDownloadStatus then keeps its
                    // current value.
                    if (contentList != null && !contentList.isEmpty() && contentList.get(0).getType() == 3) {
                        if (null != audioSectionFrontFragment) {
                            audioSectionFrontFragment.loadSectionContent();
                        }
                        refreshAudioDownloadStatus = false;
                    }
                    // A toast appears only when the intent carries extras. A missing or empty
                    // toastMsg falls back to the download-cancel text.
                    if (intent.getExtras() != null) {
                        String toastMsg = intent.getExtras().getString("toastMsg");
                        if (toastMsg != null && !toastMsg.isEmpty())
                            Toast.makeText(SectionFrontActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(SectionFrontActivity.this, R.string.download_cancel_text, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any failure here is logged and swallowed, so a bad broadcast never reaches the
                // caller.
                Log.w(getClass().getName(), e);
            }
        }
    };

    public ArrayList<TabBarData> getTabBarDataList() {
        return tabBarDataList;
    }


    public void showAboutFragment() {
        // Without about text, nothing is shown or logged.
        if (!Utils.isAboutTextAvailable(SectionFrontActivity.this)) {
            return;
        }

        // About is shown by opening the settings page on the menu tab. AboutFragment is then added
        // over it in the same container.
        showSettingsFragment(false, Constants.TAB_TYPE_SETTINGS, Utils.getMenuTabIndex(this));
        markTabAsSelected(Utils.getMenuTabIndex(this));
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                .add(FBAnalytics.Param.SETTINGS_ITEM, "About App")
                .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                .build());
        WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");

        AboutFragment aboutfragment = new AboutFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.sfListFragmentContainer, aboutfragment, "ABOUT_PAGE_FRAGMENT")
                .commit();

    }

    private boolean showUserConsentDialog() {
        if (!UserPrefs.isUserConsentAccepted()) {
            String userConsentJSON = AppConfig.getUserConsentScreen();

            if (!TextUtils.isEmpty(userConsentJSON)) {
                try {
                    JSONObject jsonObject = new JSONObject(userConsentJSON);
                    if (!TextUtils.isEmpty(jsonObject.optString("user_consent_text"))) {
                        UserConsentBottomSheetDialogFragment userConsentBottomSheetDialogFragment = getUserConsentBottomSheetDialogFragment();
                        // DialogFragment.show() commits normally and throws once the state is
                        // saved. This path adds the dialog with commitAllowingStateLoss, so the
                        // dialog can be dropped if the activity is later restored.
                        if (getSupportFragmentManager().isStateSaved()) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(userConsentBottomSheetDialogFragment, "UserConsentBottomSheetDialogFragment")
                                    .commitAllowingStateLoss();
                        } else {
                            userConsentBottomSheetDialogFragment.show(getSupportFragmentManager(), "UserConsentBottomSheetDialogFragment");
                        }
                        // True is returned only when the config parses and has non-empty consent
                        // text. Malformed JSON is logged and counts as nothing shown.
                        return true;
                    }
                } catch (JSONException e) {
                    Log.w(getClass().getName(), e);
                }
            }
        }

        return false;
    }

    @NonNull
    private UserConsentBottomSheetDialogFragment getUserConsentBottomSheetDialogFragment() {
        UserConsentBottomSheetDialogFragment userConsentBottomSheetDialogFragment = new UserConsentBottomSheetDialogFragment();
        // Accepting continues with the push prompt and resumes video chat playback. Declining
        // closes the activity.
        userConsentBottomSheetDialogFragment.setUserConsentDialogEventListener(isAccepted -> {
            if (isAccepted) {
                showPushConfirmationDialog();
                SectionHandler.NewsSection currentSection = SectionHandler.getCurrentSection();
                // 16: video chat section
                if (currentSection != null && currentSection.mSectionType == 16 && videoChatFragment != null) {
                    videoChatFragment.playVideo();
                }
            } else {
                finish();
            }

        });
        // The dialog cannot be dismissed without a choice, so the listener always gets an answer.
        userConsentBottomSheetDialogFragment.setCancelable(false);
        return userConsentBottomSheetDialogFragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        createPlaceHolderForMiniVideoPlayer();

        overridePendingTransition(R.anim.slide_right_to_middle, com.calvabex.mflib_common.R.anim.fade_out);
        // This runs one second after creation and shows at most one startup dialog per launch, in
        // order: consent, push, then CCPA. The update check runs only when no domain verification
        // dialog is shown. Geofence setup is skipped whenever one of the first three dialogs
        // appears.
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

            if (!showDomainVerificationDialog()) {
                mAppUpdater.checkForUpdate(this);
            }

            initGeofenceIfNeeded();
        }, 1000);

        MFApp.onCreateDefaultActivity();
        startAnalytics();

        //initialize SybeMexLibrary with the necessary data
        try {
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

        // Posting on the container delays mini player creation by half a second until the view is
        // attached.
        findViewById(R.id.section_front_container).postDelayed(this::createMiniVideoPlayer, 500);
        setUpTabBarUi();
    }

    private void setUpTabBarUi() {
        // Selector state is static, so it is reset each time the tab bar is built.
        SectionSelectorFragment.lastOpenedGroupIndex = -1;
        SectionSelectorFragment.sectionsExpanded = true;
        SectionSelectorFragment.othersExpanded = true;
        bottomNavigationView = findViewById(R.id.navigation);
        // The menu is cleared before parsing so a re-run does not leave duplicate items.
        bottomNavigationView.getMenu().clear();
        tabBarDataList = Utils.parseTabBarData(this, bottomNavigationView);
        // When the config yields no tabs, three default tabs are used instead: home, sections and
        // settings.
        if (tabBarDataList.isEmpty()) {
            setUpDefaultTabs();
        }
        bottomNavigationView.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        Utils.setIconTextColorTint(this, bottomNavigationView);
        ((TextView) findViewById(R.id.textPaperName)).setText(AppConfig.getPaperName());

    }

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
        // The menu item ids 0, 1 and 2 match the list positions. The selection listener uses the
        // item id as an index into tabBarDataList, so the two must stay aligned.
        bottomNavigationView.getMenu().add(0, 0, 0, tabBarDataList.get(0).getTitle()).setIcon(tabBarDataList.get(0).getDrawable());
        bottomNavigationView.getMenu().add(0, 1, 0, tabBarDataList.get(1).getTitle()).setIcon(tabBarDataList.get(1).getDrawable());
        bottomNavigationView.getMenu().add(0, 2, 0, tabBarDataList.get(2).getTitle()).setIcon(tabBarDataList.get(2).getDrawable());

    }

    @SuppressLint("NonConstantResourceId")
    private final NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener = item -> {

        // Reselecting the current tab reloads only a home or More tab that has no section id. Any
        // other reselection does nothing.
        if (currentNavIndex != item.getItemId()) {
            // A positive section id binds the tab to a section. Otherwise the tab is loaded by its
            // type.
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
            if (tabBarDataList.get(item.getItemId()).getSection_id() <= 0 && ((tabBarDataList.get(item.getItemId()).getType().equalsIgnoreCase(Constants.TAB_TYPE_HOME)) || tabBarDataList.get(item.getItemId()).getType().equalsIgnoreCase("More"))) {
                loadTabByType(tabBarDataList.get(item.getItemId()).getType(), item.getItemId());
            }

        }
        // This is logged on every tap, even when nothing was loaded.
        logTabViewedEvent(Objects.requireNonNull(item.getTitle()).toString());
        // Returning false keeps the bar from marking the item itself. Selection is shown through
        // markTabAsSelected only after a load actually happens.
        return false;
    };

    public void removeWebKitFragment() {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);
            if (fragment instanceof WebkitFragment) {
                // commitNow finishes the removal before loadTabByType adds the next fragment.
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadTabByType(String type, int currentNav) {
        removeWebKitFragment();
        // Menu, settings, search and saved share one SettingsPageFragment, which receives the type
        // as an argument.
        if (type.equalsIgnoreCase(Constants.TAB_TYPE_MENU) || type.equalsIgnoreCase(Constants.TAB_TYPE_SETTINGS) || type.equalsIgnoreCase(Constants.TAB_TYPE_SEARCH) || type.equalsIgnoreCase(Constants.TAB_TYPE_SAVED)) {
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
        // This runs for every type, including ones that matched no branch above.
        showAudioPlayerViewStub(currentNav);
    }

    public void openMoreFragment() {
        // With an empty More menu nothing is shown. loadTabByType still marks the tab afterwards.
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
        // This replaces the container's content synchronously, so the More page is in place before
        // the header is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.sfHomePageFragmentContainer, fragment).commitNow();
        showHeader();
        // This always marks FIFTH_TAB. loadTabByType then marks the tab index it was given.
        markTabAsSelected(Constants.FIFTH_TAB);
        setMiniPlayerVisibility(View.GONE, 0);

    }

    private void hideSubSectionsView() {
        findViewById(R.id.subsections_recycler_view).setVisibility(View.GONE);
    }

    public void showSettingsFragment(boolean autoLogin, String type, int currentnav) {
        Analytics.logEvent("Section Navigation", "Menu", null);
        WhizGoogleAnalytics.logEvent("Section Navigation", "Menu", "");
        // Any existing settings fragment is removed first, so only one fragment holds the tag.
        // Both transactions are queued and run in order.
        boolean openSettings = autoLogin;
        Bundle bundle = new Bundle();
        bundle.putBoolean("openSettings", openSettings);
        bundle.putInt("menuSelected", currentnav);
        bundle.putString("type", type);
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
            if (fragment != null) {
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

        // The highlighted tab defaults to the menu tab index. The first tab whose type matches,
        // ignoring case, overrides it. The currentnav argument is only passed on in the bundle.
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

    private void pauseWebkitMedia() {
        Fragment sef = getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);
        if (sef instanceof WebkitFragment) {
            sef.onPause();
        }
    }

    public void loadSectionInTabBar(int currentNavIndex, SectionHandler.NewsSection navigationSection, SectionHandler.NewsSection tabSection) {
        // Sections with an id of zero or less are ignored before any UI changes.
        if (tabSection.mSectionId <= 0) {
            return;
        }
        setMiniPlayerVisibility(View.GONE, 0);
        showAudioPlayerViewStub(currentNavIndex);
        hideAdhesionAdLayout();
        findViewById(R.id.subsections_recycler_view).setVisibility(View.GONE);

        // The mini player, audio stub and ad layout are already updated even when loading stops
        // here.
        if (!canProceedWithSectionLoading(navigationSection)) return;

        // The nav index is stored only after the permission gate passes. On a later null
        // subsection result it stays set, but the tab is not marked.
        this.currentNavIndex = currentNavIndex;
        SectionHandler.NewsSection newsSection = setUpSubSections(navigationSection, tabSection);
        // With no resolvable section, nothing is loaded and the tab is not marked.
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
        // The check covers the section itself and its first subsection.
        if (tabSection.mSectionType == 10 || (tabSection.mSubSectionList != null && !tabSection.mSubSectionList.isEmpty() && tabSection.mSubSectionList.get(0).mSectionType == 10)) {
            if (checkLocationPermissionsForBaron()) {
                return true;
            }
            return UserPrefs.getLPDeniedCounter() >= 2;
        }
        return true;
    }


}
