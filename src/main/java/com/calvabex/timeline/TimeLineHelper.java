package com.calvabex.timeline;

import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Content of the timeline section: the stories of the sections in the timeline, newest first,
 * each keeping its own section id. The sections to pick from are the list sections with a feed
 * (subsections included); until the user picks (TimelineSettingsFragment), all of them.
 */
public class TimeLineHelper {

    /** Downloads the feeds of the timeline's sections (network), which also stores them. */
    public static ArrayList<ContentItem> getTimelineContent(boolean forceUpdate) {
        ArrayList<ContentItem> content = new ArrayList<>();
        for (NewsSection section : getTimelineSections()) {
            ArrayList<ContentItem> items = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), section, forceUpdate);
            if (items != null) {
                content.addAll(items);
            }
        }
        if (!content.isEmpty()) {
            UserPrefs.setTimelineLastUpdated(System.currentTimeMillis());
        }
        return newestFirst(content);
    }

    /** The timeline's content as stored by the last download of its sections. */
    public static ArrayList<ContentItem> getTimelineContentFromCache() {
        ArrayList<ContentItem> content = new ArrayList<>();
        for (NewsSection section : getTimelineSections()) {
            content.addAll(ContentTable.getInstance().getAllContentList(section.mSectionId, false));
        }
        return newestFirst(content);
    }

    public static List<NewsSection> getTimelineSections() {
        List<NewsSection> sections = SectionHandler.getListSectionsWithFeed();
        String ids = UserPrefs.getTimelineSectionIds();
        if (ids != null) {
            List<String> picked = Arrays.asList(ids.split(","));
            sections.removeIf(section -> !picked.contains(String.valueOf(section.mSectionId)));
        }
        return sections;
    }

    public static void setTimelineSections(List<NewsSection> sections) {
        List<String> ids = new ArrayList<>();
        for (NewsSection section : sections) {
            ids.add(String.valueOf(section.mSectionId));
        }
        UserPrefs.setTimelineSectionIds(TextUtils.join(",", ids));
    }

    /** By the feed's date (an RSS pubDate is the item's modified date); items without one go last, in feed order. */
    private static ArrayList<ContentItem> newestFirst(ArrayList<ContentItem> content) {
        content.sort(Comparator.comparing((ContentItem item) -> item.getModifiedPubDate() != null
                ? item.getModifiedPubDate() : item.getPubDate(), Comparator.nullsLast(Comparator.reverseOrder())));
        return content;
    }
}
