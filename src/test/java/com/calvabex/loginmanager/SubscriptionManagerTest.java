/*
 * Robolectric test of SubscriptionManager.validateSubscription for the section with id 103,
 * fetched from the test server. validate turns the observer's asynchronous answer into a return
 * value by idling the main looper before reading it.
 */
package com.calvabex.loginmanager;

import static org.junit.Assert.assertEquals;

import com.calvabex.TestServer;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** The check before audio plays: free sections play, a paid one only for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    /**
     * Returns null if the observer has not been called once the main looper is idle;
     * validateSubscription gets a null first argument here.
     */
    private static Object validate(SectionHandler.NewsSection section) {
        AtomicReference<Object> answer = new AtomicReference<>();
        SubscriptionManager.getInstance().validateSubscription(null, section).addObserver((o, arg) -> answer.set(arg));
        ShadowLooper.idleMainLooper();
        return answer.get();
    }

    @Test
    public void aSectionWithAProductCodeNeedsALoggedInUser() throws Exception {
        TestServer.start();
        NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true);
        SectionHandler.NewsSection podcasts = SectionHandler.getSection(103);
        assertEquals(true, validate(podcasts));

        // Setting a product code on the returned section makes it paid: refused while logged out,
        // allowed after setLoggedIn(true).
        podcasts.mProductCode = "DIGITAL";
        assertEquals(false, validate(podcasts));
        UserPrefs.setLoggedIn(true);
        assertEquals(true, validate(podcasts));
    }
}
