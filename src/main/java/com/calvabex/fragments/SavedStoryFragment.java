package com.calvabex.fragments;

import androidx.fragment.app.Fragment;

/**
 * Saved stories page of the settings page (its tab type "Saved").
 */
public class SavedStoryFragment extends Fragment {
}
