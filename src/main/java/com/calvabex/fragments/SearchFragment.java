package com.calvabex.fragments;

import androidx.fragment.app.Fragment;

/**
 * Search page of the settings page (its tab type "Search").
 */
public class SearchFragment extends Fragment {
}
