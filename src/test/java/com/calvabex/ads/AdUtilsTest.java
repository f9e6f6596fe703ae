/*
 * Exercises AdUtils' adhesion banner waterfall and interstitial pacing under Robolectric, judging
 * outcomes from log lines, the banner container and the interstitial shadow's counters. Without
 * the Pending shadows the ad SDKs fail every request themselves, so those tests idle through
 * TestServer until the last failure is logged. With a shadow installed, requests stay open and the
 * test answers them by calling each view's AdListener directly. The shadows keep their records in
 * static fields, so setUp clears them before each test. Pacing reads and writes the story view
 * count kept in ConfigPrefs.UserPrefs, which each interstitial test resets to zero first.
 */
package com.calvabex.ads;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.calvabex.TestServer;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.ConfigPrefs;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The banner waterfall (sold DFP, remnant DFP, Facebook) and the interstitial shown every N stories.
 * Without an ad server the served SDKs answer each request with their error callback
 * (DFP "Ad failed to load : 0", Facebook "Can't load Audience Network Dex").
 */
@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    /** Keeps the SDK's request unanswered, so that the test answers it through the view's AdListener. */
    @Implements(PublisherAdView.class)
    public static class PendingAdView extends ShadowViewGroup {
        /**
         * Static so the test can reach views AdUtils creates internally, in request order: index 0
         * is the first loadAd call of the test.
         */
        static final List<PublisherAdView> requested = new ArrayList<>();
        /**
         * Robolectric injects the shadowed view here, so the list holds the real PublisherAdView
         * whose listener and ad unit the test reads.
         */
        @RealObject PublisherAdView real;

        @Implementation
        public void loadAd(PublisherAdRequest request) {
            // Only records; since the SDK is never called, no callback arrives until the test
            // invokes the listener itself.
            requested.add(real);
        }
    }

    /** The same for interstitials; an answered one counts as loaded and records being shown. */
    @Implements(PublisherInterstitialAd.class)
    public static class PendingInterstitial {
        /**
         * Holds each interstitial whose loadAd ran, in order, and is reset in setUp like the
         * banner list.
         */
        public static final List<PublisherInterstitialAd> requested = new ArrayList<>();
        /**
         * Counts show() calls over one test; the pacing test asserts on its running total.
         */
        public static int shown;
        @RealObject PublisherInterstitialAd real;

        @Implementation
        public void loadAd(PublisherAdRequest request) {
            requested.add(real);
        }

        @Implementation
        public boolean isLoaded() {
            // Always true, so the SDK's own loaded check never stops a show, and whether one
            // happens is decided by AdUtils' cache and count.
            return true;
        }

        @Implementation
        public void show() {
            // Counts instead of showing, so no interstitial activity is started.
            shown++;
        }
    }

    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Static state survives from one test to the next, so each list and the counter start
        // empty here.
        PendingAdView.requested.clear();
        PendingInterstitial.requested.clear();
        PendingInterstitial.shown = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // AdUtils finds the banner container through this id on the activity; it starts GONE so a
        // test can see it turn VISIBLE only once a stage loads.
        container.setId(R.id.adhesionBannerAd);
        container.setVisibility(View.GONE);
        activity.setContentView(container);
    }

    /**
     * One JSON string serves both the banner and the interstitial configuration, so each test sets
     * a single string; the two full-page paths are fixed to distinct values.
     */
    private static NewsSection section(String adJson) {
        NewsSection section = new NewsSection();
        section.mBannerAdJson = adJson;
        section.mInterstitialAdJson = adJson;
        section.mDfpFullPageAdLandscape = "/land";
        section.mDfpFullPageAdPortrait = "/port";
        return section;
    }

    private static List<String> adLog() {
        // Keeps only entries whose tag starts with "Current Ad", in logged order, and turns any
        // message starting "FB banner ad not loaded" into "FB failed", so asserts compare exact
        // lists without depending on the SDK's error text.
        return ShadowLog.getLogs().stream().filter(i -> i.tag.startsWith("Current Ad"))
                .map(i -> i.msg.startsWith("FB banner ad not loaded") ? "FB failed" : i.msg)
                .collect(Collectors.toList());
    }

    @Test
    public void everyStageFailsInTurnAndTheScreenGoesOnWithoutAnAd() {
        // All three stages are configured here, so each one must fail before the next is tried.
        AdUtils.loadAdhesionBannerAd(activity, section(
                "{\"dfp_code_sold\":\"/1/sold\",\"dfp_code_remnant\":\"/1/remnant\",\"fb_android_section_inline_pid\":\"1_2\",\"section_inline_large_size\":\"0\"}"));
        // The FB stage is last, so its failure marks the end of the waterfall.
        TestServer.idleUntil(() -> adLog().contains("FB failed"));

        assertEquals(List.of("Google ad 1 failed.", "Google ad 2 failed.", "FB failed"), adLog());
        // With no stage loaded the container keeps its GONE state and gets no child view.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void soldFailingWithoutRemnantGoesStraightToFacebook() {
        // No dfp_code_remnant key, so the log skips straight from "Google ad 1 failed." to the FB
        // failure and "Google ad 2 failed." never appears.
        AdUtils.loadAdhesionBannerAd(activity, section(
                "{\"dfp_code_sold\":\"/1/sold\",\"fb_android_section_inline_pid\":\"1_2\",\"section_inline_large_size\":\"0\"}"));
        TestServer.idleUntil(() -> adLog().contains("FB failed"));

        assertEquals(List.of("Google ad 1 failed.", "FB failed"), adLog());
    }

    @Test
    @Config(shadows = PendingAdView.class)
    public void theStageThatLoadsHandsItsViewToTheContainer() {
        NewsSection section = section("{\"dfp_code_sold\":\"/1/sold\",\"dfp_code_remnant\":\"/1/remnant\",\"section_inline_large_size\":\"1\"}");
        AdUtils.loadAdhesionBannerAd(activity, section);
        PublisherAdView sold = PendingAdView.requested.get(0);
        assertEquals("/1/sold", sold.getAdUnitId());
        // Answers the sold request as a successful load would.
        sold.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(sold, container.getChildAt(0));
        // Still one request: a loaded sold ad does not go on to request the remnant.
        assertEquals(1, PendingAdView.requested.size());

        // Second run on the same section; its sold view is request index 1.
        AdUtils.loadAdhesionBannerAd(activity, section);
        PublisherAdView sold2 = PendingAdView.requested.get(1);
        // A NO_FILL failure requests the remnant at once (index 2), with no idling in between.
        sold2.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        PublisherAdView remnant = PendingAdView.requested.get(2);
        assertEquals("/1/remnant", remnant.getAdUnitId());
        // The width asserted for the remnant under section_inline_large_size "1" is 300.
        assertEquals(300, remnant.getAdSize().getWidth());
        remnant.getAdListener().onAdLoaded();
        assertSame(remnant, container.getChildAt(0));
        // One child: the remnant took the place of the earlier sold view in the container instead
        // of being added beside it.
        assertEquals(1, container.getChildCount());
    }

    @Test
    @Config(shadows = PendingInterstitial.class)
    public void theCachedInterstitialShowsEveryNthStoryView() {
        // app_content_freq "3" sets N; from a count of 0, the third, then sixth, call to
        // showFullPageAdIfRequired shows the cached ad.
        NewsSection section = section("{\"dfp_code_sold\":\"/1/full\",\"app_content_freq\":\"3\"}");
        new ConfigPrefs.UserPrefs(activity).setStoryViewCount(0);
        AdUtils.startInterstitialAdWaterfall(activity, section);
        PendingInterstitial.requested.get(0).getAdListener().onAdLoaded();
        // A second start while one interstitial is cached issues no new request.
        AdUtils.startInterstitialAdWaterfall(activity, section);
        assertEquals("one cached, no second request", 1, PendingInterstitial.requested.size());

        AdUtils.showFullPageAdIfRequired(activity, section);
        AdUtils.showFullPageAdIfRequired(activity, section);
        // Calls one and two stay under N, so nothing is shown.
        assertEquals(0, PendingInterstitial.shown);
        AdUtils.showFullPageAdIfRequired(activity, section);
        assertEquals(1, PendingInterstitial.shown);

        // After the show a new waterfall start does issue a request, index 1, which is then
        // answered as loaded.
        AdUtils.startInterstitialAdWaterfall(activity, section);
        PendingInterstitial.requested.get(1).getAdListener().onAdLoaded();
        AdUtils.showFullPageAdIfRequired(activity, section);
        AdUtils.showFullPageAdIfRequired(activity, section);
        // Pacing starts over: the next two calls show nothing and the third shows the second ad.
        assertEquals(1, PendingInterstitial.shown);
        AdUtils.showFullPageAdIfRequired(activity, section);
        assertEquals(2, PendingInterstitial.shown);
    }

    @Test
    public void withNoInterstitialLoadedTheStoriesGoOnWithoutOne() {
        // N is 2 here and no shadow is installed, so the real SDK fails each stage.
        NewsSection section = section("{\"dfp_code_sold\":\"/1/full\",\"app_content_freq\":\"2\"}");
        new ConfigPrefs.UserPrefs(activity).setStoryViewCount(0);
        AdUtils.startInterstitialAdWaterfall(activity, section);
        // Waits for any log message starting "Facebook ad failed", whatever its tag, then checks
        // that the second Google stage was tried before it.
        TestServer.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(i -> i.msg.startsWith("Facebook ad failed")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(i -> i.msg.equals("Google ad 2 failed.")));

        AdUtils.showFullPageAdIfRequired(activity, section);
        AdUtils.showFullPageAdIfRequired(activity, section);
        // With nothing shown, two views leave the count at 2, equal to N, rather than resetting it
        // to zero.
        assertEquals("the count runs on past N", 2, new ConfigPrefs.UserPrefs(activity).getStoryViewCount());
    }
}
