package com.calvabex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.utils.SectionHandler;

/**
 * Section menu shown by the settings page on the menu tab. The expanded state of its groups is
 * static, so it outlives the fragment; the activity resets it when it rebuilds the tab bar.
 * Placeholder: the section list is not shown yet.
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
        return new FrameLayout(requireContext());
    }

    /**
     * Opens a section picked from the menu (or on the menu's behalf): closes the settings page if
     * it is open, then loads the section. Does nothing for a null section.
     * Placeholder: sections that the menu would open otherwise (web pages, e-paper, login-gated
     * sections) are all loaded through SectionHandler.
     */
    public static void loadSection(SectionHandler.NewsSection section, Activity activity) {
        if (section == null) {
            return;
        }
        SettingsPageFragment.closeSettingsPageFragment(activity);
        SectionHandler.loadSection(section, false);
    }
}
