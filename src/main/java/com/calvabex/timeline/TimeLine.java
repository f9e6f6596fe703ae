package com.calvabex.timeline;

import android.content.Context;

import com.calvabex.database.SectionTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

/**
 * The timeline: one section mixing the latest stories of the sections the user picked. The app
 * has one when the server's section list has a section of atype "timeline" (its label and id).
 */
public class TimeLine {

    /** The timeline section to put first in the section list, or null when there is none. */
    public static NewsSection getTimelineSection(Context context) {
        SectionTable.Section row = SectionTable.getInstance().findSectionByAType("timeline");
        if (row == null) {
            return null;
        }
        NewsSection section = new NewsSection();
        section.mSectionId = row.getSectionId();
        section.mLabel = row.getSectionLabel();
        section.mAType = row.getSectionAType();
        section.mSectionType = SectionHandler.SectionType.TIMELINE.code;
        return section;
    }
}
