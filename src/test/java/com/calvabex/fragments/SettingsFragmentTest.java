/*
 * Robolectric tests that drive SectionFrontActivity through its settings screen, its two login
 * routes and its pay meter. Before every test, openMainScreen starts the test server, fetches the
 * sections, builds the main screen and waits for the section front to load. The settings tests
 * then call openSettings before clicking its controls. Results are read back from the views,
 * UserPrefs, LoginManager, the application's sent broadcasts, and a row count of the products
 * table taken by products().
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.Webkit;
import com.calvabex.activity.WebkitTest;
import com.calvabex.utils.AppConfig;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/** Settings, login and the pay meter, run from the main screen as a returning user opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The Robolectric application; the login tests write its shared preferences and read the
     * broadcasts it has sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SectionFrontActivity activity;

    /**
     * Order matters: the server is started and the sections fetched before the activity is built,
     * and the wait on isSectionFrontLoaded keeps tests from touching views before the front is
     * ready.
     */
    @Before
    public void openMainScreen() throws Exception {
        TestServer.start();
        NetworkHelper.getSections(app, true);
        // VideoPlayerStripFragmentTest.startMainScreen sets the same setup position before it
        // opens the main screen.
        UserPrefs.setSetupPagePosition(3);
        activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        TestServer.idleUntil(activity::isSectionFrontLoaded);
    }

    /**
     * Shows the settings fragment, then waits until its refresh counter view exists, so callers
     * can click the settings controls straight away.
     */
    private void openSettings() {
        activity.showSettingsFragment(true);
        TestServer.idleUntil(() -> activity.findViewById(R.id.refrershCnt) != null);
    }

    /**
     * Counts the rows in the products table. getDatabase is reached by reflection and invoked with
     * a null receiver, so it has to be static. Any reflection failure is thrown to the caller.
     */
    private static long products() throws Exception {
        Method database = Database.class.getDeclaredMethod("getDatabase");
        database.setAccessible(true);
        return DatabaseUtils.queryNumEntries((SQLiteDatabase) database.invoke(null), "products");
    }

    @Test
    public void refreshIntervalAndAutoplayAreSavedAndReadBack() {
        openSettings();
        // The timestamp is 15 × 60000 + 30000 = 930000 ms ago, or 15.5 minutes. That is old enough
        // to need an update before the click, but younger than the 16 minutes shown after one
        // click.
        long sixteenMinutesAgo = System.currentTimeMillis() - 15 * 60_000 - 30_000;
        assertTrue(Utils.isUpdateNeeded(sixteenMinutesAgo));

        // One click on each control: the increase button takes the counter to 16, and the autoplay
        // box ends up enabled. The asserts below read both back from the view and from stored
        // preferences.
        activity.findViewById(R.id.increseMinutesBtn).performClick();
        activity.findViewById(R.id.chkAutoPlayVdo).performClick();

        assertEquals("16", ((TextView) activity.findViewById(R.id.refrershCnt)).getText().toString());
        // The same timestamp now falls inside the 16-minute interval, which shows the stored
        // interval changed, not just the label.
        assertFalse(Utils.isUpdateNeeded(sixteenMinutesAgo));
        assertTrue(new ConfigPrefs.UserPrefs(app).isAutoPlayEnabled());
    }

    @Test
    public void whizLoginChecksTheCredentialsAndLogoutClearsTheState() throws Exception {
        openSettings();
        // The login button adds a dialog fragment tagged LOGIN_DIALOG_FRAGMENT. Its view is
        // fetched only after the wait, because findFragmentByTag gives null until the dialog is
        // added.
        activity.findViewById(R.id.login).performClick();
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT") != null);
        View form = activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT").requireView();
        TextView message = form.findViewById(R.id.loginMessage);
        ((EditText) form.findViewById(R.id.userName)).setText("reader");
        ((EditText) form.findViewById(R.id.password)).setText("wrong");
        // A wrong password must leave the dialog open, show the error text, and keep the user
        // logged out.
        form.findViewById(R.id.login).performClick();
        TestServer.idleUntil(() -> message.getVisibility() == View.VISIBLE);

        assertEquals("Incorrect username/password. Please try again.", message.getText().toString());
        assertFalse(LoginManager.isLoggedIn());

        ((EditText) form.findViewById(R.id.password)).setText("valley2026");
        // With the right password the dialog removes itself. Its removal is the signal that login
        // finished, after which the stored name, the two product rows and the prompt are checked.
        form.findViewById(R.id.login).performClick();
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT") == null);

        assertTrue(LoginManager.isLoggedIn());
        assertEquals("Pat Reader", UserPrefs.getLoginName());
        assertEquals(2, products());
        assertEquals("You are logged in as\nPat Reader", ((TextView) activity.findViewById(R.id.loginPrompt)).getText().toString());

        // While logged in, the same button logs out. The asserts right after it run without
        // waiting: the name is emptied, the products table cleared, and the last broadcast carries
        // the package-prefixed WHIZ_LOGGED_OUT action.
        activity.findViewById(R.id.login).performClick();

        assertFalse(LoginManager.isLoggedIn());
        assertEquals("", UserPrefs.getLoginName());
        assertEquals(0, products());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName() + ".WHIZ_LOGGED_OUT", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void aPianoLoginThroughTheBrowserStoresTheAuthorisationAndProducts() throws Exception {
        String base = TestServer.start();
        // Switches to the browser login route by writing LOGIN_TYPE and both URLs before settings
        // are opened. commit, unlike apply, has the values stored before the next line runs.
        app.getSharedPreferences(AppConfig.PREFS_NAME, 0).edit().putString("LOGIN_TYPE", "piano")
                .putString("AUTHENTICATION_URL", base + "pages/piano-login.html")
                .putString("AUTHORIZATION_URL", base + "authorize").commit();
        openSettings();
        activity.findViewById(R.id.login).performClick();
        // The login click started the Webkit activity. The test builds it from that intent, and
        // its WebView must have loaded the authentication URL with a query string appended.
        Webkit browser = Robolectric.buildActivity(Webkit.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView page = browser.findViewById(R.id.webkit);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(base + "pages/piano-login.html?"));

        // The link of the stand-in login page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, WebkitTest.request(
                "app://login.example?access_token=piano-access-reader&refresh_token=piano-refresh-reader&user=reader&uid=1")));
        // The products are stored after the redirect is handled, so the test polls the row count.
        // An exception while reading the table counts as not done yet.
        TestServer.idleUntil(() -> {
            try {
                return products() == 2;
            } catch (Exception e) {
                return false;
            }
        });

        assertTrue(LoginManager.isLoggedIn());
        assertEquals(2, products());
        assertEquals("You are logged in as\nreader", ((TextView) activity.findViewById(R.id.loginPrompt)).getText().toString());
    }

    @Test
    public void thePayMeterStopsANonSubscriberAfterTheFreeCount() {
        // Uses the contents the main screen loaded in openMainScreen. The clicked view is tagged
        // with the index of a type 5 (video) item, the last one if several exist.
        List<ContentTable.ContentItem> items = SectionContentModel.getInstance().getContentList();
        View video = new View(activity);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 5) video.setTag(i);
        }
        // The first two opens are free and go straight to VideoPlayerActivity.
        for (int free = 0; free < 2; free++) {
            activity.onClick(video);
            assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The third open shows the meter with its last-free-item text and starts nothing until the
        // meter is closed.
        activity.onClick(video);

        View meter = activity.getSupportFragmentManager().findFragmentByTag(PayMeterDialogFragment.TAG).requireView();
        assertEquals("This is your last free item. Log in to read without limits.",
                ((TextView) meter.findViewById(R.id.paymeterText)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        meter.findViewById(R.id.paymeterClose).performClick();
        // Idling the main looper lets the work queued by the close run before the started activity
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onClick(video); // after the allowance
        meter = activity.getSupportFragmentManager().findFragmentByTag(PayMeterDialogFragment.TAG).requireView();
        assertEquals("You have used all your free items. Log in to continue.",
                ((TextView) meter.findViewById(R.id.paymeterText)).getText().toString());
        // Closing this second meter starts nothing, so the free allowance is used up for a
        // logged-out user.
        meter.findViewById(R.id.paymeterClose).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        UserPrefs.setLoggedIn(true); // a subscriber
        activity.onClick(video);
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
