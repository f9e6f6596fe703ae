package com.calvabex.pager;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.MediaViewer;

import java.util.ArrayList;

/**
 * One story of the story pager. It hosts the story's media pages (StoryMediaFragment) and the
 * sticky video player they show while a video plays.
 */
public class StoryDetailFragment extends Fragment {

    /** Builds the story HTML; mediaList holds the story's media for MediaViewer. */
    public static class HtmlBuilder {
        public ArrayList<MediaViewer.Media> mediaList = new ArrayList<>();
    }

    public final HtmlBuilder htmlBuilder = new HtmlBuilder();
    private int currentMediaIndex = 0;

    /** Index of the media page shown now. */
    public int getCurrentMediaIndex() {
        return currentMediaIndex;
    }

    /** Placeholder: the story screen has no sticky player view yet. */
    public void showStickyVideoPlayer() {
    }

    /** Placeholder: the story screen has no sticky player view yet. */
    public void removeStickyVideoPlayer() {
    }
}
