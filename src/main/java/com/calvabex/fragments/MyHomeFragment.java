package com.calvabex.fragments;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

/**
 * My Home page (the type-17 section): the list sections, each with its first story. The activity
 * finds its list by the id R.id.recyclerView. Pulling the list down asks the activity to refresh
 * when it implements SwipeRefreshLayout.OnRefreshListener.
 */
public class MyHomeFragment extends PullToRefreshListFragment {

    private final SectionRowsAdapter adapter = new SectionRowsAdapter();

    @Override
    void onRecyclerViewCreated(@NonNull RecyclerView list) {
        list.setId(R.id.recyclerView);
        list.setAdapter(adapter);
        adapter.load(requireContext().getApplicationContext(), list, SectionHandler.getListSectionsWithFeed());
    }

    /**
     * Shows or hides the pull-to-refresh spinner. Must run on the UI thread.
     */
    public void setRefreshing(boolean refreshing) {
        SwipeRefreshLayout swipeRefreshLayout = swipeRefreshLayout();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
}
