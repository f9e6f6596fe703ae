package com.calvabex.alertbar;

import com.calvabex.utils.SectionHandler.NewsSection;

/**
 * The breaking news bar. Its stories form a section of their own (BREAKING_NEWS_SECTION_ID) that
 * is not in the section list.
 */
public class BreakingNewsAlertBar {

    private static NewsSection section;

    public static synchronized NewsSection getSection() {
        if (section == null) {
            section = new NewsSection();
            section.mSectionId = NewsSection.BREAKING_NEWS_SECTION_ID;
            section.mLabel = "Breaking News";
        }
        return section;
    }
}
