/*
 * Drives the start-up prompts of a fresh install in the order the main screen shows them: the
 * consent sheet, then the notification permission, then the CCPA notice together with the location
 * dialog. It also checks that none of them come back once answered. setUp starts the test server
 * past setup and stores the device-in-California flag in the app's preferences. The test expects
 * the CCPA notice to appear after that. startAndWait builds the activity and waits for a tagged
 * fragment, and dialogView reads a view out of that tagged dialog fragment's dialog.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calvabex.TestServer;
import com.calvabex.fragments.LocationPermissionDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start-up prompts that the main screen shows one second after it opens on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class SectionFrontPromptsTest {

    /**
     * Fragment tags looked up in the support fragment manager; the location prompt is tagged with
     * its dialog class's full name.
     */
    private static final String CONSENT = "UserConsentBottomSheetDialogFragment";
    private static final String LOCATION = LocationPermissionDialogFragment.class.getName();

    @Before
    public void setUp() throws Exception {
        TestServer.startPastSetup();
        // The device is in California (the app finds that nowhere; the test stores it).
        RuntimeEnvironment.getApplication().getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("IS_CCPA_DEVICE_IN_CA", true).commit();
    }

    /**
     * Returns only once a fragment with tag is added; the prompts come after a delay, so reading
     * them right after setup() would find nothing.
     */
    private static SectionFrontActivity startAndWait(String tag) {
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity;
    }

    private static View dialogView(SectionFrontActivity activity, String tag, int id) {
        // The cast is unchecked, so tag must name a DialogFragment that is added and showing, or
        // this throws.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void aFreshInstallShowsThePromptsInOrderAndNotAgainOnceAnswered() {
        SectionFrontActivity activity = startAndWait(CONSENT);
        assertEquals("Valley News uses your data to personalise news and ads.",
                ((TextView) dialogView(activity, CONSENT, R.id.userConsentText)).getText().toString());
        // Until consent is answered no permission has been requested, so the last requested
        // permission is still null.
        assertNull("nothing follows before the consent is answered", shadowOf(activity).getLastRequestedPermission());

        dialogView(activity, CONSENT, R.id.btnUserConsentAccept).performClick();
        // Idling the main looper runs any work posted by the accept click before the permission
        // request is read.
        ShadowLooper.idleMainLooper();
        // Push opt-in: on Android 13 and later the system's notification permission.
        ShadowActivity.PermissionsRequest push = shadowOf(activity).getLastRequestedPermission();
        // The request code and permission read here are the ones sent back through
        // onRequestPermissionsResult on the next line.
        assertEquals(100, push.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, push.requestedPermissions[0]);
        // Robolectric does not answer permission requests itself, so the grant is fed back by
        // hand; the notice and location dialog are checked only after this.
        activity.onRequestPermissionsResult(100, push.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The CCPA notice, and the location prompt of the geofence.
        assertEquals(activity.getString(R.string.ccpa_message),
                ((TextView) activity.findViewById(R.id.ccpaMessage)).getText().toString());
        FragmentManager fm = activity.getSupportFragmentManager();
        AlertDialog location = (AlertDialog) ((DialogFragment) fm.findFragmentByTag(LOCATION)).getDialog();
        assertEquals("Continue", location.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Tapping the notice's link is expected to remove the message view and add the privacy
        // settings fragment.
        activity.findViewById(R.id.ccpaClickHere).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.ccpaMessage));
        assertNotNull("do not sell opens the privacy settings", fm.findFragmentByTag("PRIVACY_SETTINGS_FRAGMENT"));

        // The location dialog's positive button is expected to trigger the fine location request.
        // Its permissions are then granted on the application, so the next start finds them held.
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest fine = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, fine.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine.requestedPermissions);

        // The next start asks nothing.
        SectionFrontActivity next = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        // Two seconds covers the one-second prompt delay, so the nulls below mean nothing was
        // shown, not that nothing had been shown yet.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(next.getSupportFragmentManager().findFragmentByTag(CONSENT));
        assertNull(next.getSupportFragmentManager().findFragmentByTag(LOCATION));
        assertNull(next.findViewById(R.id.ccpaMessage));
        assertNull(shadowOf(next).getLastRequestedPermission());
    }

    @Test
    public void decliningTheConsentClosesTheAppAndAsksAgainNextTime() {
        SectionFrontActivity activity = startAndWait(CONSENT);
        dialogView(activity, CONSENT, R.id.btnUserConsentDecline).performClick();
        // Declining finishes the activity and leaves consent unaccepted, so the next start shows
        // the consent sheet again.
        assertTrue(activity.isFinishing());
        assertFalse(UserPrefs.isUserConsentAccepted());

        assertNotNull(startAndWait(CONSENT).getSupportFragmentManager().findFragmentByTag(CONSENT));
    }
}
