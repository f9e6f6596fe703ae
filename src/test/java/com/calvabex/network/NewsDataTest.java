/*
 * Robolectric tests of the data downloads against the test server. NetworkHelper.getSections
 * stores the config and sections and builds SectionHandler's navigation. getSectionContents parses
 * feeds and stores their items, and PubListDownloader fetches the publication list. Before each
 * test the server is started and Database is initialised again after its static instance is
 * cleared. Results are read from AppConfig, SectionTable, ContentTable and the returned lists.
 */
package com.calvabex.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calvabex.TestServer;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The config, sections, stories and publication list from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        // Clearing sInstance by reflection means initDatabase does not find an instance left by an
        // earlier test.
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        Database.initDatabase(context);
    }

    /**
     * First section whose label matches exactly, or null; calling equals on label keeps sections
     * without a label from throwing.
     */
    private static NewsSection find(List<NewsSection> sections, String label) {
        for (NewsSection section : sections) {
            if (label.equals(section.mLabel)) {
                return section;
            }
        }
        return null;
    }

    @Test
    public void theConfigAndSectionsDownloadAreSavedAndBuildTheNavigation() {
        assertTrue(NetworkHelper.getSections(context, true));

        assertEquals("Valley News", AppConfig.getPaperName());
        assertEquals(-15108398, AppConfig.getAppColorScheme());
        assertTrue(AppConfig.isManagePrivacyEnabled());
        assertEquals(19, SectionTable.getInstance().getSectionList(-1, null).size());

        List<NewsSection> main = SectionHandler.getSectionList();
        // As a phone, the navigation leaves out the tablet-only section. Sub-sections below carry
        // their parent's label, and one without its own ad code takes the app-wide banner.
        assertNull("a phone leaves out a tablet-only section", find(main, "Tablet Extra"));
        NewsSection top = find(main, "Top Stories");
        assertEquals(SectionHandler.SectionType.LIST.code, top.mSectionType);
        assertEquals(base + "feeds/101", top.mUrl);
        assertEquals("/1000/valley/banner", top.mDfpBannerAd);
        assertEquals(SectionHandler.SectionType.WEBKIT.code, find(main, "Web Site").mSectionType);

        NewsSection sports = find(main, "Sports");
        assertEquals(2, sports.mSubSectionList.size());
        NewsSection football = sports.mSubSectionList.get(0);
        assertEquals("/1000/valley/sports", football.mDfpBannerAd);
        assertEquals("Sports", football.mParentLabel);
        assertEquals("a sub-section without its own ad code takes the app's",
                "/1000/valley/banner", sports.mSubSectionList.get(1).mDfpBannerAd);
        assertEquals(base + "ads/preroll.xml", football.mPrerollAdUrl);
        // The default section is the Top Stories section.
        assertEquals(top.mSectionId, SectionHandler.getDefaultSection().mSectionId);
    }

    /**
     * A NewsSection with only its id and URL set, enough for getSectionContents in these tests.
     */
    private static NewsSection section(int id, String url) {
        NewsSection section = new NewsSection();
        section.mSectionId = id;
        section.mUrl = url;
        return section;
    }

    @Test
    public void aFeedIsParsedStoredAndReadBackWithItsTypes() {
        assertTrue(NetworkHelper.getSections(context, true));
        // Parses feed 101 and stores its items. The stored list comes back in feed order with each
        // item's type kept.
        ArrayList<ContentItem> items = NetworkHelper.getSectionContents(context, section(101, base + "feeds/101"), true);

        assertEquals(3, items.size());
        List<ContentItem> stored = ContentTable.getInstance().getAllContentList(101, false);
        assertEquals(3, stored.size());
        assertEquals("City council approves new park", stored.get(0).getTitle());
        assertEquals(1, stored.get(0).getType());
        assertEquals("a story with an inline video stays a story", 1, stored.get(1).getType());
        assertEquals("a video enclosure makes a video item", 5, stored.get(2).getType());
        assertEquals(3, NetworkHelper.getSectionContents(context, section(103, base + "feeds/103"), true).get(0).getType());
        // Fetching the feed also records the section's last-updated time.
        assertTrue(SectionTable.getInstance().getLastUpdated(101) > 0);
    }

    @Test
    public void aBadMissingOrEmptyFeedIsReportedNotThrown() {
        ContentTable.getInstance().replaceSectionContent(122, new ArrayList<>());

        // A page that is not RSS and a missing feed both return null instead of throwing. A feed
        // with no items gives an empty list, and nothing is stored for section 121.
        assertNull("not RSS", NetworkHelper.getSectionContents(context, section(121, base + "config/1"), true));
        assertNull("not found", NetworkHelper.getSectionContents(context, section(121, base + "feeds/999"), true));
        assertTrue("no items", NetworkHelper.getSectionContents(context, section(122, base + "feeds/122"), true).isEmpty());
        assertTrue(ContentTable.getInstance().getAllContentList(121, false).isEmpty());
    }

    @Test
    public void thePublicationListDownloadsAndItsErrorReachesTheListener() throws Exception {
        // The blocking download returns both publications.
        List<Paper> papers = PubListDownloader.downloadPubList(context);
        assertEquals(2, papers.size());
        assertEquals("Hill Times", papers.get(1).getName());

        final String[] error = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Clearing the active network makes the listener-based download fail with the
        // no-connection message.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Either callback counts down the latch, so the wait ends even if the download completes;
        // error[0] then stays null.
        new PubListDownloader(context).download(new PubListDownloader.DownloadListener() {
            @Override
            public void onDownloadComplete(List<Paper> results) {
                done.countDown();
            }

            @Override
            public void onDownloadError(String msg) {
                error[0] = msg;
                done.countDown();
            }
        });
        // The ten-second bound makes a callback that never arrives fail the test rather than hang
        // it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(context.getString(R.string.err_no_connection), error[0]);
    }
}
