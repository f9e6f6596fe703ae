/*
 * Checks where the splash screen sends the user. routeOf builds a SplashScreen with a launch
 * intent, waits for it to finish and returns the next intent it started. With no setup position
 * stored it goes to SetupActivity. With position 3 it goes either to the main screen with every
 * push extra passed through, or to StoryView when the push carries a story item.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvabex.TestServer;
import com.calvabex.database.ContentTable;
import com.calvabex.setuppage.SetupActivity;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * isFinishing is asserted first, so a route returned here always comes from a splash that has
     * closed; the returned intent is null if nothing was started.
     */
    private static Intent routeOf(Intent launch) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        TestServer.idleUntilFinishing(splash);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void aFirstRunGoesToSetup() {
        Intent next = routeOf(new Intent(Intent.ACTION_MAIN));

        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFinishedSetupGoesToTheMainScreenWithThePushExtras() {
        // The splash is expected to treat a setup page position of 3 as setup done; without it the
        // route is setup, as in the first test.
        UserPrefs.setSetupPagePosition(3);
        // Each push extra gets a distinct value, so each one can be checked to arrive unchanged on
        // the next intent.
        Intent push = new Intent(Intent.ACTION_MAIN)
                .putExtra("PushNotification", true)
                .putExtra("SectionId", 7)
                .putExtra("WhizStoryUrl", "http://localhost/story")
                .putExtra("NotificationId", 12)
                .putExtra("NotificationTag", "tag");

        Intent next = routeOf(push);

        assertEquals(SectionFrontActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("PushNotification", false));
        assertEquals(7, next.getIntExtra("SectionId", 0));
        assertEquals("http://localhost/story", next.getStringExtra("WhizStoryUrl"));
        assertEquals(12, next.getIntExtra("NotificationId", 0));
        assertEquals("tag", next.getStringExtra("NotificationTag"));
    }

    @Test
    public void aSingleArticlePushGoesToTheStory() {
        UserPrefs.setSetupPagePosition(3);
        // Adding a StoryFromPush item next to the xml URL is expected to send this push to the
        // story instead of the main screen; on arrival only the URL extra is checked.
        Intent push = new Intent(Intent.ACTION_MAIN)
                .putExtra("PushNotification", true)
                .putExtra("whizStoryXmlUrl", "http://localhost/story.xml")
                .putExtra("StoryFromPush", new ContentTable.ContentItem());

        Intent next = routeOf(push);

        assertEquals(StoryView.class.getName(), next.getComponent().getClassName());
        assertEquals("http://localhost/story.xml", next.getStringExtra("whizStoryXmlUrl"));
    }
}
