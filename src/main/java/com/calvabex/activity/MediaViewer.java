package com.calvabex.activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer of a story's media. The list is handed over through setMediaList before the
 * screen starts; extras: "section", "mediaIndex", "storyTitle", "storyUrl".
 * Placeholder: the media pages are not shown yet; the screen is empty and Back closes it.
 */
public class MediaViewer extends MFFragmentActivity {

    /** One image or video of a story. */
    public static class Media implements Serializable {
        private static final long serialVersionUID = 1L;
        public String caption;
        public String url;
        public String share_url;
    }

    private static List<Media> mMediaList = new ArrayList<>();

    public static void setMediaList(List<Media> mediaList) {
        mMediaList = (mediaList != null) ? mediaList : new ArrayList<>();
    }
}
