/*
 * Runs hand-built RSS through XmlParser and XmlParserHomePage and checks the ContentItem list each
 * one returns. The parse helper wraps item markup in an rss/channel envelope, encodes it as UTF-8
 * and passes it with a NewsSection whose id each item should carry. The tests fix which items are
 * kept, how text, media and the paid flag are read, and that entry elements count as items.
 */
package com.calvabex.network;

import static org.junit.Assert.*;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.utils.SectionHandler.NewsSection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    /**
     * The section id is set only so the test can check that parsed items take it over, as the
     * first item's getSectionID does with 7.
     */
    private static List<ContentItem> parse(String items, int sectionId) {
        NewsSection section = new NewsSection();
        section.mSectionId = sectionId;
        String rss = "<rss><channel><title>Feed</title>" + items + "</channel></rss>";
        return new XmlParser().parseContent(
                new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)), section);
    }

    @Test
    public void itemsCarryTheFeedFieldsAndTheirMedia() throws Exception {
        // Three items go in but two are expected back: the last, with only a link and no title or
        // description, is dropped, while the description-only item is kept.
        List<ContentItem> items = parse(
                "<item><guid>a-1</guid><title>Storm hits</title><link>http://site/1</link>"
                        + "<paid>0</paid><pubDate>Thu, 08 Nov 2018 11:17:35 GMT</pubDate>"
                        + "<enclosure url=\" http://img/1.jpg \"/>"
                        + "<multimedia><media type=\"audio\"><link> http://cdn/a.mp3 </link>"
                        + "</media></multimedia></item>"
                        + "<item><description>Only text</description></item>"
                        + "<item><link>http://site/no-title</link></item>", 7);

        assertEquals(2, items.size());
        ContentItem first = items.get(0);
        assertEquals("a-1", first.getAssetId());
        assertEquals("Storm hits", first.getTitle());
        assertEquals("http://site/1", first.getUri());
        assertEquals(7, first.getSectionID());
        assertEquals(3, first.getType()); // its only media: an audio
        assertFalse(first.isPaid());
        // The expected Timestamp is the pubDate above in epoch milliseconds, read as GMT.
        assertEquals(new Timestamp(1_541_675_855_000L), first.getModifiedPubDate());
        assertEquals("http://img/1.jpg", first.getIconPath());
        assertEquals(1, first.getMediaCount());
        JSONObject media = new JSONArray(first.getMediaList()).getJSONObject(0);
        assertEquals("audio", media.getString("type"));
        assertEquals("http://cdn/a.mp3", media.getString("media"));

        ContentItem second = items.get(1);
        assertEquals("Only text", second.getDescription());
        // The second item has no paid element, so a missing paid value is expected to mean paid.
        assertTrue(second.isPaid());
        assertEquals(0, second.getMediaCount());
    }

    @Test
    public void entryElementsAreItemsAndAPaddedPaidValueIsRead() {
        // The paid text is wrapped in a newline and spaces; it must still read as 0, so the item
        // is not paid.
        String entry = "<entry><title>Entry</title><enclosure url=\"http://img/e.jpg\"/><paid>\n  0\n</paid></entry>";
        List<ContentItem> items = parse(entry, 7);
        assertEquals(1, items.size());
        assertFalse(items.get(0).isPaid());

        String rss = "<rss><channel>" + entry + "</channel></rss>";
        // The home-page parser gets the same entry in a channel without a title and a default
        // NewsSection, and must still take the enclosure url as the icon path.
        assertEquals("http://img/e.jpg", new XmlParserHomePage().parseContent(
                new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)), new NewsSection()).get(0).getIconPath());
    }
}
