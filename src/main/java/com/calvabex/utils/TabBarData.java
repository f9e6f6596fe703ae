package com.calvabex.utils;

import android.graphics.drawable.Drawable;

/**
 * One tab of the bottom navigation bar: its title and icon, its type (a Constants.TAB_TYPE_*
 * value or "More") and, for a tab bound to a section, that section's id (0 when none).
 */
public class TabBarData {
    private final String title;
    private final String type;
    private final Drawable drawable;
    private String section;
    private int section_id;

    public TabBarData(String title, String type, Drawable drawable) {
        this.title = title;
        this.type = type;
        this.drawable = drawable;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public int getSection_id() {
        return section_id;
    }

    public void setSection_id(int section_id) {
        this.section_id = section_id;
    }
}
