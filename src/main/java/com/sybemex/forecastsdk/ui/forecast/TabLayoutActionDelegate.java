package com.sybemex.forecastsdk.ui.forecast;

/**
 * The tab layout hosting the forecast pages, given to the section views of a page.
 * Placeholder: the views ask nothing of it yet, so it has no members.
 */
public interface TabLayoutActionDelegate {
}
