package com.calvabex.fragments;

import androidx.fragment.app.Fragment;

/**
 * The ticker, a fragment that the main screen keeps when it clears its section fragments.
 */
public class TickerFragment extends Fragment {
}
