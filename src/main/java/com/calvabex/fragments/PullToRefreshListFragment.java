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

import com.calvabex.database.ContentTable.ContentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list inside a SwipeRefreshLayout. Pulling the list down asks the activity to
 * refresh when it implements SwipeRefreshLayout.OnRefreshListener.
 */
abstract class PullToRefreshListFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(requireContext());
        onRecyclerViewCreated(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
        swipeRefreshLayout.addView(recyclerView);
        if (getActivity() instanceof SwipeRefreshLayout.OnRefreshListener) {
            swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) getActivity());
        }
        return swipeRefreshLayout;
    }

    /**
     * Called with the new list before it gets its layout manager; does nothing by default.
     */
    void onRecyclerViewCreated(@NonNull RecyclerView list) {
    }

    RecyclerView recyclerView() {
        return recyclerView;
    }

    SwipeRefreshLayout swipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * An adapter over a copy of a list of content items, which setItems replaces.
     */
    abstract static class ContentAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        List<ContentItem> items = new ArrayList<>();

        void setItems(List<ContentItem> contentList) {
            items = contentList == null ? new ArrayList<>() : new ArrayList<>(contentList);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Shows or hides the spinner from any thread: the change is posted to the view.
     */
    void postRefreshing(boolean refreshing) {
        final SwipeRefreshLayout view = swipeRefreshLayout;
        if (view != null) {
            view.post(() -> view.setRefreshing(refreshing));
        }
    }
}
