package com.calvabex.model;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The live TV section shown in the home page's video strip, and its feed.
 * Placeholder: no section of the app is known as the live TV one yet, so the feed only loads
 * when initLiveTVFeed is given a section.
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
     * Loads the feed of section, or of the section loaded before when section is null, on the
     * calling thread (network). The listener is told when a non-empty feed has loaded.
     */
    public void initLiveTVFeed(NewsSection section) {
        if (section != null) {
            tvSection = section;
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
