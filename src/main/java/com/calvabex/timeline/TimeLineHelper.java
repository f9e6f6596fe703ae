package com.calvabex.timeline;

import com.calvabex.database.ContentTable.ContentItem;

import java.util.ArrayList;

/**
 * Content of the timeline section.
 * Placeholder: the timeline is not set up yet (see TimeLine), so its content is empty.
 */
public class TimeLineHelper {

    /** Downloads the timeline content (network); empty for now. */
    public static ArrayList<ContentItem> getTimelineContent(boolean forceUpdate) {
        return new ArrayList<>();
    }

    /** The timeline content stored last; empty for now. */
    public static ArrayList<ContentItem> getTimelineContentFromCache() {
        return new ArrayList<>();
    }
}
