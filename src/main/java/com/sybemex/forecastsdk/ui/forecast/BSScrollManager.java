/*
 * One lazily created shared instance, made under synchronization, holds the offset, and each
 * offset change is pushed at once, on the caller's thread, to each registered listener.
 */
package com.sybemex.forecastsdk.ui.forecast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shares one vertical scroll offset between the forecast pages, so they stay lined up.
 */
public class BSScrollManager {
    private static BSScrollManager instance;

    private float scrollYOffset;
    /**
     * The copy-on-write list lets a listener add or remove listeners while it is being notified
     * without breaking the loop.
     */
    private final List<BSScrollListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized BSScrollManager getInstance() {
        if (instance == null)
            instance = new BSScrollManager();
        return instance;
    }

    public float getScrollYOffset() {
        return scrollYOffset;
    }

    /** Stores the offset and tells every listener. */
    public void setScrollYOffset(float scrollYOffset) {
        this.scrollYOffset = scrollYOffset;
        for (BSScrollListener listener : listeners)
            listener.scrollValueChanged(scrollYOffset);
    }

    public void addScrollListener(BSScrollListener listener) {
        // Null and repeated listeners are ignored, so each listener is told at most once per
        // change.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeScrollListener(BSScrollListener listener) {
        listeners.remove(listener);
    }
}
