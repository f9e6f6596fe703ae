package com.calvabex.fragments;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List of an audio section, shown in the section front's list container.
 * Pulling the list down asks the activity to refresh when it implements
 * SwipeRefreshLayout.OnRefreshListener.
 */
public class AudioSectionFrontFragment extends PullToRefreshListFragment {

    /**
     * Shows the audio items of the current section (SectionContentModel).
     * Placeholder: the audio list is not bound yet.
     */
    public void loadSectionContent() {
    }

    /**
     * The list, so that the activity can refresh its adapter after downloads change.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView();
    }

    /**
     * May be called off the UI thread; the change is posted to the view.
     */
    public void setLoading(boolean loading) {
        postRefreshing(loading);
    }
}
