package com.calvabex.model;

import android.text.TextUtils;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The live TV section shown in the home page's video strip, and its feed. The live TV section is
 * the section of atype "livetv" in the server's section list; it is not one of the navigation's
 * sections, its feed (source_uri) only fills the strip.
 */
public class LiveTVSection {

    public interface LiveTVFeedLoadedListener {
        void onLiveTVFeedLoaded();
    }

    private static LiveTVSection instance;

    private NewsSection tvSection;
    private ArrayList<ContentItem> contentList = new ArrayList<>();
    private boolean initialized = false;
    private boolean homeButtonPressed = false;
    private LiveTVFeedLoadedListener feedLoadedListener;

    public static synchronized LiveTVSection getInstance() {
        if (instance == null) {
            instance = new LiveTVSection();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void setLiveTVFeedLoadedListener(LiveTVFeedLoadedListener listener) {
        feedLoadedListener = listener;
    }

    /**
     * Loads the feed of section, or of the section loaded before when section is null, or else of
     * the live TV section of the section list, on the calling thread (network). The listener is
     * told when a non-empty feed has loaded.
     */
    public void initLiveTVFeed(NewsSection section) {
        if (section != null) {
            tvSection = section;
        }
        if (tvSection == null) {
            tvSection = findLiveTVSection();
        }
        if (tvSection == null) {
            return;
        }
        Collection<ContentItem> feed = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), tvSection, true);
        if (feed != null && !feed.isEmpty()) {
            contentList = new ArrayList<>(feed);
            initialized = true;
            if (feedLoadedListener != null) {
                feedLoadedListener.onLiveTVFeedLoaded();
            }
        }
    }

    /** The section of atype "livetv" in the stored section list, or null. */
    private static NewsSection findLiveTVSection() {
        SectionTable.Section row = SectionTable.getInstance().findSectionByAType("livetv");
        if (row == null) {
            return null;
        }
        NewsSection section = new NewsSection();
        section.mSectionId = row.getSectionId();
        section.mLabel = row.getSectionLabel();
        section.mAType = row.getSectionAType();
        section.mSectionType = SectionHandler.SectionType.LIST.code;
        section.mUrl = row.getSourceUri();
        section.mPrerollAdUrl = TextUtils.isEmpty(row.getPrerollAdUrl())
                ? new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getPrerollAdUrl() : row.getPrerollAdUrl();
        return section;
    }

    public boolean isLiveTVSectionInitialized() {
        return initialized;
    }

    public ArrayList<ContentItem> getContentList() {
        return contentList;
    }

    public NewsSection getTvSection() {
        return tvSection;
    }

    public boolean isHomeButtonPressed() {
        return homeButtonPressed;
    }

    public void setHomeButtonPressed(boolean homeButtonPressed) {
        this.homeButtonPressed = homeButtonPressed;
    }
}
