package com.calvabex.myhome_section;

import com.calvabex.utils.SectionHandler;

/**
 * The "My Home" section: a page the user builds from chosen sections, which may show the alert
 * table itself. getInstance() is null while the app has no My Home section.
 */
public class MyHomeSectionModel {

    private static MyHomeSectionModel instance;

    private boolean showAlerts = false;

    public static synchronized MyHomeSectionModel getInstance() {
        if (SectionHandler.findSectionByType(SectionHandler.SectionType.MY_HOME.code) == null) {
            return null;
        }
        if (instance == null) {
            instance = new MyHomeSectionModel();
        }
        return instance;
    }

    /** Whether the My Home page shows the alerts, so the main screen leaves its alert table out. */
    public boolean isShowAlerts() {
        return showAlerts;
    }
}
