package com.calvabex.utils;

/**
 * Tab indexes and tab types of the bottom navigation bar. A tab's type is compared ignoring case,
 * so the default tabs' types (R.string.menu_home, menu_sections, menu_settings) must read as
 * these values.
 */
public class Constants {
    public static final int FIRST_TAB = 0;
    public static final int FIFTH_TAB = 4;

    public static final String TAB_TYPE_HOME = "Home";
    public static final String TAB_TYPE_MENU = "Sections";
    public static final String TAB_TYPE_SETTINGS = "Settings";
    public static final String TAB_TYPE_SEARCH = "Search";
    public static final String TAB_TYPE_SAVED = "Saved";
}
