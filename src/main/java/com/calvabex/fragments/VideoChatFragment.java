/*
 * Plays the section's video in the player view and hosts the chat as a child fragment in the chat
 * container. The section comes from the arguments set by newInstance. The player is created on the
 * first playVideo after the view exists, paused in onPause and released with the view. Full screen
 * is a flag that only hides or shows the chat container.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Video chat section (type 16): the section's live video (its URL) with the chat
 * ({@link ChatFragment}) under it. In full screen the chat is hidden and the video fills the
 * section.
 */
public class VideoChatFragment extends Fragment {

    /**
     * Key of the serialized section; without it the section stays null and playVideo does nothing.
     */
    private static final String ARG_SECTION = "SECTION";

    private SectionHandler.NewsSection section;
    private boolean isFullScreen = false;
    private PlayerView playerView;
    private View chatContainer;
    private InlineVideoPlayer videoPlayer;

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
        View view = inflater.inflate(R.layout.video_chat_fragment, container, false);
        playerView = view.findViewById(R.id.videoChatPlayer);
        chatContainer = view.findViewById(R.id.chatContainer);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the chat itself, so a new one is
        // added only when the container is empty; otherwise two chats would stack.
        if (getChildFragmentManager().findFragmentById(R.id.chatContainer) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.chatContainer, new ChatFragment()).commit();
        }
    }

    /** The activity also calls this when the section is opened again. */
    @Override
    public void onResume() {
        super.onResume();
        playVideo();
    }

    /**
     * Starts the section's video, or resumes it when it was started before.
     */
    public void playVideo() {
        // Before the view exists, or after it is destroyed, there is no player view to play into.
        if (section == null || playerView == null) {
            return;
        }
        // Created once per view: onDestroyView clears the player, so the next view gets a new
        // player bound to its own player view.
        if (videoPlayer == null) {
            videoPlayer = new InlineVideoPlayer();
            videoPlayer.create(requireActivity(), playerView, null, new VideoInfo(section.mUrl, section.mLabel));
        }
        // This runs on every resume and on every call from the activity, so an existing player is
        // resumed, not rebuilt.
        videoPlayer.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.pauseVideo();
        }
    }

    @Override
    public void onDestroyView() {
        // The player is released before the view references are dropped, so it does not keep
        // playing into a detached view.
        if (videoPlayer != null) {
            videoPlayer.onDestroy();
            videoPlayer = null;
        }
        playerView = null;
        chatContainer = null;
        super.onDestroyView();
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Switches between full screen (the video alone) and normal (the video above the chat).
     */
    public void toggleFullScreen() {
        // The flag changes even when there is no view; the chat visibility is updated only while
        // the container exists.
        isFullScreen = !isFullScreen;
        if (chatContainer != null) {
            chatContainer.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
        }
    }
}
