/*
 * Full-screen audio player screen that connects to AudioService through a MediaBrowserHelper
 * subclass and turns session callbacks into UI state. Button clicks send commands through the
 * helper's transport controls, and MediaBrowserListener redraws the screen from playback-state and
 * metadata changes. Whether seek and skip buttons work depends on the shared isOnline flag, which
 * the MFApp network callbacks keep current. The volume slider follows STREAM_MUSIC both ways: user
 * drags set the stream, and a settings observer pulls external changes back into the slider. The
 * helper is created in onCreateView, connected in onStart and disconnected in onStop, so a
 * connection exists only while the fragment is started.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.AdReceivedListener;
import com.calvabex.stations.StationsModel;
import com.calvabex.ui.MediaSeekBar;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * The network listener keeps isOnline current, and the speed listener lets the speed dialog send
 * the chosen rate back to this fragment.
 */
public class FullPageAudioPlayerFragment extends Fragment implements MFApp.NetworkStatusListener, PlaybackSpeedControllerFragment.OnPlaybackSpeedChangeListener {
   private static final String TAG = "MF:AudioPlayerFragment";
   /**
    * Null until MediaBrowserConnection.onConnected runs. The playback-state callback and
    * enablePlayerControls both check it before reading the session's state or queue.
    */
   private MediaControllerCompat mMediaController;
   /**
    * Built once per view in onCreateView; onStart and onStop connect and release it for each
    * visible period.
    */
   private MediaBrowserHelper mMediaBrowserHelper;

   private ImageView btnMenu;
   private ImageSwitcher btnPlayPause;
   private ImageView btnNextTrack;
   private ImageView btnPrevTrack;
   private ImageView btnForward10s;
   private ImageView btnRewind10s;
   private MediaSeekBar progressBar;

   private ProgressBar loading;
   private TextView tvDuration;
   private TextView tvElapsedTime;
   private TextView tvEpisodeName;
   private TextView tvSectionName;
   private TextView tvPodcastName;
   private TextView tvPlaybackSpeed;
   private TextView tvLiveLabel;
   private ImageView ivSectionImage;

   private View rootView;
   /**
    * Last known playing flag, so the play/pause image is swapped only when playback actually flips
    * between playing and not playing.
    */
   private boolean mIsPlaying;
   /**
    * Holds whichever snackbar was shown last, from UIUtils or from showErrSnackBar, so that
    * showErrSnackBar(null) can dismiss it later.
    */
   private Snackbar snackbar = null;

   /**
    * Starts true, so controls stay usable until a disconnect callback reports otherwise.
    */
   private boolean isOnline = true;
   /* To know the volume changing events */
   private SettingsContentObserver mSettingsContentObserver;
   /**
    * Progress equals the STREAM_MUSIC volume index; no scaling is applied.
    */
   private SeekBar volumeLevelBar;

   private void loadBannerAd() {
      SectionHandler.NewsSection section = SectionHandler.getSection(AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());
      if (section != null) {
         AdUtils.initBannerAdWaterFall(getActivity(), section, new AdReceivedListener() {

            @Override
            public void onBannerAdReceived(View adView) {
               try {
                  FrameLayout adContainer = rootView.findViewById(R.id.adContainer);
                  adContainer.removeAllViews();
                  adContainer.addView(adView);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }

            ;
         }, false);
      }
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {

      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      rootView = inflater.inflate(R.layout.audio_player_full_page, container, false);
      ivSectionImage = rootView.findViewById(R.id.ivSectionImage);
      tvPodcastName = rootView.findViewById(R.id.tvPodcastName);
      tvEpisodeName = rootView.findViewById(R.id.tvEpisodeName);
      tvSectionName = rootView.findViewById(R.id.tvSectionName);
      tvElapsedTime = rootView.findViewById(R.id.tvElapsedTime);
      tvDuration = rootView.findViewById(R.id.tvDuration);
      tvLiveLabel = rootView.findViewById(R.id.tvLiveLabel);
      loading = rootView.findViewById(R.id.loading);
      tvPlaybackSpeed = rootView.findViewById(R.id.tvPlaybackSpeed);
      tvPlaybackSpeed.setOnClickListener(view -> showPlaybackSpeedControllerDialog());

      // Only the label is set from the stored preference, defaulting to 1.0 (shown as "1x"); the
      // player's rate is not changed here.
      float speed = UserPrefs.getAudioPlaybackSpeed(1.0f);
      tvPlaybackSpeed.setText(getPlaybackSpeedString(speed));

      btnMenu = rootView.findViewById(R.id.ivMenu);
      // The popup is built on each click, so "Remove Download" shows only when the now-playing URL
      // is downloaded at that moment.
      btnMenu.setOnClickListener(v -> {
         String currentAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
         boolean isAudioUrlDownloaded = AudioDownloadsModel.getInstance().isDownloaded(currentAudioUrl);
         PopupMenu popup = new PopupMenu(v.getContext(), v);
         // Items 1 and 2 are identified by these ids in the click listener below, not by their
         // titles.
         if (isAudioUrlDownloaded)
            popup.getMenu().add(Menu.NONE, 1, 0, "Remove Download");
         popup.getMenu().add(Menu.NONE, 2, 1, "Go To Section");
         popup.setOnMenuItemClickListener(item -> {
            // The analytics event is logged only when both the download record and its section
            // resolve; the deletion below runs either way.
            if (item.getItemId() == 1) {
               AudioDownloadsTable.AudioDownloadItem audioDownloadItem =
                       AudioDownloadsModel.getInstance().getDownloadInfo(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
               if (null != audioDownloadItem) {
                  SectionHandler.NewsSection section = SectionHandler.getSection(audioDownloadItem.getSectionId());
                  if (null != section) {
                     FBAnalytics.EventBuilder event = new FBAnalytics.EventBuilder();
                     event.setEventName("AudioAction");
                     event.add(FBAnalytics.Param.CONTENT_URL, audioDownloadItem.getAudioUrl())
                             .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                             .add(FBAnalytics.Param.VIDEO_TITLE, audioDownloadItem.getTitle())
                             .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, audioDownloadItem.getAudioUrl())
                             .add("method", "Delete Download")
                             .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                             .add(FBAnalytics.Param.PLATFORM, MFApp.getContext().getResources().getString(R.string.platform));
                     FBAnalytics.logEvent(event.build());
                  }
               }
               // The now-playing URL is read again at click time, so the item deleted is whatever
               // is playing when the menu item is tapped.
               AudioDownloadsModel.getInstance().deleteDownloadItem(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
            } else if (item.getItemId() == 2) {
               // Marks the playing item's section as current, then finds the bottom-sheet fragment
               // in the shared player container, casts it to AudioPlayerBottomSheetFragment and
               // collapses it.
               SectionHandler.setCurrentSection(AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());
               if (getActivity() != null) {
                  AudioPlayerBottomSheetFragment fragment = (AudioPlayerBottomSheetFragment) getActivity().getSupportFragmentManager()
                          .findFragmentById(R.id.common_audio_player_fragment_container);
                  if (fragment != null) {
                     fragment.collapse();
                  }
               }
            }
            return true;
         });
         popup.show();
      });
      AppCompatImageView btnMinimize = rootView.findViewById(R.id.ivMinimize);
      // Same lookup and collapse as the "Go To Section" item, wrapped in a try so any failure is
      // only printed.
      btnMinimize.setOnClickListener(view -> {
         try {
            if (getActivity() != null) {
               AudioPlayerBottomSheetFragment fragment = (AudioPlayerBottomSheetFragment) getActivity().getSupportFragmentManager()
                       .findFragmentById(R.id.common_audio_player_fragment_container);
               if (fragment != null) {
                  fragment.collapse();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      });

      btnPlayPause = rootView.findViewById(R.id.btnPlayPause);
      // The view model decides between play and pause, not mIsPlaying. Ads resume whatever the
      // connectivity. Other items resume only if downloaded or MFApp reports online; otherwise the
      // click does nothing and no message is shown.
      btnPlayPause.setOnClickListener(v -> {
         if (mMediaBrowserHelper != null) {
            if (AudioPlayerViewModel.getInstance().isPlaying()) {
               mMediaBrowserHelper.getTransportControls().pause();
            } else {
               if (AudioPlayerViewModel.getInstance().isCurrentMediaAdvt()) {
                  mMediaBrowserHelper.getTransportControls().play();
               } else {
                  String currentAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                  boolean isAudioUrlDownloaded = AudioDownloadsModel.getInstance().isDownloaded(currentAudioUrl);
                  if (isAudioUrlDownloaded ||
                          MFApp.isOnline()) {
                     // Play only if the current audio is offline or if online.
                     if (null != mMediaBrowserHelper.getTransportControls())
                        mMediaBrowserHelper.getTransportControls().play();
                  }
               }
            }
         }
      });

      btnRewind10s = rootView.findViewById(R.id.ivRewind10s);
      btnRewind10s.setOnClickListener(v -> {
         // Rewind, fast-forward and both skips share one rule: allowed when the current item can
         // play offline or isOnline is true, otherwise an offline snackbar is shown and stored for
         // later dismissal.
         if (AudioPlayerViewModel.getInstance().canPlayOffline() || isOnline) {
            mMediaBrowserHelper.getTransportControls().rewind();
         } else {
            snackbar = UIUtils.showSnackbarWithDismissAction(rootView,
                    getString(R.string.errOffline));
         }
      });

      btnForward10s = rootView.findViewById(R.id.ivForward10s);
      btnForward10s.setOnClickListener(v -> {
         if (AudioPlayerViewModel.getInstance().canPlayOffline() || isOnline) {
            mMediaBrowserHelper.getTransportControls().fastForward();
         } else {
            snackbar = UIUtils.showSnackbarWithDismissAction(rootView,
                    getString(R.string.errOffline));
         }
      });

      btnPrevTrack = rootView.findViewById(R.id.ivPreviousTrack);
      btnPrevTrack.setOnClickListener(v -> {
         if (AudioPlayerViewModel.getInstance().canPlayOffline() || isOnline) {
            mMediaBrowserHelper.getTransportControls().skipToPrevious();
         } else {
            snackbar = UIUtils.showSnackbarWithDismissAction(rootView,
                    getString(R.string.errOffline));
         }
      });

      btnNextTrack = rootView.findViewById(R.id.ivNextTrack);
      btnNextTrack.setOnClickListener(v -> {
         if (AudioPlayerViewModel.getInstance().canPlayOffline() || isOnline) {
            mMediaBrowserHelper.getTransportControls().skipToNext();
         } else {
            snackbar = UIUtils.showSnackbarWithDismissAction(rootView,
                    getString(R.string.errOffline));
         }
      });

      TextView tvManageDownloads = rootView.findViewById(R.id.tvManageDownloads);
      tvManageDownloads.setOnClickListener(view -> {
         try {
            AudioDownloadsFragment audioDownloadsFragment = new AudioDownloadsFragment();
            audioDownloadsFragment.show(getParentFragmentManager(), AudioDownloadsFragment.class.getName());
         } catch (Exception e) {
            e.printStackTrace();
         }
      });

      TextView tvStations = rootView.findViewById(R.id.tvStations);
      // The stations entry appears only when at least one favorite station exists; otherwise it is
      // GONE and gets no click listener.
      if (StationsModel.getInstance() != null &&
              StationsModel.getInstance().getFavoriteStationsList() != null &&
              StationsModel.getInstance().getFavoriteStationsList().size() > 0) {
         tvStations.setVisibility(View.VISIBLE);
         tvStations.setOnClickListener(view -> {
            try {
               DiscoverStationsFragment discoverStationsFragment = DiscoverStationsFragment.newInstance(false);
               discoverStationsFragment.show(getParentFragmentManager(), DiscoverStationsFragment.class.getName());
            } catch (Exception e) {
               e.printStackTrace();
            }
         });
      } else {
         tvStations.setVisibility(View.GONE);
      }

      volumeLevelBar = rootView.findViewById(R.id.volumeLevelBar);
      // The slider range becomes the device's maximum music index. For example, with a maximum of
      // 15, dragging to 7 sets the stream to index 7. Flags of 0 mean no system volume panel is
      // shown.
      AudioManager am = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
      if (am != null) {
         volumeLevelBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
         volumeLevelBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));

         volumeLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Also runs for programmatic setProgress calls from the settings observer; that
               // only writes back the volume just read.
               am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
         });
      }
      // setupUI has to run before the helper exists, because it looks up progressBar, and
      // onConnected hands the controller to progressBar.
      setupUI();
      mMediaBrowserHelper = new MediaBrowserConnection(getContext());
      // The callback is registered here, before onStart connects, so the first state and metadata
      // updates reach the listener.
      mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
      return rootView;
   }

   private void setupUI() {
      // Each ColorStateList pairs the disabled spec, a negated state_enabled, with grey and the
      // enabled spec with either the app color or light grey. The first matching spec wins.
      int[] buttonColors = new int[]{0xFF666666, AppConfig.getAppColorScheme()};
      int[][] states = new int[][]{
              new int[]{-android.R.attr.state_enabled}, // disabled
              new int[]{android.R.attr.state_enabled} // enabled
      };
      int[] colors = new int[]{
              0xFF888888, // disabled color
              0xFFEEEEEE // enabled color
      };

      progressBar = rootView.findViewById(R.id.playProgress);
      progressBar.setThumbTintList(new ColorStateList(states, colors));
      progressBar.setProgressTintList(new ColorStateList(states, colors));
      progressBar.setProgressBackgroundTintList(new ColorStateList(states, colors));
      progressBar.setProgress(0);
      // A maximum of 0 leaves the bar empty until a playing state supplies the real duration.
      progressBar.setMax(0);

      TextView tvManageDownloads = rootView.findViewById(R.id.tvManageDownloads);
      TextView tvStations = rootView.findViewById(R.id.tvStations);

      btnMenu.setColorFilter(AppConfig.getAppColorScheme());
      // btnPlayPause is an ImageSwitcher with separate play and pause children, so each child is
      // tinted on its own.
      ImageView btnPlay = btnPlayPause.findViewById(R.id.play);
      btnPlay.setImageTintList(new ColorStateList(states, buttonColors));
      ImageView btnPause = btnPlayPause.findViewById(R.id.pause);
      btnPause.setImageTintList(new ColorStateList(states, buttonColors));
      btnRewind10s.setImageTintList(new ColorStateList(states, buttonColors));
      btnForward10s.setImageTintList(new ColorStateList(states, buttonColors));
      btnPrevTrack.setImageTintList(new ColorStateList(states, buttonColors));
      btnNextTrack.setImageTintList(new ColorStateList(states, buttonColors));

      tvPlaybackSpeed.setTextColor(new ColorStateList(states, buttonColors));
      loading.setIndeterminateTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
      tvManageDownloads.setTextColor(AppConfig.getAppColorScheme());
      TextViewCompat.setCompoundDrawableTintList(tvManageDownloads,
              ColorStateList.valueOf(AppConfig.getAppColorScheme()));
      tvStations.setTextColor(AppConfig.getAppColorScheme());
      TextViewCompat.setCompoundDrawableTintList(tvStations,
              ColorStateList.valueOf(AppConfig.getAppColorScheme()));
   }

   private class MediaBrowserConnection extends MediaBrowserHelper {
      private MediaBrowserConnection(Context context) {
         super(context, AudioService.class);
      }

      @Override
      protected void onConnected(@NonNull MediaControllerCompat mediaController) {
         // The seek bar gets the controller and both time labels and keeps elapsed and total time
         // updated from it until disconnectController is called in onStop.
         mMediaController = mediaController;
         progressBar.setMediaController(mediaController, tvElapsedTime, tvDuration);
      }

      @Override
      protected void onChildrenLoaded(@NonNull String parentId, List<MediaBrowserCompat.MediaItem> children) {
         super.onChildrenLoaded(parentId, children);
         final MediaControllerCompat mediaController = getMediaController();
         if (mediaController != null) {
            for (final MediaBrowserCompat.MediaItem mediaItem : children) {
               mediaController.addQueueItem(mediaItem.getDescription());
            }
         }
      }
   }

   private void showPlaybackSpeedControllerDialog() {

      // The dialog is positioned from the speed label's top edge and from the root width minus the
      // headerHeight dimension.
      PlaybackSpeedControllerFragment playbackSpeedControllerFragment = PlaybackSpeedControllerFragment.newInstance(
              tvPlaybackSpeed.getTop(), rootView.getWidth() - getResources().getDimensionPixelSize(R.dimen.headerHeight));
      playbackSpeedControllerFragment.setPlaybackSpeedChangeListener(this);
      playbackSpeedControllerFragment.show(getParentFragmentManager(), PlaybackSpeedControllerFragment.class.getName());
   }

   @Override
   public void onStart() {
      super.onStart();
      // The network listener is added before connecting, so connectivity changes during the
      // connection are not missed.
      MFApp.addNetworkStatusListener(this);
      mMediaBrowserHelper.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
      // The seek bar drops its controller before the helper disconnects, so the bar stops polling
      // a session that is going away.
      progressBar.disconnectController();
      mMediaBrowserHelper.onStop();
      MFApp.removeNetworkStatusListener(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Unregistered in onDestroy rather than with the view, to pair with the one-time
      // registration in onViewCreated.
      if (mSettingsContentObserver != null) {
         MFApp.getContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
      }
   }


   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      try {
         // Observe the Media Volume changes
         {
            // The null check makes registration happen once per fragment instance, even if the
            // view is recreated several times.
            if (mSettingsContentObserver == null) {
               // A Handler made on the main thread makes onChange run there, so it can touch the
               // slider directly. Observing all of Settings.System with descendants means any
               // system setting change triggers a volume re-read.
               mSettingsContentObserver = new SettingsContentObserver(new Handler());
               MFApp.getContext().getContentResolver().registerContentObserver(
                       Settings.System.CONTENT_URI, true,
                       mSettingsContentObserver);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void showErrSnackBar(String msg) {
      // Posted to the root view so the snackbar is changed on the UI thread whichever thread the
      // caller uses.
      rootView.post(() -> {
         try {
            // A null message dismisses and clears the stored snackbar. A non-null message updates
            // and reshows an existing snackbar, or builds a new indefinite maroon one with white
            // text.
            if (null == msg) {
               if (null != snackbar) {
                  snackbar.dismiss();
                  snackbar = null;
               }
            } else {
               if (null == snackbar) {
                  snackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_INDEFINITE);// -2 for infinite.
                  View snackbarView = snackbar.getView();
                  snackbarView.setBackgroundColor(getResources().getColor(com.calvabex.mflib_common.R.color.maroon, rootView.getContext().getTheme()));// Changing background color
                  TextView tv = snackbarView.findViewById(com.calvabex.mflib_common.R.id.snackbar_text);
                  tv.setTextColor(getResources().getColor(android.R.color.white, rootView.getContext().getTheme()));
               } else {
                  snackbar.setText(msg);
               }
               snackbar.show();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      });
   }

   private void updateUIControls() {
      // Seeking is allowed while offline only when the current item can play offline, and never on
      // a live stream (the live label shows).
      rootView.post(() -> {
         // Posted so the enabled state is applied on the UI thread after a network callback. It
         // reads the live label's visibility, which enablePlayerControls sets from metadata.
         progressBar.setEnabled(tvLiveLabel.getVisibility() != View.VISIBLE
                 && (isOnline || AudioPlayerViewModel.getInstance().canPlayOffline()));
      });
   }

   private class MediaBrowserListener extends MediaControllerCompat.Callback {
      @Override
      public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
         // A null state counts as not playing, which resets the icon to play.
         boolean playing = playbackState != null
                 && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
         if (playing != mIsPlaying) {
            mIsPlaying = playing;
            btnPlayPause.setImageResource(mIsPlaying ? R.drawable.ic_pause_circle_outline : R.drawable.ic_play_circle_outline);
         }

         if (null != playbackState) {
            // The error icon shows only in STATE_ERROR and is hidden for every other state.
            rootView.findViewById(R.id.ivError).setVisibility(playbackState.getState() == PlaybackStateCompat.STATE_ERROR ? View.VISIBLE : View.GONE);
            switch (playbackState.getState()) {
               case PlaybackStateCompat.STATE_NONE:
               case PlaybackStateCompat.STATE_PAUSED:
               case PlaybackStateCompat.STATE_STOPPED: {
                  btnPlayPause.setVisibility(View.VISIBLE);
                  loading.setVisibility(View.GONE);
               }
               break;
               // Buffering and connecting swap the button for the spinner. INVISIBLE keeps the
               // button's space, so the layout does not shift.
               case PlaybackStateCompat.STATE_BUFFERING:
               case PlaybackStateCompat.STATE_CONNECTING: {
                  btnPlayPause.setVisibility(View.INVISIBLE);
                  loading.setVisibility(View.VISIBLE);
               }
               break;
               case PlaybackStateCompat.STATE_PLAYING: {
                  btnPlayPause.setVisibility(View.VISIBLE);
                  loading.setVisibility(View.GONE);
                  // The duration comes from the state extras under METADATA_KEY_DURATION, in
                  // milliseconds, cast to int. For example, 185000 sets the bar's max to 185000. A
                  // missing key reads as 0. This is skipped while the bar is hidden or no
                  // controller is connected.
                  if (null != mMediaController &&
                          progressBar.getVisibility() == View.VISIBLE) {
                     Bundle stateExtras = mMediaController.getPlaybackState().getExtras();
                     if (null != stateExtras) {
                        int duration = (int) stateExtras.getLong(MediaMetadata.METADATA_KEY_DURATION);// in milliseconds.
                        progressBar.setMax(duration);
                        Utils.setTextViewTime(tvDuration, duration);
                     }
                  }
               }
               break;
               case PlaybackStateCompat.STATE_ERROR: {
                  btnPlayPause.setVisibility(View.VISIBLE);
                  loading.setVisibility(View.GONE);
                  // In the error state the offline snackbar appears only if MFApp reports no
                  // connection.
                  if (!MFApp.isOnline())
                     snackbar = UIUtils.showSnackbarWithDismissAction(rootView,
                             getString(R.string.errOffline));
               }
               break;
            }
         }
      }

      @Override
      public void onMetadataChanged(MediaMetadataCompat metadata) {
         Log.d("TEST", "MediaBrowserListener::onMetadataChanged()");
         if (metadata == null) {
            return;
         }

         // The title is overwritten only when non-empty, so the previous title stays otherwise.
         // The subtitle and album views are hidden when their values are empty.
         CharSequence title = metadata.getDescription().getTitle();
         if (!TextUtils.isEmpty(title)) {
            tvPodcastName.setText(title);
         }

         String subTitle = metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
         if (!TextUtils.isEmpty(subTitle)) {
            tvEpisodeName.setVisibility(View.VISIBLE);
            // The view is selected because a TextView with marquee ellipsizing scrolls only while
            // selected.
            tvEpisodeName.setSelected(true);
            tvEpisodeName.setText(subTitle);
         } else {
            tvEpisodeName.setVisibility(View.GONE);
         }

         String sectionName = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
         if (!TextUtils.isEmpty(sectionName)) {
            tvSectionName.setVisibility(View.VISIBLE);
            tvSectionName.setText(sectionName);
         } else {
            tvSectionName.setVisibility(View.GONE);
         }

         String liveValue = metadata.getString("IS_LIVE");
         // A missing or empty IS_LIVE value, or "true", counts as live and disables the on-demand
         // controls. Only a non-empty value other than "true", such as "false", enables them.
         boolean isLive = TextUtils.isEmpty(liveValue) || liveValue.equals("true");
         enablePlayerControls(!isLive);

         String iconUri = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
         // Without album art, the icon of the current media's section is used. With no section, an
         // empty string is loaded.
         if (TextUtils.isEmpty(iconUri)) {
            SectionHandler.NewsSection section = SectionHandler.getSection(AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());
            if (section == null) {
               iconUri = "";
            } else {
               iconUri = section.mIconUrl;
            }
         }

         Drawable loadingPlaceholder = null;
         try {
            // The splash image is both the placeholder while loading and the error image if the
            // load fails.
            loadingPlaceholder = ContextCompat.getDrawable(ivSectionImage.getContext(), R.drawable.splash_screen_image);
            // Using the application context ties the Glide request to the app rather than to this
            // fragment's lifecycle.
            Glide.with(MFApp.getContext())
                    .load(iconUri)
                    .error(loadingPlaceholder)
                    .fitCenter()
                    .placeholder(loadingPlaceholder)
                    .into(ivSectionImage);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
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

   private void enablePlayerControls(boolean enabled) {
      // Live mode hides the menu, shows the live label and makes the time labels INVISIBLE, which
      // keeps their layout space. Speed, seek and skip controls are then disabled together.
      if (enabled) {
         btnMenu.setVisibility(View.VISIBLE);
         tvLiveLabel.setVisibility(View.GONE);
         tvElapsedTime.setVisibility(View.VISIBLE);
         tvDuration.setVisibility(View.VISIBLE);
      } else {
         btnMenu.setVisibility(View.GONE);
         tvLiveLabel.setVisibility(View.VISIBLE);
         tvElapsedTime.setVisibility(View.INVISIBLE);
         tvDuration.setVisibility(View.INVISIBLE);
      }

      tvPlaybackSpeed.setEnabled(enabled);
      btnPrevTrack.setEnabled(enabled);
      btnRewind10s.setEnabled(enabled);
      btnNextTrack.setEnabled(enabled);
      btnForward10s.setEnabled(enabled);
      progressBar.setEnabled(enabled);

      // When enabled, previous and next are refined by comparing the now-playing URL with the
      // media ids of the first and last queue items. With queue [a,b,c] and a playing, previous is
      // off and next is on. A one-item queue turns both off, and so does a null or empty queue. A
      // null media id leaves that button enabled.
      if (enabled && mMediaController != null) {
         try {
            String nowPlayingAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
            List<MediaSessionCompat.QueueItem> sessionQueue = mMediaController.getQueue();
            boolean enablePrevious = false;
            boolean enableNext = false;
            if (sessionQueue != null && sessionQueue.size() > 0) {
               // Check the audio content Uri against the first and last items in the list of the queue.
               String firstItemUrl = sessionQueue.get(0).getDescription().getMediaId();
               enablePrevious = firstItemUrl == null || !firstItemUrl.equals(nowPlayingAudioUrl);

               String lastItemUrl = sessionQueue.get(sessionQueue.size() - 1).getDescription().getMediaId();
               enableNext = lastItemUrl == null || !lastItemUrl.equals(nowPlayingAudioUrl);
            }
            btnPrevTrack.setEnabled(enablePrevious);
            btnNextTrack.setEnabled(enableNext);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   @Override
   public void onNetworkConnected() {
      Log.d(TAG, "onNetworkConnected()");
      // The flag is set first so updateUIControls sees it. showErrSnackBar(null) then dismisses
      // the offline snackbar stored at disconnect.
      isOnline = true;
      updateUIControls();
      showErrSnackBar(null);
   }

   @Override
   public void onNetworkDisconnected() {
      Log.d(TAG, "onNetworkDisconnected()");
      isOnline = false;
      updateUIControls();
      // The offline snackbar is stored so the next connect callback can dismiss it.
      snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
   }

   @Override
   public void onPlaybackSpeedChanged(float speed) {
      // The new rate goes to the session and the label only when the helper exists; the stored
      // preference is not written here.
      if (mMediaBrowserHelper != null) {
         mMediaBrowserHelper.getTransportControls().setPlaybackSpeed(speed);
         tvPlaybackSpeed.setText(getPlaybackSpeedString(speed));
      }
   }

   private String getPlaybackSpeedString(float speed) {
      // Two decimals by default, trimmed for exact values. For example, 1.25 gives "1.25x", 1.0
      // gives "1x", 2.0 gives "2x" and 1.5 gives "1.5x". The comparisons are exact, so 0.5 and 1.5
      // match because they are represented exactly as floats.
      String formattedPlaybackSpeed = String.format(Locale.US, "%.2fx", speed);
      if (speed == 1.0f || speed == 2.0f) {
         formattedPlaybackSpeed = String.format(Locale.US, "%.0fx", speed);
      } else if (speed == 0.5 || speed == 1.5) {
         formattedPlaybackSpeed = String.format(Locale.US, "%.1fx", speed);
      }
      return formattedPlaybackSpeed;
   }

   // Receiver to listen changes to volume buttons.
   public class SettingsContentObserver extends ContentObserver {

      /**
       * The handler passed in decides which thread onChange runs on; here it is the main-thread
       * handler from onViewCreated.
       */
      SettingsContentObserver(Handler handler) {
         super(handler);
      }

      @Override
      public boolean deliverSelfNotifications() {
         return super.deliverSelfNotifications();
      }

      @Override
      public void onChange(boolean selfChange) {
         // Re-reads the current music volume on every settings change and moves the slider to
         // match. That move also fires the slider's listener, which sets the same value again.
         super.onChange(selfChange);
         if (null != volumeLevelBar) {
            AudioManager am = (AudioManager) volumeLevelBar.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (null != am) {
               volumeLevelBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
         }
      }
   }
}
