/*
 * Exercises the audio screens of SectionFrontActivity against the local TestServer while the app's
 * AudioService runs, with SessionBridge's nested classes installed as shadows for the media
 * session. Before each test the sections are fetched, wav media info is provided and the service
 * is started. Each test then opens the main screen and, except for the alarm test, reaches the
 * episode list through podcasts. Playback is checked through AudioPlayerViewModel and the
 * service's own session, and the covered flows are the mini and full player with a speed change,
 * downloads finished by the system broadcast, the stations sheet, and a radio alarm set in the
 * settings. tearDown destroys the service and clears the StationsModel singleton so that the next
 * test starts without either.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calvabex.activity.SectionFrontActivityTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.AudioServiceTest;
import com.calvabex.audio.SessionBridge;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/** The audio player screens on the main screen, with the audio service running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionBridge.Session.class, SessionBridge.Controller.class, SessionBridge.Controls.class})
public class AudioPlayerTest {

    // The server's base URL, which prefixes every media URL the tests compare against.
    private String base;
    // Started in setUp and destroyed in tearDown; the test reads the session of this service
    // instance.
    private ServiceController<AudioService> service;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        UserPrefs.setSetupPagePosition(3);
        ShadowMediaPlayer.setMediaInfoProvider(AudioServiceTest::wavInfo);
        // Fetching the sections must succeed before any screen is built.
        assertTrue(NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true));
        service = SessionBridge.startService();
    }

    @After
    public void tearDown() {
        service.destroy();
        // StationsModel is a static singleton, so it is cleared to keep one test's stations from
        // reaching the next.
        StationsModel.setInstance(null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // True only when the view model reports playing and its now-playing URL equals url. It first
    // fails any pending ad request on the service, and because it is called inside idleUntil
    // conditions this happens on every poll.
    private boolean playing(String url) {
        SessionBridge.failPendingAdRequest(service.get());
        return AudioPlayerViewModel.getInstance().isPlaying() && url.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
    }

    // Reads the speed from the service's private mSession by reflection, so it reports what the
    // session holds rather than what the UI shows.
    private float serviceSpeed() {
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mSession");
        return session.getController().getPlaybackState().getPlaybackSpeed();
    }

    /** The main screen with the Podcasts tab open and its episode list shown. */
    static RecyclerView podcasts(SectionFrontActivity activity) {
        TestServer.idleUntil(() -> find(activity.findViewById(R.id.sfListFragmentContainer), RecyclerView.class) != null);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(3);
        TestServer.idleUntil(() -> {
            RecyclerView list = find(activity.findViewById(R.id.sfListFragmentContainer), RecyclerView.class);
            return list != null && list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.audioTitle) != null;
        });
        return find(activity.findViewById(R.id.sfListFragmentContainer), RecyclerView.class);
    }

    @Test
    public void anEpisodeTappedPlaysInTheMiniBarAndTheFullPlayerAtTheChosenSpeed() {
        ActivityController<SectionFrontActivity> screen = Robolectric.buildActivity(SectionFrontActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        SectionFrontActivity activity = screen.get();
        RecyclerView list = podcasts(activity);
        assertEquals("Valley Talk: the new park", ((TextView) list.getChildAt(0).findViewById(R.id.audioTitle)).getText().toString());

        // Tapping the first row starts episode1, and the wait covers the service preparing the wav
        // through the shadow player.
        list.getChildAt(0).performClick();
        String episode1 = base + "media/episode1.wav";
        TestServer.idleUntil(() -> playing(episode1));
        assertTrue(playing(episode1));
        // The mini player's text is expected to update after playback has started, so it needs its
        // own wait.
        TestServer.idleUntil(() -> "Valley Talk: the new park".equals(text(activity, R.id.tvSegmentNameMiniPlayer)));
        assertEquals("Podcasts", text(activity, R.id.tvPodcastNameMiniPlayer));
        assertEquals("Valley Talk: the new park", text(activity, R.id.tvSegmentNameMiniPlayer));
        assertEquals("Valley Talk: the new park", text(activity, R.id.tvEpisodeName));

        // The mini bar's button toggles: the first tap pauses and the second resumes the same URL.
        activity.findViewById(R.id.btnPlayPauseMiniPlayer).performClick();
        TestServer.idleUntil(() -> !AudioPlayerViewModel.getInstance().isPlaying());
        assertTrue(!AudioPlayerViewModel.getInstance().isPlaying());
        activity.findViewById(R.id.btnPlayPauseMiniPlayer).performClick();
        TestServer.idleUntil(() -> playing(episode1));
        assertTrue(playing(episode1));

        // The player bottom sheet is looked up in its container; tapping the mini layout expands
        // it.
        AudioPlayerBottomSheetFragment player = (AudioPlayerBottomSheetFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);
        activity.findViewById(R.id.miniAudioPlayerLayout).performClick();
        TestServer.idleUntil(player::isExpanded);
        assertTrue(player.isExpanded());
        // A positive seek bar maximum shows that the clip's duration has reached the full player.
        assertTrue(((SeekBar) activity.findViewById(R.id.playProgress)).getMax() > 0);

        activity.findViewById(R.id.tvPlaybackSpeed).performClick();
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(PlaybackSpeedControllerFragment.class.getName()) != null);
        PlaybackSpeedControllerFragment speed = (PlaybackSpeedControllerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PlaybackSpeedControllerFragment.class.getName());
        assertEquals("the dialog's top is its y offset", Gravity.TOP, speed.getDialog().getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK);
        SeekBar speeds = speed.getView().findViewById(R.id.seekBar);
        // Two DPAD_RIGHT presses on the speed seek bar are expected to end at 1.5x, in the
        // service's session, in UserPrefs and on the speed label.
        speeds.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        speeds.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        TestServer.idleUntil(() -> serviceSpeed() == 1.5f);
        assertEquals(1.5f, serviceSpeed(), 0f);
        // The 1f argument applies only when no speed is stored, so reading 1.5 shows that the
        // choice was saved.
        assertEquals(1.5f, UserPrefs.getAudioPlaybackSpeed(1f), 0f);
        assertEquals("1.5x", text(activity, R.id.tvPlaybackSpeed));

        speed.dismiss();
        // Back is expected to collapse the expanded sheet.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestServer.idleUntil(() -> !player.isExpanded());
        assertTrue(!player.isExpanded());

        // After the screen is destroyed, the player should have unregistered its system-settings
        // observer and unbound from the service, so both lists are expected to be empty.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue("the player lets go of the volume setting", shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        assertTrue("and of the audio service", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    // The pending download queue kept in preferences, where each entry is a JSON string with a
    // downloadId.
    private static Set<String> downloadQueue() {
        return new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication()).getDownloadQueue();
    }

    /** The system's download-complete broadcast for the download id, with the download's status. */
    private static void downloadComplete(long id, int status) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // An id the shadow manager never issued has no request, so for such an id only the
        // broadcast is sent.
        if (downloads.getRequest(id) != null) {
            shadowOf(downloads.getRequest(id)).setStatus(status);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Receivers run on the main looper, which is idled so the caller can check the result
        // straight away.
        ShadowLooper.idleMainLooper();
    }

    private static long queuedId() throws Exception {
        // Reads the id of the first queued entry; each caller has exactly one entry queued.
        return new JSONObject(downloadQueue().iterator().next()).getLong("downloadId");
    }

    @Test
    public void aFinishedDownloadIsMarkedExportedAndListedAndAFailedOneIsDropped() throws Exception {
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        RecyclerView list = podcasts(activity);
        String episode1 = base + "media/episode1.wav";

        // Tapping the download icon is expected to enqueue a system download and record it in the
        // queue.
        list.getChildAt(0).findViewById(R.id.ivDownload).performClick();
        assertEquals(1, downloadQueue().size());
        long id = queuedId();
        // An id 100 past the real one matches no queued entry, so the queue keeps its one entry
        // and nothing is marked downloaded.
        downloadComplete(id + 100, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("an unknown download leaves the queue", 1, downloadQueue().size());
        assertFalse(AudioDownloadsModel.getInstance().isDownloaded(episode1));

        // The file is written into the public Downloads directory before success is reported. On
        // success it is expected to be copied into the app's files directory, and the episode is
        // expected to be marked downloaded with a toast.
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "episode1.wav");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[]{1, 2, 3});
        downloadComplete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(downloadQueue().isEmpty());
        assertTrue(AudioDownloadsModel.getInstance().isDownloaded(episode1));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "episode1.wav").exists());
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
        // The row's icon becomes activated only after the model change reaches the list, so the
        // test waits for it.
        TestServer.idleUntil(() -> list.getChildAt(0).findViewById(R.id.ivDownload).isActivated());
        assertTrue(list.getChildAt(0).findViewById(R.id.ivDownload).isActivated());

        list.getChildAt(1).findViewById(R.id.ivDownload).performClick();
        // A failed status also clears the queue, marks nothing downloaded and shows the cancel
        // text.
        downloadComplete(queuedId(), DownloadManager.STATUS_FAILED);
        assertTrue(downloadQueue().isEmpty());
        assertFalse(AudioDownloadsModel.getInstance().isDownloaded(base + "media/episode2.wav"));
        assertEquals(activity.getString(R.string.download_cancel_text), ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).performClick();
        TestServer.idleUntil(() -> playing(episode1));
        activity.findViewById(R.id.tvManageDownloads).performClick();
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(AudioDownloadsFragment.class.getName()) != null);
        View sheet = activity.getSupportFragmentManager().findFragmentByTag(AudioDownloadsFragment.class.getName()).getView();
        // The downloads sheet lists episode1 by title, and its delete control is expected to drop
        // the download from the model without any wait.
        assertEquals("Valley Talk: the new park", ((TextView) sheet.findViewById(R.id.tvDownloadTitle)).getText().toString());
        sheet.findViewById(R.id.tvDeleteDownload).performClick();
        assertFalse(AudioDownloadsModel.getInstance().isDownloaded(episode1));
    }

    @Test
    public void theStationsSheetListsTheStationsAndATappedStationPlays() {
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Stations arrive asynchronously in the StationsModel singleton, so the test waits for it
        // before opening the sheet.
        TestServer.idleUntil(() -> StationsModel.getInstance() != null);
        RecyclerView list = podcasts(activity);
        list.getChildAt(0).performClick();
        TestServer.idleUntil(() -> playing(base + "media/episode1.wav"));

        activity.findViewById(R.id.tvStations).performClick();
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(DiscoverStationsFragment.class.getName()) != null);
        // The sheet's first child holds one view per station: two are expected, and the second is
        // already marked as a favourite.
        ViewGroup stations = (ViewGroup) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag(DiscoverStationsFragment.class.getName()).getView()).getChildAt(0);
        assertEquals(2, stations.getChildCount());
        assertEquals("Valley FM", ((TextView) stations.getChildAt(0).findViewById(R.id.tvStationName)).getText().toString());
        assertTrue(stations.getChildAt(1).findViewById(R.id.ivFavorite).isActivated());

        stations.getChildAt(1).performClick();
        // Once the live stream plays, the mini bar's podcast-name field is expected to show the
        // station's name.
        TestServer.idleUntil(() -> playing(base + "media/live.wav") && "River Country".equals(text(activity, R.id.tvPodcastNameMiniPlayer)));
        assertTrue(playing(base + "media/live.wav"));
        assertEquals("River Country", text(activity, R.id.tvPodcastNameMiniPlayer));
    }

    @Test
    public void theRadioAlarmSetInTheSettingsOpensItsSheetWhichStartsTheLiveRadioAndStopsIt() {
        SectionFrontActivity settings = Robolectric.buildActivity(SectionFrontActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The settings fragment is added by tag without a container, and commitNow runs it at once
        // so its checkbox can be tapped.
        AlarmFragment alarmSettings = new AlarmFragment();
        settings.getSupportFragmentManager().beginTransaction().add(alarmSettings, "ALARM_SETTINGS_FRAGMENT").commitNow();
        alarmSettings.getView().findViewById(R.id.chkAlarmEnabled).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // Enabling the alarm schedules it with AlarmManager, and the intent saved in the next
        // alarm's PendingIntent is reused to launch a new main screen.
        Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        // Finishing the settings screen leaves only the screen that the alarm launched.
        settings.finish();

        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class, alarm).setup().get();
        // The alarm intent is expected to open the bottomSheet dialog and start the stream whose
        // URL carries station=501.
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("bottomSheet") != null);
        AlarmBottomDialog sheet = (AlarmBottomDialog) activity.getSupportFragmentManager().findFragmentByTag("bottomSheet");
        String valleyFm = base + "media/live.wav?station=501";
        TestServer.idleUntil(() -> playing(valleyFm));
        assertTrue(playing(valleyFm));

        // The first Button that find returns in the sheet is expected to stop playback.
        find(sheet.getView(), Button.class).performClick();
        TestServer.idleUntil(() -> !AudioPlayerViewModel.getInstance().isPlaying());
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
    }
}
