/*
 * Drives the push path end to end: a data map is handed to a freshly built messaging service, the
 * posted notification is read from the shadow NotificationManager, and its content intent is sent
 * to see which screen starts. setUp starts the test server, whose base URL forms story links, and
 * switches push and sound on, so every test starts with both enabled. Routing is checked with an
 * MFActivity in front, where pushes open their screen directly, and with none visible, where they
 * go through SplashScreen, which then forwards. The last test checks the broadcast sent when push
 * is switched.
 */
package com.calvabex.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calvabex.TestServer;
import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.Webkit;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.UserPrefs;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Application app;
    private NotificationManager nm;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The server root; article URLs built from it are expected to open StoryView, while the
        // localhost/other.html link opens Webkit.
        base = TestServer.start();
        WhizFCMInterface.setPushEnabled(app, true);
        WhizFCMInterface.setSoundEnabled(app, true);
    }

    /** Delivers a data message to the messaging service as the platform does; returns what it posted. */
    private List<Notification> deliver(String type, int sectionId, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Storm warning");
        data.put("message", "Heavy rain tonight");
        data.put("type", type);
        data.put("sectionId", String.valueOf(sectionId));
        data.put("url", url);
        // getAllNotifications lists everything posted so far, not just this push, so callers
        // needing exactly one must start from an empty manager.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/pub_1", "m1", data, null));
        return shadowOf(nm).getAllNotifications();
    }

    /** Taps the one notification of a push and returns the screen that opened. */
    private Intent open(String type, int sectionId, String url) throws Exception {
        // The size-1 check holds across repeated calls only because each tap cancels its
        // notification, as the assertion below confirms.
        List<Notification> posted = deliver(type, sectionId, url);
        assertEquals(1, posted.size());
        posted.get(0).contentIntent.send();
        // Sending the PendingIntent does not start the screen at once, so the test idles until a
        // started activity is queued.
        TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue("the notification is cancelled", shadowOf(nm).getAllNotifications().isEmpty());
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertScreen(Class<?> screen, Intent started) {
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aDataMessagePostsANotificationWhoseIntentCarriesTheExtras() {
        Notification n = deliver("video", 121, "http://localhost/v.mp4").get(0);

        assertEquals("Storm warning", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Heavy rain tonight", n.extras.getString(Notification.EXTRA_TEXT));
        // With sound on, the notification goes on the channel named by the library's string
        // resource; compare the "DND" channel below.
        assertEquals(app.getString(com.calvabex.mflib_common.R.string.notificationChannelName), n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".WHIZ_PUSH_OPENED", tap.getAction());
        // The "video" type string is expected to arrive as the VIDEO enum value under the PushType
        // extra.
        assertEquals(PushMessageHandler.PushData.PushType.VIDEO, tap.getSerializableExtra("PushType"));
        assertEquals(121, tap.getIntExtra("SectionId", 0));
        assertEquals("http://localhost/v.mp4", tap.getStringExtra("WhizStoryUrl"));
    }

    @Test
    public void pushSwitchedOffOrSoundOffChangesWhatIsPosted() {
        WhizFCMInterface.setSoundEnabled(app, false);
        // With sound off, the same push is posted on the "DND" channel instead.
        assertEquals("DND", deliver("section", 121, "").get(0).getChannelId());

        // Clears the earlier notification so the empty check measures only the delivery made with
        // push off.
        nm.cancelAll();
        WhizFCMInterface.setPushEnabled(app, false);
        assertTrue(deliver("section", 121, "").isEmpty());
    }

    @Test
    public void eachPushTypeOpenedWithTheAppInFrontRoutesToItsScreen() throws Exception {
        NetworkHelper.getSections(app, true);
        // A set-up, resumed MFActivity makes the app count as in front; the finally block tears it
        // down so later tests do not see it visible.
        ActivityController<MFActivity> inFront = Robolectric.buildActivity(MFActivity.class).setup();
        try {

        Intent section = open("section", 121, "");
        assertScreen(SectionFrontActivity.class, section);
        // On this route SectionId is a long extra; on the splash route below it is read as an int.
        assertEquals(121L, section.getLongExtra("SectionId", 0));

        Intent video = open("video", 0, "http://localhost/v.mp4");
        assertScreen(VideoPlayerActivity.class, video);
        assertEquals(VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION, video.getIntExtra(VideoPlayerActivity.VIDEO_ORIGIN, 0));

        Intent article = open("article", 121, base + "stories/2102.html");
        assertScreen(StoryView.class, article);
        // Story 2102 is expected at position 1 in its section's content list.
        assertEquals(1, article.getIntExtra("ContentIdPosition", -1));

        Intent elsewhere = open("article", 121, "http://localhost/other.html");
        assertScreen(Webkit.class, elsewhere);
        assertEquals("http://localhost/other.html", elsewhere.getStringExtra("WebKitUrl"));

        // A single_article_push passes its XML URL through as whizStoryXmlUrl.
        Intent single = open("single_article_push", 0, base + "stories/2101.xml");
        assertScreen(StoryView.class, single);
        assertEquals(base + "stories/2101.xml", single.getStringExtra("whizStoryXmlUrl"));
        } finally {
            inFront.pause().stop().destroy();
        }
    }

    @Test
    public void aPushOpenedWithTheAppNotInFrontGoesThroughTheSplashScreen() throws Exception {
        // Position 3 marks setup as finished, so the splash screen forwards to content instead of
        // the setup pages.
        UserPrefs.setSetupPagePosition(3);
        // Other tests of this JVM may leave screens started: the app is put in the back.
        java.lang.reflect.Field visible = MFActivity.class.getDeclaredField("visibilityCount");
        visible.setAccessible(true);
        // Writes 0 to the static visibilityCount by reflection, so no screen counts as visible.
        visible.setInt(null, 0);

        Intent splash = open("video", 0, "http://localhost/v.mp4");
        assertScreen(SplashScreen.class, splash);
        assertTrue(splash.getBooleanExtra("PushNotification", false));

        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, splash).setup();
        // Waits until the splash has both finished and queued its next screen, then destroys it so
        // it does not stay alive into the next push.
        TestServer.idleUntil(() -> controller.get().isFinishing() && shadowOf(app).peekNextStartedActivity() != null);
        controller.pause().stop().destroy();
        Intent video = shadowOf(app).getNextStartedActivity();
        assertScreen(VideoPlayerActivity.class, video);
        assertEquals(VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION, video.getIntExtra(VideoPlayerActivity.VIDEO_ORIGIN, 0));

        // A story of a section other than the default one.
        Intent article = open("article", 121, base + "stories/2102.html");
        assertScreen(SplashScreen.class, article);
        ActivityController<SplashScreen> articleController = Robolectric.buildActivity(SplashScreen.class, article).setup();
        TestServer.idleUntil(() -> articleController.get().isFinishing() && shadowOf(app).peekNextStartedActivity() != null);
        articleController.pause().stop().destroy();
        Intent story = shadowOf(app).getNextStartedActivity();
        assertScreen(StoryView.class, story);
        assertEquals(1, story.getIntExtra("ContentIdPosition", -1));

        Intent section = open("section", 121, "");
        assertScreen(SplashScreen.class, section);
        SplashScreen sectionSplash = Robolectric.buildActivity(SplashScreen.class, section).setup().get();
        TestServer.idleUntilFinishing(sectionSplash);
        // This time the forwarded intent is read from the splash's own shadow after
        // idleUntilFinishing.
        Intent main = shadowOf(sectionSplash).getNextStartedActivity();
        assertScreen(SectionFrontActivity.class, main);
        assertEquals(121, main.getIntExtra("SectionId", 0));
    }

    @Test
    public void switchingPushBroadcastsTheSetting() {
        String action = app.getPackageName() + ".WHIZ_PUSH_SETTING_UPDATED";
        // Switches push off then on; the default !on makes a missing extra fail, so only a
        // broadcast carrying the new value passes.
        for (boolean on : new boolean[]{false, true}) {
            WhizFCMInterface.setPushEnabled(app, on);
            // Idles the main looper so the broadcast is recorded before the list is read.
            ShadowLooper.idleMainLooper();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent last = sent.get(sent.size() - 1);
            assertEquals(action, last.getAction());
            assertEquals(on, last.getBooleanExtra("WHIZ_PUSH_SETTING_UPDATED", !on));
        }
    }
}
