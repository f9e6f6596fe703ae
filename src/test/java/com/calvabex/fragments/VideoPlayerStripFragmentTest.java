/*
 * Robolectric tests of the live-TV strip on the main screen: the more-videos popup,
 * picture-in-picture, play/pause and mute, and full screen. startMainScreen launches SplashScreen
 * with ACTION_MAIN, waits for it to finish, and builds SectionFrontActivity from the intent it
 * started. VideoChatFragmentTest also uses it. Before each test the strip's view must exist and
 * its player must have a current item, so caption() and playing() can be read at once. The PiP
 * test follows one player object as it passes from the strip to the PiP activity and back,
 * checking MFApp's inline player on the way.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreen;
import com.calvabex.exoplayer.VideoPlayerPiPActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The live-TV strip on the main screen, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerStripFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SectionFrontActivity main;
    private View strip;

    /** Starts the app as a user whose setup is done, and returns the main screen it opens. */
    static SectionFrontActivity startMainScreen() throws Exception {
        // Also called by VideoChatFragmentTest, so it starts the server itself rather than relying
        // on a Before method.
        TestServer.start();
        UserPrefs.setSetupPagePosition(3);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The splash is waited on until it is finishing; the intent it started then builds the
        // main screen.
        TestServer.idleUntilFinishing(splash);
        return Robolectric.buildActivity(SectionFrontActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    @Before
    public void startTheMainScreen() throws Exception {
        main = startMainScreen();
        // Waits until the strip fragment exists, has a view, and its player has a media item.
        // Before that, requireView would throw and playing() would give null.
        TestServer.idleUntil(() -> main.getVideoPlayerStripFragment() != null
                && main.getVideoPlayerStripFragment().getView() != null && playing() != null);
        strip = main.getVideoPlayerStripFragment().requireView();
    }

    private String caption() {
        return ((TextView) strip.findViewById(R.id.tvVideoCaption)).getText().toString();
    }

    /** The URL the strip's player plays, or null. */
    private String playing() {
        // Each step is null-checked because the view, player or media item may not be ready yet;
        // the Before method polls this until it gives a URL.
        View view = main.getVideoPlayerStripFragment().getView();
        PlayerView player = view == null ? null : view.findViewById(R.id.my_player);
        return player == null || player.getPlayer() == null || player.getPlayer().getCurrentMediaItem() == null ? null
                : player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void theMoreVideosChoiceSwitchesTheVideo() {
        assertEquals("Valley News Live", caption());
        assertTrue(playing().endsWith("channel=live"));

        strip.findViewById(R.id.btnMore).performClick();
        // The popup opened by the more button is taken as the latest one the application shadow
        // recorded.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(R.id.homePageMoreVideosList);
        // A RecyclerView creates view holders only when laid out, so the list is measured and laid
        // out at 600 by 800 pixels first. Without this, the lookup of position 1 can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        // Position 1, the second entry, switches the strip to the weather channel, updates the
        // caption and dismisses the popup.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestServer.idleUntil(() -> playing() != null && playing().endsWith("channel=weather"));

        assertEquals("Weather Channel", caption());
        assertTrue(playing().endsWith("channel=weather"));
        assertTrue(!popup.isShowing());
    }

    @Test
    public void pictureInPictureTakesThePlayerAndGivesItBack() throws Exception {
        // Turns on the picture-in-picture system feature before the PiP button is clicked, so the
        // strip's click starts VideoPlayerPiPActivity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PlayerView stripPlayer = strip.findViewById(R.id.my_player);
        stripPlayer.findViewById(R.id.exo_pip).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerPiPActivity.class.getName(), started.getComponent().getClassName());
        VideoPlayerPiPActivity pip = Robolectric.buildActivity(VideoPlayerPiPActivity.class, started).setup().get();
        // The PiP layout uses the exoplayer2 PlayerView rather than the media3 one the strip uses,
        // hence the qualified type.
        com.google.android.exoplayer2.ui.PlayerView pipPlayer = pip.findViewById(R.id.pip_player);
        // The PiP view holds the same player object as the app's inline video player, and the
        // strip's view has let go of it.
        assertSame(((MFApp) app).getInlineVideoPlayer().getWhizVideoPlayer().getPlayer(), pipPlayer.getPlayer());
        assertNull(stripPlayer.getPlayer());

        // In the PiP window the system's pause button sends its "media_control" broadcast.
        pip.onPictureInPictureModeChanged(true);
        // The params builder is read from its private field by reflection; action 1 of the built
        // params must be the pause action.
        PictureInPictureParams.Builder params = ReflectionHelpers.getField(pip, "mPictureInPictureParamsBuilder");
        RemoteAction pause = params.build().getActions().get(1);
        assertEquals("pause", pause.getTitle().toString());
        // Sending the action's PendingIntent does what a tap on it would; the test then waits for
        // the player to stop being ready to play.
        pause.getActionIntent().send();
        TestServer.idleUntil(() -> !pipPlayer.getPlayer().getPlayWhenReady());
        assertFalse(pipPlayer.getPlayer().getPlayWhenReady());

        // STOP_PIP_MODE finishes the activity, clears MFApp's inline player, and hands the strip a
        // player again, still on the live channel.
        app.sendBroadcast(new Intent(VideoPlayerPiPActivity.STOP_PIP_MODE));
        TestServer.idleUntil(() -> stripPlayer.getPlayer() != null);

        assertTrue(pip.isFinishing());
        assertNull(((MFApp) app).getInlineVideoPlayer());
        assertTrue(playing().endsWith("channel=live"));

        // A PiP window the user closes (the activity has stopped) sends PIP_MODE_ENDED: the strip
        // takes the player back, paused.
        stripPlayer.findViewById(R.id.exo_pip).performClick();
        ActivityController<VideoPlayerPiPActivity> closed = Robolectric.buildActivity(VideoPlayerPiPActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        closed.get().onPictureInPictureModeChanged(true);
        // Pause and stop run before PiP mode ends, so the activity is already stopped when the
        // mode change arrives.
        closed.pause().stop();
        closed.get().onPictureInPictureModeChanged(false);
        TestServer.idleUntil(() -> stripPlayer.getPlayer() != null);

        assertTrue(closed.get().isFinishing());
        assertNull(((MFApp) app).getInlineVideoPlayer());
        // Unlike the STOP_PIP_MODE path, this route hands the player back paused.
        assertFalse(stripPlayer.getPlayer().getPlayWhenReady());
    }

    /**
     * Depth-first search of the view tree for a Snackbar text view showing text. The id is checked
     * first, so only that view is cast to TextView, and contentEquals accepts any CharSequence,
     * styled or not.
     */
    private static boolean showsSnackbar(View view, String text) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsSnackbar(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void muteAndPlayPauseActOnTheStripsPlayer() {
        androidx.media3.common.Player player = ((PlayerView) strip.findViewById(R.id.my_player)).getPlayer();
        // Volume 0 is how the strip's muted start shows on its media3 player.
        assertEquals("the strip starts muted", 0f, player.getVolume(), 0f);

        // Played time passes as the tests run the main looper: the 1-second clip is paused as soon as it plays.
        TestServer.idleUntil(player::isPlaying);
        // The button toggles playWhenReady; each click is awaited so the state is read only after
        // the player applies it.
        strip.findViewById(R.id.btnPlayPauseAd).performClick();
        TestServer.idleUntil(() -> !player.getPlayWhenReady());
        assertFalse(player.getPlayWhenReady());
        strip.findViewById(R.id.btnPlayPauseAd).performClick();
        TestServer.idleUntil(player::getPlayWhenReady);
        assertTrue(player.getPlayWhenReady());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        // The device's own volume is off: unmuting would play nothing, so the user is told.
        strip.findViewById(R.id.btnMute).performClick();
        TestServer.idleUntil(() -> showsSnackbar(main.getWindow().getDecorView(), app.getString(R.string.errDeviceMuted)));
        assertTrue(showsSnackbar(main.getWindow().getDecorView(), app.getString(R.string.errDeviceMuted)));
        // The player stays at volume 0 because the device's music stream is off.
        assertEquals(0f, player.getVolume(), 0f);

        // With stream volume 5, the same button unmutes the player to volume 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        strip.findViewById(R.id.btnMute).performClick();
        TestServer.idleUntil(() -> player.getVolume() == 1f);
        assertEquals(1f, player.getVolume(), 0f);
    }

    @Test
    public void fullScreenTakesThePlayerAndBackReturnsIt() {
        PlayerView player = strip.findViewById(R.id.my_player);
        View playerLayout = strip.findViewById(R.id.playerLayout);

        // Full screen moves the PlayerView itself under the activity's section_front_container,
        // and the fragment reports isFullScreen.
        player.findViewById(R.id.exo_fullscreen_toggle).performClick();

        assertTrue(main.getVideoPlayerStripFragment().isFullScreen());
        assertSame(main.findViewById(R.id.section_front_container), player.getParent());

        // Back leaves full screen and puts the same view back under playerLayout, still playing
        // the live channel.
        main.getOnBackPressedDispatcher().onBackPressed();

        assertFalse(main.getVideoPlayerStripFragment().isFullScreen());
        assertSame(playerLayout, player.getParent());
        assertTrue(playing().endsWith("channel=live"));
    }
}
