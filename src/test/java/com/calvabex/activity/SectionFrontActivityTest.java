/*
 * Runs SectionFrontActivity under Robolectric against the server TestServer starts, as a user past
 * setup. Each test builds the activity from a launch intent and idles the main looper until the
 * expected stories appear. It then clicks tabs, rows, menus or buttons and checks the titles,
 * section names and started intents that follow. The helpers find views by depth-first search and
 * read only the rows a list has laid out, so counts are of rows on screen, not adapter sizes.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.calvabex.TestServer;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The main screen as a user sees it after setup, with the stand-in server's sections and stories. */
@RunWith(RobolectricTestRunner.class)
public class SectionFrontActivityTest {

    /**
     * The server's base URL, used to build the expected video URL and a feed path the server does
     * not serve.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // The server and network must be up before getSections, which downloads over them. Setup
        // page position 3 marks setup as done.
        base = TestServer.start();
        UserPrefs.setSetupPagePosition(3);
        // What SplashScreen does before the first screen.
        assertTrue(NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true));
    }

    private static SectionFrontActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its first screen is laid
        // out on return.
        return Robolectric.buildActivity(SectionFrontActivity.class, intent).setup().get();
    }

    /** The titles the story list shows, once it shows some (or its empty message). */
    private static List<String> storiesOf(SectionFrontActivity activity, String expectedFirst) {
        // Waits up to 20 s for the expected first title. After a timeout it returns whatever
        // shows, and the caller's assertion fails.
        TestServer.idleUntil(() -> expectedFirst.equals(firstOf(titles(activity))));
        return titles(activity);
    }

    private static String firstOf(List<String> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<String> titles(SectionFrontActivity activity) {
        // Empty when no RecyclerView is found or it is hidden, for instance while the empty
        // message shows.
        List<String> titles = new ArrayList<>();
        RecyclerView list = find(activity.findViewById(R.id.sfListFragmentContainer), RecyclerView.class);
        if (list != null && list.isShown()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each laid-out row must hold a TextView with id storyTitle; otherwise the cast or
                // lookup throws.
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.storyTitle)).getText().toString());
            }
        }
        return titles;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search: the view itself is checked before its children, and the first match
        // along the tree wins. The result is null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aColdStartListsTheDefaultSectionsStoriesAndBuildsTheTabBar() {
        // A bare ACTION_MAIN carries no section, so the default section opens.
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));

        assertEquals("City council approves new park", storiesOf(activity, "City council approves new park").get(0));
        // Three rows are laid out at the default screen size.
        assertEquals(3, titles(activity).size());
        assertEquals("Top Stories", ((TextView) activity.findViewById(R.id.sectionName)).getText().toString());
        assertEquals("Top Stories", activity.getTabBarDataList().get(0).getTitle());
    }

    @Test
    public void aTappedStoryOpensTheStoryScreenAndAVideoThePlayer() {
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        storiesOf(activity, "City council approves new park");
        RecyclerView list = find(activity.findViewById(R.id.sfListFragmentContainer), RecyclerView.class);

        list.getChildAt(0).performClick();
        assertEquals(StoryView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A free use of the pay meter (the config allows three).
        list.getChildAt(2).performClick();
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSectionTabListsItsFirstSubsectionAndMoreListsTheRestOfTheTabs() {
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        storiesOf(activity, "City council approves new park");
        BottomNavigationView tabs = activity.findViewById(R.id.navigation);

        // Selects the tab whose menu item id is 1; chooseInMore uses id 4 for More.
        tabs.setSelectedItemId(1);
        assertEquals("Valley High wins the final", firstOf(storiesOf(activity, "Valley High wins the final")));
        RecyclerView subsections = activity.findViewById(R.id.sb_recycler_view);
        assertTrue(subsections.isShown());
        // Child 1 of the subsection strip is Baseball; its text is checked before it is clicked.
        TextView baseball = (TextView) subsections.getChildAt(1);
        assertEquals("Baseball", baseball.getText().toString());
        baseball.performClick();
        // Baseball's feed has no stories.
        assertTrue(emptyMessageShown(activity));

        tabs.setSelectedItemId(4);
        // The More list is built asynchronously, so the test waits until a ListView exists in the
        // home page container.
        TestServer.idleUntil(() -> find(activity.findViewById(R.id.sfHomePageFragmentContainer), ListView.class) != null);
        ListView more = find(activity.findViewById(R.id.sfHomePageFragmentContainer), ListView.class);
        assertEquals("Web Site", more.getItemAtPosition(0).toString());
        // Position 5 is Settings, so More holds at least six entries.
        assertEquals("Settings", more.getItemAtPosition(5).toString());
    }

    /** Chooses the entry with the title on the More tab, as a user does. */
    public static void chooseInMore(SectionFrontActivity activity, String title) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(4);
        ListView more = find(activity.findViewById(R.id.sfHomePageFragmentContainer), ListView.class);
        for (int i = 0; i < more.getCount(); i++) {
            // Compares the whole item text and clicks the first exact match.
            if (more.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(more).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + title + " on the More tab");
    }

    /** Opens the section selector and chooses the section with the label. */
    private static void choose(SectionFrontActivity activity, String label) {
        activity.findViewById(R.id.sectionSelector_button).performClick();
        // The selector's menu replaces the story list in the list container, so the test waits for
        // a ListView there.
        TestServer.idleUntil(() -> find(activity.findViewById(R.id.sfListFragmentContainer), ListView.class) != null);
        ListView menu = find(activity.findViewById(R.id.sfListFragmentContainer), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            // Item text is trimmed before comparing, so surrounding spaces in a label do not stop
            // a match.
            if (menu.getItemAtPosition(i).toString().trim().equals(label)) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no section " + label + " in the selector");
    }

    @Test
    public void aSectionChosenInTheSelectorListsItsStories() {
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        storiesOf(activity, "City council approves new park");

        choose(activity, "Football");

        assertEquals("Valley High wins the final", firstOf(storiesOf(activity, "Valley High wins the final")));
        assertEquals("Football", ((TextView) activity.findViewById(R.id.sectionName)).getText().toString());
    }

    @Test
    public void aVideoSectionChosenInTheSelectorOpensThePlayerOnItsUrl() {
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        storiesOf(activity, "City council approves new park");

        choose(activity, "Evening Newscast");
        // The player starts asynchronously. peekNextStartedActivity leaves the intent queued, so
        // getNextStartedActivity below still returns it.
        TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player must get the section's URL resolved against the server base.
        assertEquals(base + "media/clip.mp4", player.getStringExtra(VideoPlayerActivity.VIDEO_URL));
    }

    @Test
    public void aRowsShareButtonSharesItsStoryAndTheLogoGoesBackToTheDefaultSection() {
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        storiesOf(activity, "City council approves new park");
        RecyclerView list = find(activity.findViewById(R.id.sfListFragmentContainer), RecyclerView.class);

        list.getChildAt(0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser, and the send intent sits inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("City council approves new park"));

        choose(activity, "Football");
        storiesOf(activity, "Valley High wins the final");
        // The logo is only checked for after leaving the default section; clicking it returns
        // there.
        assertTrue(activity.findViewById(R.id.appIcon).isShown());
        activity.findViewById(R.id.appIcon).performClick();
        assertEquals("City council approves new park", firstOf(storiesOf(activity, "City council approves new park")));
        assertEquals("Top Stories", ((TextView) activity.findViewById(R.id.sectionName)).getText().toString());
    }

    @Test
    public void pullToRefreshDownloadsTheSectionAgain() {
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        storiesOf(activity, "City council approves new park");
        // Sets section 101's last update to 1, so any later value proves that the refresh
        // downloaded again.
        SectionTable.getInstance().setLastUpdated(101, 1L);

        activity.onRefresh();
        // Waits for both the new timestamp and the reloaded three rows, since the list is redrawn
        // after the download.
        TestServer.idleUntil(() -> SectionTable.getInstance().getLastUpdated(101) > 1L && titles(activity).size() == 3);

        assertTrue(SectionTable.getInstance().getLastUpdated(101) > 1L);
        assertEquals(3, titles(activity).size());
    }

    @Test
    public void aLaunchIntentNamingASectionOpensIt() {
        // As SplashScreen forwards a push: the section id as an int.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("PushNotification", true).putExtra("SectionId", 121);

        // The push extras are read at creation, so the named section shows without any user step.
        SectionFrontActivity activity = start(push);

        assertEquals("Valley High wins the final", firstOf(storiesOf(activity, "Valley High wins the final")));
    }

    @Test
    public void aSectionWhoseFeedFailsShowsTheEmptyMessage() {
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        storiesOf(activity, "City council approves new park");
        SectionHandler.NewsSection baseball = SectionHandler.getSection(122);
        // Pointing section 122 at a path the server does not serve makes its download fail.
        baseball.mUrl = base + "feeds/missing";

        SectionHandler.loadSection(baseball, true);
        assertTrue(emptyMessageShown(activity));
    }

    /** Whether the story list, once emptied, shows its empty message. */
    private static boolean emptyMessageShown(SectionFrontActivity activity) {
        // Waits for the rows to go first. The first TextView left in the container is then taken
        // to be the empty message.
        TestServer.idleUntil(() -> titles(activity).isEmpty());
        TextView message = find(activity.findViewById(R.id.sfListFragmentContainer), TextView.class);
        TestServer.idleUntil(message::isShown);
        // The text must be R.string.no_stories, not just any visible text.
        return message.isShown() && activity.getString(R.string.no_stories).equals(message.getText().toString());
    }

    /** The rows a home page list shows, each as "label: first story". */
    private static List<String> sectionRows(SectionFrontActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = find(activity.findViewById(R.id.sfHomePageFragmentContainer), RecyclerView.class);
        if (list != null && list.isShown()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                // Child 1 of a home page row is the section label and child 2 its first story; the
                // row is written as "label: story".
                rows.add(((TextView) row.getChildAt(1)).getText() + ": " + ((TextView) row.getChildAt(2)).getText());
            }
        }
        return rows;
    }

    @Test
    @Config(qualifiers = "h800dp") // room below the alert bars and the video strip
    public void theHomePageChosenInTheSelectorShowsTheSectionsWithTheirFirstStories() {
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        storiesOf(activity, "City council approves new park");

        choose(activity, "Home");
        // Waits until all four section rows are laid out.
        TestServer.idleUntil(() -> sectionRows(activity).size() == 4);

        assertEquals("Top Stories: City council approves new park", sectionRows(activity).get(0));
        assertTrue(sectionRows(activity).contains("Football: Valley High wins the final"));
        // The plain home page list is not R.id.recyclerView, which tells it apart from My Home
        // below.
        assertTrue(find(activity.findViewById(R.id.sfHomePageFragmentContainer), RecyclerView.class).getId() != R.id.recyclerView);

        RecyclerView rows = find(activity.findViewById(R.id.sfHomePageFragmentContainer), RecyclerView.class);
        // Relies on sectionRows keeping child order, so its index is also the row's child
        // position.
        rows.getChildAt(sectionRows(activity).indexOf("Football: Valley High wins the final")).performClick();
        assertEquals("Valley High wins the final", firstOf(storiesOf(activity, "Valley High wins the final")));

        // A section tab hides the home page's container; Home chosen again shows it.
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(1);
        storiesOf(activity, "Valley High wins the final");
        choose(activity, "Home");
        TestServer.idleUntil(() -> sectionRows(activity).size() == 4);
        assertEquals(4, sectionRows(activity).size());
    }

    @Test
    @Config(qualifiers = "sw600dp-h1000dp")
    public void aColdStartWithAMyHomeSectionShowsMyHome() {
        // The stand-in's My Home section is for tablets only.
        SectionFrontActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The test selects no section: on this tablet configuration the cold start itself opens My
        // Home with its rows.
        TestServer.idleUntil(() -> !sectionRows(activity).isEmpty());

        // My Home's list carries the R.id.recyclerView id that the plain home page list lacks.
        assertNotNull(activity.findViewById(R.id.recyclerView));
        assertEquals("My Home", ((TextView) activity.findViewById(R.id.sectionName)).getText().toString());
        assertEquals("Top Stories: City council approves new park", sectionRows(activity).get(0));
    }
}
