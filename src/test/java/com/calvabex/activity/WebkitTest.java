/*
 * Tests the in-app browser activity Webkit and the web section of the main screen. open launches
 * Webkit through Utils.launchUrlInWebkit from a host activity and builds it from the intent the
 * host started. request makes a main-frame GET WebResourceRequest with a gesture to feed URLs to
 * the WebViewClient. The tests check the title, loaded URL, tel: links going to the dialer, the
 * close button, the raw credits page and a cancelled file chooser. In the web section they check
 * the full-screen custom view and that location and camera permission answers reach the page's
 * callbacks.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.calvabex.TestServer;
import com.calvabex.fragments.MoreFragment;
import com.calvabex.fragments.WebkitFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebkitTest {

    /** Opens the in-app browser the way the app does (Utils.launchUrlInWebkit from a screen). */
    private static Webkit open(String url, String title) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.launchUrlInWebkit(host, url, title, "Web Site");
        // Robolectric records the host's started intent instead of opening it, so Webkit is built
        // from that intent.
        return Robolectric.buildActivity(Webkit.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Public so other tests can use it; getRequestHeaders returns null, so a client that reads
     * headers gets none.
     */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void opensAStandInPageWithItsTitleAndHandsTelToTheDialer() throws Exception {
        // The page is served by the test server; the connection below checks that it answers 200,
        // so the URL checked is one that really loads.
        String page = TestServer.start() + "pages/index.html";
        Webkit activity = open(page, "Web Site");
        WebView webView = activity.findViewById(R.id.webkit);

        assertEquals("Web Site", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, conn.getResponseCode());

        // true means the client took over the tel: link itself; the hand-off is an ACTION_DIAL
        // intent carrying the same URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("tel:+15550100")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        activity.findViewById(android.R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledFileChooserAnswersThePage() {
        Webkit activity = open("/nativeapp/credits", "Licenses");
        WebView webView = activity.findViewById(R.id.webkit);
        // The /nativeapp/credits path is expected to load the app's raw credits.html resource
        // rather than a network page.
        assertEquals("file:///android_res/raw/credits.html", shadowOf(webView).getLastLoadedUrl());

        // Starts as "none", so a null afterwards shows that the callback was called with null
        // rather than never called.
        AtomicReference<Object> answer = new AtomicReference<>("none");
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answer::set, null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the chooser; after idling, the page's callback must have
        // received null, the answer for nothing picked.
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(answer.get());
    }

    @Test
    public void theMainScreensWebSectionGoesFullScreenAndHandsThePermissionAnswersToThePage() throws Exception {
        TestServer.start();
        // Setup is marked done and sections are loaded before the main screen is built, so its tab
        // bar and More list have content.
        UserPrefs.setSetupPagePosition(3);
        assertTrue(NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true));
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(4);
        // Item id 4 is expected to open the More list; the wait is for the container's fragment to
        // become a MoreFragment.
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer) instanceof MoreFragment);
        ListView more = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer).requireView();
        // The first row of More is expected to replace the container's fragment with a
        // WebkitFragment.
        more.performItemClick(null, 0, 0);
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer) instanceof WebkitFragment);
        Fragment web = activity.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);
        ShadowLooper.idleMainLooper();
        WebChromeClient chrome = shadowOf((WebView) web.requireView().findViewById(R.id.webkit)).getWebChromeClient();

        View video = new View(activity);
        // A custom view passed to the chrome client must be attached to the window while shown and
        // have no parent once hidden.
        chrome.onShowCustomView(video, () -> { });
        assertTrue(video.isAttachedToWindow());
        chrome.onHideCustomView();
        assertNull(video.getParent());

        AtomicBoolean allowed = new AtomicBoolean();
        // The prompt is expected to request location with code 203. The result passed back below
        // with that code must reach the page's callback as allow true.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> allowed.set(allow));
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertEquals(203, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permissions are also granted on the application, so they are held as well as
        // reported granted.
        shadowOf(activity.getApplication()).grantPermissions(location);
        activity.onRequestPermissionsResult(203, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed.get());

        // The camera asked for by the page's file chooser is denied: the page gets its answer.
        AtomicReference<Object> answer = new AtomicReference<>("none");
        // The first item of the chooser dialog asks for the camera with code 114; denying it must
        // answer the page's callback with null.
        chrome.onShowFileChooser(web.requireView().findViewById(R.id.webkit), answer::set, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(114, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(114, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(answer.get());
    }
}
