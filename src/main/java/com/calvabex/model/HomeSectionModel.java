package com.calvabex.model;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.ArrayList;

/**
 * Data of the home page: its live TV section (see LiveTVSection).
 */
public class HomeSectionModel {

    private static HomeSectionModel instance;

    public static synchronized HomeSectionModel getInstance() {
        if (instance == null) {
            instance = new HomeSectionModel();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /** Null when no live TV section is known. */
    public NewsSection getLiveTvSection() {
        return LiveTVSection.getInstance().getTvSection();
    }

    /** Reloads the live TV feed on the calling thread (network) and returns it. */
    public ArrayList<ContentItem> downloadLiveTVSectionFeed() {
        LiveTVSection liveTVSection = LiveTVSection.getInstance();
        liveTVSection.initLiveTVFeed(null);
        return new ArrayList<>(liveTVSection.getContentList());
    }

    /** Reloads the home page's content on a worker thread. */
    public void getContentListAsync() {
        new Thread(this::downloadLiveTVSectionFeed, "HomeSectionModel").start();
    }
}
