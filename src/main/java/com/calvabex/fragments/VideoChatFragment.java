package com.calvabex.fragments;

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
 * Video chat section (type 16): a video with the chat beside it.
 * Placeholder: neither the video nor the chat is shown yet.
 */
public class VideoChatFragment extends Fragment {

    private static final String ARG_SECTION = "SECTION";

    private SectionHandler.NewsSection section;
    private boolean isFullScreen = false;

    public static VideoChatFragment newInstance(SectionHandler.NewsSection section) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SECTION, section);
        VideoChatFragment fragment = new VideoChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            section = (SectionHandler.NewsSection) getArguments().getSerializable(ARG_SECTION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return new FrameLayout(requireContext());
    }

    /**
     * Starts the section's video. Placeholder: there is no player yet.
     */
    public void playVideo() {
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Switches between full screen and normal. Placeholder: only the state flips; the player's
     * views are not moved yet.
     */
    public void toggleFullScreen() {
        isFullScreen = !isFullScreen;
    }
}
