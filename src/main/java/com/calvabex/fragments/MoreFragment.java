/*
 * Builds a white ListView of the more-screen menu titles. Titles are added in menu order, so a
 * row's position is also its index in the menu, and a tap uses it to look up the entry and ask the
 * hosting SectionFrontActivity to load it into the fifth tab.
 */
package com.calvabex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.utils.Constants;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.TabBarData;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The "More" tab page, listing the more-screen menu (the tabs that do not fit in the bottom
 * bar). A tap opens the entry as its tab would, on the More tab: its section, or its page type.
 */
public class MoreFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Read once per view creation and captured by the click listener, so taps map to the same
        // list the titles came from.
        final List<TabBarData> menu = Utils.getMoreScreenMenu(requireContext());
        List<String> titles = new ArrayList<>();
        for (TabBarData tab : menu) {
            titles.add(tab.getTitle());
        }
        ListView list = new ListView(requireContext());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Under any other activity a tap does nothing.
            if (!(getActivity() instanceof SectionFrontActivity)) {
                return;
            }
            SectionFrontActivity activity = (SectionFrontActivity) getActivity();
            TabBarData tab = menu.get(position);
            SectionHandler.NewsSection section = SectionHandler.getSection(tab.getSection_id());
            // A positive section id is used only when SectionHandler also knows the section; for
            // example, an id of 12 with no matching section falls through to the type branch.
            if (tab.getSection_id() > 0 && section != null) {
                activity.loadSectionInTabBar(Constants.FIFTH_TAB, section, section);
            } else if (tab.getType() != null) {
                activity.loadTabByType(tab.getType(), Constants.FIFTH_TAB);
            }
        });
        return list;
    }
}
