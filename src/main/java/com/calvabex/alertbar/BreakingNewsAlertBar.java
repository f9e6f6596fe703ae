package com.calvabex.alertbar;

import com.calvabex.database.SectionTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

/**
 * The breaking news bar. Its stories form a section of their own (BREAKING_NEWS_SECTION_ID) that
 * is not in the section list; its feed is the source_uri of the server's section of atype
 * "breakingnews".
 */
public class BreakingNewsAlertBar {

    private static NewsSection section;

    public static synchronized NewsSection getSection() {
        if (section == null) {
            section = new NewsSection();
            section.mSectionId = NewsSection.BREAKING_NEWS_SECTION_ID;
            section.mLabel = "Breaking News";
            section.mSectionType = SectionHandler.SectionType.BREAKING_NEWS.code;
        }
        SectionTable.Section row = SectionTable.getInstance().findSectionByAType("breakingnews");
        section.mUrl = row != null ? row.getSourceUri() : null;
        return section;
    }
}
