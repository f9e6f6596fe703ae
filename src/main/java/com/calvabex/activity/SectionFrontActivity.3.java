package com.calvabex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Parsely;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.database.SectionTable;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.LiveTVSection;
import com.calvabex.model.SectionContentModel;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.AppUpdateHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.weather.Weather;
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
                    AudioDownloadsFragment.DownloadFragmentClosedListener,
                    OnContentDisplayedListener ,
                    FullPageStateChangeListener
{
    private FragmentContainerView sfListFragmentContainer;

    private SectionFrontFragment sectionFrontFragment;
    private HomePageFragment homePageFragment;
    private VideoChatFragment videoChatFragment;
    private MyHomeFragment myHomeSectionFragment;

    public VideoPlayerStripFragment videoPlayerStripFragment;

    private MediaBrowserHelper mMediaBrowserHelper;

    private AlarmBroadcastReceiver alarmBroadcastReceiver;

    private final BroadcastReceiver audioDownloadBroadcastReceiver;

    public static boolean refreshAudioDownloadStatus; //used to send toast message to any active section front screen
    private AppUpdateHelper mAppUpdater; //Google IN-APP Updates Helper

    /**
     * Inflates the ticker stub at most once. It returns early when no ticker is configured, when
     * the ticker layout already exists, or when the stub is gone (a ViewStub leaves the hierarchy
     * once inflated).
     */
    private void createTickerView(){

        if(AppConfig.getTicker() == null)
            return;

        if(findViewById(R.id.tickerLayout) != null)
            return;

        if(findViewById(R.id.tickerViewStub) == null)
            return;

        ViewStub stub = (ViewStub) findViewById(R.id.tickerViewStub);

        stub.inflate();

        View listContainer = findViewById(R.id.sfListFragmentContainer);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();

        String ticker = AppConfig.getTicker();
        if(ticker != null && ticker.length() > 0) {

            try {
                JSONObject object = new JSONObject(ticker);

                // optInt gives 0 when "height" is absent, so the list sits flush with the bottom.
                // On a JSON parse error the margin stays unchanged.
                int tickerHeight = object.optInt("height");
                layoutParams.bottomMargin = Utils.scalePixels(MFApp.getContext(), tickerHeight);
            }catch (JSONException e){

                e.printStackTrace();
            }
        }

        listContainer.setLayoutParams(layoutParams);

    }

    /**
     * Runs analytics setup off the main thread. Subscriber status is 1 if any of the three login
     * or authorisation flags is true, otherwise 0.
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

	@Override
	public void onResume() {

		// Read before super.onResume() so the value reflects the state before the base class
		// resumes.
		isSettingsPageOpen = isSettingsPageOpen();

		super.onResume();

        if(sfListFragmentContainer != null && sfListFragmentContainer.getChildCount()  == 0) {
            if (videoPlayerStripFragment != null && videoPlayerStripFragment.isVisible()) {
                videoPlayerStripFragment.resumeVideo(false);
            }
        }

        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        // Cold path, taken when nothing is loaded or there is no list container. If section init
        // fails, this returns early and skips everything below, including the receiver
        // registration that onPause later undoes.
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

            AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
            if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
                AlertTable.getInstance(this, R.id.alertTableListLayout);
            }

            // Clears cached section content before initActivity so the rebuilt screen starts from
            // empty state.
            SectionContentModel.getInstance().destroy();

            initActivity();

        }else{

            // Warm start refreshes the site sections on a background thread; the current section
            // is left on screen while that runs.
            Thread b = new Thread("RefreshAppConfig-WarmStart") {
                public void run() {
                    NetworkHelper.getSections(SectionFrontActivity.this, false); // refresh site sections
                }
            };
            b.start();

            Fragment f = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
            //skip if settings page fragment is visible or section is null
            if((f == null || !f.isVisible()) && section != null) {

                try {
                    // Section type 11 takes its timestamp from user prefs; all other types use the
                    // per-section table.
                    long lastUpdated = section.mSectionType == 11 ? UserPrefs.getTimelineLastUpdated() : SectionTable.getInstance().getLastUpdated(section.mSectionId);
                    if (Utils.isUpdateNeeded(lastUpdated)) {

                        // Weather apps and section types 10 and 13 are never auto-reloaded here,
                        // even when stale.
                        if(!Utils.isWeatherApp() && section.mSectionType != 10 && section.mSectionType != 13)
                            SectionHandler.reloadCurrentSection(true);

                    }

                    // Label matching ignores case.
                    if(section.mSectionType == 10 &&
                            (section.mLabel.equalsIgnoreCase("Interactive Radar") || section.mLabel.equalsIgnoreCase("Current Conditions & Forecast"))){
                        displayBaronFragment(section);
                    }

                }catch (Exception e){
                   Log.w(getClass().getName(), e);
                }
            }

        }

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);

        if(!Utils.isWeatherApp() && findViewById(R.id.sfHomePageFragmentContainer).getVisibility() == View.VISIBLE && f instanceof MyHomeFragment) {
            Weather.INSTANCE.setWeather(this, R.id.weatherLayout, false);
        }

        AlertBar.update();
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.update();
        }

        MFApp.onResumeDefaultActivity();

        IntentFilter intentFilter = new IntentFilter("DOWNLOAD_COMPLETE");
        // Registered on every resume and paired with the unregister in onPause.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        ContextCompat.registerReceiver(this, audioDownloadBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        //In case alarm is on, register for alarm broadcast
        if(getResources().getBoolean(R.bool.enableAlarm)) {
            // This receiver lives from the first resume until onDestroy. The null check stops
            // duplicate registrations across repeated resumes.
            if(alarmBroadcastReceiver == null) { //register only once

                alarmBroadcastReceiver = new AlarmBroadcastReceiver();
                IntentFilter alarmIntentFilter = new IntentFilter("ALARM_FOREGROUND_PLAY");
                alarmIntentFilter.addAction("ALARM_FOREGROUND_STOP");
                ContextCompat.registerReceiver(this, alarmBroadcastReceiver, alarmIntentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }

        //Display toast on completion of downloading non-active audio downloads
        if(refreshAudioDownloadStatus){
            // Sent only after the download receiver above is registered, so this activity can
            // receive it. The flag is cleared so the toast shows once.
            Intent intent = new Intent();
            intent.putExtra("toastMsg","Download Complete");
            intent.setAction("DOWNLOAD_COMPLETE");
            MFApp.getContext().sendBroadcast(intent);
            refreshAudioDownloadStatus = false;
        }

        // Created lazily and reused on later resumes.
        if(mAppUpdater == null)
            mAppUpdater = new AppUpdateHelper();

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

        // The receiver may not be registered if onResume returned early. unregisterReceiver throws
        // in that case, so the exception is caught.
        try{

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

    @Override
    protected void onDestroy() {

        Log.e("MFDEBUG", "SectionFrontActivity::onDestroy()");

        Parsely.stopTracking(this);

        MFApp.onDestroyDefaultActivity();

        if(getResources().getBoolean(R.bool.enableAlarm)) {

            if (alarmBroadcastReceiver != null) {
                //unregister alarm broadcast receiver
                try {

                    unregisterReceiver(alarmBroadcastReceiver);
                } catch (Exception e) {
                    Log.w(getClass().getName(), e);

                } finally {
                    // Cleared even if unregistering failed, so onResume will register a fresh
                    // receiver next time.
                    alarmBroadcastReceiver = null;
                }
            }
        }

        //request media browser helper to stop streaming
        if(mMediaBrowserHelper != null){
            // Nulled after stopping so later calls cannot reach a stopped helper.
            mMediaBrowserHelper.onStop();
            mMediaBrowserHelper = null;
        }

        videoPlayerStripFragment = null;

        LiveTVSection.destroy();

        ((MFApp)getApplication()).lastOpenedURLHashMap.clear();

		super.onDestroy();
	}

    @Override
    public void finish() {

        Log.e("MFDEBUG", "SectionFrontActivity::finish()");

        // Sent before the audio service stops and the shared models are destroyed, while the
        // activity is still alive.
        Intent stopIntent = new Intent("STOP_PIP_MODE");
        sendBroadcast(stopIntent);

        //stop audio when this activity is about to close
        stopService(new Intent(SectionFrontActivity.this, AudioService.class));

        AlertBar.destroy();
        // Same condition as the AlertTable setup in onResume, so the table is destroyed only when
        // it would have been created.
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.destroy();
        }

        homePageFragment = null;
        sectionFrontFragment = null;
        videoChatFragment = null;

        // Shared section content is cleared on finish, so the next launch takes the cold path in
        // onResume.
        SectionContentModel.getInstance().destroy();
        super.finish();
    }
}
