/*
 * Tests the story screen against the test server's feed 101. setUp starts the server, resets the
 * Database singleton and loads the section's stories over the network. open copies the main
 * screen's list by putting the section and stories in SectionContentModel and launching StoryView
 * from a plain host activity. The helpers then pick out the resumed StoryDetailFragment and,
 * inside it, the resumed StoryMediaFragment. Tests cover text and swiping, font size, a push
 * routed through the receiver and splash, the media viewer, sharing, interstitial spacing, and
 * locked and free video.
 */
package com.calvabex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.TestServer;
import com.calvabex.ads.AdUtilsTest;
import com.calvabex.exoplayer.VideoPlayerActivityTest;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.Database;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.pushnotification.WhizNotificationReceiver;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The story screen opened from the main screen's list and from a push, its media and sharing. */
@RunWith(RobolectricTestRunner.class)
public class StoryViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String base;
    private NewsSection section;
    private ArrayList<ContentItem> stories;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        // Clearing the static sInstance before initDatabase gives each test a newly initialised
        // database, so rows from an earlier test do not carry over.
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        Database.initDatabase(context);
        section = new NewsSection();
        section.mSectionId = 101;
        section.mLabel = "Top Stories";
        section.mUrl = base + "feeds/101";
        // Stories are fetched once here; a test that changes one, such as setIsPaid, must do so
        // before open hands the list to the model.
        stories = NetworkHelper.getSectionContents(context, section, true);
    }

    /** Opens the story at position as the main screen's list does. */
    private StoryView open(int position) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The model is filled before StoryView is built two lines below, with this section and
        // list.
        com.calvabex.model.SectionContentModel.getInstance().setData(section, stories, 0);
        StoryView.launchActivityForResult(host, section, position, 102);
        // Robolectric does not start the next activity on its own, so StoryView is built from the
        // intent recorded on the host's shadow.
        return Robolectric.buildActivity(StoryView.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the first fragment of the given type that is resumed, or null. The pager can hold
     * more pages than the one on screen, so isResumed picks out the shown page.
     */
    private static <T extends Fragment> T resumed(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static StoryDetailFragment shownStory(StoryView story) {
        return resumed(story.getSupportFragmentManager().getFragments(), StoryDetailFragment.class);
    }

    private static String shownTitle(StoryView story) {
        StoryDetailFragment page = shownStory(story);
        // Null when no story page is resumed yet, which lets the idleUntil conditions wait for the
        // first page.
        return page == null ? null : ((TextView) page.requireView().findViewById(R.id.storyTitle)).getText().toString();
    }

    private static View shownMedia(StoryView story) {
        // If no media page is resumed, resumed returns null and requireView throws here.
        return resumed(shownStory(story).getChildFragmentManager().getFragments(), StoryMediaFragment.class).requireView();
    }

    @Test
    public void aTappedStoryShowsItsTextAndSwipingShowsTheNext() {
        StoryView story = open(1);
        // open returns before the page has loaded from the server, so every test waits for a title
        // first.
        TestServer.idleUntil(() -> shownTitle(story) != null);

        assertEquals("Storm brings snow to the valley", shownTitle(story));
        View page = shownStory(story).requireView();
        assertEquals("Ben Cole", ((TextView) page.findViewById(R.id.storyAuthor)).getText().toString());
        assertEquals("Up to ten inches are expected overnight.",
                ((TextView) page.findViewById(R.id.storyBody)).getText().toString().trim());
        // The date is only checked to be non-empty, since its text depends on formatting that is
        // not fixed here.
        assertFalse(((TextView) page.findViewById(R.id.storyDate)).getText().toString().isEmpty());

        ((ViewPager) story.findViewById(R.id.storyPager)).setCurrentItem(2);
        // After setCurrentItem the new page's title shows up later, so the wait is on that exact
        // title.
        TestServer.idleUntil(() -> "Storm footage from Main Street".equals(shownTitle(story)));

        assertEquals("Storm footage from Main Street", shownTitle(story));
        // Index 2 and asset id 1003 check that StoryView's own current story follows the pager,
        // not only the shown page.
        assertEquals(2, story.getCurrentStoryIndex());
        assertEquals("1003", story.getStory().getAssetId());
    }

    @Test
    public void theStoryBodyFollowsTheSavedFontSize() {
        // The assertion below reads 160 as 160 per cent: the body must be 1.6 times the size of
        // 16sp on this display.
        UserPrefs.setFontSize(160); // as the settings page saves it
        StoryView story = open(0);
        TestServer.idleUntil(() -> shownTitle(story) != null);

        TextView body = shownStory(story).requireView().findViewById(R.id.storyBody);
        float normal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        assertEquals(1.6f * normal, body.getTextSize(), 0.01f);
    }

    @Test
    public void aSingleArticlePushOpensItsStory() {
        UserPrefs.setSetupPagePosition(3);
        // The push arrives as an intent whose action is the package name plus WHIZ_PUSH_OPENED,
        // with the push type and story URL as extras.
        Intent push = new Intent(context.getPackageName() + ".WHIZ_PUSH_OPENED")
                .putExtra("PushType", PushMessageHandler.PushData.PushType.SINGLE_ARTICLE_PUSH)
                .putExtra("WhizStoryUrl", base + "feeds/121");
        new WhizNotificationReceiver().onReceive(context, push);
        // The receiver starts the splash through the application, so that intent is read from the
        // application's shadow; the splash's own next intent then builds StoryView.
        Intent splashIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
        TestServer.idleUntilFinishing(splash);

        StoryView story = Robolectric.buildActivity(StoryView.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        TestServer.idleUntil(() -> shownTitle(story) != null);

        assertEquals("Valley High wins the final", shownTitle(story));
    }

    @Test
    public void anImageTapOpensTheMediaViewerWithTheStorysMedia() {
        StoryView story = open(0);
        TestServer.idleUntil(() -> shownTitle(story) != null);

        shownMedia(story).findViewById(R.id.featureImage).performClick();

        Intent viewer = shadowOf(story).getNextStartedActivity();
        assertEquals(MediaViewer.class.getName(), viewer.getComponent().getClassName());
        // A default of -1 makes a missing mediaIndex extra fail the check instead of passing as 0.
        assertEquals(0, viewer.getIntExtra("mediaIndex", -1));
        // The shown page's htmlBuilder.mediaList must hold the server's park.png as its first
        // entry, the one the viewer opens.
        assertEquals(base + "images/park.png", shownStory(story).htmlBuilder.mediaList.get(0).url);
        MediaViewer media = Robolectric.buildActivity(MediaViewer.class, viewer).setup().get();
        assertEquals("City council approves new park",
                ((TextView) media.findViewById(R.id.mediaStoryTitle)).getText().toString());
        // A pager count of 1 checks that the viewer received the single media item of this story.
        assertEquals(1, ((ViewPager) media.findViewById(R.id.mediaPager)).getAdapter().getCount());
    }

    @Test
    public void shareOffersTheChooserWithTitleAndLink() {
        // The assertion fails the test early if the server gave no sections.
        assertTrue(NetworkHelper.getSections(context, true));
        StoryView story = open(0);
        TestServer.idleUntil(() -> shownTitle(story) != null);

        story.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, so the shared text is read
        // from that inner intent.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("City council approves new park"));
        assertTrue(text, text.contains(base + "stories/1001.html"));
        assertTrue(text, text.contains("(Sent from Valley News)"));
    }

    @Test
    @Config(shadows = AdUtilsTest.PendingInterstitial.class)
    public void afterAnInterstitialIsShownTheNextShowsNStoryViewsLater() {
        // The shadow's requested list and shown count are static, so they are reset here or counts
        // from another test would carry in.
        AdUtilsTest.PendingInterstitial.requested.clear();
        AdUtilsTest.PendingInterstitial.shown = 0;
        assertTrue(NetworkHelper.getSections(context, true));
        // The section is replaced by the one SectionHandler holds and given interstitial JSON, so
        // open uses a section that carries an ad unit.
        section = SectionHandler.getSection(101);
        section.mInterstitialAdJson = "{\"dfp_code_sold\":\"/1/full\"}"; // no ad server's units are served
        StoryView story = open(0);
        TestServer.idleUntil(() -> shownTitle(story) != null);
        ViewPager pager = story.findViewById(R.id.storyPager);

        // Each round marks the next requested ad loaded, then makes three page changes, and
        // expects the shown count to rise by one. For example, round 2 loads requested.get(1) and
        // expects shown to be 2 after views 4 to 6.
        for (int shown = 1; shown <= 2; shown++) {
            AdUtilsTest.PendingInterstitial.requested.get(shown - 1).getAdListener().onAdLoaded();
            for (int view = 1; view <= 3; view++) {
                // 1 minus the current item flips between pages 0 and 1, so each step is a new
                // story view while only two stories are needed.
                pager.setCurrentItem(1 - pager.getCurrentItem());
            }
            assertEquals("the config's PHOTOS_PER_AD views", shown, AdUtilsTest.PendingInterstitial.shown);
        }
    }

    @Test
    public void aLockedVideoWithoutLoginAsksForLoginInsteadOfPlaying() {
        // Marking the item paid before open puts the locked copy into the model that StoryView
        // reads.
        stories.get(1).setIsPaid(true);
        StoryView story = open(1);
        TestServer.idleUntil(() -> shownTitle(story) != null);
        View media = shownMedia(story);

        media.findViewById(R.id.featureImage).performClick();
        // A tap on a locked video gives an alert; its positive button is expected to lead to the
        // login dialog fragment.
        AlertDialog locked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(() -> story.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT") != null);

        assertTrue(story.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT") instanceof LoginDialogFragment);
        // No child of the media view may be a PlayerView, which shows that nothing started
        // playing.
        for (int i = 0; i < ((ViewGroup) media).getChildCount(); i++) {
            assertFalse(((ViewGroup) media).getChildAt(i) instanceof PlayerView);
        }
    }

    @Test
    public void aFreeVideoPlaysInTheStoryPageOnTap() {
        StoryView story = open(1);
        TestServer.idleUntil(() -> shownTitle(story) != null);
        ViewGroup media = (ViewGroup) shownMedia(story);

        media.findViewById(R.id.featureImage).performClick();
        // Keeps the last PlayerView child found; if there is none, view stays null and is passed
        // to playedUri as null.
        PlayerView view = null;
        for (int i = 0; i < media.getChildCount(); i++) {
            if (media.getChildAt(i) instanceof PlayerView) {
                view = (PlayerView) media.getChildAt(i);
            }
        }

        assertEquals(base + "media/clip.mp4", VideoPlayerActivityTest.playedUri(view));

        // The pager destroys the page's view when the page moves away and makes it again on return.
        StoryMediaFragment page = resumed(shownStory(story).getChildFragmentManager().getFragments(), StoryMediaFragment.class);
        // Detaching and then attaching with commitNow drops and rebuilds the page's view at once,
        // so the next tap checks that playback still works on the rebuilt view.
        page.getParentFragmentManager().beginTransaction().detach(page).commitNow();
        page.getParentFragmentManager().beginTransaction().attach(page).commitNow();
        page.requireView().findViewById(R.id.featureImage).performClick();
        // SectionFrontActivityTest.find looks for the PlayerView inside the rebuilt view.
        assertEquals(base + "media/clip.mp4", VideoPlayerActivityTest.playedUri(SectionFrontActivityTest.find(page.requireView(), PlayerView.class)));
    }
}
