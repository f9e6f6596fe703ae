package com.sybemex.forecastsdk.ui.forecast;

/**
 * The tab layout hosting the forecast pages, given to the section views of a page.
 * The views only hold it in a field and call nothing on it, so it has no members.
 */
public interface TabLayoutActionDelegate {
}
