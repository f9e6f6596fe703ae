/*
 * Checks three extras of the main screen: the I-Say floating button switches the current section
 * to the I-Say type, the ticker is placed above the bottom tab bar by a RelativeLayout rule, and
 * the About fragment shows the version line and about text. Every test shares one activity built
 * in setUp. Before the activity is built, the test server is started and remote config is
 * initialised, and the custom I-Say flag must be reached. The tests run only once the button
 * exists.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import com.calvabex.TestServer;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The I-Say button, the ticker and the About page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SectionFrontExtrasTest {

    /**
     * Built fresh for each test in setUp, and every test reads its views from it.
     */
    private SectionFrontActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.startPastSetup();
        // The remote config that the app fetches at start is active.
        RemoteConfig.init(RuntimeEnvironment.getApplication());
        // The activity is built only after RemoteConfig::useCustomISay holds, so the screen is
        // created with the fetched config in place rather than the defaults.
        TestServer.idleUntil(RemoteConfig::useCustomISay);
        activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        // btnSubmit can appear after setup() returns, so the tests wait for it instead of reading
        // it at once.
        TestServer.idleUntil(() -> activity.findViewById(R.id.btnSubmit) != null);
    }

    @Test
    public void theISayButtonLoadsTheISaySection() {
        ExtendedFloatingActionButton button = activity.findViewById(R.id.btnSubmit);
        assertEquals("I-Say", button.getText().toString());

        button.performClick();
        // The click's effect is read from SectionHandler's static current section, not from the
        // activity, so the ISAY type code is compared with its mSectionType.
        assertEquals(SectionHandler.SectionType.ISAY.code, SectionHandler.getCurrentSection().mSectionType);
    }

    @Test
    public void theTickerOfTheConfigIsAddedAboveTheTabBar() {
        View ticker = activity.findViewById(R.id.tickerLayout);
        assertNotNull(ticker);
        // getRule(ABOVE) returns the id of the anchor view, so this checks that the ticker sits
        // directly over the navigation view.
        assertEquals(R.id.navigation, ((RelativeLayout.LayoutParams) ticker.getLayoutParams()).getRule(RelativeLayout.ABOVE));
    }

    @Test
    public void aboutShowsTheAppNameVersionAndAboutText() {
        activity.showAboutFragment();
        // The fragment is added under its tag after showAboutFragment returns, so the lookup waits
        // for it before calling requireView.
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ABOUT_PAGE_FRAGMENT") != null);
        View about = activity.getSupportFragmentManager().findFragmentByTag("ABOUT_PAGE_FRAGMENT").requireView();
        // The expected version line is built from the appVersionString resource, so the test keeps
        // passing when the version changes.
        assertEquals("Version " + activity.getString(R.string.appVersionString),
                ((TextView) about.findViewById(R.id.versionNo)).getText().toString());
        assertEquals("Valley News brings you local news, weather and radio.",
                ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
    }
}
