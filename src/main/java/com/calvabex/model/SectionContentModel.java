package com.calvabex.model;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.ArrayList;

/**
 * The section shown on the main screen and its content, as last loaded, with the time of that
 * load. Written from a worker thread and read from the UI thread.
 */
public class SectionContentModel {

    private static SectionContentModel instance;

    private NewsSection section;
    private ArrayList<ContentItem> contentList;
    private long lastUpdated;

    public static synchronized SectionContentModel getInstance() {
        if (instance == null) {
            instance = new SectionContentModel();
        }
        return instance;
    }

    /** contentList may be null (not loaded yet); lastUpdated is in ms, 0 when unknown. */
    public synchronized void setData(NewsSection section, ArrayList<ContentItem> contentList, long lastUpdated) {
        this.section = section;
        this.contentList = contentList;
        this.lastUpdated = lastUpdated;
    }

    public synchronized NewsSection getSection() {
        return section;
    }

    /** Null when nothing is loaded. */
    public synchronized ArrayList<ContentItem> getContentList() {
        return contentList;
    }

    /** Forgets the section and its content. */
    public synchronized void destroy() {
        section = null;
        contentList = null;
        lastUpdated = 0;
    }
}
