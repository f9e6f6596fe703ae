/*
 * Delivers a push on the UPDATE_CONFIG topic to MyFirebaseMessagingService and checks that
 * RemoteConfig then holds the values fetched from TestServer, including 0 for GroupId.
 */
package com.calvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvabex.TestServer;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void aConfigPushFetchesTheValuesTheReadersRead() throws Exception {
        TestServer.start();

        // Built through Robolectric's service controller so the service's onCreate has run before
        // the message is handed to it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage("/topics/UPDATE_CONFIG", "c1", Collections.emptyMap(), null));
        // The fetch completes after onMessageReceived returns, so the reads below wait until
        // useCustomISay reports the new value.
        TestServer.idleUntil(RemoteConfig::useCustomISay);

        assertTrue(RemoteConfig.useCustomISay());
        assertEquals(1, RemoteConfig.getLong("PubId"));
        assertEquals(0, RemoteConfig.getLong("GroupId"));
    }
}
