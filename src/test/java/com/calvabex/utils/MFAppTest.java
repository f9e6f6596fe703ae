/*
 * Checks that starting the manifest's application runs MFApp's startup. The application is an
 * MFApp that returns itself from getContext, it has created the app, DND and audio player
 * notification channels, and its content table starts empty. Robolectric runs onCreate before the
 * test body, so each assertion reads state left by startup.
 */
package com.calvabex.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MFAppTest {

    @Test
    public void theAppStartsFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof MFApp);
        assertSame(app, MFApp.getContext());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for an id that was never created.
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.notificationChannelName)));
        assertNotNull(notifications.getNotificationChannel("DND"));
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.notificationChannelAudioPlayer)));
        assertTrue(ContentTable.getInstance().getAllContentList(0, false).isEmpty());
    }
}
