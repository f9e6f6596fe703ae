package com.calvabex.timeline;

import android.content.Context;

import com.calvabex.utils.SectionHandler.NewsSection;

/**
 * The timeline: one section mixing the latest stories of the sections the user picked.
 * Placeholder: the timeline is not set up yet, so there is no timeline section.
 */
public class TimeLine {

    /** The timeline section to put first in the section list, or null when there is none. */
    public static NewsSection getTimelineSection(Context context) {
        return null;
    }
}
