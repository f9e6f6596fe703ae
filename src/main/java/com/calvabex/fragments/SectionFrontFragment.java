package com.calvabex.fragments;

/**
 * List of the current section's stories, shown in the section front's list container.
 * Pulling the list down asks the activity to refresh when it implements
 * SwipeRefreshLayout.OnRefreshListener.
 */
public class SectionFrontFragment extends PullToRefreshListFragment {

    /**
     * Shows the content of the current section (SectionContentModel).
     * Placeholder: the story list is not bound yet.
     */
    public void updateSection() {
    }

    /**
     * May be called off the UI thread; the change is posted to the view.
     */
    public void setLoading(boolean loading) {
        postRefreshing(loading);
    }
}
