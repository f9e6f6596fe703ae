/*
 * Drives the live-radio AudioService with one start intent that carries a NewsSection, then with
 * pause, play and close action intents, checking LiveAudioPlayer's static state after each step.
 * Streams come from the local TestServer, whose base URL prefixes each media path, and
 * ShadowMediaPlayer is given wav media info so the shadow player can prepare them. Each action
 * string is the package name followed by an AudioService constant, built by the action helper. The
 * last step points the same section at a URL the shadow player is told to fail on, and expects the
 * error state.
 */
package com.calvabex.audioplayer;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.calvabex.TestServer;
import com.calvabex.audio.AudioServiceTest;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** The older live-radio service, started with a section and then driven by its notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class LiveAudioServiceTest {

    /**
     * Robolectric's application, used as the Context of every intent in this test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aLiveSectionPlaysPausesResumesAndCloses() throws Exception {
        String base = TestServer.start();
        // Set before the first start command, because the shadow player looks up media info for
        // each data source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(AudioServiceTest::wavInfo);
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = 106;
        section.mLabel = "Live Radio";
        section.mUrl = base + "media/live.wav";

        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1; the later direct calls use ids 2 to 5.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                new Intent(app, AudioService.class).setAction(app.getPackageName() + AudioService.ACTION_PLAY)
                        .putExtra("AUDIO_SECTION", section)).create().startCommand(0, 1);
        // The shadow player prepares asynchronously, so the looper is idled until the state turns
        // PLAYING before anything is asserted.
        TestServer.idleUntil(() -> LiveAudioPlayer.getState() == LiveAudioPlayer.State.PLAYING);
        assertEquals(LiveAudioPlayer.State.PLAYING, LiveAudioPlayer.getState());
        assertTrue(AudioService.isPlaying());
        // Once it plays, the service is expected to be in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Later actions go straight to onStartCommand on the created service, without a section
        // extra, as a notification button's intent would arrive.
        service.get().onStartCommand(action(AudioService.ACTION_PAUSE), 0, 2);
        assertEquals(LiveAudioPlayer.State.PAUSED, LiveAudioPlayer.getState());
        assertFalse(AudioService.isPlaying());
        service.get().onStartCommand(action(AudioService.ACTION_PLAY), 0, 3);
        assertEquals(LiveAudioPlayer.State.PLAYING, LiveAudioPlayer.getState());
        service.get().onStartCommand(action(AudioService.ACTION_CLOSE), 0, 4);
        assertEquals(LiveAudioPlayer.State.UNINITIALIZED, LiveAudioPlayer.getState());
        // CLOSE is expected to reset the player to UNINITIALIZED and to make the service stop
        // itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        section.mUrl = base + "media/gone.wav";
        // addException makes the shadow player throw this IOException when this URL is set as its
        // data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(section.mUrl), new IOException("cannot open"));
        // The same service receives PLAY with the changed section, and the failure is expected to
        // end in ERROR rather than escape as an exception.
        service.get().onStartCommand(action(AudioService.ACTION_PLAY).putExtra("AUDIO_SECTION", section), 0, 5);
        assertEquals("a stream that cannot be opened shows the error", LiveAudioPlayer.State.ERROR, LiveAudioPlayer.getState());
    }

    /**
     * Builds the same package-prefixed action form that the start intent uses.
     */
    private Intent action(String action) {
        return new Intent(app, AudioService.class).setAction(app.getPackageName() + action);
    }
}
