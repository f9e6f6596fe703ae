package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Sheet for finding radio stations and picking favourites, opened from the audio player.
 * Placeholder: the stations are not shown yet.
 */
public class DiscoverStationsFragment extends BottomSheetDialogFragment {

    private static final String ARG_FLAG = "FLAG";

    /**
     * The flag is kept in the arguments under "FLAG". Both callers (the audio players) pass
     * false; what true selects is left to the screen.
     */
    public static DiscoverStationsFragment newInstance(boolean flag) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_FLAG, flag);
        DiscoverStationsFragment fragment = new DiscoverStationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return new FrameLayout(requireContext());
    }
}
