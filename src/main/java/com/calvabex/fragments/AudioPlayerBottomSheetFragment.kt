/*
 * Hosts an audio player in a bottom sheet, with a collapsed mini player bar and an expanded full
 * player, both bound to a media session that AudioService serves through a MediaBrowserHelper
 * subclass. Taps on either player become transport-control calls such as play, pause, rewind,
 * fast-forward, skip and speed. The service reports back through MediaBrowserListener callbacks
 * and through the AudioPlayerViewModel observable, and both paths end in updatePlayerUI or the
 * full-player view updates. Subscription checks go to SubscriptionManager, and their result comes
 * back through update(). The browser connection is created in onAttach or onStart and released in
 * onDetach, network listening runs from onStart to onStop, and sheet dragging stays off until the
 * service first reports a playing state.
 */
package com.calvabex.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.calvabex.activity.SectionFrontActivity
import com.calvabex.analytics.FBAnalytics
import com.calvabex.audio.AudioPlayerViewModel
import com.calvabex.audio.AudioService
import com.calvabex.audio.MediaBrowserHelper
import com.calvabex.audiodownloads.AudioDownloadsModel
import com.calvabex.database.AudioDownloadsTable
import com.calvabex.database.ContentTable
import com.calvabex.loginmanager.SubscriptionManager
import com.calvabex.mflib_common.R
import com.calvabex.stations.StationsModel
import com.calvabex.ui.MediaSeekBar
import com.calvabex.ui.UIUtils
import com.calvabex.utils.AppConfig
import com.calvabex.utils.MFApp
import com.calvabex.utils.SectionHandler
import com.calvabex.utils.UserPrefs
import com.calvabex.utils.Utils

import java.util.Locale
import java.util.Observable
import java.util.Observer

/**
 * Acts as a java.util.Observer of both AudioPlayerViewModel and SubscriptionManager, as a
 * network-status listener registered with MFApp, and as the callback target of the playback speed
 * dialog it opens, so the same instance receives results from all of them.
 */
class AudioPlayerBottomSheetFragment : Fragment(), Observer, MFApp.NetworkStatusListener,
    PlaybackSpeedControllerFragment.OnPlaybackSpeedChangeListener {

    /**
     * Connection to the audio service. It is null until onAttach or onStart creates it, and again
     * after onDetach stops and drops it, so transport calls made through it can find nothing to
     * talk to during those windows.
     */
    private var mMediaBrowserHelper: MediaBrowserHelper? = null
    /**
     * Set in MediaBrowserConnection.onConnected. enablePlayerControls reads its queue to find the
     * first and last tracks, and the PLAYING branch reads its playback-state extras to get the
     * track duration.
     */
    private var mMediaController: MediaControllerCompat? = null
    /**
     * The inflated layout. Besides holding every child view, it is the view that updatePlayerUI,
     * updateUIControls and showErrSnackBar post Runnables to so that view work runs on the main
     * thread.
     */
    var rootView: View? = null


    /**
     * Mirrors the STREAM_MUSIC volume. User drags write to the system volume, and
     * SettingsContentObserver moves the bar when the volume changes elsewhere.
     */
    private var volumeLevelBar: SeekBar? = null
    /**
     * Installed each time the sheet settles EXPANDED and disabled and removed when it settles
     * COLLAPSED, so while the full player is open a back press collapses the sheet instead of
     * reaching the activity.
     */
    private var onBackPressedCallback: OnBackPressedCallback? = null

    /**
     * Reads the tracked bottomSheetState, which the sheet callback updates only on EXPANDED and
     * COLLAPSED, so during a drag or settle this reports the last settled state.
     */
    val isExpanded: Boolean
        get() = bottomSheetState == BottomSheetBehavior.STATE_EXPANDED

    /**
     * Animates the sheet open; the sheet callback then records the state and installs the back
     * handler. Unlike the mini player's click handler, this does not consult canExpand, and it
     * does nothing before onCreateView has created the behavior.
     */
    fun expand() {
        if (miniAudioPlayerSheetBehavior != null && miniAudioPlayerSheetBehavior != null) {
            miniAudioPlayerSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    /**
     * Used by the back handler, the minimize button and the Go To Section menu item; the sheet
     * callback then re-shows the activity header and removes the back handler.
     */
    fun collapse() {
        if (miniAudioPlayerSheetBehavior != null && miniAudioPlayerSheetBehavior != null) miniAudioPlayerSheetBehavior!!.setState(
            BottomSheetBehavior.STATE_COLLAPSED
        )
    }

    /**
     * Asks the service to play mediaId. The extras bundle stays null unless noPreroll is true, in
     * which case it carries "NoPreroll" = true for the service to read. When no connection exists
     * the request is only logged and dropped, not queued for later, and any exception from the
     * transport call is printed and swallowed.
     */
    fun playAudio(mediaId: String, noPreroll: Boolean) {
        if (mMediaBrowserHelper != null) {
            var extras: Bundle? = null
            if (noPreroll) {
                // Capacity 1 because exactly one key is stored.
                extras = Bundle(1)
                extras.putBoolean("NoPreroll", true)
            }
            try {
                if (mMediaBrowserHelper != null) {
                    // transportControls may be null before the browser has connected, so the call
                    // goes through a safe call and then silently does nothing.
                    val controller = mMediaBrowserHelper!!.transportControls
                    controller?.playFromMediaId(mediaId, extras)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.d("TEST", "MiniAudioPlayerFragment::playAudio()-mMediaBrowserHelper is NULL")
        }
    }

    /**
     * Play/pause logic for the mini player. While playing it pauses. Otherwise an advertisement
     * resumes unconditionally, and content resumes if it is downloaded or the device is online
     * with a validated subscription. If online but not yet validated, it only starts a
     * subscription check and returns without playing. Offline and not downloaded, nothing happens
     * at all.
     */
    fun togglePlayPause() {
        if (mMediaBrowserHelper != null) {
            if (AudioPlayerViewModel.getInstance().isPlaying) {
                if (mMediaBrowserHelper != null) {
                    val controller = mMediaBrowserHelper!!.transportControls
                    controller?.pause()
                }
            } else {
                //play
                if (AudioPlayerViewModel.getInstance().isCurrentMediaAdvt) {
                    if (mMediaBrowserHelper != null) {
                        val controller = mMediaBrowserHelper!!.transportControls
                        controller?.play()
                    }
                } else {
                    val currentAudioUrl = AudioPlayerViewModel.getInstance().nowPlayingAudioUrl
                    // Example: offline with the current URL downloaded plays at once; online with
                    // isSubscriptionValidated false skips this branch and falls to the validation
                    // branch below; offline and not downloaded matches neither branch.
                    if (AudioDownloadsModel.getInstance().isDownloaded(currentAudioUrl) ||
                        (MFApp.isOnline() && AudioPlayerViewModel.getInstance()
                            .isSubscriptionValidated)
                    ) {
                        //now playing media either downloaded or
                        // (user subscription is validated & currently in online mode)
                        if (mMediaBrowserHelper != null) {
                            val controller = mMediaBrowserHelper!!.transportControls
                            controller?.play()
                        }
                    } else if (MFApp.isOnline()) {
                        // The section id of the current media selects which object the
                        // subscription is validated against.
                        val sectionId = AudioPlayerViewModel.getInstance().currentMediaSectionId
                        // Validate the subscription before playback; the result arrives in update()
                        val sectionInfo = SectionHandler.getSection(sectionId)
                        val subsManagers = SubscriptionManager.getInstance()
                        // Removing before adding leaves this fragment registered exactly once, so
                        // the validation result reaches update() a single time even after repeated
                        // taps. onDestroy removes it again.
                        subsManagers.deleteObserver(this)
                        SubscriptionManager.getInstance().addObserver(
                            this
                        )
                        // section type 14: validate against the section itself
                        if (sectionInfo != null &&
                            sectionInfo.mSectionType == 14
                        ) {
                            // On a successful result, update() only marks the view model as
                            // validated; playback itself waits for the next tap on play.
                            SubscriptionManager.getInstance().validateSubscription(
                                activity,
                                sectionInfo
                            )
                        } else {
                            //validate subscription
                            val storyImgContent =
                                ContentTable.getInstance().findStoryContentByUrl(
                                    currentAudioUrl,
                                    sectionId
                                )
                            // For other section types the check uses the story content stored for
                            // the current audio URL within that section, looked up from
                            // ContentTable.
                            SubscriptionManager.getInstance().validateSubscription(
                                activity,
                                storyImgContent
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes any earlier callback before creating a new one, so reaching EXPANDED repeatedly
     * never stacks several back handlers. Registering it with the fragment as lifecycle owner
     * makes the dispatcher honour it only while the fragment is started and drop it when the
     * fragment is destroyed.
     */
    private fun addOnBackPressedCallback() {
        val activity = activity
        if (activity != null) {
            onBackPressedCallback?.remove()
            onBackPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    collapse()
                }
            }
            activity.onBackPressedDispatcher
                .addCallback(this@AudioPlayerBottomSheetFragment, onBackPressedCallback!!)
        }
    }

    /**
     * Inflates the sheet, configures its BottomSheetBehavior and state callback, binds the mini
     * and full player views through miniAudioPlayer and fullAudioPlayer, and only then subscribes
     * to the view model and SubscriptionManager, so every view updatePlayerUI touches already
     * exists when the first update() arrives.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_audio_player_bottom_sheet, container, false)
        miniAudioPlayerView = rootView!!.findViewById(R.id.miniAudioPlayerLayout)
        playerBottomSheet = rootView!!.findViewById(R.id.bottomSheet3)
        // The sheet starts collapsed, and SAVE_ALL keeps its behavior state across recreation.
        // Dragging stays off until canExpand is set by the first PLAYING state.
        miniAudioPlayerSheetBehavior = BottomSheetBehavior.from(playerBottomSheet!!)
        if (miniAudioPlayerSheetBehavior != null) {
            miniAudioPlayerSheetBehavior!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
        if (miniAudioPlayerSheetBehavior != null) {
            miniAudioPlayerSheetBehavior!!.setSaveFlags(BottomSheetBehavior.SAVE_ALL)
        }
        if (miniAudioPlayerSheetBehavior != null) {
            miniAudioPlayerSheetBehavior!!.setDraggable(canExpand)
        }
        if (miniAudioPlayerSheetBehavior != null) {
            // The callback keeps bottomSheetState in step with the sheet, installs or removes the
            // back handler, toggles the activity header, and crossfades the mini player bar while
            // the sheet moves.
            miniAudioPlayerSheetBehavior!!.addBottomSheetCallback(object :
                BottomSheetBehavior.BottomSheetCallback() {

                private var canMinimize = false

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        if (bottomSheetState != BottomSheetBehavior.STATE_COLLAPSED) {
                            if (bottomSheetState == BottomSheetBehavior.STATE_EXPANDED && canMinimize) {
                                if (miniAudioPlayerView != null && miniAudioPlayerView!!.visibility == View.GONE) {
                                }
                            }
                        }
                    }
                    // Only EXPANDED and COLLAPSED are recorded; DRAGGING, SETTLING and any other
                    // state leave bottomSheetState at its last settled value.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetState = newState
                        addOnBackPressedCallback()
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetState = newState
                        // The host must be a SectionFrontActivity: the cast throws for any other
                        // activity type, and the !! throws if the fragment is no longer attached
                        // when the sheet settles.
                        val sectionFrontActivity = activity as SectionFrontActivity?
                        sectionFrontActivity!!.showHeader(false)
                        // Disabling and removing the callback hands back presses to the activity
                        // again once the full player is closed.
                        if (onBackPressedCallback != null) {
                            if (onBackPressedCallback != null) {
                                onBackPressedCallback!!.isEnabled = false
                            }
                            if (onBackPressedCallback != null) {
                                onBackPressedCallback!!.remove()
                            }
                        }
                    }
                }

                // slideOffset runs from 0 when collapsed to 1 when expanded. Example: with a 120
                // px tall mini bar at offset 0.25, its alpha becomes 0.75 and it moves up by 30
                // px, and at offset 1 it is fully transparent and shifted up by its whole height.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    if (miniAudioPlayerView != null) {
                        if (miniAudioPlayerView != null) {
                            miniAudioPlayerView!!.alpha = 1 - slideOffset
                        }
                        if (miniAudioPlayerView != null) {
                            miniAudioPlayerView!!.translationY =
                                -miniAudioPlayerView!!.height * slideOffset
                        }
                    }
                    // Past halfway the header hides and the minimize button appears; below halfway
                    // the reverse. At exactly 0.5 neither branch runs, so whichever side was
                    // applied last stays.
                    if (slideOffset > 0.5) {
                        val sectionFrontActivity = activity as SectionFrontActivity?
                        sectionFrontActivity!!.hideHeader(true)
                        if (ivMinimize != null) {
                            ivMinimize!!.visibility = View.VISIBLE
                        }
                    } else if (slideOffset < 0.5) {
                        if (ivMinimize != null) {
                            ivMinimize!!.visibility = View.INVISIBLE
                        }
                        val sectionFrontActivity = activity as SectionFrontActivity?
                        sectionFrontActivity!!.showHeader(true)
                    }
                }
            })
        }
        // Both binders read views from rootView, so they must run after inflation; fullAudioPlayer
        // also runs setupUI, which tints the controls it has just found.
        miniAudioPlayer()
        fullAudioPlayer()
        // These registrations are paired with the deleteObserver calls in onDestroy, not with the
        // view's lifetime.
        AudioPlayerViewModel.getInstance().addObserver(this)
        SubscriptionManager.getInstance().addObserver(this)
        return rootView
    }

    // ******************************************* MiniAudioPlayer START */
    private var mIsPlaying = false
    /**
     * Drives the whole sheet, holding both the mini and the full player; expand, collapse, drag
     * enabling and the state callback all go through it.
     */
    private var miniAudioPlayerSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Faded and shifted by onSlide while the sheet moves; tapping it expands the sheet once
     * allowed.
     */
    private var miniAudioPlayerView: View? = null
    /**
     * The ad label and the close button show only while the metadata flags an advertisement;
     * updatePlayerUI swaps them with the podcast and segment names.
     */
    private var tvAdLabelMiniPlayer: AppCompatTextView? = null
    private var playerBottomSheet: View? = null
    /**
     * Its click stops playback and sends the "close-ad" custom action to the service.
     */
    private var btnCloseAdMiniPlayer: AppCompatImageView? = null
    private var ivSectionIconMiniPlayer: AppCompatImageView? = null
    /**
     * Holds the play and pause image views; MediaBrowserListener switches its image when the
     * playing state flips and tints it white during ads.
     */
    private var btnPlayPauseMiniPlayer: ImageSwitcher? = null
    private var tvPodcastNameMiniPlayer: AppCompatTextView? = null
    private var tvSegmentNameMiniPlayer: AppCompatTextView? = null
    private var tvSectionNameMiniPlayer: AppCompatTextView? = null
    /**
     * Replaces the mini play button while the session is buffering or connecting.
     */
    private var loadingMiniPlayer: ProgressBar? = null
    /**
     * Binds the mini player views, wires its clicks and applies the app colour. The play/pause
     * switcher must exist in the layout, since its children are tinted through !!.
     */
    private fun miniAudioPlayer() {
        tvAdLabelMiniPlayer = rootView!!.findViewById(R.id.tvAdLabelMiniPlayer)
        btnCloseAdMiniPlayer = rootView!!.findViewById(R.id.ivCloseAdMiniPlayer)
        if (btnCloseAdMiniPlayer != null) {
            // Stop is sent before the "close-ad" custom action, so playback is halted first and
            // the service then handles closing the ad.
            btnCloseAdMiniPlayer!!.setOnClickListener(View.OnClickListener {
                mMediaBrowserHelper!!.transportControls.stop()
                if (mMediaBrowserHelper != null) {
                    val controller = mMediaBrowserHelper!!.transportControls
                    controller?.sendCustomAction("close-ad", null)
                }
            })
        }
        ivSectionIconMiniPlayer = rootView!!.findViewById(R.id.ivSectionIconMiniPlayer)
        btnPlayPauseMiniPlayer = rootView!!.findViewById(R.id.btnPlayPauseMiniPlayer)
        if (btnPlayPauseMiniPlayer != null) {
            btnPlayPauseMiniPlayer!!.setOnClickListener(View.OnClickListener { // Video Player is playing in strip at Header bar. Pause Video Playback
                // A video playing in the header strip is paused first so the audio and the video
                // do not play at the same time, then the ordinary play/pause logic runs.
                if (activity is SectionFrontActivity) {
                    val sectionFrontActivity = activity as SectionFrontActivity?
                    if (sectionFrontActivity != null) {
                        if (sectionFrontActivity.videoPlayerStripFragment != null) {
                            sectionFrontActivity.videoPlayerStripFragment!!.pauseVideo()
                        }
                    }
                }
                togglePlayPause()
            })
        }
        tvPodcastNameMiniPlayer = rootView!!.findViewById(R.id.tvPodcastNameMiniPlayer)
        tvSegmentNameMiniPlayer = rootView!!.findViewById(R.id.tvSegmentNameMiniPlayer)
        // Selecting the text views lets a marquee ellipsize, if the layout sets one, scroll long
        // names without needing focus.
        tvPodcastNameMiniPlayer?.setSelected(true)
        tvSegmentNameMiniPlayer?.setSelected(true)
        tvSectionNameMiniPlayer = rootView!!.findViewById(R.id.tvSectionNameMiniPlayer)
        loadingMiniPlayer = rootView!!.findViewById(R.id.progressMiniPlayer)
        if (miniAudioPlayerView != null) {
            miniAudioPlayerView!!.setOnClickListener(View.OnClickListener {
                // if the current audio is an advt or subscription is not validated self return
                // without doing anything
                if (AudioPlayerViewModel.getInstance().isCurrentMediaAdvt) return@OnClickListener
                if (!AudioPlayerViewModel.getInstance().isSubscriptionValidated) {
                    return@OnClickListener
                }
                // canExpand stays false until the service first reports PLAYING, so taps on the
                // bar before any track has played never open the empty full player.
                if (canExpand) {
                    if (miniAudioPlayerSheetBehavior != null) {
                        miniAudioPlayerSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
                    }
                }
            })
        }
        //set colors
        rootView!!.findViewById<ImageView>(R.id.ivErrorMiniPlayer)
            .setColorFilter(AppConfig.getAppColorScheme())
        // Tints both images inside the switcher with the app colour; MediaBrowserListener later
        // re-tints them white for ads and back to this colour for content.
        btnPlayPauseMiniPlayer!!.findViewById<ImageView>(R.id.playMiniPlayer)
            .setColorFilter(AppConfig.getAppColorScheme())
        btnPlayPauseMiniPlayer!!.findViewById<ImageView>(R.id.pauseMiniPlayer)
            .setColorFilter(AppConfig.getAppColorScheme())
        // The spinner follows the same app colour as the buttons.
        loadingMiniPlayer?.indeterminateTintList =
            ColorStateList.valueOf(AppConfig.getAppColorScheme())
        tvSectionNameMiniPlayer?.setTextColor(
            (resources.getColor(
                R.color.miniAudioPlayerSectionNameColor,
                context?.theme
            ))
        )
    }

    // ******************************************* MiniAudioPlayer END */
    // *******************************************FullAudioPlayer START
    private var tvLiveLabel: TextView? = null
    private var tvPodcastName: TextView? = null
    private var tvEpisodeName: TextView? = null
    private var tvSectionName: TextView? = null
    private var ivSectionImage: ImageView? = null
    /**
     * A MediaSeekBar that gets the media controller and the two time text views in onConnected and
     * is disconnected from it in onStop; its max is set from the duration extra on PLAYING.
     */
    private var progressBar: MediaSeekBar? = null
    private var tvElapsedTime: TextView? = null
    private var tvDuration: TextView? = null
    private var loading: ProgressBar? = null
    private var btnPlayPause: ImageSwitcher? = null
    private var btnRewind10s: ImageView? = null
    private var btnForward10s: ImageView? = null
    private var btnNextTrack: ImageView? = null
    private var btnPrevTrack: ImageView? = null
    /**
     * Shows the current speed label and opens the speed dialog when tapped; enablePlayerControls
     * disables it for live streams.
     */
    private var tvPlaybackSpeed: TextView? = null
    private var btnMenu: ImageView? = null
    /**
     * Visible only while the sheet is more than halfway open, as set by onSlide; tapping it
     * collapses the sheet.
     */
    private var ivMinimize: AppCompatImageView? = null
    /**
     * Binds the full player views, wires every control, sets up the volume bar and finishes with
     * setupUI for colours. Click handlers read the view model at tap time, not at binding time.
     */
    private fun fullAudioPlayer() {
        ivSectionImage = rootView!!.findViewById(R.id.ivSectionImage)
        tvPodcastName = rootView!!.findViewById(R.id.tvPodcastName)
        tvEpisodeName = rootView!!.findViewById(R.id.tvEpisodeName)
        tvSectionName = rootView!!.findViewById(R.id.tvSectionName)
        tvElapsedTime = rootView!!.findViewById(R.id.tvElapsedTime)
        tvDuration = rootView!!.findViewById(R.id.tvDuration)
        tvLiveLabel = rootView!!.findViewById(R.id.tvLiveLabel)
        loading = rootView!!.findViewById(R.id.loading)
        tvPlaybackSpeed = rootView!!.findViewById(R.id.tvPlaybackSpeed)
        if (tvPlaybackSpeed != null) {
            tvPlaybackSpeed!!.setOnClickListener { showPlaybackSpeedControllerDialog() }
        }
        // The stored speed, defaulting to 1.0, only sets the label here; the service receives a
        // new speed through onPlaybackSpeedChanged.
        val currentPlaybackSpeed = UserPrefs.getAudioPlaybackSpeed(1.0f)
        if (tvPlaybackSpeed != null) {
            tvPlaybackSpeed!!.text = getPlaybackSpeedString(currentPlaybackSpeed)
        }
        btnMenu = rootView!!.findViewById(R.id.ivMenu)
        if (btnMenu != null) {
            // The menu is rebuilt on every tap: item 1, "Remove Download", appears only when the
            // now-playing URL is downloaded, and item 2, "Go To Section", is always added.
            btnMenu!!.setOnClickListener { v: View ->
                val audioUrl = AudioPlayerViewModel.getInstance().nowPlayingAudioUrl
                val isDownloaded = AudioDownloadsModel.getInstance().isDownloaded(audioUrl)
                val popup = PopupMenu(v.context, v)
                if (isDownloaded) {
                    popup.menu.add(0, 1, 0, "Remove Download")
                }
                popup.menu.add(
                    0, 2, 1,
                    "Go To Section"
                )
                popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                    if (menuItem.itemId == 1) {
                        // The analytics event is logged only when both the download record and its
                        // section resolve, but the deletion below runs either way.
                        val downloadInfo: AudioDownloadsTable.AudioDownloadItem? =
                            AudioDownloadsModel.getInstance().getDownloadInfo(
                                AudioPlayerViewModel.getInstance().nowPlayingAudioUrl
                            )
                        if (downloadInfo != null) {
                            val section = SectionHandler.getSection(downloadInfo.sectionId)
                            if (section != null) {
                                val deleteDownloadEvent = FBAnalytics.EventBuilder()
                                deleteDownloadEvent.setEventName("AudioAction")
                                deleteDownloadEvent
                                    .add(
                                        FBAnalytics.Param.CONTENT_URL,
                                        downloadInfo.audioUrl
                                    )
                                    .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                                    .add(FBAnalytics.Param.VIDEO_TITLE, downloadInfo.title)
                                    .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, downloadInfo.audioUrl)
                                    .add("method", "Delete Download")
                                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                                    .add(
                                        FBAnalytics.Param.PLATFORM,
                                        MFApp.getContext().resources.getString(R.string.platform)
                                    )
                                FBAnalytics.logEvent(deleteDownloadEvent.build())
                            }
                        }
                        // The now-playing URL is read again at selection time rather than reused
                        // from when the menu opened, so the item deleted is the one playing at
                        // that moment.
                        val audioUrl = AudioPlayerViewModel.getInstance().nowPlayingAudioUrl
                        AudioDownloadsModel.getInstance().deleteDownloadItem(audioUrl)
                    } else if (menuItem.itemId == 2) {
                        // Makes the current media's section the current one in SectionHandler and
                        // collapses the sheet so that section's content is visible.
                        val sectionId = AudioPlayerViewModel.getInstance().currentMediaSectionId
                        SectionHandler.setCurrentSection(sectionId)
                        if (activity != null) {
                            collapse()
                        }
                    }
                    // Returning true marks the menu click as handled.
                    true
                }
                popup.show()
            }
        }
        ivMinimize = rootView!!.findViewById(R.id.ivMinimize)
        if (ivMinimize != null) {
            ivMinimize!!.setOnClickListener { collapse() }
        }

        //play buttons
        btnPlayPause = rootView!!.findViewById(R.id.btnPlayPause)
        // Differs from togglePlayPause: it checks no subscription, plays whenever the media is
        // downloaded or the device is online, and does not pause the header video strip.
        if (btnPlayPause != null) {
            btnPlayPause!!.setOnClickListener {
                if (mMediaBrowserHelper != null) {
                    if (AudioPlayerViewModel.getInstance().isPlaying) {
                        if (mMediaBrowserHelper != null) {
                            val controller = mMediaBrowserHelper!!.transportControls
                            controller?.pause()
                        }
                    } else {
                        if (AudioPlayerViewModel.getInstance().isCurrentMediaAdvt) {
                            if (mMediaBrowserHelper != null) {
                                val controller = mMediaBrowserHelper!!.transportControls
                                controller?.play()
                            }
                        } else {
                            val currentAudioUrl =
                                AudioPlayerViewModel.getInstance().nowPlayingAudioUrl
                            if (AudioDownloadsModel.getInstance().isDownloaded(currentAudioUrl) ||
                                MFApp.isOnline()
                            ) {
                                if (mMediaBrowserHelper != null) {
                                    val controller = mMediaBrowserHelper!!.transportControls
                                    controller?.play()
                                }
                            }
                        }
                    }
                }
            }
        }
        btnRewind10s = rootView!!.findViewById(R.id.ivRewind10s)
        if (btnRewind10s != null) {
            btnRewind10s!!.setOnClickListener {
                // Seeking and skipping are blocked only when the device is offline, by the
                // isOnline field kept by the network callbacks, and the current media cannot play
                // offline; the offline snackbar is kept in the snackbar field for later dismissal.
                if (!AudioPlayerViewModel.getInstance().canPlayOffline() && !isOnline) {
                    snackbar = UIUtils.showSnackbarWithDismissAction(
                        rootView!!,
                        getString(R.string.errOffline)
                    )
                } else {
                    if (mMediaBrowserHelper != null) {
                        val controller = mMediaBrowserHelper!!.transportControls
                        controller?.rewind()
                    }
                }
            }
        }
        btnForward10s = rootView!!.findViewById(R.id.ivForward10s)
        if (btnForward10s != null) {
            btnForward10s!!.setOnClickListener {
                if (!AudioPlayerViewModel.getInstance().canPlayOffline() && !isOnline) {
                    snackbar = UIUtils.showSnackbarWithDismissAction(
                        rootView!!,
                        getString(R.string.errOffline)
                    )
                } else {
                    if (mMediaBrowserHelper != null) {
                        Log.d(
                            javaClass.name,
                            "MiniAudioPlayerFragment::playAudio()-mMediaBrowserHelper is NOT NULL`"
                        )
                        if (mMediaBrowserHelper != null) {
                            val controller = mMediaBrowserHelper!!.transportControls
                            controller?.fastForward()
                        }
                    } else {
                        Log.d(
                            javaClass.name,
                            "MiniAudioPlayerFragment::playAudio()-mMediaBrowserHelper is NULL"
                        )
                    }
                }
            }
        }
        btnPrevTrack = rootView!!.findViewById(R.id.ivPreviousTrack)
        if (btnPrevTrack != null) {
            btnPrevTrack!!.setOnClickListener {
                if (!AudioPlayerViewModel.getInstance().canPlayOffline() && !isOnline) {
                    snackbar = UIUtils.showSnackbarWithDismissAction(
                        rootView!!,
                        getString(R.string.errOffline)
                    )
                } else {
                    mMediaBrowserHelper!!.transportControls.skipToPrevious()
                }
            }
        }
        btnNextTrack = rootView!!.findViewById(R.id.ivNextTrack)
        if (btnNextTrack != null) {
            btnNextTrack!!.setOnClickListener {
                if (!AudioPlayerViewModel.getInstance().canPlayOffline() && !isOnline) {
                    snackbar = UIUtils.showSnackbarWithDismissAction(
                        rootView!!,
                        getString(R.string.errOffline)
                    )
                } else {
                    mMediaBrowserHelper!!.transportControls.skipToNext()
                }
            }
        }
        // Opens the downloads manager as a dialog; an exception thrown by show is printed instead
        // of crashing the app.
        rootView!!.findViewById<TextView>(R.id.tvManageDownloads)
            .setOnClickListener(View.OnClickListener { v: View? ->
                try {
                    AudioDownloadsFragment().show(parentFragmentManager, AudioDownloadsFragment::class.java.name)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        val tvStations: TextView = rootView!!.findViewById(R.id.tvStations)
        // The stations shortcut appears only when the stations model exists and holds at least one
        // favourite. This is decided once, when the view is built, and is not refreshed
        // afterwards.
        if (StationsModel.getInstance() != null) {
            if (StationsModel.getInstance()!!.favoriteStationsList
                    .size > 0
            ) {
                tvStations.visibility = View.VISIBLE
                tvStations.setOnClickListener {
                    try {
                        DiscoverStationsFragment.newInstance(false)
                            .show(
                                parentFragmentManager,
                                DiscoverStationsFragment::class.java.name
                            )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                tvStations.visibility = View.GONE
            }
        } else {
            tvStations.visibility = View.GONE
        }
        volumeLevelBar = rootView!!.findViewById(R.id.volumeLevelBar)
        // The bar's range is 0 to the stream's maximum index and it starts at the current index,
        // so each step of the bar is one system volume step.
        val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (volumeLevelBar != null) {
            volumeLevelBar!!.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        }
        if (volumeLevelBar != null) {
            volumeLevelBar!!.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
        if (volumeLevelBar != null) {
            volumeLevelBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags write the volume. Progress set from code, as
                    // SettingsContentObserver does, arrives with fromUser false and so never loops
                    // back into setStreamVolume; flag 0 shows no system volume UI.
                    if (fromUser) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        setupUI()
    } // ******************************************* FullAudioPlayer END */

    /**
     * Builds the ColorStateLists for the full player controls and resets the progress bar before
     * any media is known.
     */
    private fun setupUI() {

        // Paired index by index with states below: the first colour applies when the view is
        // disabled, the second, the app colour, when it is enabled. enablePlayerControls(false)
        // therefore switches the controls to the first colour.
        val buttonColors = intArrayOf(-10066330, AppConfig.getAppColorScheme())
        // A negative attribute matches when that state is absent, and ColorStateList picks the
        // first entry that matches, so a disabled view takes entry 0 and an enabled one entry 1.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        )
        // The same disabled/enabled pair is reused for the thumb, the progress track and its
        // background.
        val progressColors = intArrayOf(
            -7829368, -1118482
        )
        progressBar = rootView!!.findViewById(R.id.playProgress)
        if (progressBar != null) {
            progressBar!!.thumbTintList = ColorStateList(states, progressColors)
        }
        if (progressBar != null) {
            progressBar!!.progressTintList = ColorStateList(states, progressColors)
        }
        if (progressBar != null) {
            progressBar!!.progressBackgroundTintList =
                ColorStateList(states, progressColors)
        }
        // Progress and max start at 0; the PLAYING branch of onPlaybackStateChanged sets the real
        // max from the duration extra.
        if (progressBar != null) {
            progressBar!!.progress = 0
        }
        if (progressBar != null) {
            progressBar!!.max = 0
        }

        //initialize text views for config
        val tvManageDownloads: TextView = rootView!!.findViewById(R.id.tvManageDownloads)
        val tvStations: TextView = rootView!!.findViewById(R.id.tvStations)
        if (btnMenu != null) {
            btnMenu!!.setColorFilter(AppConfig.getAppColorScheme())
        }
        // The switcher's play and pause children are tinted separately because each is its own
        // ImageView.
        val ivPlay = btnPlayPause!!.findViewById<ImageView>(R.id.play)
        ivPlay.imageTintList = ColorStateList(states, buttonColors)
        val ivPause = btnPlayPause!!.findViewById<ImageView>(R.id.pause)
        ivPause.imageTintList = ColorStateList(states, buttonColors)

        //rewind
        if (btnRewind10s != null) {
            btnRewind10s!!.imageTintList = ColorStateList(states, buttonColors)
        }

        //forward
        if (btnForward10s != null) {
            btnForward10s!!.imageTintList = ColorStateList(states, buttonColors)
        }

        //prev
        if (btnPrevTrack != null) {
            btnPrevTrack!!.imageTintList = ColorStateList(states, buttonColors)
        }

        //next
        if (btnNextTrack != null) {
            btnNextTrack!!.imageTintList = ColorStateList(states, buttonColors)
        }
        if (tvPlaybackSpeed != null) {
            tvPlaybackSpeed!!.setTextColor(ColorStateList(states, buttonColors))
        }
        if (loading != null) {
            loading!!.indeterminateTintList = ColorStateList.valueOf(AppConfig.getAppColorScheme())
        }
        tvManageDownloads.setTextColor(AppConfig.getAppColorScheme())
        //setting color to compound drawables
        TextViewCompat.setCompoundDrawableTintList(
            tvManageDownloads,
            ColorStateList.valueOf(AppConfig.getAppColorScheme())
        )
        tvStations.setTextColor(AppConfig.getAppColorScheme())

        //setting color to compound drawables
        TextViewCompat.setCompoundDrawableTintList(
            tvStations,
            ColorStateList.valueOf(AppConfig.getAppColorScheme())
        )
    }

    /**
     * Anchors the speed dialog near the speed label. top is the label's top edge within its
     * parent, and end is the root width minus the headerHeight dimension; for example 1080 px
     * minus 168 px gives 912. Registering this fragment as listener makes the chosen speed come
     * back through onPlaybackSpeedChanged.
     */
    private fun showPlaybackSpeedControllerDialog() {
        val top: Int
        val end: Int
        top = tvPlaybackSpeed!!.top
        end = rootView!!.width - resources.getDimensionPixelSize(R.dimen.headerHeight)
        val playbackSpeedControllerFragment =
            PlaybackSpeedControllerFragment.newInstance( top, end)
        playbackSpeedControllerFragment.setPlaybackSpeedChangeListener(this)
        playbackSpeedControllerFragment.show(
            parentFragmentManager,
            PlaybackSpeedControllerFragment::class.java.name
        )
    }

    // *******************************************FullAudioPlayer END
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Builds the connection only if none exists; onStart has the same guard, so whichever runs
        // first creates it and the other does nothing. this.context is available here because
        // super.onAttach has already run.
        if (mMediaBrowserHelper == null) {
            mMediaBrowserHelper =
                this.context?.let { MediaBrowserConnection(it) }
            mMediaBrowserHelper?.onStart()
        }
    }

    /**
     * Disables the back handler, then stops the browser connection and drops it so the next
     * onAttach or onStart builds a new one.
     */
    override fun onDetach() {
        super.onDetach()
        if (onBackPressedCallback != null) {
            onBackPressedCallback!!.isEnabled = false
        }
        mMediaBrowserHelper?.onStop()
        mMediaBrowserHelper = null
    }

    /**
     * Starts listening for network changes, which onStop stops, and rebuilds the connection if
     * onDetach had dropped it.
     */
    override fun onStart() {
        super.onStart()
        MFApp.addNetworkStatusListener(this)
        if (mMediaBrowserHelper == null) {
            mMediaBrowserHelper =
                context?.let { MediaBrowserConnection(it) }
            mMediaBrowserHelper?.onStart()
        }
    }

    /**
     * Becomes true the first time the service reports PLAYING and is never reset in this class; it
     * gates both dragging and tap-to-expand.
     */
    private var canExpand = false
    /**
     * The last settled sheet state, either COLLAPSED or EXPANDED, kept by the sheet callback and
     * read by isExpanded.
     */
    private var bottomSheetState = BottomSheetBehavior.STATE_COLLAPSED
    /**
     * Removes this fragment as an observer of the view model and SubscriptionManager and
     * unregisters the settings observer that onViewCreated registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Remove ourselves as a Observer to AudioPlayerViewModel
        AudioPlayerViewModel.getInstance().deleteObserver(this)
        SubscriptionManager.getInstance().deleteObserver(this)
        mSettingsContentObserver?.let { MFApp.getContext().contentResolver.unregisterContentObserver(it) }
    }

    /**
     * Detaches the seek bar from the controller it received in onConnected, and stops network
     * callbacks so isOnline stays unchanged until onStart.
     */
    override fun onStop() {
        super.onStop()
        if (progressBar != null) {
            progressBar!!.disconnectController()
        }
        MFApp.removeNetworkStatusListener(this)
    }

    // Observes SubscriptionManager for the subscription status and
    // AudioPlayerViewModel for metadata / playing state changes
    override fun update(o: Observable?, arg: Any?) {
        // Two observables feed this: SubscriptionManager reports a validation result, and
        // AudioPlayerViewModel reports metadata or playing-state changes.
        if (o is SubscriptionManager) {
            //subscription status received
            val status = arg as Boolean
            if (status) {
                AudioPlayerViewModel.getInstance()
                    .setSubscriptionValidated(true)
            }
        } else if (o is AudioPlayerViewModel) {
            // When the argument is new metadata it is used directly; any other argument means the
            // playing state changed, so the current metadata is re-read from the view model.
            if (arg is MediaMetadataCompat) {
                //metadata changed
                Log.d("TEST", "MiniAudioPlayerFragment::update() metadata changed")
                updatePlayerUI(arg)
            } else {
                //playing state changed
                Log.d("TEST", "MiniAudioPlayerFragment::update() playing state changed")
                val metadata: MediaMetadataCompat? =
                    AudioPlayerViewModel.getInstance().currentMediaMetadata
                updatePlayerUI(metadata)
            }
        }
    }

    //Update the UI of the Mini Player
    private fun updatePlayerUI(mediaMetadata: MediaMetadataCompat?) {
        // Null metadata leaves the mini player as it is.
        if (mediaMetadata == null) return
        // Calls from other threads are re-posted to rootView and run again on the main thread;
        // when rootView is null the update is dropped.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (rootView != null) {
                rootView!!.post(Runnable { updatePlayerUI(mediaMetadata) })
            }
            return
        }
        // getLong yields 0 when the key is absent, so only a stored value of exactly 1 counts as
        // an advertisement.
        val advt = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT)
        if (advt == 1L) {
            // Advt playing
            if (btnCloseAdMiniPlayer != null) {
                btnCloseAdMiniPlayer!!.visibility = View.VISIBLE
            }
            if (tvAdLabelMiniPlayer != null) {
                tvAdLabelMiniPlayer!!.visibility = View.VISIBLE
            }
            if (tvPodcastNameMiniPlayer != null) {
                tvPodcastNameMiniPlayer!!.visibility = View.GONE
            }
            if (tvSegmentNameMiniPlayer != null) {
                tvSegmentNameMiniPlayer!!.visibility = View.GONE
            }
        } else {
            // User content playing...
            if (btnCloseAdMiniPlayer != null) {
                btnCloseAdMiniPlayer!!.visibility = View.GONE
            }
            if (tvAdLabelMiniPlayer != null) {
                tvAdLabelMiniPlayer!!.visibility = View.GONE
            }
            if (tvPodcastNameMiniPlayer != null) {
                tvPodcastNameMiniPlayer!!.visibility = View.VISIBLE
            }
            // An empty title leaves the previously shown podcast name in place instead of blanking
            // it.
            val podcastName = mediaMetadata.description.title
            if (!TextUtils.isEmpty(podcastName)) {
                if (tvPodcastNameMiniPlayer != null) {
                    tvPodcastNameMiniPlayer!!.text = podcastName
                }
            }
            // An empty subtitle hides the segment line rather than showing an empty row.
            val episodeName =
                mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
            if (!TextUtils.isEmpty(episodeName)) {
                if (tvSegmentNameMiniPlayer != null) {
                    tvSegmentNameMiniPlayer!!.visibility = View.VISIBLE
                }
                if (tvSegmentNameMiniPlayer != null) {
                    tvSegmentNameMiniPlayer!!.text = episodeName
                }
            } else {
                if (tvSegmentNameMiniPlayer != null) {
                    tvSegmentNameMiniPlayer!!.visibility = View.GONE
                }
            }
        }
        // The artwork is loaded for both ads and content.
        val artUrl =
            mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
        val appIcon = ContextCompat.getDrawable(ivSectionIconMiniPlayer!!.context, R.drawable.app_icon)
        try {
            // Using the application context keeps the image request tied to the app's lifetime
            // rather than this fragment's.
            Glide.with(MFApp.getContext())
                .load(artUrl)
                .error(appIcon)
                .centerInside()
                .placeholder(appIcon)
                .into(ivSectionIconMiniPlayer!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers the settings observer once per fragment instance. It watches Settings.System and
     * its descendants, where the volume settings live, and notifies on a Handler created on the
     * main thread, since onViewCreated runs there. onDestroy unregisters it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            if (mSettingsContentObserver == null) {
                mSettingsContentObserver =
                    SettingsContentObserver(Handler())
                MFApp.getContext().contentResolver.registerContentObserver(
                    Settings.System.CONTENT_URI,
                    true,
                    mSettingsContentObserver!!
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Starts true and changes only through the network callbacks, which are active from onStart to
     * onStop.
     */
    private var isOnline = true
    /**
     * The snackbar shown most recently; showErrSnackBar(null) dismisses and clears it.
     */
    private var snackbar: Snackbar? = null
    private var mSettingsContentObserver: SettingsContentObserver? = null

    /**
     * The seek bar stays usable offline when the current media can play offline, and never on a
     * live stream (the live label shows). Posting makes the view change run on the main thread
     * whichever thread the network callback used.
     */
    private fun updateUIControls() {
        if (rootView != null) {
            rootView!!.post(Runnable {
                if (progressBar != null) {
                    // Example: offline, a downloaded non-live track is seekable because
                    // canPlayOffline is true; a live stream is never seekable. This value
                    // overrides the one enablePlayerControls set if it runs later.
                    progressBar!!.isEnabled = tvLiveLabel?.visibility != View.VISIBLE &&
                        (isOnline || AudioPlayerViewModel.getInstance().canPlayOffline())
                }
            })
        }
    }

    /**
     * Switches the full player between on-demand mode and live mode. Live mode hides the menu,
     * shows the live label and makes the time labels INVISIBLE, which keeps their layout space.
     * On-demand mode then narrows prev and next by the current track's position in the queue.
     */
    private fun enablePlayerControls(enabled: Boolean) {
        if (enabled) {
            if (btnMenu != null) btnMenu!!.visibility = View.VISIBLE
            if (tvLiveLabel != null) tvLiveLabel!!.visibility = View.GONE
            if (tvElapsedTime != null) tvElapsedTime!!.visibility = View.VISIBLE
            if (tvDuration != null) tvDuration!!.visibility = View.VISIBLE
        } else {
            if (btnMenu != null) btnMenu!!.visibility = View.GONE
            if (tvLiveLabel != null) tvLiveLabel!!.visibility = View.VISIBLE
            if (tvElapsedTime != null) tvElapsedTime!!.visibility = View.INVISIBLE
            if (tvDuration != null) tvDuration!!.visibility = View.INVISIBLE
        }
        if (tvPlaybackSpeed != null) {
            tvPlaybackSpeed!!.isEnabled = enabled
        }
        if (btnPrevTrack != null) {
            btnPrevTrack!!.isEnabled = enabled
        }
        if (btnRewind10s != null) {
            btnRewind10s!!.isEnabled = enabled
        }
        if (btnNextTrack != null) {
            btnNextTrack!!.isEnabled = enabled
        }
        if (btnForward10s != null) {
            btnForward10s!!.isEnabled = enabled
        }
        if (progressBar != null) {
            progressBar!!.isEnabled = enabled
        }

        //Determine the first and last track of the Playlist.
        // If the current media playing matches any of the two items then
        // disable the previous / next button per the location of the first / last track
        if (enabled && mMediaController != null) {
            try {
                var enableNext = false
                var enablePrevious = false
                val currentSrc: String =
                    AudioPlayerViewModel.getInstance().nowPlayingAudioUrl
                val queue = mMediaController?.queue
                // With a null or empty queue, enablePrevious and enableNext stay false, so prev and
                // next both end up disabled even though the lines above enabled them.
                if (queue != null && queue.size > 0) {
                    val firstItem = queue[0]
                    val firstMediaId = firstItem.description.mediaId
                    // Example: with a queue of a, b, c and b playing, both previous and next stay
                    // enabled; with a playing, previous is disabled. A missing media id counts as
                    // no match, so the button stays enabled. Media ids are compared with the
                    // now-playing audio URL.
                    enablePrevious = firstMediaId == null || firstMediaId != currentSrc
                    val lastItem: MediaSessionCompat.QueueItem = queue[queue.size - 1]
                    val lastMediaId = lastItem.description.mediaId
                    enableNext = lastMediaId == null || lastMediaId != currentSrc
                }
                if (btnPrevTrack != null) {
                    btnPrevTrack!!.isEnabled = enablePrevious
                }
                if (btnNextTrack != null) {
                    btnNextTrack!!.isEnabled = enableNext
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Marks the device online, refreshes the seek bar, and dismisses whatever snackbar the field
     * holds, including the offline one shown on disconnect.
     */
    override fun onNetworkConnected() {
        Log.d("MF:AudioPlayerFragment", "onNetworkConnected()")
        isOnline = true
        updateUIControls()
        showErrSnackBar(null)
    }

    /**
     * Relies on rootView being set, which holds while the listener is registered between onStart
     * and onStop.
     */
    override fun onNetworkDisconnected() {
        Log.d("MF:AudioPlayerFragment", "onNetworkDisconnected()")
        isOnline = false
        updateUIControls()
        snackbar = UIUtils.showSnackbarWithDismissAction(rootView!!, getString(R.string.errOffline))
    }

    /**
     * Sends the new speed to the service and updates the label. Without a connection nothing
     * changes, not even the label, and the speed is not written to UserPrefs here.
     */
    override fun onPlaybackSpeedChanged(newPlaybackSpeed: Float) {
        if (mMediaBrowserHelper != null) {
            if (mMediaBrowserHelper != null) {
                val controller = mMediaBrowserHelper!!.transportControls
                controller?.setPlaybackSpeed(newPlaybackSpeed)
            }
            if (tvPlaybackSpeed != null) {
                tvPlaybackSpeed!!.text = getPlaybackSpeedString(newPlaybackSpeed)
            }
        }
    }

    /**
     * Formats the speed label with as many decimals as the value needs: 1.0 gives "1x", 2.0 gives
     * "2x", 0.5 gives "0.5x", 1.5 gives "1.5x", and 0.75 or 1.25 give "0.75x" or "1.25x".
     * Locale.US keeps the dot as decimal separator. Exact equality works because these values are
     * exact in binary floating point.
     */
    private fun getPlaybackSpeedString(speed: Float): String {
        return if (speed == 1.0f || speed == 2.0f) {
            String.format(Locale.US, "%.0fx", speed)
        } else {
            if (speed.toDouble() == 0.5 || speed.toDouble() == 1.5) {
                String.format(Locale.US, "%.1fx", speed)
            } else {
                String.format(Locale.US, "%.2fx", speed)
            }
        }
    }

    //********************** Media Browser related classes ************************

    //Connection for the Audio Service components
    inner class MediaBrowserConnection(context: Context) :
        MediaBrowserHelper(
            context,
            AudioService::class.java
        ) {
        /**
         * Registers a new MediaBrowserListener for playback and metadata callbacks, keeps the
         * controller for queue and duration reads, and hands it to the seek bar together with the
         * elapsed-time and duration text views.
         */
        override fun onConnected(mediaController: MediaControllerCompat) {
            if (mMediaBrowserHelper != null) {
                if (mMediaBrowserHelper != null) {
                    mMediaBrowserHelper!!.registerCallback(MediaBrowserListener())
                }
            }
            mMediaController = mediaController
            if (progressBar != null) {
                progressBar!!.setMediaController(mediaController, tvElapsedTime, tvDuration)
            }
        }

        /**
         * Appends every loaded child to the session queue in load order through the controller the
         * helper exposes; nothing is queued while that controller is null.
         */
        override fun onChildrenLoaded(
            parentId: String,
            children: List<MediaBrowserCompat.MediaItem>
        ) {
            super.onChildrenLoaded(parentId, children)
            val controller = mediaController
            if (controller != null) {
                for (mediaItem in children) {
                    controller.addQueueItem(mediaItem.description)
                }
            }
        }
    }

    //Callbacks from the Audio Service components
    inner class MediaBrowserListener : MediaControllerCompat.Callback() {
        /**
         * Updates the full player at once, while the mini player updates are posted 100 ms later
         * on rootView. The first PLAYING state also unlocks dragging of the sheet.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            Log.d("TEST", "MiniAudioPlayerFragment::onPlaybackStateChanged()")

            val playing = state.state == PlaybackStateCompat.STATE_PLAYING
            if (playing) {
                //Audio has been played at least once to know the track info
                //expanded view should now work
                canExpand = true
                if (miniAudioPlayerSheetBehavior != null) {
                    miniAudioPlayerSheetBehavior!!.setDraggable(true)
                }
            }
            if (rootView != null) {
                // The mini play/pause image and its tint change only when playing differs from
                // mIsPlaying, so repeated states such as buffering while paused do not switch the
                // image again. Ads tint it white, content the app colour.
                rootView!!.postDelayed(Runnable {

                    // Update the media button image.
                    if (playing != mIsPlaying) {
                        mIsPlaying = playing
                        if (btnPlayPauseMiniPlayer != null) {
                            btnPlayPauseMiniPlayer!!.setImageResource(
                                (if (mIsPlaying) R.drawable.ic_pause_white_24dp else R.drawable.ic_play_arrow)
                            )
                        }
                        val isAd = AudioPlayerViewModel.getInstance().isCurrentMediaAdvt
                        if (isAd) {
                            btnPlayPauseMiniPlayer!!.findViewById<ImageView>(R.id.playMiniPlayer)
                                .setColorFilter(Color.WHITE)
                            btnPlayPauseMiniPlayer!!.findViewById<ImageView>(R.id.pauseMiniPlayer)
                                .setColorFilter(Color.WHITE)
                        } else {
                            btnPlayPauseMiniPlayer!!.findViewById<ImageView>(R.id.playMiniPlayer)
                                .setColorFilter(AppConfig.getAppColorScheme())
                            btnPlayPauseMiniPlayer!!.findViewById<ImageView>(R.id.pauseMiniPlayer)
                                .setColorFilter(AppConfig.getAppColorScheme())
                        }
                    }
                    // The error icon shows only in STATE_ERROR and is hidden for every other
                    // state.
                    rootView!!.findViewById<View>(R.id.miniAudioPlayerLayout)
                        .findViewById<View>(R.id.ivErrorMiniPlayer).setVisibility(
                            if (state.state == PlaybackStateCompat.STATE_ERROR) View.VISIBLE else View.GONE
                        )
                    // Connecting and buffering swap the button for the spinner; the listed settled
                    // states swap back. States not listed, such as skipping or fast-forwarding,
                    // leave both views as they were.
                    when (state.state) {
                        PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_ERROR -> {
                            if (btnPlayPauseMiniPlayer != null) {
                                btnPlayPauseMiniPlayer!!.visibility = View.VISIBLE
                            }
                            if (loadingMiniPlayer != null) {
                                loadingMiniPlayer!!.visibility = View.GONE
                            }
                        }
                        PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING -> {
                            if (btnPlayPauseMiniPlayer != null) {
                                btnPlayPauseMiniPlayer!!.visibility = View.GONE
                            }
                            if (loadingMiniPlayer != null) {
                                loadingMiniPlayer!!.visibility = View.VISIBLE
                            }
                        }
                    }
                }, 100)
            }

            // Update the media button image.
            if (btnPlayPause != null) {
                // The full player's image follows the current state on every callback, with no
                // comparison against a previous value.
                btnPlayPause!!.setImageResource(
                    (if (playing) R.drawable.ic_pause_circle_outline else R.drawable.ic_play_circle_outline)
                )
            }
            rootView!!.findViewById<View>(R.id.ivError)
                .setVisibility(if (state.state == PlaybackStateCompat.STATE_ERROR) View.VISIBLE else View.GONE)
            when (state.state) {
                PlaybackStateCompat.STATE_CONNECTING, PlaybackStateCompat.STATE_BUFFERING -> {
                    if (btnPlayPause != null) {
                        // INVISIBLE rather than GONE keeps the control row's layout stable while
                        // the spinner shows.
                        btnPlayPause!!.visibility = View.INVISIBLE
                    }
                    if (loading != null) {
                        loading!!.visibility = View.VISIBLE
                    }
                }
                PlaybackStateCompat.STATE_PLAYING -> {
                    if (btnPlayPause != null) {
                        btnPlayPause!!.visibility = View.VISIBLE
                    }
                    if (loading != null) {
                        loading!!.visibility = View.GONE
                    }
                    // The duration comes from the playback-state extras under the
                    // METADATA_KEY_DURATION key and is truncated to Int; for example an extra of
                    // 1845000 sets the seek bar max to 1845000. It is read only while the seek bar
                    // is visible.
                    if (mMediaController != null) {
                        if (progressBar != null && progressBar!!.visibility == View.VISIBLE
                        ) {
                            val extras =
                                mMediaController?.getPlaybackState()?.extras
                            if (extras != null) {
                                val duration =
                                    extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                                        .toInt()
                                if (progressBar != null) {
                                    progressBar!!.max = duration
                                }
                                Utils.setTextViewTime(tvDuration, duration)
                            }
                        }
                    }
                }
                PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> {
                    if (btnPlayPause != null) {
                        btnPlayPause!!.visibility = View.VISIBLE
                    }
                    if (loading != null) {
                        loading!!.visibility = View.GONE
                    }
                }
                PlaybackStateCompat.STATE_ERROR -> {
                    if (btnPlayPause != null) {
                        btnPlayPause!!.visibility = View.VISIBLE
                    }
                    if (loading != null) {
                        loading!!.visibility = View.GONE
                    }
                    // An error while the device is offline also raises the offline snackbar.
                    if (!MFApp.isOnline()) {
                        snackbar = UIUtils.showSnackbarWithDismissAction(
                            rootView!!,
                            getString(R.string.errOffline)
                        )
                    }
                }
            }
        }

        /**
         * The mini player is updated through updatePlayerUI, and the full player's texts, control
         * mode and artwork are updated here.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            Log.d("TEST", "MiniAudioPlayerFragment::MediaBrowserListener::onMetadataChanged()")
            updatePlayerUI(metadata)
            //update mini and full player

            //metadata
            Log.d("TEST", "MediaBrowserListener::onMetadataChanged()")

            //Update the Full Player layout
            val podcastName = metadata.description.title
            // As in the mini player, an empty title keeps the previous podcast name.
            if (!TextUtils.isEmpty(podcastName)) {
                if (tvPodcastName != null) {
                    tvPodcastName!!.text = podcastName
                }
            }
            val episodeName =
                metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
            if (!TextUtils.isEmpty(episodeName)) {
                if (tvEpisodeName != null) {
                    tvEpisodeName!!.visibility = View.VISIBLE
                }
                if (tvEpisodeName != null) {
                    tvEpisodeName!!.isSelected = true
                }
                if (tvEpisodeName != null) {
                    tvEpisodeName!!.text = episodeName
                }
            } else {
                if (tvEpisodeName != null) {
                    tvEpisodeName!!.visibility = View.GONE
                }
            }
            // The album field supplies the section name shown under the episode; when it is empty
            // the section line is hidden.
            val sectionName =
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            if (!TextUtils.isEmpty(sectionName)) {
                if (tvSectionName != null) {
                    tvSectionName!!.visibility = View.VISIBLE
                }
                if (tvSectionName != null) {
                    tvSectionName!!.text = sectionName
                }
            } else {
                if (tvSectionName != null) {
                    tvSectionName!!.visibility = View.GONE
                }
            }


            //enable/disable the player controls
            val liveValue = metadata.getString("IS_LIVE")
            // Live unless IS_LIVE holds a non-empty value other than "true": a missing or empty
            // value, or "true", counts as live, and "false" counts as on-demand.
            val live = TextUtils.isEmpty(liveValue) || liveValue == "true"
            enablePlayerControls(!live)
            var artUrl: String? =
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
            // Without artwork in the metadata, the current section's icon URL is used, or an empty
            // string when the section is unknown.
            if (TextUtils.isEmpty(artUrl)) {
                val sectionId = AudioPlayerViewModel.getInstance().currentMediaSectionId
                val section = SectionHandler.getSection(sectionId)
                artUrl = if (section == null) "" else section.mIconUrl
            }
            try {
                // The splash image serves both as placeholder while loading and as the error
                // image.
                val splashImage = ContextCompat.getDrawable(
                    ivSectionImage!!.context,
                    R.drawable.splash_screen_image
                )
                Glide.with(MFApp.getContext())
                    .load(artUrl)
                    .error(splashImage)
                    .fitCenter()
                    .placeholder(splashImage)
                    .into(ivSectionImage!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onQueueChanged(queue: List<MediaSessionCompat.QueueItem>) {
            super.onQueueChanged(queue)
        }

        override fun onSessionDestroyed() {
            super.onSessionDestroyed()
        }
    }


    /**
     * With a null message it dismisses and clears the stored snackbar, which is the only use made
     * of it in this class. With a message it builds an indefinite snackbar with a maroon
     * background and white text, or reuses the stored one and replaces its text, and then shows
     * it. All of this is posted to rootView.
     */
    private fun showErrSnackBar(errMsg: String?) {
        if (rootView == null) return
        rootView!!.post(Runnable {
            try {
                if (errMsg != null) {
                    if (snackbar == null) {
                        snackbar = Snackbar.make(rootView!!, errMsg, Snackbar.LENGTH_INDEFINITE)
                        if (snackbar != null) {
                            val view = snackbar?.getView()
                            if (view != null) {
                                view.setBackgroundColor(
                                    resources.getColor(R.color.maroon,
                                        rootView!!.getContext().getTheme())
                                )
                            }
                        }
                        var mainText: TextView? = null
                        if (snackbar != null) {
                            val view = snackbar?.getView()
                            if (view != null) {
                                mainText =
                                    view.findViewById<TextView>(R.id.snackbar_text)
                            }
                        }
                        if (mainText != null) {
                            mainText.setTextColor(
                                resources.getColor(
                                    android.R.color.white,
                                    rootView!!.getContext().getTheme()
                                )
                            )
                        }
                    } else {
                        // A stored snackbar, including one created by UIUtils, is reused with the
                        // new text instead of a second one being stacked on it.
                        snackbar!!.setText(errMsg)
                    }
                } else {
                    if (snackbar != null) {
                        snackbar!!.dismiss()
                        snackbar = null
                    }
                }
                // After dismissal the field is null, so nothing is shown again.
                if (snackbar != null) {
                    snackbar!!.show()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        })
    }

    /**
     * Any change under Settings.System fires onChange; it re-reads the music volume and moves the
     * bar to match, and because that progress change is not from the user, it does not write back
     * to the volume.
     */
    inner class SettingsContentObserver(handler: Handler?) :
        ContentObserver(handler) {
        override fun deliverSelfNotifications(): Boolean {
            return super.deliverSelfNotifications()
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (volumeLevelBar != null) {
                // The AudioManager is looked up through rootView's context, so a missing view or
                // context simply skips the update.
                val audio =
                    rootView?.context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (audio != null) {
                    if (volumeLevelBar != null) {
                        volumeLevelBar!!.progress = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    }
                }
            }
        }
    }

}
