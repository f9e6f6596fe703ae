/*
 * Checks the in-app update and review prompts the main screen drives, with Play's factories
 * shadowed to return fakes. setUp starts the test server, marks setup and consent done, loads the
 * sections and builds a FakeAppUpdateManager offering version code 2. Tests set the last
 * update-check date in UserPrefs to decide whether a check is due. find() searches the view tree
 * depth first for a TextView with given text, used for the INSTALL control and for story titles.
 */
package com.calvabex.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.network.NetworkHelper;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The in-app update from the main screen: Play (here a fake that the test sets up) offers one update. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateHelperTest {

    /** Hands the test's fake to the app in place of the Play Store's manager. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayWithUpdate {
        /**
         * Static because Robolectric calls the static create; setUp assigns it, and one test
         * replaces it before building the activity.
         */
        static FakeAppUpdateManager fake;

        @Implementation
        public static AppUpdateManager create(Context context) {
            return fake;
        }
    }

    /** Hands the app a fake Play review manager that counts the review cards it shows. */
    @Implements(ReviewManagerFactory.class)
    public static class PlayReview {
        /**
         * Static so the test can read how many review cards were shown through the factory's
         * managers.
         */
        static int cardsShown;

        @Implementation
        public static ReviewManager create(Context context) {
            // The subclass counts each launchReviewFlow call and then delegates to the fake's own
            // flow.
            return new FakeReviewManager(context) {
                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                    cardsShown++;
                    return super.launchReviewFlow(activity, info);
                }
            };
        }
    }

    private FakeAppUpdateManager fake;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        UserPrefs.setSetupPagePosition(3);
        // Consent was given at an earlier start, so the start-up chain goes on to the update check.
        UserPrefs.setUserConsentAccepted(true);
        assertTrue(NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true));
        fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        fake.setUpdateAvailable(2);
        PlayWithUpdate.fake = fake;
    }

    private static View find(View view, String text) {
        // contentEquals compares the CharSequence text whatever its concrete type; the first match
        // in depth-first order is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(shadows = PlayWithUpdate.class)
    public void anAvailableUpdateDownloadsAndInstallCompletesIt() {
        // A date of 0 makes the last check long ago, so a check is due on start.
        UserPrefs.setAppUpdateCheckedDate(0);
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        TestServer.idleUntil(fake::isConfirmationDialogVisible);
        assertTrue("the flexible flow starts", fake.isConfirmationDialogVisible());

        // The fake is walked through accept, download start and completion; only then is INSTALL
        // expected, and clicking it shows the fake's install splash.
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        View decor = activity.getWindow().getDecorView();
        TestServer.idleUntil(() -> find(decor, "INSTALL") != null);
        find(decor, "INSTALL").performClick();
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    @Config(shadows = PlayWithUpdate.class)
    public void theCheckWaitsForTheIntervalOfADay() {
        // 23 hours since the last check is under a day, so no check may run.
        UserPrefs.setAppUpdateCheckedDate(new Date().getTime() - TimeUnit.HOURS.toMillis(23));
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        new AppUpdateHelper().checkForUpdate(activity);
        // Two seconds of idling give any check time to show a dialog before the negative
        // assertions.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(fake.isConfirmationDialogVisible());
        assertNull(find(activity.getWindow().getDecorView(), "INSTALL"));

        // At 25 hours the check runs, and it must stamp the current time, within 60 seconds.
        UserPrefs.setAppUpdateCheckedDate(new Date().getTime() - TimeUnit.HOURS.toMillis(25));
        new AppUpdateHelper().checkForUpdate(activity);
        TestServer.idleUntil(fake::isConfirmationDialogVisible);
        assertTrue(fake.isConfirmationDialogVisible());
        assertTrue("the check is dated now", new Date().getTime() - UserPrefs.getAppUpdateCheckedDate() < 60_000);
    }

    @Test
    @Config(shadows = PlayWithUpdate.class)
    public void theMainScreenStopsListeningToPlayWhenDestroyed() {
        Set<InstallStateUpdatedListener> listeners = new HashSet<>();
        // Tracks the listeners registered and unregistered, so the test can see that destroying
        // the activity removes what it added.
        PlayWithUpdate.fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication()) {
            @Override
            public void registerListener(InstallStateUpdatedListener listener) {
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(InstallStateUpdatedListener listener) {
                listeners.remove(listener);
            }
        };
        UserPrefs.setAppUpdateCheckedDate(0);
        ActivityController<SectionFrontActivity> controller = Robolectric.buildActivity(SectionFrontActivity.class).setup();
        TestServer.idleUntil(() -> !listeners.isEmpty());
        assertFalse(listeners.isEmpty());

        controller.pause().stop().destroy();
        assertTrue(listeners.isEmpty());
    }

    /**
     * Without the shadow the factory is not replaced by the fake; the screen must show no INSTALL
     * and leave the date at 0.
     */
    @Test
    public void withPlayOfferingNoUpdateTheMainScreenShowsNothing() {
        UserPrefs.setAppUpdateCheckedDate(0);
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(find(activity.getWindow().getDecorView(), "INSTALL"));
        assertEquals("not dated, so the next start checks again", 0, UserPrefs.getAppUpdateCheckedDate());
    }

    @Test
    @Config(shadows = PlayReview.class)
    public void backFromAStoryTheMainScreenAsksPlayForAReview() {
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        TestServer.idleUntil(() -> find(activity.getWindow().getDecorView(), "City council approves new park") != null);
        ((View) find(activity.getWindow().getDecorView(), "City council approves new park").getParent().getParent()).performClick();

        // Reset after opening the story, so only a review card shown on returning is counted.
        PlayReview.cardsShown = 0;
        // Delivers a RESULT_OK for the story screen that was started, as if the user came back
        // from it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, PlayReview.cardsShown);
    }
}
