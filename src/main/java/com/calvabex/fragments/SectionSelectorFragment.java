package com.calvabex.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Section menu shown by the settings page on the menu tab: every main section, each followed by
 * its subsections (shown indented). A tap opens the section through loadSection. The expanded
 * state of its groups is static, so it outlives the fragment; the activity resets it when it
 * rebuilds the tab bar.
 */
public class SectionSelectorFragment extends Fragment {

    /**
     * Index of the group last opened in the menu, -1 for none.
     */
    public static int lastOpenedGroupIndex = -1;
    public static boolean sectionsExpanded = true;
    public static boolean othersExpanded = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final List<SectionHandler.NewsSection> sections = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (SectionHandler.getSectionList() != null) {
            for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
                sections.add(section);
                labels.add(section.mLabel);
                if (section.mSubSectionList != null) {
                    for (SectionHandler.NewsSection subSection : section.mSubSectionList) {
                        sections.add(subSection);
                        labels.add("    " + subSection.mLabel);
                    }
                }
            }
        }
        ListView list = new ListView(requireContext());
        list.setBackgroundColor(Color.WHITE);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        list.setPadding(padding, padding, padding, padding);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            SectionHandler.NewsSection section = sections.get(position);
            // A main section with subsections opens its first one.
            if (section.mSubSectionList != null && !section.mSubSectionList.isEmpty()) {
                lastOpenedGroupIndex = position;
                section = section.mSubSectionList.get(0);
            }
            loadSection(section, requireActivity());
        });
        return list;
    }

    /**
     * Opens a section picked from the menu (or on the menu's behalf): closes the settings page if
     * it is open, then opens the section by its kind: a web page in the web view, a section with
     * a product code asks a logged-out user to log in, any other is loaded through SectionHandler.
     * Does nothing for a null section.
     */
    public static void loadSection(SectionHandler.NewsSection section, Activity activity) {
        if (section == null) {
            return;
        }
        SettingsPageFragment.closeSettingsPageFragment(activity);
        if (section.mSectionType == SectionHandler.SectionType.WEBKIT.code) {
            if (!TextUtils.isEmpty(section.mUrl)) {
                Utils.launchUrl(activity, section.mUrl, section.mLabel, section.mLabel);
            }
        } else if (!TextUtils.isEmpty(section.mProductCode) && !LoginManager.isLoggedIn()
                && activity instanceof SectionFrontActivity) {
            ((SectionFrontActivity) activity).showLoginPage();
        } else {
            SectionHandler.loadSection(section, false);
        }
    }
}
