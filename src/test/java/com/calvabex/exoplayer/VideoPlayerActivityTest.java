package com.calvabex.exoplayer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The full-screen player's start. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void offlineTheToastShowsAndNothingStarts() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());

        VideoPlayerActivity.startActivity(app, VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION,
                "Snow", "http://localhost/clip.mp4", null, null, -1);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Internet connection is needed"));
    }
}
