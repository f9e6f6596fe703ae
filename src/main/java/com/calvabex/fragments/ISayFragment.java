package com.calvabex.fragments;

import androidx.fragment.app.Fragment;

/**
 * The I-Say page, a fragment that the main screen keeps when it clears its section fragments.
 */
public class ISayFragment extends Fragment {
}
