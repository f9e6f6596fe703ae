package com.calvabex.utils;

/**
 * Set through MFApp.setExternalSDKHandler; told about the default activity's lifecycle and
 * section events, and may add its own sections to the section list.
 */
public interface ExternalSDKHandler {
    void onCreateDefaultActivity();

    void onResumeDefaultActivity();

    void onPauseDefaultActivity();

    void onDestroyDefaultActivity();

    /** Sections to append to the main list, or null for none. */
    SectionHandler.NewsSection[] createSections();

    void onSectionSelected(SectionHandler.NewsSection section);
}
