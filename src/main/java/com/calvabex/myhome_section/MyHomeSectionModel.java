package com.calvabex.myhome_section;

/**
 * The "My Home" section: a page the user builds from chosen sections, which may show the alert
 * table itself. getInstance() is null while the app has no My Home section.
 * Placeholder: no My Home section is set up yet, so getInstance() is always null.
 */
public class MyHomeSectionModel {

    private static MyHomeSectionModel instance;

    private boolean showAlerts = false;

    public static synchronized MyHomeSectionModel getInstance() {
        return instance;
    }

    /** Whether the My Home page shows the alerts, so the main screen leaves its alert table out. */
    public boolean isShowAlerts() {
        return showAlerts;
    }
}
