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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvabex.utils.Constants;

/**
 * The page behind the menu, settings, search and saved tabs. The activity adds it with the tag
 * "SETTINGS_PAGE_FRAGMENT" and the arguments "type" (a Constants.TAB_TYPE_* value),
 * "openSettings" and "menuSelected" (the tab index). It shows the page for its type: settings,
 * search or saved stories, else the section menu, or the settings when "openSettings" is set.
 */
public class SettingsPageFragment extends Fragment {

    private static final String TAG = "SETTINGS_PAGE_FRAGMENT";
    private static final String STATE_CONTAINER_ID = "contentContainerId";

    /**
     * Tags of the pages the settings page opens over itself in the list container.
     */
    private static final String[] CHILD_PAGE_TAGS = {
            "NOTIFICATION_SETTINGS_FRAGMENT",
            "ABOUT_PAGE_FRAGMENT",
            "PRIVACY_SETTINGS_FRAGMENT",
            "ALARM_SETTINGS_FRAGMENT"
    };

    /**
     * Told when closeSettingsPageFragment has closed the settings page.
     */
    public interface OnSettingsMenuClosedListener {
        void onSettingsMenuClosed();
    }

    /**
     * Id of the view that holds the page; kept across a restore so the child fragment manager
     * finds its container again.
     */
    private int contentContainerId = View.NO_ID;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            contentContainerId = savedInstanceState.getInt(STATE_CONTAINER_ID, View.NO_ID);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CONTAINER_ID, contentContainerId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        if (contentContainerId == View.NO_ID) {
            contentContainerId = View.generateViewId();
        }
        root.setId(contentContainerId);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a restore the child fragment manager brings the page back by itself.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(contentContainerId, createPage())
                    .commit();
        }
    }

    private Fragment createPage() {
        Bundle args = getArguments();
        String type = args != null ? args.getString("type") : null;
        boolean openSettings = args != null && args.getBoolean("openSettings");
        if (Constants.TAB_TYPE_SETTINGS.equalsIgnoreCase(type)) {
            return new SettingsFragment();
        } else if (Constants.TAB_TYPE_SEARCH.equalsIgnoreCase(type)) {
            return new SearchFragment();
        } else if (Constants.TAB_TYPE_SAVED.equalsIgnoreCase(type)) {
            return new SavedStoryFragment();
        } else if (openSettings) {
            return new SettingsFragment();
        }
        return new SectionSelectorFragment();
    }

    /**
     * Removes the settings page and the pages opened over it, then tells the activity when it
     * implements OnSettingsMenuClosedListener. Does nothing when no settings page is added.
     */
    public static void closeSettingsPageFragment(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment settingsPage = fragmentManager.findFragmentByTag(TAG);
        if (settingsPage == null) {
            return;
        }
        removeChildFragments(fragmentManager);
        fragmentManager.beginTransaction().remove(settingsPage).commitAllowingStateLoss();
        if (activity instanceof OnSettingsMenuClosedListener) {
            ((OnSettingsMenuClosedListener) activity).onSettingsMenuClosed();
        }
    }

    /**
     * Removes the pages the settings page opened over itself (notifications, about, privacy,
     * alarm), leaving the settings page.
     */
    public static void removeChildFragments(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        boolean found = false;
        for (String tag : CHILD_PAGE_TAGS) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.remove(fragment);
                found = true;
            }
        }
        if (found) {
            transaction.commitAllowingStateLoss();
        }
    }
}
