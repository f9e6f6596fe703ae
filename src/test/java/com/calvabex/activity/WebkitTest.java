package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvabex.TestServer;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebkitTest {

    /** Opens the in-app browser the way the app does (Utils.launchUrlInWebkit from a screen). */
    private static Webkit open(String url, String title) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.launchUrlInWebkit(host, url, title, "Web Site");
        return Robolectric.buildActivity(Webkit.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static WebResourceRequest request(String url) {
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
        String page = TestServer.start() + "pages/index.html";
        Webkit activity = open(page, "Web Site");
        WebView webView = activity.findViewById(R.id.webkit);

        assertEquals("Web Site", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, conn.getResponseCode());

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
        assertEquals("file:///android_res/raw/credits.html", shadowOf(webView).getLastLoadedUrl());

        AtomicReference<Object> answer = new AtomicReference<>("none");
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answer::set, null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(answer.get());
    }
}
