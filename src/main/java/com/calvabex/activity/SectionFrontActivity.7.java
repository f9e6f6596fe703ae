package com.calvabex.activity;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.AlarmBottomDialog;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.AudioPlayerBottomSheetFragment;
import com.calvabex.fragments.AudioSectionFrontFragment;
import com.calvabex.fragments.DiscoverStationsFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.ISayFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.MiniAudioPlayerFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TickerFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.model.PaymeterModel;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Constants;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.weather.Weather;

import java.util.ArrayList;
import java.util.Objects;

public class SectionFrontActivity extends MFFragmentActivity implements View.OnClickListener, SectionHandler.OnSectionChangeListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, View.OnScrollChangeListener, SettingsPageFragment.OnSettingsMenuClosedListener, TimelineSettingsFragment.OnTimelineSettingsChangedListener, InstallStateUpdatedListener, AudioDownloadsFragment.DownloadFragmentClosedListener, OnContentDisplayedListener, FullPageStateChangeListener {
    public VideoPlayerStripFragment videoPlayerStripFragment;
    private boolean isFullScreen;
    private FragmentContainerView playerFragmentContainer;
    private MediaControllerCompat mMediaController;
    private AudioSectionFrontFragment audioSectionFrontFragment;
    private VideoChatFragment videoChatFragment;
    private View header;

    /**
     * Any settings fragment already shown is removed first, so only one fragment ever holds this
     * tag. A failure to remove it is printed and ignored, and the new fragment is still added.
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
     * Type 2 items open without a network check, while types 3 and 5 need a connection. Every
     * other type opens as a story. Any exception, such as a stale position, is logged, not thrown.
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

    /**
     * For type 11 sections the item's own section is looked up by its section ID instead of the
     * current section.
     */
    private SectionHandler.NewsSection findSection(int position) {
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        // mixed sections take the section of the item itself
        if (section.mSectionType == 11)
            return SectionHandler.getSection(SectionContentModel.getInstance().getContentList().get(position).getSectionID());
        return section;
    }

    /**
     * Only types 2, 3 and 5 are handled; any other type does nothing here.
     */
    private void showContent(int position) {
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        ContentTable.ContentItem item = contentList.get(position);
        if (item.getType() == 2) {
            SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
            // For type 11 sections the gallery uses the item's section ID, as in findSection.
            PhotoViewerActivity.openPhotoGallery(this, section.mSectionType == 11 ? item.getSectionID() : section.mSectionId, item);
        } else if (item.getType() == 5 || item.getType() == 3) {
            SectionHandler.NewsSection section = findSection(position);
            VideoPlayerActivity.startActivity(this, 0, item, section);
        }
    }

    /**
     * Purchased items (status 2) open straight away. Otherwise the pay meter decides. When free
     * content is left and no meter is due, one free use is counted. When the meter is shown,
     * dismissing it opens the item without counting a use. When free content is used up,
     * dismissing the meter opens nothing. Without a pay meter, the user is sent to login.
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
                // Free content is used up here, so dismissing the meter leaves the user where they
                // are.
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

    private void showStory(int position) {
        // Opens the story with request code 102 for the result.
        StoryViewActivity.launchActivityForResult(this, SectionContentModel.getInstance().getSection(), position, 102);
        overridePendingTransition(com.calvabex.mflib_common.R.anim.slide_right_to_middle, com.calvabex.mflib_common.R.anim.slide_middle_to_left);
    }

    /**
     * The login type is compared ignoring case. Browser and Auth0 logins need a network connection
     * and return without doing anything when there is none. Any other or empty login type falls
     * back to the login dialog.
     */
    public void showLoginPage() {
        if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            if (!NetworkHelper.isNetworkConnected(this, true))
                return;
            // Set before the browser opens.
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

    /**
     * Everything except the listed persistent fragments is removed. Each removal is committed
     * immediately, so the container is empty before the next section's fragment is added. A failed
     * removal is logged and the loop goes on.
     */
    private void clearSectionFrontFragments() {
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
     * The video strip is paused first so video and live audio do not play together. With no player
     * fragment a new player UI is built. Otherwise the queue is rebuilt from current metadata
     * before the new stream is requested. In both cases the section is recorded and the media
     * browser is prepared.
     */
    @Override
    public void onLiveAudioSectionSelected(SectionHandler.NewsSection section) {
        AudioPlayerBottomSheetFragment fragment = (AudioPlayerBottomSheetFragment) getSupportFragmentManager().findFragmentById(com.calvabex.mflib_common.R.id.common_audio_player_fragment_container);
        if (videoPlayerStripFragment != null)
            videoPlayerStripFragment.pauseVideo();
        if (fragment == null) {
            createAudioPlayerUI();
        } else if (mMediaController != null) {
            AudioLibrary.getInstance().clear();
            mMediaController.removeQueueItem(null);
            ArrayList<MediaMetadataCompat> data = getAudioMetaData();
            if (data != null) {
                for (MediaMetadataCompat item : data) {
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
     * A null section falls back to the first type 16 section, which also becomes the current
     * section. The chat fragment is created once; later visits call its onResume directly instead
     * of replacing it again.
     */
    private void loadVideoChatSection(SectionHandler.NewsSection videoSection) {
        clearSectionFrontFragments();
        if (videoSection == null) {
            videoSection = SectionHandler.findSectionByType(16);
            SectionHandler.setCurrentSection(videoSection);
        }
        if (videoSection != null) {
            SectionContentModel.getInstance().destroy();
            ((TextView) findViewById(com.calvabex.mflib_common.R.id.sectionName)).setText(videoSection.mLabel);
            try {
                // The header stays hidden while in full screen.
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

    @Override
    public void onSectionChanged(SectionHandler.NewsSection section, boolean shouldForceReload) {
        Log.d("", getClass().getSimpleName() + "::onSectionChanged: " + section.mLabel);
        if (!Utils.isWeatherApp())
            showHeader();
        SectionHandler.NewsSection lastSection = SectionContentModel.getInstance().getSection();
        // Reselecting the current section is ignored unless its type is 11, 18, 17 or 2 and a
        // forced reload was asked for. The empty branch below lets only that case fall through.
        if (lastSection != null && lastSection.mSectionId == section.mSectionId) {
            if ((lastSection.mSectionType == 11 || lastSection.mSectionType == 18 || lastSection.mSectionType == 17 || lastSection.mSectionType == 2) && shouldForceReload) {
            } else {
                return;
            }
        }
        // The adhesion banner is loaded only for type 17 sections. Every other type hides it and
        // removes the space it took.
        if (section.mSectionType == 17)
            AdUtils.loadAdhesionBannerAd(this, section);
        else
            hideAdhesionAdLayout();
        if (videoChatFragment != null && videoChatFragment.isVisible())
            videoChatFragment.onPause();
        if (!Utils.isWeatherApp() && getCurrentNavIndex() == Constants.FIRST_TAB)
            Weather.INSTANCE.setWeather(this, com.calvabex.mflib_common.R.id.weatherLayout, false);

        // Analytics run on a background thread so section switching is not held up. Station fields
        // stay empty strings when there is no stations model or no station for this app.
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
        if (section.mSectionType != 19 && section.mSectionType != 3)
            SectionContentModel.getInstance().setData(section, null, 0);
        // Type 3 is handled as a live audio section. Its list data is kept so the list reappears
        // when the user leaves it.
        if (section.mSectionType == 3) {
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
                // The same stream URL only toggles play and pause; any other URL rebuilds the
                // queue and starts the new stream.
                if (AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().equals(section.mUrl)) {
                    fragment.togglePlayPause(); //if it's same audio then just toggle play/pause
                } else {
                    if (mMediaController != null) {
                        AudioLibrary.getInstance().clear();
                        mMediaController.removeQueueItem(null);
                        ArrayList<MediaMetadataCompat> data = getAudioMetaData();
                        if (data != null) {
                            for (MediaMetadataCompat item : data) {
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
        } else if (section.mSectionType == 16) {
            ((TextView) findViewById(com.calvabex.mflib_common.R.id.sectionName)).setText(section.mLabel);
            loadVideoChatSection(section);
        } else if (section.mSectionType == 11 || section.mSectionType == 2) {
            showProgressSpinner(true);
            loadSectionContent(shouldForceReload);
        } else if (section.mSectionType == 18) {
            hideSubSectionsView();
            showHomePage();
        } else if (section.mSectionType == 17) {
            hideSubSectionsView();
            showMyHomeFragment();
        } else if (section.mSectionType == 19) {
            // Type 19 opens the video player directly with the section's URL. The list data is
            // kept, as noted above.
            VideoPlayerActivity.startActivity(this, 0, section.mLabel, section.mUrl, null);
        }
    }

    /**
     * Resets the list container's bottom margin to 0 so the list fills the space the banner used.
     * This assumes the container sits in a RelativeLayout.
     */
    public void hideAdhesionAdLayout() {
        findViewById(com.calvabex.mflib_common.R.id.adhesionBannerAd).setVisibility(View.GONE);
        View topHeaderFragment = findViewById(com.calvabex.mflib_common.R.id.sfListFragmentContainer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topHeaderFragment.getLayoutParams();
        params.bottomMargin = Utils.scalePixels(this, 0f);
        topHeaderFragment.setLayoutParams(params);
    }


    /**
     * Favourite stations take priority; the live audio sections are used only when there are none.
     * Null is returned only when there are no favourites and no live section list. Media ID and
     * URI both hold the stream URL. A duration of 0 and IS_LIVE set to "true" mark every entry as
     * live.
     */
    private ArrayList<MediaMetadataCompat> getAudioMetaData() {
        ArrayList<MediaMetadataCompat> mediaData = new ArrayList<>();
        ArrayList<Station> favStationsList;
        if (StationsModel.getInstance() != null && !(favStationsList = StationsModel.getInstance().getStationsListImmediate().getFavoriteStationsList()).isEmpty()) {
            for (Station station : favStationsList) {
                // The same StationsModel section is used for every station, so all favourites
                // share one SECTION_ID.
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
     * The fragment instance is reused between visits. The transaction is skipped when the activity
     * is finishing or its fragment manager is destroyed, but loadSectionContent still runs.
     * commitNow makes sure the fragment is attached before its content is loaded.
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
}
