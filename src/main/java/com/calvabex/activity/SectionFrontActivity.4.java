package com.calvabex.activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.AlarmBottomDialog;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.AudioPlayerBottomSheetFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Constants;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.TabBarData;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Main section-front screen. It routes launch intents (push, alarm, audio) to a section, the home
 * page or My Home, and manages the audio and video mini players.
 */
public class SectionFrontActivity extends MFFragmentActivity
        implements View.OnClickListener, SectionHandler.OnSectionChangeListener,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, View.OnScrollChangeListener,
        SettingsPageFragment.OnSettingsMenuClosedListener,
        TimelineSettingsFragment.OnTimelineSettingsChangedListener,
        InstallStateUpdatedListener, AudioDownloadsFragment.DownloadFragmentClosedListener,
        OnContentDisplayedListener ,FullPageStateChangeListener{

    private MediaBrowserHelper mMediaBrowserHelper;
    private View header;
    private SectionFrontFragment sectionFrontFragment;
    private HomePageFragment homePageFragment;
    private int audioPlayerViewStubId;
    private boolean launchedFromAudioPushNotification;

    private MyHomeFragment myHomeSectionFragment;
    public VideoPlayerStripFragment videoPlayerStripFragment;
    ArrayList<TabBarData> tabBarDataList;

    /**
     * Launch entry point. It registers the push token, restores or loads sections, handles push
     * and audio extras, then clears the extras and builds the tab bar.
     */
    private void initActivity() {
        Log.d("", "SectionFrontActivity::initActivity()");

        try {
            String pushToken = UserPrefs.getPushToken();
            // The token is forwarded only when there is one and the BlueConic manager exists. The
            // broadcast is limited to this app's own package.
            if (!TextUtils.isEmpty(pushToken) && BlueconicManager.getInstance() != null) {
                Blueconic.setProperty(this, "braze_android_token", pushToken);
                Intent addAliasIntent = new Intent(MFApp.getContext().getPackageName() + ".ADD_ALIAS_BC_ID");
                addAliasIntent.setPackage(MFApp.getContext().getPackageName());
                MFApp.getContext().sendBroadcast(addAliasIntent);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
            // Any failure while sending the token ends initActivity here, before setupUI, so no UI
            // or section is set up.
            return;
        }

        long lastOpenSectionId = 0;
        try {
            lastOpenSectionId = UserPrefs.getLastOpenSectionId();
            // Sections are only initialized here when a previously opened section was stored
            if (lastOpenSectionId > 0) {
                // The stored id is cleared as soon as it is read, before the sections load, so a
                // failed load below is not retried from it on the next start. The local copy keeps
                // the old value for the section restores further down.
                UserPrefs.setLastOpenSectionId(0);

                if (SectionHandler.initSections(this, null)) {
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
                    // When sections fail to load, the whole launch path below is skipped,
                    // including setupUI.
                    return;
                }
            }
        } catch (Exception e) {
            // Other failures while restoring sections are only logged, and setup continues with
            // whatever sections exist.
            Log.w(getClass().getName(), e);
        }

        try {
            setupUI();

            SectionHandler.setOnSectionChangeListener(this);
            minimizeAudioPlayer();

            Intent intent = getIntent();

            int pushType = intent.getIntExtra("PushType", 0);
            boolean launchAudioPlayer = intent.getBooleanExtra("AudioPlayer", false);
            boolean launchFromTdayAlarm = intent.getBooleanExtra("RadioAlarm", false);
            long sectionId = intent.getLongExtra("SectionId", 0L);
            SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);

            if (section != null) {
                // An audio-player launch counts as a push launch even without the PushNotification
                // extra.
                boolean fromPushNotification = launchAudioPlayer ||
                        intent.getBooleanExtra("PushNotification", false);

                // This is logged for every launch whose SectionId resolves to a section, push or
                // not.
                PushMessageHandler.logPushOpenedEvent(this, intent);

                if (fromPushNotification && pushType == 5 && section.mSectionType != 3) {
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AppLaunchPush")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                            .build());
                }

                // An alarm launch takes precedence over all the push handling below.
                if (launchFromTdayAlarm) {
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
                    // This branch does not end the push handling. The audio and section-loading
                    // steps below still run for this section.
                    if (section.mSectionType == 5) {
                        if (SectionHandler.canShowHomePage()) showHomePage();
                        else {
                            if (lastOpenSectionId > 0) SectionHandler.setCurrentSection(lastOpenSectionId);
                            else {
                                SectionHandler.loadDefaultSection(false);
                                logFBOpenEvent(SectionHandler.getDefaultSection(true));
                            }
                        }
                    }

                    if (launchAudioPlayer) {
                        if (section.mSectionType == 14 ||
                                section.mSectionType == 3)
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
                                        // Only the first media entry is used. A null first entry
                                        // leaves mediaUrl null, which sends playback through
                                        // prepareMediaBrowser below.
                                        if (mediaArray.length() > 0 && !mediaArray.isNull(0))
                                            mediaUrl = mediaArray.getJSONObject(0).optString("media");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else mediaUrl = contentItem.getUri();

                                // The library is emptied first so that the play queue holds only
                                // the pushed item.
                                AudioLibrary.getInstance().clear();
                                AudioLibrary.getInstance().addAudioItem(section, contentItem);

                                createAudioPlayerUI();

                                // If there is no media browser yet, or no media URL could be
                                // resolved, the browser is prepared with the push URL and section
                                // id. Otherwise the item is queued and played at once.
                                if (mMediaBrowserHelper == null || mediaUrl == null)
                                    prepareMediaBrowser(audioUrl, sectionId);
                                else {
                                    addAudioLibraryItemsToPlayQueue();
                                    sendPlaybackRequest(mediaUrl, true);
                                }
                                // This is set only when a stored item was found and handed to the
                                // player.
                                launchedFromAudioPushNotification = true;
                            }

                            // The analytics events are logged whenever the URL is non-empty, even
                            // if no stored content matched it and nothing was played.
                            logFBAudioPlayedEvent(audioUrl, intent.getStringExtra(
                                    "PushTitle"), section);
                            logDeepLinkEvent(audioUrl);

                            SectionContentModel.getInstance().destroy();
                        }
                    } else if (pushType == 5 &&
                            section.mSectionType == 3) {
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

                            // With no stations model or no matching station, nothing plays and
                            // nothing is logged, but the section content is still destroyed below.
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

                    // After the push branches, this picks the section front to show. pushType 7
                    // and section type 14 fall back to the default section. A type-19 section
                    // loads the default section and then the pushed section as well, in that
                    // order.
                    if (pushType != 7 &&
                            section.mSectionType != 14) {
                        if (section.mSectionType == 19)
                            SectionHandler.loadDefaultSection(false);
                        if (pushType == 5 &&
                                section.mSectionType == 3)
                            SectionHandler.loadDefaultSection(false);
                        else {
                            SectionSelectorFragment.loadSection(section, this);
                            // The runnable runs 300 ms later on the main thread, after loadSection
                            // has been issued. It hides the mini player and selects the tab again.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> {
                                setMiniPlayerVisibility(View.GONE, 0);
                                markTabAsSelected(getCurrentNavIndex());
                            }, 300L);
                        }
                    } else SectionHandler.loadDefaultSection(false);
                } else if(AudioPlayerViewModel.getInstance().getCurrentMediaMetadata() != null) {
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
                    logFBOpenEvent(SectionHandler.getDefaultSection(true));
                    SectionHandler.loadDefaultSection(false);
                    runOnUiThread(this::createMiniVideoPlayer);
                }
            } else if (!Utils.isWeatherApp()) showMyHomeFragment();

            // Removes every extra, so later reads of getIntent() in this activity no longer see
            // the push, alarm or audio flags. It is skipped if anything above throws.
            clearLaunchIntent(intent);
            setUpTabBarUi();
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * A null section logs nothing.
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
     * section must be non-null because its label is read. The audio URL is sent as both the
     * content URL and the source article URL.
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
     * Types 14 and 3 show My Home if its model exists, or else the home page. Any other section is
     * reloaded only when it differs from the current one.
     */
    private void initActivityForNewIntentPlayerNotification() {
        Log.d("", getClass().getSimpleName() + "::initActivityForNewIntentPlayerNotification()");

        Intent intent = getIntent();

        long sectionId = intent.getLongExtra("SectionId", 0L);
        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
        if (section != null) {
            minimizeAudioPlayer();
            if (section.mSectionType == 14 || section.mSectionType == 3) {
                if (MyHomeSectionModel.getInstance() != null) showMyHomeFragment();
                else if (SectionHandler.canShowHomePage()) showHomePage();
            } else {
                SectionHandler.NewsSection curSection = SectionContentModel.getInstance()
                        .getSection();
                // A null current section counts as different, so the pushed section is loaded.
                if (curSection == null || !curSection.equals(section))
                    SectionHandler.loadSection(section, true);
            }
        }
    }

    private void minimizeAudioPlayer() {
        AudioPlayerBottomSheetFragment fragment = (AudioPlayerBottomSheetFragment)
                getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        // The player is collapsed only when it is expanded.
        if (fragment != null && fragment.isExpanded()) fragment.collapse();
    }

    private void clearLaunchIntent(Intent intent) {
        if (intent.getExtras() != null)
            for (String key : intent.getExtras().keySet()) intent.removeExtra(key);
    }

    /**
     * This does nothing unless a type-18 section exists. The fragment is created and committed
     * only once; later calls reuse it and only update the section and header.
     */
    private void showHomePage() {
        SectionHandler.NewsSection homeSection =
                SectionHandler.findSectionByType(18);
        if (homeSection != null) {
            clearSectionFrontFragments();

            SectionHandler.setCurrentSection(homeSection.mSectionId);
            SectionContentModel.getInstance().destroy();

            TextView tv = findViewById(R.id.sectionName);
            tv.setText(SectionHandler.getHomePageTitle());
            try {
                if (header != null) header.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }

            if (homePageFragment == null) {
                homePageFragment = new HomePageFragment();
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left,R.anim.slide_middle_to_right)
                        .replace(R.id.sfHomePageFragmentContainer, homePageFragment)
                        .commitNow();
            }
        }
    }
    /**
     * This needs a type-17 section and falls back to the default section otherwise. The first call
     * adds the fragment and later calls replace it back into the container; commitNow applies
     * either at once.
     */
    void showMyHomeFragment() {
        SectionHandler.NewsSection homeSection =
                SectionHandler.findSectionByType(17);
        if (homeSection != null) {
            findViewById(R.id.sfListFragmentContainer).setVisibility(View.GONE);
            findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.VISIBLE);

            if (videoPlayerStripFragment != null) setMiniPlayerVisibility(View.VISIBLE, 0);
            clearSectionFrontFragments();

            setHeaderButtons();
            setHeaderAppIcon();
            findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
            SectionHandler.setCurrentSection(homeSection.mSectionId);
            SectionContentModel.getInstance().destroy();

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
            // The section selector group and saved scroll position are reset whenever My Home is
            // shown.
            SectionSelectorFragment.lastOpenedGroupIndex = -1;
            UserPrefs.setScrollPosition(0);
            markTabAsSelected(Constants.FIRST_TAB);
        } else {
            SectionHandler.loadDefaultSection(true);
            markTabAsSelected(Constants.FIRST_TAB);
        }
        showAudioPlayerViewStub(getCurrentNavIndex());

        if (tabBarDataList!=null && !tabBarDataList.isEmpty()) {
            // Only emptiness is checked, so the list must have an entry at FIRST_TAB.
            logTabViewedEvent(tabBarDataList.get(Constants.FIRST_TAB).getTitle());
        }
    }

    private void showAudioPlayerViewStub(int itemId) {
        // A stub id of 0 means no audio player stub was created, so nothing is changed.
        if (audioPlayerViewStubId != 0) {
            View listFragmentContainer = findViewById(R.id.sfListFragmentContainer);

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)listFragmentContainer.getLayoutParams();

            // Only the first tab shows the mini player and reserves its height as the list's
            // bottom margin. Other tabs hide it and reset the margin to 0.
            if (itemId != Constants.FIRST_TAB) {
                findViewById(audioPlayerViewStubId).setVisibility(View.GONE);
                layoutParams.bottomMargin = 0;
            } else {
                findViewById(audioPlayerViewStubId).setVisibility(View.VISIBLE);
                layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
            }

            // The params are set again so the margin change is applied.
            listFragmentContainer.setLayoutParams(layoutParams);
        }
    }

    public void openListFragment(long sectionId) {
        // -1 is treated as "no section" and ignored.
        if (sectionId != -1L) {
            // The spinner is shown only until the list fragment exists.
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
            SettingsPageFragment.closeSettingsPageFragment(this);
            // sectionId must name a known section; requireNonNull throws otherwise, after the
            // containers above have already been switched.
            SectionHandler.loadSection(Objects.requireNonNull(
                    SectionHandler.getSection(sectionId)), false);
        }
    }
    /**
     * Clears the front-page header decorations for non-first tabs and My Home.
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
        // Which app icon is hidden depends on useCustomSFLayout. In the weather app without the
        // custom layout, both icons end up hidden.
        if (getResources().getBoolean(R.bool.useCustomSFLayout)){
            findViewById(R.id.appIconSf).setVisibility(View.GONE);
        }else{
            findViewById(R.id.appIcon).setVisibility(View.GONE);
        }
    }
}
