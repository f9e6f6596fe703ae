/*
 * Exercises the app's SQLite layer through Database.saveSections and the SectionTable and
 * ContentTable singletons, and each test starts from a freshly initialised database. Sections are
 * saved under a parent id and read back by parent, and their last-updated times are checked across
 * replacements. Content is stored per section id and looked up either by a story's link or by a
 * URL inside its media-list JSON, with or without a section filter.
 */
package com.calvabex.database;

import static org.junit.Assert.*;

import android.content.Context;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void openFreshDatabase() {
        // The open helper is static; the database of an earlier test's application is dropped.
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        // initDatabase builds the helper again against this test's context, so every table starts
        // empty.
        Database.initDatabase(context);
    }

    /**
     * Builds a section with the given id, parent and label and a fixed type string; only the tree
     * shape varies between calls.
     */
    private static Section section(int id, int parentId, String label) {
        Section section = new Section();
        section.setSectionId(id);
        section.setParentId(parentId);
        section.setSectionLabel(label);
        section.setSectionAType("list");
        return section;
    }

    /**
     * Builds a video item with one shared publication timestamp so that its round trip can be
     * checked; mediaList is raw JSON or null.
     */
    private static ContentItem story(String title, String url, String mediaList) {
        ContentItem item = new ContentItem();
        item.setType("video");
        item.setTitle(title);
        item.setUrl(url);
        item.setMediaList(mediaList);
        item.setPubDate(new Timestamp(1_541_675_855_000L));
        return item;
    }

    @Test
    public void savedSectionsAreReplacedByParentAndKeepTheirUpdateTime() {
        // Two top-level sections under parent 0 and one child, 10, under section 1.
        Database.saveSections(context,
                Arrays.asList(section(1, 0, "News"), section(2, 0, "Chat"), section(10, 1, "Local")), -1);
        SectionTable table = SectionTable.getInstance();
        table.setLastUpdated(1, 500L);
        table.setLastUpdated(10, 700L);

        // Saving with parent 1 replaces only section 1's children: 11 is added, 10 is written
        // again, and the two top-level sections stay, as the check on parent 0 shows.
        Database.saveSections(context, Arrays.asList(section(11, 1, "Metro"), section(10, 1, "Local")), 1);

        // Ordered by section_id, the children come back as 10 then 11, so index 1 is Metro.
        List<Section> children = table.getSectionList(1, "section_id");
        assertEquals(2, children.size());
        assertEquals("Metro", children.get(1).getSectionLabel());
        // Section 10 was written again yet keeps 700, while the new section 11 starts at 0, so the
        // update time survives a replacement by the same id.
        assertEquals(700L, table.getLastUpdated(10));
        assertEquals(0L, table.getLastUpdated(11));
        assertEquals(2, table.getSectionList(0, null).size());

        // With -1 as parent the whole table is replaced; getSectionList(-1, null) then returns
        // every section, now only section 1, which still has its 500.
        Database.saveSections(context, Collections.singletonList(section(1, 0, "News")), -1);
        assertEquals(1, table.getSectionList(-1, null).size());
        assertEquals(500L, table.getLastUpdated(1));
    }

    @Test
    public void storedContentIsFoundByItsLinkOrMediaUrl() {
        ContentTable table = ContentTable.getInstance();
        String media = "[{\"type\":\"audio\",\"media\":\"http://cdn/a.mp3\"}]";
        // Section 7 holds two stories, and only the second has a media list; section 8 holds one
        // story.
        table.replaceSectionContent(7, Arrays.asList(
                story("First", "http://site/1", null), story("Second", "http://site/2", media)));
        table.replaceSectionContent(8, Collections.singletonList(story("Other", "http://site/3", null)));

        List<ContentItem> items = table.getAllContentList(7, false);
        assertEquals(2, items.size());
        ContentItem second = items.get(1);
        // The stored type string video is expected back as the numeric type 5, and the one-entry
        // media JSON as a media count of 1.
        assertEquals(5, second.getType());
        assertEquals(1, second.getMediaCount());
        assertEquals(new Timestamp(1_541_675_855_000L), second.getPubDate());

        // A section id of 0 searches every section, while a nonzero id limits the search to that
        // section, so site/3, stored under 8, is not found under 7. The audio URL from the second
        // story's media list finds that story.
        assertEquals("Second", table.findStoryContentByUrl("http://cdn/a.mp3", 0).getTitle());
        assertEquals("Other", table.findStoryContentByUrl("http://site/3", 0).getTitle());
        assertNull(table.findStoryContentByUrl("http://site/3", 7));
        assertEquals("First", table.findStoryContentByUrl("http://site/1", 7).getTitle());

        // Replacing section 7's content drops both old stories, so their media URL no longer
        // matches anywhere.
        table.replaceSectionContent(7, Collections.singletonList(story("Fresh", "http://site/4", null)));
        assertEquals(1, table.getAllContentList(7, false).size());
        assertNull(table.findStoryContentByUrl("http://cdn/a.mp3", 0));

        // deleteAllContent is expected to clear both sections, not only the one written last.
        table.deleteAllContent();
        assertTrue(table.getAllContentList(7, false).isEmpty());
        assertTrue(table.getAllContentList(8, false).isEmpty());
    }
}
