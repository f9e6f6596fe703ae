package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * List of the current section's stories, shown in the section front's list container.
 * Pulling the list down asks the activity to refresh when it implements
 * SwipeRefreshLayout.OnRefreshListener.
 */
public class SectionFrontFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
        swipeRefreshLayout.addView(recyclerView);
        if (getActivity() instanceof SwipeRefreshLayout.OnRefreshListener) {
            swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) getActivity());
        }
        return swipeRefreshLayout;
    }

    /**
     * Shows the content of the current section (SectionContentModel).
     * Placeholder: the story list is not bound yet.
     */
    public void updateSection() {
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * May be called off the UI thread; the change is posted to the view.
     */
    public void setLoading(boolean loading) {
        final SwipeRefreshLayout view = swipeRefreshLayout;
        if (view != null) {
            view.post(() -> view.setRefreshing(loading));
        }
    }
}
