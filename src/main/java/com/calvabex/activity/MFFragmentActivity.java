package com.calvabex.activity;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.calvabex.utils.MFApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's fragment-hosting screens: portrait lock on phones, toasts, and a warmed-up
 * Chrome custom tabs connection that is told which URLs are likely to be opened.
 */
public class MFFragmentActivity extends MFActivity {

    /**
     * Set to true just before the app itself sends the user out of the app (login page, mail,
     * browser...). It is cleared when one of these screens resumes.
     */
    public static boolean leaveCalled = false;

    /** Whether the settings page was open when this screen last resumed. */
    protected boolean isSettingsPageOpen = false;

    private CustomTabsServiceConnection customTabsConnection;
    private CustomTabsSession customTabsSession;
    private final List<String> futureUrls = new ArrayList<>();

    /**
     * Only phones are locked to portrait. An exception from setting the orientation is printed,
     * not rethrown.
     */
    protected void setPortraitOnlyOnPhone() {
        if (MFApp.isPhone()) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        leaveCalled = false;
    }

    /**
     * Binds to the custom tabs service of the default browser, if it has one, and warms it up.
     * URLs given to addFutureUrl(s) are passed on once the session exists.
     */
    protected void initChromeTabs() {
        if (customTabsConnection != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(this, null);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        customTabsConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                try {
                    client.warmup(0);
                    customTabsSession = client.newSession(null);
                    announceFutureUrls();
                } catch (Exception e) {
                    Log.w(getClass().getName(), e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                customTabsSession = null;
            }
        };
        try {
            if (!CustomTabsClient.bindCustomTabsService(this, packageName, customTabsConnection)) {
                customTabsConnection = null;
            }
        } catch (Exception e) {
            customTabsConnection = null;
            Log.w(getClass().getName(), e);
        }
    }

    /** Null or empty URLs are ignored. */
    protected void addFutureUrl(String url) {
        if (!TextUtils.isEmpty(url) && !futureUrls.contains(url)) {
            futureUrls.add(url);
            announceFutureUrls();
        }
    }

    protected void addFutureUrls(List<String> urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            addFutureUrl(url);
        }
    }

    private void announceFutureUrls() {
        if (customTabsSession == null || futureUrls.isEmpty()) {
            return;
        }
        List<Bundle> likelyUrls = new ArrayList<>();
        for (String url : futureUrls) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomTabsService.KEY_URL, Uri.parse(url));
            likelyUrls.add(bundle);
        }
        customTabsSession.mayLaunchUrl(null, null, likelyUrls);
    }

    @Override
    protected void onDestroy() {
        if (customTabsConnection != null) {
            try {
                unbindService(customTabsConnection);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
            customTabsConnection = null;
            customTabsSession = null;
        }
        super.onDestroy();
    }
}
