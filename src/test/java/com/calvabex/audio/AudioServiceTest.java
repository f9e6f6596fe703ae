/*
 * Starts AudioService through SessionBridge, connects a MediaBrowserCompat and drives browsing,
 * queueing, playback, seeking, speed, skipping and search by calling the service's
 * MediaSessionCompat.Callback directly, reading state back through a MediaControllerCompat.
 * ShadowMediaPlayer gets a media-info provider that reads WAV headers from TestServer, so playable
 * URLs get a duration and others fail to open. New content first waits on a preroll ad request,
 * which idleUntilPlaying fails on every poll so the content can play. setUp rebuilds the Database
 * singleton and loads the sections before the service starts, and tearDown clears the AudioLibrary
 * and StationsModel singletons so tests share no state.
 */
package com.calvabex.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.calvabex.TestServer;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The media-browser audio service, browsed through a MediaBrowserCompat. Robolectric's framework
 * media session is a stub that passes no transport control or queue command on, so the commands
 * go to the session's callback as the framework would deliver them, and the state is read back
 * through the controller (the compat session's own binder). SessionBridge passes on the queue
 * commands of the service's own controller (the Android Auto browse tree's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionBridge.Session.class, SessionBridge.Controller.class, SessionBridge.Controls.class})
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // URL prefix returned by TestServer.start; every media URL the tests expect is built from it.
    private String base;
    private ServiceController<AudioService> service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    // The service's private mCallback, the object every test command is sent to directly.
    private MediaSessionCompat.Callback session;

    /**
     * The device's decoder: a WAV the URL serves plays for its length; anything else cannot be
     * opened.
     */
    public static ShadowMediaPlayer.MediaInfo wavInfo(DataSource source) {
        // DataSource keeps its URL string in a private field, read here by reflection.
        String url = ReflectionHelpers.getField(source, "dataSource");
        try (InputStream in = new URL(url).openStream()) {
            byte[] header = new byte[44];
            // readFully throws when fewer than 44 bytes arrive; the catch turns that into null, so
            // short files cannot be opened.
            new DataInputStream(in).readFully(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.getInt(0) != 0x46464952) { // "RIFF"
                return null;
            }
            // In the canonical 44-byte WAV header offset 40 holds the data size and offset 28 the
            // byte rate, so the duration in ms is size * 1000 / rate: 88200 bytes at 44100 bytes
            // per second give 2000 ms. The long product keeps sizes above about 2.1 MB from
            // overflowing an int.
            return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
        } catch (Exception e) {
            // Any failure, including an unreachable URL or an HTTP error, reports the source as
            // unopenable.
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        // Set before the service exists, so every player it creates uses this provider.
        ShadowMediaPlayer.setMediaInfoProvider(AudioServiceTest::wavInfo);
        // Clears the singleton so initDatabase builds a fresh database for this test's application
        // instead of reusing the previous one.
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        Database.initDatabase(app);
        // Section 103, read by the podcast test, comes from this fetch.
        assertTrue(NetworkHelper.getSections(app, true));

        service = SessionBridge.startService();
        ComponentName name = new ComponentName(app, AudioService.class);
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Binding is asynchronous, and the session token is only valid once connected.
        TestServer.idleUntil(browser::isConnected);
        controller = new MediaControllerCompat(app, browser.getSessionToken());
        // Same callback object that SessionBridge forwards framework commands to, through its
        // mCallbackFwk.
        session = ReflectionHelpers.getField(service.get(), "mCallback");
    }

    @After
    public void tearDown() {
        browser.disconnect();
        service.destroy();
        AudioLibrary.getInstance().clear();
        StationsModel.setInstance(null);
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                result.addAll(children);
            }
        });
        // Waits for at least one child, so it cannot check a parent that has none.
        TestServer.idleUntil(() -> !result.isEmpty());
        return result;
    }

    private int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // A null state counts as STATE_NONE, so asserts work before the service has published any
        // state.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    /** Once the preroll request fails (see SessionBridge.failPendingAdRequest), the media plays. */
    private void idleUntilPlaying(String mediaUri) {
        TestServer.idleUntil(() -> {
            // Called on every poll, so a preroll request appearing mid-wait is failed too; it does
            // nothing when none is pending.
            SessionBridge.failPendingAdRequest(service.get());
            // Both conditions are needed because during a skip the state can still read PLAYING
            // for the previous item.
            return state() == PlaybackStateCompat.STATE_PLAYING
                && mediaUri.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
        });
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(mediaUri, AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
    }

    /** The live items Android Auto's browse tree queues. */
    private void queueStations() {
        // The empty query returns the stations, each of which is queued.
        for (MediaMetadataCompat station : AndroidAutoDataManager.getInstance(app).getMediaMetadataCompatForSearchQuery("")) {
            session.onAddQueueItem(station.getDescription());
        }
    }

    @Test
    public void podcastEpisodesAreBrowsedQueuedPlayedSkippedSoughtAndSpedUp() {
        SectionHandler.NewsSection podcasts = SectionHandler.getSection(103);
        for (ContentTable.ContentItem item : NetworkHelper.getSectionContents(app, podcasts, true)) {
            // The section's contents are added to the audio library, which is what the browse root
            // lists.
            AudioLibrary.getInstance().addAudioItem(podcasts, item);
        }
        List<MediaBrowserCompat.MediaItem> items = children(browser.getRoot());
        assertEquals(2, items.size());
        session.onSkipToNext();
        // Skipping with nothing queued leaves the state at STATE_NONE.
        assertEquals("an empty queue has nothing to skip to", PlaybackStateCompat.STATE_NONE, state());
        for (MediaBrowserCompat.MediaItem item : items) {
            session.onAddQueueItem(item.getDescription());
            session.onAddQueueItem(item.getDescription());
        }
        List<MediaSessionCompat.QueueItem> queue = ReflectionHelpers.getField(session, "mPlaylist");
        // Each description was added twice but the queue holds two items, so a duplicate add is
        // ignored; mPlaylist is read by reflection.
        assertEquals("an item is queued once", 2, queue.size());

        String episode1 = base + "media/episode1.wav";
        String episode2 = base + "media/episode2.wav";
        session.onPlayFromMediaId(episode1, null);
        // Right after the call the state is CONNECTING, before any idling.
        assertEquals("new content waits for its preroll first", PlaybackStateCompat.STATE_CONNECTING, state());
        idleUntilPlaying(episode1);
        assertFalse("when the preroll fails the content plays", AudioPlayerViewModel.getInstance().isCurrentMediaAdvt());
        assertNotNull("playing puts up the foreground notification", shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("it shows the episode", "Valley Talk: the new park", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        session.onSeekTo(500);
        // Seeking is asynchronous and playback goes on, so the wait accepts any position at or
        // past 500 ms.
        TestServer.idleUntil(() -> controller.getPlaybackState().getPosition() >= 500);
        assertTrue(controller.getPlaybackState().getPosition() >= 500);
        session.onSetPlaybackSpeed(1.5f);
        TestServer.idleUntil(() -> controller.getPlaybackState().getPlaybackSpeed() == 1.5f);
        assertEquals(1.5f, controller.getPlaybackState().getPlaybackSpeed(), 0f);

        // With two queued items, next from episode 2 wraps to episode 1, and previous from episode
        // 1 wraps back to episode 2.
        session.onSkipToNext();
        idleUntilPlaying(episode2);
        session.onSkipToNext();
        idleUntilPlaying(episode1);
        session.onSkipToPrevious();
        idleUntilPlaying(episode2);

        session.onPause();
        // Pausing is asynchronous too, hence the wait.
        TestServer.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void androidAutoBrowsesSearchesAndPlaysTheServersStations() {
        Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl());
        // The fetch sets the StationsModel instance asynchronously.
        TestServer.idleUntil(() -> StationsModel.getInstance() != null);

        // Called directly with the Android Auto client package, outside the browser connection.
        MediaBrowserServiceCompat.BrowserRoot root = service.get().onGetRoot(AndroidAutoDataManager.CLIENT_GEARHEAD, 0, null);
        assertEquals(AndroidAutoDataManager.ROOT, root.getRootId());
        assertTrue(root.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        // The root's first child is the top parent, which in turn must list stations.
        assertEquals(AndroidAutoDataManager.TOP_PARENT, children(AndroidAutoDataManager.ROOT).get(0).getMediaId());
        assertFalse(children(AndroidAutoDataManager.TOP_PARENT).isEmpty());
        List<MediaBrowserCompat.MediaItem> found = new ArrayList<>();
        browser.search("valley", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, android.os.Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                found.addAll(items);
            }
        });
        TestServer.idleUntil(() -> !found.isEmpty());
        // "valley" matches exactly one station.
        assertEquals("Valley FM", found.get(0).getDescription().getTitle().toString());
        assertEquals(1, found.size());

        // Stations are queued before playing from search.
        queueStations();
        session.onPlayFromSearch("valley", null);
        // "valley" plays the URL carrying station=501, while "river" plays plain live.wav.
        idleUntilPlaying(base + "media/live.wav?station=501");
        session.onPlayFromSearch("river", null);
        idleUntilPlaying(base + "media/live.wav");

        session.onPlayFromSearch("jazz", null);
        TestServer.idleUntil(() -> state() == PlaybackStateCompat.STATE_ERROR);
        // A query with no match sets STATE_ERROR with a message naming the query and the app name.
        assertEquals("Could not find jazz in " + app.getString(com.calvabex.mflib_common.R.string.appName),
                controller.getPlaybackState().getErrorMessage().toString());

        browser.disconnect();
        service.destroy();
        // Once disconnected and destroyed, no bound connection remains, including the one the
        // service opened to its own session.
        assertTrue("the service's browser of its own session goes with it", shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aTritonStationPlaysItsMountThroughTheStandIn() {
        Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl());
        TestServer.idleUntil(() -> StationsModel.getInstance() != null);

        queueStations();
        session.onPlayFromSearch("valley", null);
        // CONNECTING right after the request, before idling.
        assertEquals("the mount is being resolved", PlaybackStateCompat.STATE_CONNECTING, state());
        idleUntilPlaying(base + "media/live.wav?station=501");
        // mTritonPlayer is set while this station plays.
        assertNotNull(ReflectionHelpers.getField(service.get(), "mTritonPlayer"));

        session.onPause();
        TestServer.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        session.onStop();
        session.onPlay();
        // Stop then play resumes the same station.
        idleUntilPlaying(base + "media/live.wav?station=501");

        session.onSkipToNext();
        idleUntilPlaying(base + "media/live.wav");
        // Moving to the other station leaves mTritonPlayer null.
        assertNull("the next station is not Triton's", ReflectionHelpers.getField(service.get(), "mTritonPlayer"));

        session.onSkipToPrevious();
        idleUntilPlaying(base + "media/live.wav?station=501");
        // Going back to the first station leaves mPlayback's mMediaPlayer null.
        assertNull("the other station stopped", ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mPlayback"), "mMediaPlayer"));
    }
}
