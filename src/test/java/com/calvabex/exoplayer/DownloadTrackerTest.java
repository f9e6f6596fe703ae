/*
 * Runs one download through the application's DownloadTracker and its ExoPlayer DownloadManager
 * against the local TestServer. It first gives the active network validated Wi-Fi internet
 * capabilities, so the device appears to be connected. toggleDownload is then called twice on one
 * URI: the first call is expected to finish a download whose request data holds the title, and the
 * second to remove it from both the tracker and the manager's download index.
 */
package com.calvabex.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.calvabex.TestServer;
import com.calvabex.utils.MFApp;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Downloads through the application's download stack. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {

    @Test
    public void aDownloadRequestShowsInTheTrackerAndIsRemovedOnRequest() throws Exception {
        String base = TestServer.start();
        MFApp app = (MFApp) RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // newInstance() returns capabilities with no transport or capability set, so Wi-Fi,
        // internet and validated are each added before they are installed on the active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        DownloadTracker tracker = app.getDownloadTracker();
        DownloadIndex index = app.getDownloadManager().getDownloadIndex();
        Uri uri = Uri.parse(base + "media/clip.mp4");

        tracker.toggleDownload("Snow on Main Street", uri);
        // The download completes off the test's thread, so the looper is idled until the tracker
        // reports it finished.
        TestServer.idleUntil(() -> tracker.isDownloaded(uri));

        assertTrue(tracker.isDownloaded(uri));
        // The request's data carries the title as UTF-8 bytes, and the index is keyed by the URI's
        // string form.
        assertEquals("Snow on Main Street", Util.fromUtf8Bytes(tracker.getDownloadRequest(uri).data));
        assertEquals(Download.STATE_COMPLETED, index.getDownload(uri.toString()).state);

        // The same call on a URI that is already downloaded is expected to remove it rather than
        // fetch it again.
        tracker.toggleDownload("Snow on Main Street", uri);
        TestServer.idleUntil(() -> tracker.getDownloadRequest(uri) == null);

        assertNull(tracker.getDownloadRequest(uri));
        assertNull(index.getDownload(uri.toString()));
    }
}
