package com.calvabex.activity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.calvabex.adapter.SubSectionsAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioAutoStartHelper;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.TabBarData;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.weather.SybeMexLibraryInterface;
import com.calvabex.weather.Weather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Section front screen. It reacts to section changes, bottom navigation, Baron weather screens and
 * the mini audio player, and it auto-starts live audio when the launch intent or the auto-start
 * helper asks for it.
 */
public class SectionFrontActivity extends MFFragmentActivity implements View.OnClickListener,
        SectionHandler.OnSectionChangeListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, View.OnScrollChangeListener,SettingsPageFragment.OnSettingsMenuClosedListener,
        TimelineSettingsFragment.OnTimelineSettingsChangedListener, InstallStateUpdatedListener ,
AudioDownloadsFragment.DownloadFragmentClosedListener, OnContentDisplayedListener, FullPageStateChangeListener {

    private BottomNavigationView bottomNavigationView;

    private MediaBrowserHelper mMediaBrowserHelper;
    private MediaControllerCompat mMediaController;
    /**
     * When true, autoStartLiveRadioPlayer returns at once, so an audio push launch is not
     * overridden by auto-start.
     */
    private boolean launchedFromAudioPushNotification;

    /**
     * Holds the id the mini player stub inflates to. It is only set once inflation has run on the
     * UI thread.
     */
    private int audioPlayerViewStubId;
    /**
     * Kept in step with the checked bottom-navigation item by markTabAsSelected. A value of 4
     * makes updateTabBarSectionName take titles from the more-screen menu.
     */
    int currentNavIndex;
    ArrayList<TabBarData> tabBarDataList;

    /**
     * Dispatches on the section type code. Codes not listed here do nothing.
     */
    private void handleSectionType(SectionHandler.NewsSection section) {

        switch (section.mSectionType) {

            case 17:
                showMyHomeFragment();
                break;
            case 18:
                showHomePage();
                break;
            case 6:
                findViewById(R.id.sfListFragmentContainer).setVisibility(View.GONE);
                findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.VISIBLE);

                // A null URL leaves only the container visibility change.
                if (section.mUrl != null) {
                    // Labels containing "E-Paper" are loaded through SectionSelectorFragment
                    // instead of the tab-bar web view.
                    if(section.mLabel.contains("E-Paper")) {
                        SectionSelectorFragment.loadSection(section, this);
                    } else {
                        Utils.launchUrlInTabBar(this, section.mUrl, section
                                .mLabel, section.mLabel, false);
                        hideHeaderForWebkit();
                    }
                }
                break;
            case 10:
                if (SybeMexLibraryInterface.getInstance() != null) {
                    // A URL of "location", in any case, opens the location screen instead of a
                    // weather fragment.
                    if("location".equalsIgnoreCase(section.mUrl)) {
                        SybeMexLibraryInterface.getInstance().launchBSLocationActivity(this);
                    } else {
                        displayBaronFragment(section);
                    }
                }
                break;
            case 2:
                setHeaderButtons();
                openListFragment(section.mSectionId);
                break;
            case 13:
                Weather.INSTANCE.showWeatherDetailPage(this, section);
                break;

            case 20:
                Utils.launchApp(this, section);
                break;



        }

    }


    private void updateTabBarSectionName(int tabBarPosition,
                                         SectionHandler.NewsSection section) {

        // Positions at or beyond the tab list size leave the title unchanged.
        if (tabBarDataList != null && tabBarDataList.size() > tabBarPosition) {
            TextView sectionName = findViewById(R.id.sectionName);
            if(!Utils.getMoreScreenMenu(this).isEmpty() &&
                    4 == getCurrentNavIndex()) {

                for(TabBarData tabBarData : Utils.getMoreScreenMenu(this)) {
                    // Matches the parent id only when it is positive, or the section's own id. The
                    // first matching entry wins, and no match leaves the title as it was.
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
     * Shows the horizontal subsection row and returns the section to open. A null or empty
     * subsection list hides the row and returns defaultSection unchanged.
     */
    private SectionHandler.NewsSection setUpSubSections(SectionHandler.NewsSection parentSection,
         SectionHandler.NewsSection defaultSection) {
        if (parentSection.mSubSectionList == null ||
                parentSection.mSubSectionList.isEmpty()) {
            findViewById(R.id.subsections_recycler_view).setVisibility(View.GONE);
            return defaultSection;
        }

        findViewById(R.id.subsections_recycler_view).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.sb_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        if(!parentSection.mSubSectionList.isEmpty()) {
            findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            List<SectionHandler.NewsSection> subsections = new ArrayList<>();
            int selectedIndex=0;
            // Only news lists and weather sections are shown as subsections
            for(int i = 0; i<parentSection.mSubSectionList.size(); i++) {
                // Only types 2 and 10 are listed, so selectedIndex counts positions in the
                // filtered list. It stays 0 when defaultSection is not among them.
                if(parentSection.mSubSectionList.get(i).mSectionType == 2 ||
                        parentSection.mSubSectionList.get(i).mSectionType == 10) {

                    subsections.add(parentSection.mSubSectionList.get(i));
                    if(parentSection.mSubSectionList.get(i).mSectionId == defaultSection.mSectionId) {
                        selectedIndex=subsections.size()-1;
                    }
                }
            }

            recyclerView.setAdapter(new SubSectionsAdapter(subsections, this,
                    selectedIndex));
        } else {
            findViewById(R.id.sfHomePageFragmentContainer).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // When the parent itself was chosen, the first entry of mSubSectionList as stored, before
        // filtering, is opened instead.
        if(defaultSection.mSectionId == parentSection.mSectionId) {
            defaultSection = parentSection.mSubSectionList.get(0);
        }

        return defaultSection;
    }

    public void displayBaronFragment(SectionHandler.NewsSection section) {

        // Labels are matched case-insensitively. Any other label commits nothing and passes a null
        // fragment to setBaronButtons.
        Fragment fragment = null;
            if(SybeMexLibraryInterface.getInstance() != null) {
                findViewById(R.id.sfListFragmentContainer).setVisibility(View.VISIBLE);
                showHeader();
                setHeaderButtons();
                if (section.mLabel.equalsIgnoreCase("Current Conditions & Forecast")) {
                    // Only the forecast screen reports its ad code before its fragment is created.
                    SybeMexLibraryInterface.getInstance().onLaunchBaronFragments(Utils.getBaronAdCode(section));
                    fragment = SybeMexLibraryInterface.getInstance().newBaronForeCastFragment();
                    // commitNow attaches the fragment synchronously, so it is in place before the
                    // buttons below are wired to it.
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
     * Configures the weather toolbar for the given label. For other labels, the bar is made
     * visible with its buttons left as they were.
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
            // The radar settings screen receives the radar fragment captured here.
            view.setOnClickListener(v -> {
                if (SybeMexLibraryInterface.getInstance() != null) {
                    SybeMexLibraryInterface.getInstance().launchBSRadarSettingsActivity(SectionFrontActivity.this, fragment);
                }
            });
        } else if (label.equalsIgnoreCase("Watches & Warnings")) {
            // The alerts screen hides the whole weather bar and each of its buttons.
            findViewById(  R.id.baron_layout).setVisibility(View.GONE);
            findViewById(  R.id.baron_layout).findViewById(  R.id.location_icon).setVisibility(View.GONE);
            findViewById(  R.id.baron_layout).findViewById(  R.id.baron_share).setVisibility(View.GONE);
            findViewById(  R.id.baron_layout).findViewById(  R.id.radar_settings).setVisibility(View.GONE);
        }
    }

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

    public void markTabAsSelected(int menuPosition) {
        Menu botMenu = bottomNavigationView.getMenu();

        // Positions past the menu size are ignored, and currentNavIndex keeps its old value.
        if(botMenu.size() > menuPosition) {
            botMenu.getItem(menuPosition).setChecked(true);
            currentNavIndex = menuPosition;
        }
    }

    private void showSnackBarForAppLaunchSound() {

        // Shows only when the resource integer is 1 and the stored flag is still false. The flag
        // is set on every call, so the hint appears at most once while that preference persists.
        if(getResources().getInteger(R.integer.app_launch_sound_setting) == 1 &&
                !UserPrefs.isFirstLaunch()) {
            UIUtils.showSnackbarWithDismissAction(findViewById(R.id.section_front_container),
                    "You can disable app launch sound from setting.");

        }

        UserPrefs.setIsFirstLaunch(true);
    }

    private void autoStartLiveRadioPlayer() {

        if(launchedFromAudioPushNotification) {
            return;
        }

        // Runs off the UI thread. View work is posted by createAudioPlayerUI, and helper start-up
        // by prepareMediaBrowser.
        Thread autoStartLiveRadioPlayerThread = new Thread("autoStartLiveRadioPlayer"){
            @Override
            public void run () {


                // An explicit AudioPlayer launch only connects the browser. With a null URL,
                // onChildrenLoaded starts nothing.
                if(getIntent().getBooleanExtra("AudioPlayer", false)) {
                    prepareMediaBrowser(null);
                } else {

                    if(getIntent().getBooleanExtra("RadioAlarm", false)) {
                        Log.d(getClass().getSimpleName(), "Radio Alarm Triggered!");
                    }

                   final MediaMetadataCompat mediaMetadata = AudioAutoStartHelper.getAudioMetaData();
                    if(mediaMetadata != null) {

                        createAudioPlayerUI();

                        // The library is cleared first, so the queue built in onChildrenLoaded
                        // holds just this auto-start item.
                        AudioLibrary.getInstance().clear();
                        AudioLibrary.getInstance().addAudioItem(mediaMetadata);

                        String url = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                        prepareMediaBrowser(url);


                        long sectionId = mediaMetadata.getLong("SECTION_ID");
                        String pageTitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                        SectionHandler.NewsSection section = SectionHandler
                                .getSection(sectionId);
                        // Analytics need a known section and the live-audio auto-play preference.
                        // Playback itself does not depend on either.
                        if(section != null) {
                            String sectionLabel = section.mLabel;
                            // For this section type, the label logged is the first favorite
                            // station's handle id rather than the section label.
                            if(section.mSectionType == 14 && StationsModel.getInstance() != null) {
                                sectionLabel = ((Station) StationsModel.getInstance().getFavoriteStationsList().get(0)).getHandleId();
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

    private void prepareMediaBrowser(String urlToPlayImmediately) {
        prepareMediaBrowser(urlToPlayImmediately, 0);
    }
    private void prepareMediaBrowser(String urlToPlayImmediately, long sectionId) {
        prepareMediaBrowser(urlToPlayImmediately, sectionId, false);
    }
    /**
     * The helper is built only on the first call. Its callbacks capture this call's
     * urlToPlayImmediately, sectionId and autoplayLiveRadio, so later calls only run onStart again
     * and their arguments never reach onChildrenLoaded.
     */
    private void prepareMediaBrowser(String urlToPlayImmediately, long sectionId, boolean autoplayLiveRadio) {

        try {
            // Prepare a media browser for playing.

            if (null == mMediaBrowserHelper) {
                mMediaBrowserHelper = new MediaBrowserHelper(SectionFrontActivity.this, AudioService.class) {

                    @Override
                    protected void onConnected(MediaControllerCompat mediaController) {
                        Log.d("MFApp", "onConnected(MFApp) " + SectionFrontActivity.this);
                        SectionFrontActivity.this.mMediaController = mediaController;

                    }

                    @Override
                    protected void onChildrenLoaded(String parentId,
                                                    List<MediaBrowserCompat.MediaItem> children) {
                        // The super call runs first so the helper's own handling of the loaded
                        // children happens before queueing and playback here.
                        super.onChildrenLoaded(parentId, children);

                        final MediaControllerCompat mediaController = getMediaController();
                        if (mediaController == null) {
                            return;
                        }

                        // Queue up all media items.
                        for (final MediaBrowserCompat.MediaItem mediaItem : AudioLibrary.getInstance().getMediaItems()) {
                            mediaController.addQueueItem(mediaItem.getDescription());
                        }


                        // Starts playback only when there is a URL and either there is no playback
                        // state, a section id was given, or the player is neither playing nor
                        // paused. Without a section id, a playing or paused stream is left alone.
                        if (urlToPlayImmediately != null && (mediaController.getPlaybackState() == null || sectionId > 0 ||
                                (mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING &&
                                        mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PAUSED))) {
                            // Metadata is published and the subscription flag reset before
                            // validation. The UI then shows the item even if validation later
                            // fails and playFromMediaId is never called.
                            AudioPlayerViewModel.getInstance().setMediaMetadata(
                                    AudioLibrary.getInstance().getMetadata(urlToPlayImmediately));
                            AudioPlayerViewModel.getInstance().setSubscriptionValidated(false);
                            // With a section id, the section type picks which object the
                            // subscription is checked against. A missing section, or any other
                            // type, plays nothing.
                            if(sectionId > 0) {
                                SectionHandler.NewsSection mediaSection = SectionHandler.getSection(sectionId);
                                if(mediaSection != null) {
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
                                    } else if (mediaSection.mSectionType == 3) {
                                        SubscriptionManager.getInstance().
                                                validateSubscription(SectionFrontActivity.this, mediaSection).addObserver((o, arg) -> {
                                            if ((boolean) arg) {
                                                mediaController.getTransportControls().
                                                        playFromMediaId(urlToPlayImmediately, null);
                                            }
                                        });
                                    } else if (mediaSection.mSectionType == 2) {
                                        // Story sections play the first "media" entry of the
                                        // story's media list, or the story URI when it has no
                                        // media. A JSON error or empty first entry leaves the URL
                                        // null.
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
            // Posted to the UI thread because autoStartLiveRadioPlayer calls this from a
            // background thread.
            runOnUiThread(() -> mMediaBrowserHelper.onStart());

        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Returns true when the player is not yet in the layout. Inflation is only posted, so it has
     * not happened yet when this returns. Returns false when the player already exists.
     */
    public boolean createAudioPlayerUI() {
        if(findViewById(R.id.miniAudioPlayer) == null) {
            runOnUiThread(() -> {
                // Checked again on the UI thread because an earlier posted inflation may already
                // have consumed the stub.
                if(findViewById(R.id.miniAudioPlayerViewStub) != null) {
                    ViewStub stub = findViewById(R.id.miniAudioPlayerViewStub);
                    stub.inflate();
                    audioPlayerViewStubId = stub.getInflatedId();

                    View container = findViewById(R.id.sfHomePageFragmentContainer);
                    RelativeLayout.LayoutParams homePageFragContainerParams = (RelativeLayout
                            .LayoutParams) container.getLayoutParams();
                    // Lifts the home container above the mini player. This assigns the margin
                    // rather than adding to it.
                    homePageFragContainerParams.bottomMargin = getResources().
                            getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
                    container.setLayoutParams(homePageFragContainerParams);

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
                                // With a ticker, the container sits above both bars. For example,
                                // a 150px player plus a ticker scaled to 60px gives a 210px
                                // margin. optInt gives 0 when "height" is absent.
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
}
