/*
 * Checks how SectionHandler turns section rows into a tree of main sections with sub-section
 * lists, the numeric type codes it assigns, its lookups by type, and its choice of default
 * section. Rows reach initSections either as a list or, when the list is null, from what
 * Database.saveSections stored. setUp gives MFApp the Robolectric application and clears the
 * Database singleton, so each test starts with a new database. row fills every field the handler
 * reads; a parent id of 0 makes a main section, and any other id files the row under that main
 * section.
 */
package com.calvabex.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.calvabex.database.Database;
import com.calvabex.database.SectionTable.Section;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SectionHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // MFApp.onCreate sets the context in the app; the test application is not MFApp.
        ReflectionHelpers.setStaticField(MFApp.class, "mContext", context);
        // Without this, a database opened by an earlier test, with its saved sections, would be
        // reused.
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
    }

    private static Section row(int id, int parentId, String label, String atype, int order) {
        Section section = new Section();
        section.setSectionId(id);
        section.setParentId(parentId);
        section.setSectionLabel(label);
        section.setSectionAType(atype);
        section.setOrder(order);
        section.setSourceUri("http://host/" + id);
        section.setParserType("whiz_rss_stories");
        return section;
    }

    @Test
    public void sectionRowsBecomeMainAndSubSectionsWithTypeCodes() {
        // Children come before their parent and all orders are 0; parents and children both keep
        // their input order in the result.
        assertTrue(SectionHandler.initSections(context, Arrays.asList(
                row(10, 1, "Local", "list", 0),
                row(1, 0, "News", "list", 0),
                row(2, 0, "Radio", "LiveAudio", 0),
                row(11, 1, "Web", "webkit", 0),
                row(4, 0, "Sports", "list", 0),
                row(12, 4, "Scores", "unknown", 0))));

        List<NewsSection> main = SectionHandler.getSectionList();
        // Sports is dropped: its only child row is of an unknown type.
        assertEquals(2, main.size());
        NewsSection news = main.get(0);
        NewsSection radio = main.get(1);
        // Codes assigned by type: list is 2, LiveAudio is 3 and webkit is 6, with videochat 16 in
        // the last test.
        assertEquals(2, news.mSectionType);
        assertEquals(3, radio.mSectionType);

        assertEquals(2, news.mSubSectionList.size());
        NewsSection local = news.mSubSectionList.get(0);
        NewsSection web = news.mSubSectionList.get(1);
        assertEquals(1, local.mParentId);
        assertEquals(6, web.mSectionType);

        // A main section is searched before its sub-sections.
        assertSame(news, SectionHandler.findSectionByType(SectionType.LIST.code));
        // No main section is webkit, so the search reaches News's child Web; nothing is TIMELINE,
        // which gives null.
        assertSame(web, SectionHandler.findSectionByType(SectionType.WEBKIT.code));
        assertNull(SectionHandler.findSectionByType(SectionType.TIMELINE.code));
        assertSame(radio, SectionHandler.getLiveAudioSections().get(0));
        assertEquals(Arrays.asList("http://host/11"), SectionHandler.getAllWebkitUrls());
        // The default is the first LIST/LIVEAUDIO/VIDEO_CHAT main section's first such child.
        assertSame(local, SectionHandler.getDefaultSection(false));
    }

    @Test
    public void withoutADefaultSectionNothingIsDownloaded() {
        // News's only sub-section is a web page, which can't be the default.
        assertTrue(SectionHandler.initSections(context, Arrays.asList(
                row(1, 0, "News", "list", 0), row(11, 1, "Web", "webkit", 0))));
        assertNull(SectionHandler.getDefaultSection(true));

        // With no default section this must return without downloading or throwing, so completing
        // is the check.
        SectionHandler.downloadFirstSectionContentIfNotTimeline(context);
    }

    @Test
    public void sectionsSavedInTheDatabaseLoadInTheirOrder() {
        // Orders 3, 2 and 1 reverse the list order, so loading must sort by order rather than keep
        // insertion order.
        Database.saveSections(context, Arrays.asList(row(1, 0, "News", "list", 3),
                row(7, 0, "Chat", "videochat", 2), row(3, 0, "Web", "webkit", 1)), -1);

        // A null list makes initSections read the rows saved above.
        assertTrue(SectionHandler.initSections(context, null));

        List<NewsSection> main = SectionHandler.getSectionList();
        // Sorted by ascending order: Web (1), Chat (2), News (3).
        assertEquals(3, main.size());
        assertEquals("Web", main.get(0).mLabel);
        assertEquals(16, main.get(1).mSectionType);
        assertEquals("News", main.get(2).mLabel);
        // Webkit cannot be the default; the video chat section before News is.
        assertSame(main.get(1), SectionHandler.getDefaultSection(false));
    }
}
