/*
 * Builds the home page view in code: a vertical LinearLayout holding a spacer and a RecyclerView
 * below it. The list is filled by handing it to a SectionRowsAdapter along with the list sections
 * that have a feed, and scrollToTop moves the list back to its first row once the view exists.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

/**
 * Home page (the type-18 section): the list sections, each with its first story. Its first child,
 * R.id.topPadding, stands above the list; the activity hides it while the video strip is shown.
 */
public class HomePageFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Created with the fragment rather than with its view, and loaded again in each onCreateView.
     */
    private final SectionRowsAdapter adapter = new SectionRowsAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        View topPadding = new View(requireContext());
        topPadding.setId(R.id.topPadding);
        // Zero height with no weight, so the list starts at the top until the spacer's height is
        // changed.
        root.addView(topPadding, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // Loaded after setAdapter, with the application context rather than the fragment's own.
        adapter.load(requireContext().getApplicationContext(), recyclerView, SectionHandler.getListSectionsWithFeed());
        // Height 0 with weight 1 makes the list take all the height the spacer leaves.
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    public void scrollToTop() {
        // The list is null until onCreateView has run, so an earlier call does nothing.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }
}
