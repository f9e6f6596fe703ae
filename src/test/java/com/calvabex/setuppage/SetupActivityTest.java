/*
 * Walks the first-run setup pages as a user would: the splash screen runs against the test server,
 * the intent it starts opens SetupActivity, and each page's heading is read after idling the main
 * looper. A Continue tap asks for a permission that answer() resolves by granting it in the shadow
 * app and calling onRequestPermissionsResult with matching results. Pages go NOTIFICATIONS, then
 * MANAGE NOTIFICATIONS when there are several topics or a group, LOCATION unless the geofence URL
 * is empty, and PRIVACY; the walks end on SectionFrontActivity with setup position 3 and CCPA
 * accepted. The topic list and remote config are shared state, so tests that change them restore
 * them in finally.
 */
package com.calvabex.setuppage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreen;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import geofence.Geofencing;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * Request codes that Continue is expected to use for each permission; answer() asserts the
     * last request used the one given.
     */
    private static final int NOTIFICATIONS = 1;
    private static final int LOCATION = 112;
    private static final int BACKGROUND_LOCATION = 113;

    private final Application app = RuntimeEnvironment.getApplication();
    private SetupActivity setup;

    /** A first run as a device starts it: the splash screen loads the config and routes here. */
    private void startFirstRun() throws Exception {
        startFirstRun(() -> { });
    }

    /** A first run whose downloaded config is then changed by config, before the setup pages open. */
    private void startFirstRun(Runnable config) throws Exception {
        // The config hook runs after the splash has finished and before SetupActivity is built, so
        // its changes decide which pages appear.
        TestServer.start();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestServer.idleUntilFinishing(splash);
        config.run();
        // SetupActivity is started with the exact intent the splash queued, so it receives what
        // the splash passed on.
        setup = Robolectric.buildActivity(SetupActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals("Valley News", ((TextView) setup.findViewById(R.id.appNameTextView)).getText());
    }

    private String page() {
        // Page changes may be posted to the main looper, so it is idled before the heading is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) setup.findViewById(R.id.setupTxt)).getText().toString();
    }

    private void tapContinue() {
        setup.findViewById(R.id.continueButton).performClick();
    }

    /** Answers the permission request Continue made, as the user would in the system's dialog. */
    private void answer(int requestCode, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // Permissions are granted in the shadow app only on a yes, so a later permission check
        // agrees with the results array.
        if (granted) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        setup.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
    }

    private void continueToTheMainScreen() {
        tapContinue();
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(SectionFrontActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setup.isFinishing());
        // Position 3 is the finished-setup value that makes a later SetupActivity forward straight
        // to the main screen.
        assertEquals(3, UserPrefs.getSetupPagePosition());
        assertTrue(UserPrefs.isCCPAAccpeted());
    }

    @Test
    public void aFirstRunAllowingEverythingWalksThePagesAndStartsTheGeofence() throws Exception {
        startFirstRun();
        assertEquals("NOTIFICATIONS", page());
        tapContinue();
        answer(NOTIFICATIONS, true);
        assertEquals(1, UserPrefs.getWhizPushEnabled());

        assertEquals("LOCATION", page());
        tapContinue();
        answer(LOCATION, true);
        assertEquals("PRIVACY", page());
        // Background location is asked for without another Continue tap, while PRIVACY shows;
        // granting it sets the geofence service URL to baseUrl plus "geofence/1/".
        answer(BACKGROUND_LOCATION, true);
        assertEquals(app.getString(R.string.baseUrl) + "geofence/1/", Geofencing.getServiceUrl());

        continueToTheMainScreen();
    }

    @Test
    public void aFirstRunRefusingEverythingStillEndsOnTheMainScreen() throws Exception {
        startFirstRun();
        tapContinue();
        // Refusing a permission still moves the walk on to the next page.
        answer(NOTIFICATIONS, false);
        assertEquals("LOCATION", page());
        tapContinue();
        answer(LOCATION, false);
        assertEquals("PRIVACY", page());
        continueToTheMainScreen();
    }

    @Test
    public void severalTopicsPutManageNotificationsAtStepOne() throws Exception {
        List<String> topics = FCMTopicManager.getPushTopicList();
        // The returned list is changed in place and is shared, so "sports" is removed again in
        // finally.
        topics.add("sports");
        try {
            startFirstRun();
            tapContinue();
            answer(NOTIFICATIONS, true);
            assertEquals("MANAGE NOTIFICATIONS", page());
            ViewGroup switches = (ViewGroup) setup.getSupportFragmentManager()
                    .findFragmentById(R.id.frameLayout).getView();
            // One switch per topic is expected; clicking the sports switch turns off only that
            // topic.
            assertEquals(topics.size(), switches.getChildCount());
            switches.getChildAt(topics.indexOf("sports")).performClick();
            assertFalse(FCMTopicManager.isTopicEnabled("sports"));
            assertTrue(FCMTopicManager.isTopicEnabled(topics.get(0)));

            tapContinue();
            assertEquals("PRIVACY", page());
            continueToTheMainScreen();
        } finally {
            topics.remove("sports");
        }
    }

    @Test
    public void pushLeftOnWithoutTheSystemPermissionAsksForItAgain() throws Exception {
        // Push is already on in preferences but the system permission is not granted, so the
        // notifications page must still ask.
        WhizFCMInterface.setPushEnabled(app, true);
        startFirstRun();
        assertEquals("NOTIFICATIONS", page());
        tapContinue();
        answer(NOTIFICATIONS, true);
        assertEquals("LOCATION", page());
    }

    @Test
    public void aGroupWithOneTopicAndNoGeofenceGoesOnFromManageNotifications() throws Exception {
        // Reaches FirebaseRemoteConfig's activated map by reflection so the test can set GroupId
        // directly.
        Map<String, String> remoteConfig = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "activated");
        try {
            startFirstRun(() -> {
                remoteConfig.put("GroupId", "7");
                // With GroupId 7 and an empty GEOFENCE_URL, the manage page appears with one topic
                // and LOCATION is skipped.
                AppConfig.save(new JSONObject(Collections.singletonMap("GEOFENCE_URL", "")));
            });
            tapContinue();
            answer(NOTIFICATIONS, true);
            assertEquals("MANAGE NOTIFICATIONS", page());
            tapContinue();
            assertEquals("PRIVACY", page());
            continueToTheMainScreen();
        } finally {
            remoteConfig.put("GroupId", "0");
        }
    }

    @Test
    public void aFinishedSetupGoesStraightToTheMainScreen() {
        UserPrefs.setSetupPagePosition(3);
        // With setup already at position 3, SetupActivity finishes on creation and starts the main
        // screen.
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertTrue(setup.isFinishing());
        assertEquals(SectionFrontActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }
}
