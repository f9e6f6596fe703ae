/*
 * Launches VideoPlayerActivity through its static startActivity overloads, captures the intent
 * each one starts, and builds the activity from that intent with Robolectric, playing clips from
 * the local TestServer. The tests cover refusal while offline, and a push video with the captions
 * toggle, the share chooser, the rewind at the end and a second intent. They also cover a story
 * video whose preroll ad never loads and a missing file that shows an error snackbar. playedUri is
 * the shared probe: it idles the main looper until the view's player is playing and returns the
 * URI it played.
 */
package com.calvabex.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.calvabex.TestServer;
import com.calvabex.activity.MediaViewer;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The full-screen player, started by its static forms as the app's callers start it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void offlineTheToastShowsAndNothingStarts() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An empty capabilities object leaves the active network without internet, and
        // startActivity is expected to treat that as offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());

        VideoPlayerActivity.startActivity(app, VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION,
                "Snow", "http://localhost/clip.mp4", null, null, -1);

        // No activity is started, and the toast is matched only by its opening words.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Internet connection is needed"));
    }

    /** As the push receiver starts it (no preroll tag: IMA fails the request, the content plays); CC, share, the end rewinds and pauses. */
    @Test
    public void aPushVideoPlaysToTheEndAndRewinds() throws Exception {
        String base = TestServer.start();
        VideoPlayerActivity.startActivity(app, VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION,
                "Push Video", base + "media/clip.mp4", "", null, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        // An activity started from the application context, rather than from an activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the view is read.
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
        VideoPlayerActivity activity = screen.get();
        PlayerView view = activity.findViewById(R.id.player_view);

        assertEquals(base + "media/clip.mp4", playedUri(view));
        Player player = view.getPlayer();
        assertEquals("Push Video", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // Tapping CC is expected to add the text track type to the player's disabled track types.
        activity.findViewById(R.id.cc_button).performClick();
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        activity.findViewById(R.id.share).performClick();
        // Share goes through a chooser, and its EXTRA_INTENT carries text that starts with a
        // Title: line followed by the video's title.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Title:\nPush Video"));

        // At the end of the clip the player is expected to turn playWhenReady off and to seek back
        // to position 0.
        TestServer.idleUntil(() -> !player.getPlayWhenReady());
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        VideoPlayerActivity.startActivity(app, VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION,
                "Next Push Video", base + "media/clip.mp4?next", "", null, 0);
        // The second intent reaches the existing activity through pause, onNewIntent and resume,
        // and the same view's player is expected to switch to the new URI and title.
        screen.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        assertEquals("a new video delivered to the player plays", base + "media/clip.mp4?next", playedUri(view));
        assertEquals("Next Push Video", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    /** A story's video with the section's preroll tag: IMA answers no request here, so after the ad's time the content plays. */
    @Test
    public void aPrerollThatNeverLoadsGivesWayToTheContent() throws Exception {
        String base = TestServer.start();
        MediaViewer.Media video = new MediaViewer.Media();
        video.caption = "Sports: Highlights";
        video.url = base + "media/clip.mp4";
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mPrerollAdUrl = base + "ads/preroll.xml";
        VideoPlayerActivity.startActivity(app, base + "stories/1", video, section);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        PlayerView view = activity.findViewById(R.id.player_view);

        // Moves the main looper's clock ahead by the ad timeout; after that the content is
        // expected to play in place of the ad that never answered.
        ShadowLooper.idleMainLooper(VideoAdsWrapper.AD_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        assertEquals(video.url, playedUri(view));
    }

    /** What the view's player plays once it plays (a 1-second clip may end between two looks); null if it never does. */
    public static String playedUri(PlayerView view) {
        // The player is attached to the view asynchronously after setup, so this waits until the
        // view has one.
        TestServer.idleUntil(() -> view.getPlayer() != null);
        Player player = view.getPlayer();
        // A one-element array lets the inner listener write the result. It is seeded with the
        // current item when the player is already playing, because that change may have happened
        // before the listener is added.
        String[] played = {player.isPlaying() ? player.getCurrentMediaItem().localConfiguration.uri.toString() : null};
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    played[0] = player.getCurrentMediaItem().localConfiguration.uri.toString();
                }
            }
        });
        // Returns once either the seed or the listener has recorded a URI.
        TestServer.idleUntil(() -> played[0] != null);
        return played[0];
    }

    /** A type-19 section's URL that the server does not have: the red snackbar tells. */
    @Test
    public void aVideoThatFailsShowsTheRedSnackbar() throws Exception {
        String base = TestServer.start();
        // This overload takes neither an ad tag nor a trailing number.
        VideoPlayerActivity.startActivity(app, VideoPlayerActivity.VIDEO_ORIGIN_SECTION_FRONT, "Evening News",
                base + "media/missing.mp4", null);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // The snackbar's text view exists only once the error is shown, so looking it up serves as
        // the wait condition.
        TestServer.idleUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);

        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.errVideoError), text.getText().toString());
        // The red colour is checked on the snackbar's text view.
        assertEquals(Color.RED, text.getCurrentTextColor());
    }
}
