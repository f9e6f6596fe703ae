/*
 * Shows a small audio player bar that expands into a full player inside a bottom sheet, and sends
 * play, pause, close-ad and play-by-id requests to the audio service over a media browser
 * connection. The connection is made on attach or start and released on detach. Once connected, it
 * registers a controller callback that sets the play/pause button, loading spinner and error icon
 * from playback state, and refreshes titles and artwork from metadata. The fragment also observes
 * the shared audio view model and the subscription manager: model changes redraw the UI, and a
 * true subscription result marks the subscription validated. Bottom sheet callbacks swap the mini
 * and full views, turn dragging on or off, show or hide the activity header, and install a back
 * handler only while the sheet is expanded.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MiniAudioPlayerFragment extends Fragment implements Observer {
    private View rootView;
    private MediaBrowserHelper mMediaBrowserHelper;
    private View miniAudioPlayerView;
    private AppCompatImageView btnCloseAd, ivSectionIcon;
    private AppCompatTextView tvAdLabel, tvSectionName, tvPodcastName, tvSegmentName;
    /**
     * Last playing flag shown on the button; it is only read and written inside the posted
     * playback runnable, and the icon is redrawn only when this flag flips.
     */
    private boolean mIsPlaying;
    private ImageSwitcher btnPlayPause;
    private ProgressBar loading;
    private View fullAudioPlayerView;
    /**
     * Last settled sheet state; only EXPANDED or COLLAPSED are ever stored, so during SETTLING it
     * tells which direction the sheet is moving from.
     */
    private int bottomSheetState = BottomSheetBehavior.STATE_COLLAPSED;
    /**
     * Null until onCreateView runs, so expand() and collapse() do nothing before the view exists.
     */
    private BottomSheetBehavior<ConstraintLayout> miniAudioPlayerSheetBehavior = null;
    /**
     * Back handler that exists only while the sheet is expanded; it is removed again when the
     * sheet collapses.
     */
    private OnBackPressedCallback onBackPressedCallback;

    /**
     * Reads the last settled state, so while the sheet is still settling this reports the state it
     * is leaving.
     */
    public boolean isExpanded() {
        return bottomSheetState == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Expanding also hides the mini bar with a scale-down animation, because the state callback
     * only hides it once the sheet reaches EXPANDED.
     */
    public void expand() {
        if (miniAudioPlayerSheetBehavior != null) {
            miniAudioPlayerSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            UIUtils.hideViewWithScaleDownAnimation(miniAudioPlayerView, 400);
        }
    }

    public void collapse() {
        if (miniAudioPlayerSheetBehavior != null) {
            miniAudioPlayerSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

    }

    /**
     * Without noPreroll the extras stay null; with it, a one-entry bundle carries "NoPreroll" =
     * true. Errors from the transport controls are printed, not thrown, and a missing connection
     * is only logged.
     */
    public void playAudio(String mediaId, boolean noPreroll) {
        if (mMediaBrowserHelper != null) {
            Bundle extras = null;
            if (noPreroll) {
                extras = new Bundle(1);
                extras.putBoolean("NoPreroll", true);
            }
            try {
                mMediaBrowserHelper.getTransportControls().playFromMediaId(mediaId, extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("TEST", "MiniAudioPlayerFragment::playAudio()-mMediaBrowserHelper is NULL");
        }
    }

    /**
     * Checks are made in this order: if playing, pause; if an ad is current, play with no checks;
     * if the file is downloaded, or the device is online and the subscription is validated, play;
     * if online but not validated, start subscription validation and wait for update(); if offline
     * and not downloaded, do nothing.
     */
    public void togglePlayPause() {
        if (mMediaBrowserHelper != null) {
            if (AudioPlayerViewModel.getInstance().isPlaying()) {
                mMediaBrowserHelper.getTransportControls().pause();
            } else if (AudioPlayerViewModel.getInstance().isCurrentMediaAdvt()) {
                mMediaBrowserHelper.getTransportControls().play();
            } else {
                String url = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                if (AudioDownloadsModel.getInstance().isDownloaded(url) || (MFApp.isOnline() && AudioPlayerViewModel.getInstance().isSubscriptionValidated())) {
                    mMediaBrowserHelper.getTransportControls().play();
                } else if (MFApp.isOnline()) {
                    long sectionId = AudioPlayerViewModel.getInstance().getCurrentMediaSectionId();
                    SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
                    // Removing and then adding again leaves exactly one registration, so update()
                    // runs once for this validation.
                    SubscriptionManager.getInstance().deleteObserver(this);
                    SubscriptionManager.getInstance().addObserver(this);
                    // A section whose type equals 14 is validated as a section; otherwise the
                    // story found by URL and section id is validated.
                    if (section != null && section.mSectionType == 14) {
                        SubscriptionManager.getInstance().validateSubscription(getActivity(), section);
                    } else {
                        ContentTable.ContentItem storyItem = ContentTable.getInstance().findStoryContentByUrl(url, sectionId);
                        SubscriptionManager.getInstance().validateSubscription(getActivity(), storyItem);
                    }
                }
            }
        }
    }

    /**
     * Removes any earlier callback so only one handler is active. Registering it with this
     * fragment as lifecycle owner also removes it when the fragment is destroyed.
     */
    private void addOnBackPressedCallback() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (onBackPressedCallback != null) {
                onBackPressedCallback.remove();
            }
            onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    collapse();
                }
            };
            activity.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mini_audio_player_fragment, container, false);
        fullAudioPlayerView = rootView.findViewById(R.id.audioPlayer);
        miniAudioPlayerView = rootView.findViewById(R.id.miniAudioPlayerLayout);
        // The bottom sheet is the common layout holding both the mini bar and the full player; it
        // starts collapsed and cannot be dragged, so only a tap on the mini bar opens it.
        miniAudioPlayerSheetBehavior = BottomSheetBehavior.from((ConstraintLayout) rootView.findViewById(R.id.commonAudioPlayerLayout));
        miniAudioPlayerSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        miniAudioPlayerSheetBehavior.setDraggable(false);
        // -1 sets every save flag, so all of the behavior's saveable properties are kept across
        // state restore.
        miniAudioPlayerSheetBehavior.setSaveFlags(-1);
        miniAudioPlayerView.setOnClickListener(v -> {
            // Tapping the mini bar does not expand the sheet while an ad plays or before the
            // subscription is validated.
            if (!AudioPlayerViewModel.getInstance().isCurrentMediaAdvt() && AudioPlayerViewModel.getInstance().isSubscriptionValidated()) {
                miniAudioPlayerSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                UIUtils.hideViewWithScaleDownAnimation(miniAudioPlayerView, 400);
            }
        });
        miniAudioPlayerSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // True when the last slide offset was below 0.1, meaning the sheet is almost
            // collapsed.
            boolean canMinimize = false;

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // SETTLING from COLLAPSED means the sheet is opening: dragging is turned on so the
                // user can pull it down, and the full player slides in. SETTLING from EXPANDED
                // swaps back to the mini bar only if the sheet has slid near the bottom and the
                // mini bar is still hidden.
                if (newState == BottomSheetBehavior.STATE_SETTLING) {
                    if (bottomSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
                        miniAudioPlayerSheetBehavior.setDraggable(true);
                        UIUtils.showViewWithSlideUpAnimation(fullAudioPlayerView);
                    } else if (bottomSheetState == BottomSheetBehavior.STATE_EXPANDED) {
                        if (canMinimize && miniAudioPlayerView.getVisibility() != View.VISIBLE) {
                            miniAudioPlayerSheetBehavior.setDraggable(false);
                            UIUtils.hideViewWithScaleDownAnimation(fullAudioPlayerView, 400);
                            UIUtils.showViewWithSlideUpAnimation(miniAudioPlayerView);
                        }
                    }
                }
                // The host must be a SectionFrontActivity here; the cast throws otherwise. When
                // expanded, the header is hidden, the mini bar is removed from layout, and a back
                // handler is added so Back collapses the sheet.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetState = newState;
                    ((SectionFrontActivity) getActivity()).hideHeader(false);
                    miniAudioPlayerView.setVisibility(View.GONE);
                    fullAudioPlayerView.bringToFront();
                    addOnBackPressedCallback();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetState = newState;
                    ((SectionFrontActivity) getActivity()).showHeader(false);
                    if (onBackPressedCallback != null) {
                        onBackPressedCallback.setEnabled(false);
                        onBackPressedCallback.remove();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // The header returns as soon as the sheet is dragged below 0.9. For example, at
                // offset 0.5 the header shows and canMinimize is false. At 0.05 canMinimize
                // becomes true, and if the mini bar is hidden it is shown, dragging is turned off
                // and the sheet collapses.
                if (slideOffset < 0.9) {
                    ((SectionFrontActivity) getActivity()).showHeader(false);
                }
                canMinimize = slideOffset < 0.1;
                if (canMinimize && miniAudioPlayerView.getVisibility() != View.VISIBLE) {
                    miniAudioPlayerSheetBehavior.setDraggable(false);
                    miniAudioPlayerView.setVisibility(View.VISIBLE);
                    miniAudioPlayerView.bringToFront();
                    collapse();
                }
            }
        });
        tvAdLabel = rootView.findViewById(R.id.tvAdLabel);
        btnCloseAd = rootView.findViewById(R.id.ivCloseAd);
        btnCloseAd.setOnClickListener(v -> {
            // Stops playback first, then sends the "close-ad" custom action to the service.
            mMediaBrowserHelper.getTransportControls().stop();
            mMediaBrowserHelper.getTransportControls().sendCustomAction("close-ad", null);
        });
        ivSectionIcon = rootView.findViewById(R.id.ivSectionIcon);
        btnPlayPause = rootView.findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener(v -> {
            // Any video in the activity's video strip is paused before the audio is toggled.
            if (getActivity() instanceof SectionFrontActivity) {
                SectionFrontActivity activity = (SectionFrontActivity) getActivity();
                if (activity.videoPlayerStripFragment != null) {
                    activity.videoPlayerStripFragment.pauseVideo();
                }
            }
            togglePlayPause();
        });
        tvPodcastName = rootView.findViewById(R.id.tvPodcastName);
        tvSegmentName = rootView.findViewById(R.id.tvSegmentName);
        // Selecting the text views lets marquee ellipsizing scroll, if the layout sets it.
        tvPodcastName.setSelected(true);
        tvSegmentName.setSelected(true);
        tvSectionName = rootView.findViewById(R.id.tvSectionName);
        loading = rootView.findViewById(R.id.progress);
        ((ImageView) rootView.findViewById(R.id.ivError)).setColorFilter(AppConfig.getAppColorScheme());
        ((ImageView) btnPlayPause.findViewById(R.id.play)).setColorFilter(AppConfig.getAppColorScheme());
        ((ImageView) btnPlayPause.findViewById(R.id.pause)).setColorFilter(AppConfig.getAppColorScheme());
        loading.setIndeterminateTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        tvSectionName.setTextColor(getResources().getColor(R.color.miniAudioPlayerSectionNameColor, getContext().getTheme()));
        // Both registrations are undone in onDestroy, not onDestroyView, so updates can still
        // arrive while the view is gone.
        AudioPlayerViewModel.getInstance().addObserver(this);
        SubscriptionManager.getInstance().addObserver(this);
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The connection is made here and again in onStart only when none exists. This covers a
        // fragment that is attached again after onDetach has cleared it.
        if (mMediaBrowserHelper == null) {
            mMediaBrowserHelper = new MediaBrowserConnection(getContext());
            mMediaBrowserHelper.onStart();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(false);
        }
        if (mMediaBrowserHelper != null) {
            // Clearing the field after onStop lets the next onAttach or onStart build a fresh
            // connection.
            mMediaBrowserHelper.onStop();
            mMediaBrowserHelper = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMediaBrowserHelper == null) {
            mMediaBrowserHelper = new MediaBrowserConnection(getContext());
            mMediaBrowserHelper.onStart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioPlayerViewModel.getInstance().deleteObserver(this);
        SubscriptionManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof SubscriptionManager) {
            // A true result marks the subscription validated and a false one is ignored; arg must
            // be a non-null Boolean, or the cast or unboxing throws.
            if ((Boolean) arg) {
                AudioPlayerViewModel.getInstance().setSubscriptionValidated(true);
            }
        } else if (o instanceof AudioPlayerViewModel) {
            // A metadata argument is drawn directly. Any other change from the model redraws from
            // the model's current metadata.
            if (arg instanceof MediaMetadataCompat) {
                Log.d("TEST", "MiniAudioPlayerFragment::update() metadata changed");
                updatePlayerUI((MediaMetadataCompat) arg);
            } else {
                Log.d("TEST", "MiniAudioPlayerFragment::update() playing state changed");
                updatePlayerUI(AudioPlayerViewModel.getInstance().getCurrentMediaMetadata());
            }
        }
    }

    private void updatePlayerUI(MediaMetadataCompat mediaMetadata) {
        // Null metadata is ignored, so the UI keeps showing the last item.
        if (mediaMetadata == null) {
            return;
        }
        // Calls from a background thread are reposted onto the view's queue, so all view changes
        // run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            rootView.post(() -> updatePlayerUI(mediaMetadata));
        } else {
            // An advertisement flag of 1 shows the close-ad button and ad label and hides the
            // names. For other media, the title is replaced only when it is non-empty, so an empty
            // title keeps the previous text, and the segment line is hidden when there is no
            // subtitle.
            if (mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) == 1) {
                btnCloseAd.setVisibility(View.VISIBLE);
                tvAdLabel.setVisibility(View.VISIBLE);
                tvPodcastName.setVisibility(View.GONE);
                tvSegmentName.setVisibility(View.GONE);
            } else {
                btnCloseAd.setVisibility(View.GONE);
                tvAdLabel.setVisibility(View.GONE);
                tvPodcastName.setVisibility(View.VISIBLE);
                CharSequence title = mediaMetadata.getDescription().getTitle();
                if (!TextUtils.isEmpty(title)) {
                    tvPodcastName.setText(title);
                }
                String subTitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                if (!TextUtils.isEmpty(subTitle)) {
                    tvSegmentName.setVisibility(View.VISIBLE);
                    tvSegmentName.setText(subTitle);
                } else {
                    tvSegmentName.setVisibility(View.GONE);
                }
            }
            // The app icon is both the placeholder and the error image, so it shows while the
            // artwork loads and when the URL fails. Loading uses the application context, so the
            // request is not tied to this fragment's lifecycle.
            String imageUrl = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            Drawable defaultArt = ContextCompat.getDrawable(ivSectionIcon.getContext(), com.calvabex.mflib_common.R.drawable.app_icon);
            try {
                Glide.with(MFApp.getContext())
                        .load(imageUrl)
                        .error(defaultArt)
                        .centerInside()
                        .placeholder(defaultArt)
                        .into(ivSectionIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects to AudioService. The controller callback is registered only if the fragment still
     * holds a connection when onConnected fires.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context) {
            super(context, AudioService.class);
        }

        @Override
        protected void onConnected(@NonNull MediaControllerCompat mediaController) {
            if (mMediaBrowserHelper != null) {
                mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
            }
        }

        @Override
        protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
            final MediaControllerCompat mediaController = getMediaController();
            if (mediaController != null) {
                for (MediaBrowserCompat.MediaItem mediaItem : children) {
                    mediaController.addQueueItem(mediaItem.getDescription());
                }
            }
        }
    }

    private class MediaBrowserListener extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat playbackState) {
            Log.d("TEST", "MiniAudioPlayerFragment::onPlaybackStateChanged()");
            // Runs 100 ms later on the main thread using the captured state. For example,
            // STATE_PLAYING while mIsPlaying is false switches the button to the pause icon. The
            // icons are tinted white during an ad and with the app color otherwise.
            rootView.postDelayed(() -> {
                boolean isPlaying = playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
                if (isPlaying != mIsPlaying) {
                    mIsPlaying = isPlaying;
                    btnPlayPause.setImageResource(mIsPlaying ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow);
                    if (AudioPlayerViewModel.getInstance().isCurrentMediaAdvt()) {
                        ((ImageView) btnPlayPause.findViewById(R.id.play)).setColorFilter(0xFFFFFFFF);
                        ((ImageView) btnPlayPause.findViewById(R.id.pause)).setColorFilter(0xFFFFFFFF);
                    } else {
                        ((ImageView) btnPlayPause.findViewById(R.id.play)).setColorFilter(AppConfig.getAppColorScheme());
                        ((ImageView) btnPlayPause.findViewById(R.id.pause)).setColorFilter(AppConfig.getAppColorScheme());
                    }
                }
                if (playbackState != null) {
                    // The error icon shows only for STATE_ERROR and is hidden for every other
                    // state.
                    rootView.findViewById(R.id.miniAudioPlayerLayout).findViewById(R.id.ivError).setVisibility(playbackState.getState() == PlaybackStateCompat.STATE_ERROR ? View.VISIBLE : View.GONE);
                    // Buffering and connecting swap the button for the spinner; the listed settled
                    // states swap it back. Any state not listed leaves both views as they are.
                    switch (playbackState.getState()) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_PLAYING:
                        case PlaybackStateCompat.STATE_ERROR:
                            btnPlayPause.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            break;
                        case PlaybackStateCompat.STATE_BUFFERING:
                        case PlaybackStateCompat.STATE_CONNECTING:
                            btnPlayPause.setVisibility(View.GONE);
                            loading.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }, 100);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d("TEST", "MiniAudioPlayerFragment::MediaBrowserListener::onMetadataChanged()");
            updatePlayerUI(metadata);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }

    }
}
