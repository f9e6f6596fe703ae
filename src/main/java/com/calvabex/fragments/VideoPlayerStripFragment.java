package com.calvabex.fragments;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.HomePageMoreVideosAdapter;
import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.VideoPlayerPiPActivity;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.model.LiveTVSection;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class VideoPlayerStripFragment extends Fragment implements Observer, View.OnClickListener, HomePageMoreVideosAdapter.OnVideoSelectionChangedListener, WhizVideoPlayer.VideoPlayerStateListener, WhizVideoPlayer.WhizVideoPlayerCallback {

    /**
     * The receiver registered in onPictureInPictureModeChanged matches on these names and values,
     * and setPipActions builds the PiP buttons' broadcasts from them.
     */
    private static final String ACTION_MEDIA_CONTROL = "media_control";
    private static final int    CONTROL_TYPE_PLAY    = 1;
    private static final int    CONTROL_TYPE_PAUSE   = 2;
    private static final int    CONTROL_TYPE_REWIND  = 3;
    private static final int    CONTROL_TYPE_FORWARD = 4;
    private static final String EXTRA_CONTROL_TYPE   = "control_type";
    /**
     * Created fresh each time the activity enters system PiP, unregistered and set to null when it
     * leaves PiP, and unregistered once more in onDestroy.
     */
    private BroadcastReceiver mediaControlReceiver;
    private ImageView featureImage;
    private TextView tvVideoCaption;
    private ImageView   moreButton;
    private View adUiControls;
    private View rootView;
    /**
     * Inflated once by createPlayer and reused for every video. It moves between playerLayout and
     * the activity's full-screen container, and InlineVideoPlayer instances are switched back onto
     * it after the separate PiP activity ends.
     */
    private PlayerView vdoPlayer                 = null;
    /**
     * Inner player view inside vdoPlayer. Its on-screen rectangle is what mOnLayoutChangeListener
     * copies into sourceRectHint.
     */
    private PlayerView exoPlayerView;
    private PopupWindow moreVideosPopupMenu = null;
    private RelativeLayout        playerLayout;
    private View titleLayout;
    /**
     * Replaced by a new instance for every playVideo call and set to null in onDestroy, so the
     * callbacks and lifecycle methods check it for null before use.
     */
    private InlineVideoPlayer inlineExoPlayer         = new InlineVideoPlayer();
    private boolean            isFullScreen           = false;
    /**
     * Set only when entering PiP forced full screen on, so that leaving PiP calls exitFullScreen
     * and returns the strip to inline mode.
     */
    private boolean            isFullScreenResetNeeded = false;
    private OnBackPressedCallback onBackPressedCallback;
    private ImageButton  btnMute;
    private ImageButton  btnPlayPauseAd;
    /**
     * Starts true, so the first autoplay is muted. playVideo copies the old player's mute state
     * into this field before building the next player, which keeps the user's choice across
     * videos.
     */
    private boolean            isMute                 = true;
    private ArrayList<ContentTable.ContentItem> contentList = null;
    /**
     * -1 means nothing has played yet, so the first playVideo(0) is not skipped by the same-index
     * check in playVideo.
     */
    private int              currentlyPlayingVideoIndex = -1;
    private VideoInfo   currentlyPlayingVideo;
    /**
     * True from the moment the separate PiP activity is launched until one of its end broadcasts
     * arrives. While it is true, pauseVideo and onPause leave playback alone as long as the
     * application still holds the inline player.
     */
    private boolean          isPiPButtonHit        = false;
    /**
     * Set from the STILL_IN_PIP extra when the PiP activity ends. resumeVideo treats a true value
     * the same as force.
     */
    private boolean            isRunningInPiPMode    = false;
    /**
     * Mirrors the host activity's own PiP mode as reported to onPictureInPictureModeChanged.
     */
    private boolean            isInPictureInPicture  = false;
    /**
     * Set when PiP is left while the player was not set to play. The next onResume then skips
     * resuming once and clears the flag.
     */
    private boolean          isPiPExited           = false;
    /**
     * Stays false until the user touches the player or one of its controls. minimizeVideoPlayer
     * returns early while it is false, so a strip that only autoplayed never sends the activity
     * into PiP.
     */
    private boolean            enablePiPMode         = false;
    private BroadcastReceiver pipEndReceiver;
    /**
     * Shared builder for the aspect ratio, source hint and actions. Each caller replaces the
     * action list before building, so the last call decides which buttons the PiP window shows.
     */
    private final PictureInPictureParams.Builder mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
    /**
     * Filled by mOnLayoutChangeListener and passed to the system in minimizeVideoPlayer, so the
     * PiP animation starts from where the player sits on screen.
     */
    private final Rect                           sourceRectHint                = new Rect();
    /**
     * Runs on every layout change of the inner player view, including moves into and out of full
     * screen. It re-reads the view's global visible rectangle and pushes it to the activity as the
     * PiP source hint; from Android S onward it also asks for seamless resizing. Errors, such as a
     * detached activity, are only logged.
     */
    private final View.OnLayoutChangeListener    mOnLayoutChangeListener       = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        try {
            if (exoPlayerView != null && getActivity() != null) {
                exoPlayerView.getGlobalVisibleRect(sourceRectHint);
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                builder.setSourceRectHint(sourceRectHint);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setSeamlessResizeEnabled(true);
                }
                getActivity().setPictureInPictureParams(builder.build());
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }

    };
    /**
     * Set from outside the fragment. While it is true, onResume does not resume playback.
     */
    private boolean                              isPauseDueToChildFragmentTransaction = false;
    private         BroadcastReceiver             pipActivityEndReceiver;
    /**
     * Only stored and returned through setPlayerAdded and isPlayerAdded.
     */
    private boolean                       isPlayerAdded                        = false;
    /**
     * Supplies mPrerollAdUrl in playVideo. A null value there throws, and playVideo's outer catch
     * only logs it.
     */
    private SectionHandler.NewsSection liveTVSection;

    /**
     * Leaves contentList and liveTVSection null, so setupVideoPlayer and update return early and
     * no player is built.
     */
    public VideoPlayerStripFragment() {

    }

    /**
     * The list is kept by reference, and its first item is the one that autoplays or is previewed
     * in setupVideoPlayer.
     */
    public VideoPlayerStripFragment(ArrayList<ContentTable.ContentItem> arrayList, SectionHandler.NewsSection newsSection) {
        this.contentList = arrayList;
        this.liveTVSection = newsSection;
    }

    public void setPauseDueToChildFragmentTransaction(boolean pauseDueToChildFragmentTransaction) {
        isPauseDueToChildFragmentTransaction = pauseDueToChildFragmentTransaction;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d(getClass().getSimpleName(), "onAttach=>" + context);

        // Fails attachment right away when the host does not implement
        // FullPageStateChangeListener.
        if (!(context instanceof FullPageStateChangeListener)) {
            throw new RuntimeException(context + " must implement FullPageStateChangeListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so later calls can find the strip's views and post delayed work, even from
        // callbacks that run outside view creation.
        return rootView = inflater.inflate(R.layout.video_player_strip, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(getClass().getSimpleName(), "onViewCreated(): " + view.getId());
        // Builds the player before layout weights are set. setLayoutWeights itself only needs
        // titleLayout and playerLayout to exist in the inflated layout.
        setupVideoPlayer();
        setLayoutWeights();

        if (getActivity() != null) {
            // Playback resumes here only while the section front is not loaded. The cast requires
            // the host to be a SectionFrontActivity.
            if (!((SectionFrontActivity) getActivity()).isSectionFrontLoaded())
                resumeVideo(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + "::onDestroy()");

        // Pauses before destroying the player, then drops the reference so any later callbacks
        // skip it.
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.onDestroy();
                inlineExoPlayer = null;
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
        }

        // Each receiver gets its own try block because unregisterReceiver throws for a receiver
        // that was never registered or was already removed. One failure must not stop the others
        // from being unregistered.
        if (getActivity() != null) {
            try {
                getActivity().unregisterReceiver(pipEndReceiver);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }

            try {
                getActivity().unregisterReceiver(mediaControlReceiver);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }

            try {
                getActivity().unregisterReceiver(pipActivityEndReceiver);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
        }
        HomeSectionModel.destroy();
    }

    /**
     * Shows the title, the ad controls and, only when there are at least two items, the more
     * button. It never hides the more button.
     */
    private void setFullScreenModeViewsVisibility() {
        if (playerLayout != null) {
            titleLayout.setVisibility(View.VISIBLE);
            if (moreButton != null) {
                if (contentList != null && contentList.size() > 1)
                    moreButton.setVisibility(View.VISIBLE);
            }
            adUiControls.setVisibility(View.VISIBLE);
        }
    }


    public boolean isFullScreen() {
        return isFullScreen;
    }


    /**
     * A non-null playerLayout marks the setup as done, so repeated calls (for example from update)
     * do nothing. An empty list returns before playerLayout is set, which lets a later update
     * retry.
     */
    private void setupVideoPlayer() {
        if (playerLayout != null)
            return;

        Log.d("", getClass().getSimpleName() + "::setupVideoPlayer: start...");

        if (contentList == null || contentList.isEmpty())
            return;

        playerLayout = rootView.findViewById(R.id.playerLayout);
        playerLayout.setVisibility(View.VISIBLE);

        titleLayout = rootView.findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);

        moreButton = rootView.findViewById(R.id.btnMore);
        if (moreButton != null) {
            // Tablets get a 10-pixel top padding on the more button.
            if (!MFApp.isPhone())
                moreButton.setPadding(0, 10, 0, 0);

            if (contentList != null && contentList.size() > 1)
                moreButton.setVisibility(View.VISIBLE);
            else
                moreButton.setVisibility(View.GONE);
        }

        featureImage    = rootView.findViewById(R.id.featureImage);
        tvVideoCaption  = rootView.findViewById(R.id.tvVideoCaption);
        adUiControls    = rootView.findViewById(R.id.adUiControls);

        btnMute = rootView.findViewById(R.id.btnMute);
        // Counts as user interaction. Unmuting while the system volume is muted shows a snackbar
        // and leaves isMute unchanged; for example, with isMute true and a muted device, nothing
        // toggles. Muting always toggles, because the check only applies when isMute is true.
        btnMute.setOnClickListener(v -> {
            enablePiPMode = true;
            if (isMute && Utils.isSystemVolumeMuted()) {
                UIUtils.showSnackbarWithAutoDismiss(vdoPlayer, getString(R.string.errDeviceMuted));
            }
            else {
                isMute = !isMute;
                btnMute.setImageResource(isMute? R.drawable.baseline_volume_off: R.drawable.baseline_volume_on);
                inlineExoPlayer.muteAudio(isMute);
            }
        });

        btnPlayPauseAd = rootView.findViewById(R.id.btnPlayPauseAd);
        // Decides by whether the Media3 player is actually playing. A pause is marked as paused by
        // user, so resumeVideo and the PiP paths keep it paused instead of restarting it.
        btnPlayPauseAd.setOnClickListener(v -> {
            enablePiPMode       = true;
            WhizVideoPlayer whizVideoPlayer = inlineExoPlayer.getWhizVideoPlayer();

            if (whizVideoPlayer!=null && whizVideoPlayer.getPlayerView().getPlayer()!=null && whizVideoPlayer.getPlayerView().getPlayer().isPlaying()) {
                inlineExoPlayer.pauseVideo();
                whizVideoPlayer.setPausedByUser(true);
                whizVideoPlayer.getPlayerView().hideController();
                updatePlayPauseAdButton(R.drawable.ic_play_circle_outline);
            } else {
                inlineExoPlayer.resumeVideo();
                updatePlayPauseAdButton(R.drawable.ic_pause_circle_outline);
            }

        });

        // Opens the popup anchored below the more button. Picks made in the popup come back
        // through onNewVideoSelected.
        moreButton.setOnClickListener(this::showMoreVideosPopup);
        ImageView playIcon = rootView.findViewById(R.id.playIcon);
        playIcon.setOnClickListener(this);

        setFullScreenModeViewsVisibility();

        // When this resource flag is set, only the first item's title and thumbnail are shown and
        // nothing plays until the play icon is tapped. Audio is set to unmuted for that later
        // start, and the ad controls stay hidden. Otherwise item 0 starts at once.
        if (getResources().getBoolean(R.bool.super_home_video_pause_and_unmute)) {
            ContentTable.ContentItem item = contentList.get(0);
            tvVideoCaption.setText(item.getTitle());
            Glide.with(MFApp.getContext())
                    .load(item.getIconPath())
                    .into(featureImage);
            isMute = false;
            adUiControls.setVisibility(View.GONE);
        }
        else onNewVideoSelected(0);
    }

    /**
     * Popup height is the screen height times the morePopupHeight fraction; for example, 2000 px ×
     * 0.5 = 1000 px. Width wraps the list's content. Being focusable, the popup takes input, so a
     * tap outside or Back dismisses it.
     */
    private void showMoreVideosPopup(View v) {
        enablePiPMode = true;
        // Greys the more button while the popup is open; the dismiss listener restores the blue
        // tint.
        moreButton.setColorFilter(ContextCompat.getColor(moreButton.getContext(), R.color.light_gray));
        View view = View.inflate(v.getContext(), R.layout.homepage_more_videos_popup, null);
        RecyclerView moreVideosList = view.findViewById(R.id.homePageMoreVideosList);
        moreVideosList.setLayoutManager(new LinearLayoutManager(v.getContext()));
        moreVideosList.setAdapter(new HomePageMoreVideosAdapter(v.getContext(), currentlyPlayingVideoIndex, contentList, this));
        WindowManager wm = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        float heightFraction;
        // Resources.getFloat(int) only exists from Android Q, so older versions read the same
        // dimen through a TypedValue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            heightFraction = getResources().getFloat(R.dimen.morePopupHeight);
        else {
            TypedValue typedValue = new TypedValue();
            getResources().getValue(R.dimen.morePopupHeight, typedValue, true);
            heightFraction = typedValue.getFloat();
        }
        moreVideosPopupMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, (int) (height * heightFraction));
        moreVideosPopupMenu.setFocusable(true);

        try {
            // Scrolls so the playing item is in view. Any failure is only logged and the popup
            // still opens.
            moreVideosList.scrollToPosition(this.currentlyPlayingVideoIndex);
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }

        moreVideosPopupMenu.setAnimationStyle(R.anim.splash_animation);
        moreVideosPopupMenu.setEnterTransition(new Slide(Gravity.TOP));
        moreVideosPopupMenu.setExitTransition(new Slide(Gravity.TOP));
        moreVideosPopupMenu.showAsDropDown(v);
        moreVideosPopupMenu.setOnDismissListener(()->moreButton.setColorFilter(ContextCompat.getColor(moreButton.getContext(), R.color.more_button_blue_color)));
    }

    /**
     * Being offline shows a snackbar but does not stop the method; the offline case is handled
     * again before play.
     */
    private void playVideo(int index) {
        if (!MFApp.isOnline()) {
            if (this.getActivity() != null)
                UIUtils.showSnackbarWithDismissAction(this.getActivity().findViewById(android.R.id.content), this.getString(R.string.no_internet_text));
        }

        // Picking the video already playing does nothing, so it never restarts from the beginning.
        if (index == this.currentlyPlayingVideoIndex)
            return;

        try {
            // The PlayerView is created only once; later videos reuse it with a new
            // InlineVideoPlayer.
            if (vdoPlayer == null)
                vdoPlayer = createPlayer(rootView.getContext());
            vdoPlayer.setVisibility(View.VISIBLE);
            vdoPlayer.setUseController(false);
            // An index outside the list throws here, and the outer catch only logs it, which
            // leaves currentlyPlayingVideoIndex unchanged.
            final ContentTable.ContentItem item = contentList.get(index);

            try {
                Glide.with(MFApp.getContext()).load(item.getIconPath())
                        .into(featureImage);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }

            tvVideoCaption.setText(item.getTitle());
            currentlyPlayingVideo = new VideoInfo(item.getUri(), item.getTitle());
            currentlyPlayingVideo.setApiKey(item.getDaiApikey());
            currentlyPlayingVideo.setAssetKey(item.getDaiAssetKey());
            currentlyPlayingVideo.setThumbnailUrl(item.getIconPath());
            currentlyPlayingVideo.setVideoGroup(item.getVideoGroup());
            // A preroll ad tag is set only when the item has no DaiAssetKey and the section yields
            // PrerollAdProperties.
            PrerollAdProperties prerollAdProperties = PrerollAdProperties.forSection(liveTVSection.mPrerollAdUrl);
            if (TextUtils.isEmpty(item.getDaiAssetKey()) && prerollAdProperties != null)
                currentlyPlayingVideo.setAdTagUrl(prerollAdProperties.getVideoAdCode());
            // Reads the old player's mute state before tearing it down, so the next video keeps
            // the user's choice. If this throws (for example, there is no WhizVideoPlayer yet),
            // the error is logged and the old reference is still dropped.
            if (inlineExoPlayer != null) {
                try {
                    this.isMute = this.inlineExoPlayer.getWhizVideoPlayer().isMuted();
                    inlineExoPlayer.pauseVideo();
                    inlineExoPlayer.onDestroy();
                } catch (Exception e) {
                    Log.w(getClass().getName(), e);
                }
                inlineExoPlayer = null;
            }

            // The new player is bound to the same vdoPlayer and ad container. Mute, callback and
            // state listener are all set before play starts, so the first track and state events
            // reach this fragment.
            inlineExoPlayer = new InlineVideoPlayer();
            vdoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            inlineExoPlayer.create(this.getActivity(), vdoPlayer, null, currentlyPlayingVideo, playerLayout.findViewById(R.id.adUiContainer));
            inlineExoPlayer.setAutoPlayMute(isMute);
            inlineExoPlayer.setWhizVideoPlayerCallback(this);
            btnMute.setImageResource(isMute? R.drawable.baseline_volume_off: R.drawable.baseline_volume_on);
            updatePlayPauseAdButton(R.drawable.ic_pause_circle_outline);
            inlineExoPlayer.setPlayerStateListener(this);
            try {
                inlineExoPlayer.setPlayerUIViews(rootView.findViewById(R.id.txtCastingStatus), rootView.findViewById(R.id.playIcon));
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
            // Seeking to the live position is enabled only in full screen.
            if (isVideoPlayerNotNull())
                inlineExoPlayer.getWhizVideoPlayer().enableSeekToLivePosition(isFullScreen);

            // Offline, the player and ad controls are hidden instead of played. The index is still
            // recorded, so choosing the same item again later is skipped by the same-index check.
            if (MFApp.isOnline())
                inlineExoPlayer.play();
            else {
                rootView.findViewById(R.id.adUiControls).setVisibility(View.GONE);
                vdoPlayer.setVisibility(View.GONE);
            }
            // Recorded only after the player is set up. If any earlier step throws, the index
            // stays as it was and the same item can be tried again.
            this.currentlyPlayingVideoIndex = index;
            SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());

            // The play event is logged only when the item's section is known and has a label.
            if (section != null && section.mLabel != null) {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                        .add(FBAnalytics.Param.CONTENT_URL, item.getUri())
                        .add(FBAnalytics.Param.VIDEO_TITLE, item.getTitle())
                        .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "")
                        .add("method", "Home Page")
                        .add(FBAnalytics.Param.VIDEO_TYPE, item.getVideoGroup())
                        .add(FBAnalytics.Param.VIDEO_GUID, item.getAssetId())
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Moves the shared PlayerView out of the strip into the activity's full-screen container. It
     * also registers a back callback, enlarges the controller, rebinds the toggle, PiP and back
     * buttons, and enables live seeking and captions. isFullScreen is set only at the end, so the
     * toggle listeners see the old state until the move is done.
     */
    public void enterFullScreen() {
        FragmentActivity activity = this.getActivity();
        if (activity == null)
            return;

        // A new callback is made on each entry and removed in exitFullScreen. Because it is tied
        // to this fragment's lifecycle, the dispatcher also drops it when the fragment is
        // destroyed.
        this.onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                VideoPlayerStripFragment.this.exitFullScreen();
                Log.d("MF", "MyHomeSectionAdapter::handleOnBackPressed() OnBackPressedCallback removed");
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(this, this.onBackPressedCallback);

        Log.d("MF", "MyHomeSectionAdapter::onClick() OnBackPressedCallback added");
        if (onBackPressedCallback != null)
            onBackPressedCallback.setEnabled(true);

        // Progress bar, time labels, caption button and top banner are shown only in full screen.
        controllerVisibilityUpdate(View.VISIBLE);
        setControllerSizeForSmallPlayer(getResources().getDimensionPixelSize(R.dimen.exo_controller_height),
                getResources().getDimensionPixelSize(R.dimen.exo_seek_button_size_myhome),
                getResources().getDimensionPixelSize(R.dimen.exo_play_button_size_myhome));

        // This caption view lives inside the player layout and hides the strip's field of the same
        // name inside this method.
        TextView tvVideoCaption = vdoPlayer.findViewById(R.id.tvVideoCaption);
        tvVideoCaption.setText(currentlyPlayingVideo.getVideoTitle());

        View pipButton = vdoPlayer.findViewById(R.id.exo_pip);
        // In full screen the PiP button also returns the player to the strip after launching the
        // PiP activity. This listener replaces the one set in createPlayer and remains after
        // leaving full screen.
        pipButton.setOnClickListener(view -> {
            enablePiPMode = true;
            if (vdoPlayer != null) {
                playVideoInVideoPlayerActivityWithPiP();
                exitFullScreen();
            }

        });

        View shrinkButton = vdoPlayer.findViewById(R.id.exo_fullscreen_toggle);

        shrinkButton.setOnClickListener(view -> {
            enablePiPMode = true;
            if (vdoPlayer != null) {
                if (isFullScreen)
                    exitFullScreen();
                else
                    enterFullScreen();
            }

        });

        ((SectionFrontActivity) this.getActivity()).hideHeader(true);
        // A view can have only one parent, so it is detached from the strip before the activity
        // adds it elsewhere. FIT then letterboxes the video instead of cropping it as FILL does.
        playerLayout.removeView(vdoPlayer);
        vdoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        ((SectionFrontActivity) this.getActivity()).enterFullScreenVideoPlayerStrip(vdoPlayer, this);
        View back = vdoPlayer.findViewById(R.id.back);
        back.setOnClickListener(view -> {
            enablePiPMode = true;
            if (isFullScreen)
                exitFullScreen();
        });
        // System bars are hidden only on tablets in landscape; onConfigurationChanged keeps this
        // in step when the device is rotated while in full screen.
        if (!MFApp.isPhone() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            Utils.hideSystemUI(getActivity());

        isFullScreen = true;
        // Passes true to turn on live seeking and wires the full-screen caption button.
        inlineExoPlayer.getWhizVideoPlayer().enableSeekToLivePosition(isFullScreen);
        inlineExoPlayer.getWhizVideoPlayer().setCCButton(vdoPlayer.findViewById(R.id.caption));
    }

    /**
     * Reverses enterFullScreen: system bars come back, the back callback goes away, the controller
     * shrinks, and the player returns to playerLayout with FILL scaling. Header and seek-to-live
     * state are restored last.
     */
    public void exitFullScreen() {
        if (getActivity()== null)
            return;

        Utils.showSystemUI(getActivity());
        if (onBackPressedCallback != null) {
            onBackPressedCallback.setEnabled(false);
            // Removed, so that each entry to full screen adds only its own callback.
            onBackPressedCallback.remove();
        }

        controllerVisibilityUpdate(View.GONE);
        setControllerSizeForSmallPlayer(getResources().getDimensionPixelSize(R.dimen.small_exo_controller_height),
                getResources().getDimensionPixelSize(R.dimen.mini_video_player_controller_button_size),
                getResources().getDimensionPixelSize(R.dimen.mini_video_player_controller_button_size));

        ((SectionFrontActivity) this.getActivity()).exitFullScreenVideoPlayerStrip(vdoPlayer);
        vdoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        try {
            // addView throws if the player still has a parent, for example when exitFullScreen
            // runs while already inline; the error is only logged.
            playerLayout.addView(vdoPlayer);
        }
        catch (Exception e) {
            Log.w(getClass().getSimpleName(), e);
        }
        isFullScreen = false;
        inlineExoPlayer.getWhizVideoPlayer().enableSeekToLivePosition(isFullScreen);
        // The caption button is detached because the small controller hides it.
        inlineExoPlayer.getWhizVideoPlayer().setCCButton(null);

        ((SectionFrontActivity) this.getActivity()).showHeader();

    }

    /**
     * Skips pausing while the separate PiP activity owns the player, that is, when the PiP button
     * was hit and the application still holds an inline player. The button always switches to the
     * play icon.
     */
    public void pauseVideo() {
        try {
            if (inlineExoPlayer != null && getActivity() != null) {
                if (!isPiPButtonHit || ((MFApp) getActivity().getApplication()).getInlineVideoPlayer() == null) {
                    inlineExoPlayer.pauseVideo();
                    // A player still buffering is stopped as well, which drops the pending load.
                    // resumeVideo and the play handlers call prepare to recover from that state.
                    if (inlineExoPlayer.getWhizVideoPlayer().getPlayer().getPlaybackState() == Player.STATE_BUFFERING) {
                        inlineExoPlayer.getWhizVideoPlayer().getPlayer().stop();
                    }
                }

                updatePlayPauseAdButton(R.drawable.ic_play_circle_outline);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Needs a fully built player. With force or running PiP, a live or playing video that the user
     * did not pause simply resumes. Otherwise a user pause is kept, and anything else is prepared
     * and resumed. Example: a player stopped while buffering is not playing, so it falls to the
     * last branch, where prepare reloads it before resuming.
     */
    public void resumeVideo(boolean force) {
        if (inlineExoPlayer == null || inlineExoPlayer.getWhizVideoPlayer() == null || inlineExoPlayer.getWhizVideoPlayer().getPlayer() == null)
            return;

        if ((force || isRunningInPiPMode()) && (inlineExoPlayer.getWhizVideoPlayer().isPlayingLiveVideo() || inlineExoPlayer.getWhizVideoPlayer().isPlaying()) && !inlineExoPlayer.getWhizVideoPlayer().isPausedByUser()) {
            inlineExoPlayer.resumeVideo();
        }
        else {
            if (inlineExoPlayer.getWhizVideoPlayer().isPausedByUser()) inlineExoPlayer.pauseVideo();
            else {
                inlineExoPlayer.getWhizVideoPlayer().getPlayer().prepare();
                inlineExoPlayer.resumeVideo();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the system bars in step with rotation while in full screen: shown in portrait,
        // hidden in landscape.
        if (isFullScreen) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                Utils.showSystemUI(getActivity());
            else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                Utils.hideSystemUI(getActivity());
        }

        // The popup's height was computed from the old screen height, so it is closed rather than
        // left at the wrong size.
        if (moreVideosPopupMenu != null)
            moreVideosPopupMenu.dismiss();

        if (inlineExoPlayer!=null && playerLayout != null) {
            // On phones the strip's player height is 17.7% of the screen height; for example, 2400
            // × 0.177 = 424.8, which is cast down to 424 px. Tablets use fixed dimens for the
            // player and the mute button instead.
            if (MFApp.isPhone()) {
                DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
                playerLayout.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.177);
            }
            else {
                View btnMute = rootView.findViewById(R.id.btnMute);
                btnMute.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.mini_video_player_icon_size_for_ad);
                btnMute.getLayoutParams().width  = getResources().getDimensionPixelSize(R.dimen.mini_video_player_icon_size_for_ad);
                playerLayout.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.VideoPlayerStripHeight);
            }
            setLayoutWeights();
        }
    }

    /**
     * Called by the Observable this fragment is registered with. Setup is deferred by 500 ms and
     * runs at most once, because setupVideoPlayer returns when playerLayout is already set.
     */
    @Override
    public void update(Observable observable, Object o) {
        Log.d("", getClass().getSimpleName() + "::update: ");
        if (contentList == null || contentList.isEmpty())
            return;

        Log.d("", getClass().getSimpleName() + "::update: calling setupVideoPlayer()");
        rootView.postDelayed(this::setupVideoPlayer, 500);
    }

    @Override
    public void onClick(View v) {

        // Only the play icon is handled. Online with a built player, it restarts playback and
        // shows the player; otherwise it starts item 0 through the same path the popup uses.
        if (v.getId() == R.id.playIcon) {
            enablePiPMode = true;

            if (MFApp.isOnline()) {
                if (inlineExoPlayer != null && isVideoPlayerNotNull()) {
                    inlineExoPlayer.play();
                    rootView.findViewById(R.id.adUiControls).setVisibility(View.VISIBLE);
                    vdoPlayer.setVisibility(View.VISIBLE);

                } else
                    onNewVideoSelected(0);
            }
            else
                if (this.getActivity() != null) UIUtils.showSnackbarWithDismissAction(this.getActivity().findViewById(android.R.id.content), this.getString(R.string.no_internet_text));

        }
    }

    /**
     * Uses the same pause rule as pauseVideo, but switches to the play icon only while an ad
     * plays.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (inlineExoPlayer != null && getActivity() != null) {
                if (!isPiPButtonHit || ((MFApp) getActivity().getApplication()).getInlineVideoPlayer() == null) {
                    inlineExoPlayer.pauseVideo();
                    if (inlineExoPlayer.getWhizVideoPlayer().getPlayer().getPlaybackState() == Player.STATE_BUFFERING) {
                        inlineExoPlayer.getWhizVideoPlayer().getPlayer().stop();
                    }
                }

                if (inlineExoPlayer.getWhizVideoPlayer() != null && inlineExoPlayer.getWhizVideoPlayer().isPlayingAd())
                    updatePlayPauseAdButton(R.drawable.ic_play_circle_outline);
            }

            // When the activity pauses because it entered PiP, playback is kept going with the
            // controller hidden.
            if (inlineExoPlayer != null && isInPictureInPicture && isVideoPlayerNotNull()) {
                inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                inlineExoPlayer.resumeVideo();
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * In PiP, reaching stop pauses playback, for example when the PiP window is closed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (inlineExoPlayer != null && isInPictureInPicture)
            inlineExoPlayer.pauseVideo();
    }


    /**
     * Inflates the shared PlayerView once and wires it: custom control handlers, interaction
     * tracking, a one-shot phone height fix, the PiP source-hint listener, seek buttons, and the
     * full-screen and PiP buttons. It then adds the view to the strip. Later calls only return the
     * existing view.
     */
    private PlayerView createPlayer(Context context) {
        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz_small, null);
            setPlayerDefaultControllersOnClick(vdoPlayer);
            // Returning false lets the touch go on to the player's own controls; the listener only
            // records that the user interacted.
            vdoPlayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    enablePiPMode = true;
                    return false;
                }
            });

            // Sets the phone height on the first layout pass and then removes itself, so it runs
            // once per created player.
            vdoPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (MFApp.isPhone()) {
                        DisplayMetrics displayMetrics = VideoPlayerStripFragment.this.getResources().getDisplayMetrics();
                        VideoPlayerStripFragment.this.playerLayout.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.177);
                    }
                    vdoPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            exoPlayerView = vdoPlayer.findViewById(R.id.my_player);

            exoPlayerView.addOnLayoutChangeListener(mOnLayoutChangeListener);

            vdoPlayer.setShowFastForwardButton(true);
            vdoPlayer.setShowRewindButton(true);
            // Adds the new player to the strip; addPlayerToView returns without adding when
            // playerLayout is null.
            addPlayerToView(playerLayout);
            View shrinkButton = vdoPlayer.findViewById(R.id.exo_fullscreen_toggle);
            // enterFullScreen later sets new listeners on this button and the PiP button. Only the
            // latest listener on a view is kept.
            shrinkButton.setOnClickListener(view -> {
                enablePiPMode = true;
                if (vdoPlayer != null) {
                    if (isFullScreen)
                        exitFullScreen();
                    else
                        enterFullScreen();
                }
            });

            View pipButton = vdoPlayer.findViewById(R.id.exo_pip);
            pipButton.setOnClickListener(view -> {
                enablePiPMode = true;
                if (vdoPlayer != null)
                    playVideoInVideoPlayerActivityWithPiP();
            });
            pipButton.setVisibility(View.VISIBLE);
        }
        return vdoPlayer;
    }


    /**
     * Detaches the player from any current parent first, because addView throws for a view that
     * already has one.
     */
    private void addPlayerToView(ViewGroup parent) {
        if (parent == null)
            return;

        try {
            if (vdoPlayer != null && vdoPlayer.getParent() != null)
                ((ViewGroup) vdoPlayer.getParent()).removeView(vdoPlayer);
            parent.addView(vdoPlayer);
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(getClass().getSimpleName(), "HomePageVideoPlayerFragment::onResume()");

        try {
            // Resumes only when the section front is not loaded, a player exists, the Home button
            // was not pressed and no child fragment transaction caused the pause. Within that, a
            // running PiP handoff or a just-exited PiP that was not playing skips the resume.
            if (getActivity() != null && !((SectionFrontActivity) getActivity()).isSectionFrontLoaded() && inlineExoPlayer != null && !LiveTVSection.getInstance().isHomeButtonPressed() && !isPauseDueToChildFragmentTransaction) {
                if (!isPiPButtonHit && !isPiPExited)
                    inlineExoPlayer.resumeVideo();

                // Both one-shot flags are cleared even when the resume is skipped.
                isPiPExited = false;
                LiveTVSection.getInstance().setHomeButtonPressed(false);
                updatePlayPauseAdButton(R.drawable.ic_pause_circle_outline);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(getClass().getSimpleName(), "HomePageVideoPlayerFragment::onStart()");
    }

    /**
     * Returns true when it consumed Back by leaving full screen, so the caller should stop there.
     */
    public boolean onBackPressed() {
        if (isFullScreen) {
            exitFullScreen();
            return true;
        }
        return false;

    }

    /**
     * Called with true when an ad track starts and false for content. The visibility change is
     * posted 100 ms later, after the player's own view updates, and the ad controls are brought in
     * front of the player.
     */
    @Override
    public void onTrackChanged(boolean showAdControls) {
        Log.d("", getClass().getSimpleName() + "::onTrackChanged()");

        try {
            if (adUiControls != null) {
                adUiControls.postDelayed(() -> {
                    if (showAdControls && inlineExoPlayer != null && isVideoPlayerNotNull())
                        inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                    adUiControls.setVisibility(showAdControls ? View.VISIBLE : View.GONE);
                    adUiControls.bringToFront();
                }, 100);
            }

            // For content, the player's controller is enabled, with the extra full-screen views
            // shown only in full screen.
            if (!showAdControls && vdoPlayer != null) {
                vdoPlayer.setUseController(true);
                controllerVisibilityUpdate(isFullScreen ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Outside PiP, a snackbar appears only when online and no message was given, so errors that
     * come with a message or happen offline show none. While the PiP activity owns the player, its
     * buttons switch to play, it is told playback stopped, and the message is shown as a toast. In
     * PiP the toast falls back to the default message.
     */
    @Override
    public void onPlaybackError(String message) {
        Log.w("HomePageVideoPlayerFragment", "onPlaybackError: " + message);
        if (!isInPictureInPicture) {
            if (MFApp.isOnline() && message == null) {
                message = getString(R.string.errVideoError);
                UIUtils.showSnackbarWithDismissAction(rootView, message);
            }

            if (isPiPButtonHit && getActivity() != null) {
                updatePiPPlayerIfPlayerError();
                Intent intent = new Intent(VideoPlayerPiPActivity.PLAYER_COMMAND);
                intent.putExtra("IS_PLAYING", false);
                getActivity().sendBroadcast(intent);
                Toast.makeText(MFApp.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        } else {

            if (message == null)
                message = getString(R.string.errVideoError);
            Toast.makeText(MFApp.getContext(), message, Toast.LENGTH_SHORT).show();
            updatePiPPlayerIfPlayerError();
        }
    }

    /**
     * Hides the full-screen-only controller views once ads end, unless already in full screen.
     */
    @Override
    public void onAdsComplete() {
        if (!isFullScreen)
            controllerVisibilityUpdate(View.GONE);
    }

    @Override
    public void onPlaybackComplete() {

    }

    /**
     * When the player becomes ready in either PiP route, hiding the controller is posted to the
     * next main-loop pass. That keeps the PiP window free of the controller the player may show as
     * it becomes ready.
     */
    @Override
    public void onPlaybackStateChanged(int state) {

        if (state == Player.STATE_READY && (isInPictureInPicture || isPiPButtonHit)) {
            try {
                rootView.postDelayed(() -> {
                    if (isVideoPlayerNotNull())
                        inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                }, 0);

            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
        }
    }

    /**
     * Keeps PiP buttons and the PiP activity in step with playback. Example: in PiP and paused
     * (isPlaying false), the first test is false, so the else branch shows rewind, play and
     * forward. Playing in PiP shows pause instead. Inline, nothing changes except the broadcast.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        try {
            if (getActivity() != null) {
                // Inline playback starting broadcasts STOP_PIP_MODE and clears the user-pause
                // mark.
                if (isPlaying && !isPiPButtonHit) {
                    getActivity().sendBroadcast(new Intent(VideoPlayerPiPActivity.STOP_PIP_MODE));
                    inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(false);
                }

                if ((!isInPictureInPicture && !isPiPButtonHit) || isPlaying) {
                    if ((isInPictureInPicture || isPiPButtonHit) && isPlaying) {
                        inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                        ArrayList<RemoteAction> actions = new ArrayList<>();
                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_REWIND, R.drawable.media3_icon_rewind, "rewind", 7));
                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_FORWARD, R.drawable.media3_icon_fast_forward, "forward", 10));
                        this.mPictureInPictureParamsBuilder.setActions(actions);
                        getActivity().setPictureInPictureParams(this.mPictureInPictureParamsBuilder.build());
                    }
                } else {
                    inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                    ArrayList<RemoteAction> actions = new ArrayList<>();
                    actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_REWIND, R.drawable.media3_icon_rewind, "rewind", 7));
                    actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
                    actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_FORWARD, R.drawable.media3_icon_fast_forward, "forward", 10));
                    this.mPictureInPictureParamsBuilder.setActions(actions);
                    getActivity().setPictureInPictureParams(this.mPictureInPictureParamsBuilder.build());
                }

                // IS_PLAYING is broadcast on every change, whatever the PiP state.
                Intent intent = new Intent(VideoPlayerPiPActivity.PLAYER_COMMAND);
                intent.putExtra("IS_PLAYING", isPlaying);
                getActivity().sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Closes the popup before switching videos, and drops the reference so onConfigurationChanged
     * does not dismiss it again.
     */
    @Override
    public void onNewVideoSelected(int position) {
        if (moreVideosPopupMenu != null) {
            moreVideosPopupMenu.dismiss();
            moreVideosPopupMenu = null;
        }

        playVideo(position);
    }

    /**
     * Splits the strip between title and player: 39/61 on phones, 80/20 on tablets in landscape,
     * 60/40 on tablets in portrait. With 39/61, for example, the player gets 61% of the row. Any
     * other orientation value leaves the weights as they are.
     */
    private void setLayoutWeights() {
        if (MFApp.isPhone()) {
            ((LinearLayout.LayoutParams) rootView.findViewById(R.id.titleLayout).getLayoutParams()).weight = 39.0f;
            ((LinearLayout.LayoutParams) rootView.findViewById(R.id.playerLayout).getLayoutParams()).weight = 61.0f;
        }
        else {
            if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.titleLayout).getLayoutParams()).weight = 80.0f;
                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.playerLayout).getLayoutParams()).weight = 20.0f;
            }
            else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.titleLayout).getLayoutParams()).weight = 60.0f;
                ((LinearLayout.LayoutParams) rootView.findViewById(R.id.playerLayout).getLayoutParams()).weight = 40.0f;
            }

        }
    }
    public boolean isPlayerAdded() {
        return isPlayerAdded;
    }

    public void setPlayerAdded(boolean playerAdded) {
        isPlayerAdded = playerAdded;
    }

    /**
     * Entering PiP forces full screen (remembering to undo it), resumes playback, hides the
     * controller and registers a new receiver for the PiP buttons. Leaving PiP unregisters that
     * receiver, undoes any forced full screen and then pauses or resumes according to the
     * lifecycle state. An analytics event is logged on exit.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        try {
            MFApp.setIsPiP(isInPictureInPictureMode);
            isInPictureInPicture = isInPictureInPictureMode;

            if (isInPictureInPictureMode) {
                if (!isFullScreen) {
                    enterFullScreen();
                    isFullScreenResetNeeded = true;
                }
                resumeVideo(true);
                inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                mediaControlReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction()))
                                return;

                            // A missing extra yields 0, which matches no case, so the broadcast is
                            // ignored.
                            int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                            switch (controlType) {
                                // Play prepares first because pausing during buffering may have
                                // stopped the player. The buttons then switch to pause.
                                case CONTROL_TYPE_PLAY:
                                    if (getActivity() != null) {
                                        try {
                                            inlineExoPlayer.getWhizVideoPlayer().getPlayer().prepare();
                                            inlineExoPlayer.getWhizVideoPlayer().getPlayer().setPlayWhenReady(true);
                                        } catch (Exception e) {
                                            Log.w(getClass().getName(), e);
                                        }
                                        inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(false);
                                        ArrayList<RemoteAction> actions = new ArrayList<>();
                                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_REWIND, R.drawable.media3_icon_rewind, "rewind", 7));
                                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
                                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_FORWARD, R.drawable.media3_icon_fast_forward, "forward", 10));
                                        mPictureInPictureParamsBuilder.setActions(actions);
                                        getActivity().setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
                                        inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                                    }
                                    break;

                                // Pause marks the video as paused by the user, so later
                                // resumeVideo calls keep it paused, and the buttons switch to
                                // play.
                                case CONTROL_TYPE_PAUSE:
                                    pauseVideo();
                                    inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(true);
                                    if (getActivity() != null) {
                                        ArrayList<RemoteAction> actions = new ArrayList<>();
                                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_REWIND, R.drawable.media3_icon_rewind, "rewind", 7));
                                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
                                        actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_FORWARD, R.drawable.media3_icon_fast_forward, "forward", 10));
                                        mPictureInPictureParamsBuilder.setActions(actions);
                                        getActivity().setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
                                        inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                                    }
                                    break;

                                // Seeks back or forward by the player's own increments and keeps
                                // the controller hidden.
                                case CONTROL_TYPE_REWIND:
                                    inlineExoPlayer.getWhizVideoPlayer().getPlayer().seekBack();
                                    inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                                    break;

                                case CONTROL_TYPE_FORWARD:
                                    inlineExoPlayer.getWhizVideoPlayer().getPlayer().seekForward();
                                    inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController();
                                    break;
                            }
                        } catch (Exception e) {
                            Log.w(getClass().getName(), e);
                        }
                    }
                };
                if (getActivity() != null) {
                    // From Android Tiramisu (API 33), registerReceiver requires an export flag.
                    // The broadcasts come from system PendingIntents built in setPipActions, so
                    // the receiver is registered as exported.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        getActivity().registerReceiver(mediaControlReceiver, new IntentFilter(ACTION_MEDIA_CONTROL), Context.RECEIVER_EXPORTED);
                    else
                        getActivity().registerReceiver(mediaControlReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
                }

                ((SectionFrontActivity) requireActivity()).hideTabBar(View.GONE);

            }
            else {
                try {
                    if (getActivity() != null)
                        getActivity().unregisterReceiver(mediaControlReceiver);
                } catch (Exception e) {
                    Log.w(getClass().getName(), e);
                }
                if(!isFullScreen)
                    ((SectionFrontActivity) requireActivity()).hideTabBar(View.VISIBLE);
                mediaControlReceiver = null;

                if (isFullScreenResetNeeded) {
                    exitFullScreen();
                    isFullScreenResetNeeded = false;
                }

                // CREATED means the activity has stopped, for example because the PiP window was
                // closed, so playback pauses. A player set to play resumes; otherwise isPiPExited
                // stops the next onResume from restarting it.
                if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED)
                    inlineExoPlayer.pauseVideo();
                else if (inlineExoPlayer.getWhizVideoPlayer().getPlayer().getPlayWhenReady()) {
                    resumeVideo(true);

                } else
                    isPiPExited = true;

                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPiP")
                        .add(FBAnalytics.Param.PiP_ACTION, "ExitPiP")
                        .add(FBAnalytics.Param.PiP_METHOD, "Home")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * Moves the host activity into system PiP at 16:9 using the latest source hint. It returns
     * early when the user never touched the player, when there is no player, when the player is
     * not set to play, when the PiP activity already owns playback, or while an ad plays.
     */
    public void minimizeVideoPlayer() {
        try {
            if (!enablePiPMode)
                return;

            if (getActivity() == null || inlineExoPlayer == null || inlineExoPlayer.getWhizVideoPlayer() == null || !inlineExoPlayer.getWhizVideoPlayer().getPlayWhenReady() || isPiPButtonHit || inlineExoPlayer.getWhizVideoPlayer().isPlayingAd())
                return;

            Rational aspectRatio = new Rational(16, 9);
            this.mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio);
            this.mPictureInPictureParamsBuilder.setSourceRectHint(sourceRectHint);
            ArrayList<RemoteAction> actions = new ArrayList<>();

            if (inlineExoPlayer.getWhizVideoPlayer().getPlayWhenReady()) {
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_REWIND, R.drawable.media3_icon_rewind, "rewind", 7));
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_PAUSE, R.drawable.ic_media_pause_dark, "pause", 8));
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_FORWARD, R.drawable.media3_icon_fast_forward, "forward", 10));
            } else {
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_REWIND, R.drawable.media3_icon_rewind, "rewind", 7));
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_FORWARD, R.drawable.media3_icon_fast_forward, "forward", 10));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                this.mPictureInPictureParamsBuilder.setSeamlessResizeEnabled(true);

            this.mPictureInPictureParamsBuilder.setActions(actions);
            getActivity().enterPictureInPictureMode(this.mPictureInPictureParamsBuilder.build());
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPiP")
                    .add(FBAnalytics.Param.PiP_ACTION, "EnterPiP")
                    .add(FBAnalytics.Param.PiP_METHOD, "Home")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }

    }

    /**
     * Hands the current player to VideoPlayerPiPActivity through the application object, after
     * checking PiP permission. It registers two receivers so that either end broadcast returns the
     * player to the strip, and hides the mini player while the PiP activity owns playback.
     */
    public void playVideoInVideoPlayerActivityWithPiP() {
        try {
            if (getActivity() != null && UIUtils.checkPiPPermission(getActivity())) {
                isPiPButtonHit = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(VideoPlayerPiPActivity.PIP_MODE_ENDED);
                // One left registered by a still-in-PiP end is replaced, not kept beside the new one.
                if (pipEndReceiver != null) {
                    try {
                        getActivity().unregisterReceiver(pipEndReceiver);
                    } catch (Exception e) {
                        Log.w(getClass().getName(), e);
                    }
                }
                pipEndReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (getActivity() != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(VideoPlayerPiPActivity.PIP_MODE_ENDED)) {
                            try {
                                // STILL_IN_PIP keeps this receiver registered for later
                                // broadcasts. Playback is paused when PAUSE_VIDEO is set or the
                                // section front fragment is visible.
                                boolean stillInPip = intent.getBooleanExtra("STILL_IN_PIP", false);
                                boolean isHomePressed = intent.getBooleanExtra("IS_HOME_PRESSED", false);
                                boolean shouldPause = intent.getBooleanExtra("PAUSE_VIDEO", false) || ((SectionFrontActivity) getActivity()).isSectionFrontFragmentVisible();
                                if (!stillInPip) {
                                    try {
                                        getActivity().unregisterReceiver(pipEndReceiver);
                                    } catch (Exception e) {
                                        Log.w(getClass().getName(), e);
                                    }
                                }

                                isPiPButtonHit = false;

                                // View changes must run on the main thread. Every branch switches
                                // the player back onto vdoPlayer, clears the application's holder
                                // and shows the mini player again.
                                getActivity().runOnUiThread(()->{
                                    setRunningInPiPMode(stillInPip);

                                    if (shouldPause) {
                                        inlineExoPlayer.switchPlayerView(vdoPlayer);
                                        ((MFApp) getActivity().getApplication()).setInlineVideoPlayer(null);
                                        ((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.VISIBLE, 0);
                                        inlineExoPlayer.pauseVideo();
                                    }
                                    else {
                                        // With the activity resumed and the player set to play,
                                        // playback is paused around the view switch and then
                                        // resumed, so the video keeps playing in the strip.
                                        if (getActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED && inlineExoPlayer.getWhizVideoPlayer().getPlayer().getPlayWhenReady()) {
                                            inlineExoPlayer.pauseVideo();
                                            inlineExoPlayer.switchPlayerView(vdoPlayer);
                                            ((MFApp) getActivity().getApplication()).setInlineVideoPlayer(null);
                                            ((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.VISIBLE, 0);
                                            inlineExoPlayer.resumeVideo();
                                        }
                                        else {
                                            inlineExoPlayer.switchPlayerView(vdoPlayer);
                                            ((MFApp) getActivity().getApplication()).setInlineVideoPlayer(null);
                                            ((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.VISIBLE, 0);
                                            inlineExoPlayer.pauseVideo();

                                            // Otherwise playback stays paused, except that a
                                            // Home-press end resumes it after 500 ms.
                                            if (isHomePressed)
                                                rootView.postDelayed(()->inlineExoPlayer.resumeVideo(), 500);
                                        }
                                    }
                                    setLayoutWeights();
                                });
                            } catch (Exception e) {
                                Log.w(getClass().getName(), e);
                            }
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    getActivity().registerReceiver(pipEndReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                else
                    getActivity().registerReceiver(pipEndReceiver, intentFilter);
                ((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.GONE, 0);
                Intent intent = new Intent(getActivity(), VideoPlayerPiPActivity.class);

                ((MFApp) getActivity().getApplication()).setInlineVideoPlayer(inlineExoPlayer);
                getActivity().startActivity(intent);
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPiP")
                        .add(FBAnalytics.Param.PiP_ACTION, "EnterPiP")
                        .add(FBAnalytics.Param.PiP_METHOD, "In-App")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());
                IntentFilter pipActivityEndFilter = new IntentFilter();
                pipActivityEndFilter.addAction("PIP_ACTIVITY_ENDED");
                // Handles the PiP activity finishing: it optionally pauses, resets both PiP flags,
                // returns the player to the strip and unregisters itself.
                pipActivityEndReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(()->{
                                    try {
                                        boolean shouldPause = intent.getBooleanExtra("PAUSE_VIDEO", false);

                                        if (shouldPause)
                                            inlineExoPlayer.pauseVideo();
                                        setRunningInPiPMode(false);
                                        isPiPButtonHit = false;
                                        inlineExoPlayer.switchPlayerView(vdoPlayer);
                                        ((MFApp) getActivity().getApplication()).setInlineVideoPlayer(null);
                                        ((SectionFrontActivity) getActivity()).setMiniPlayerVisibility(View.VISIBLE, 0);
                                        getActivity().unregisterReceiver(pipActivityEndReceiver);
                                    } catch (Exception e) {
                                        Log.w(getClass().getName(), e);
                                    }
                                });

                            }
                        } catch (Exception e) {
                            Log.w(getClass().getName(), e);
                        }
                    }
                };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getActivity().registerReceiver(pipActivityEndReceiver, pipActivityEndFilter, Context.RECEIVER_EXPORTED);
                } else {
                    getActivity().registerReceiver(pipActivityEndReceiver, pipActivityEndFilter);
                }
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    public RemoteAction setPipActions(int actionType, int resID, String title, int requestID) {
        // Each PendingIntent gets its own request code because the same ACTION_MEDIA_CONTROL
        // action with only a different extra would otherwise resolve to one shared PendingIntent.
        // The codes are 7 rewind, 8 pause, 9 play and 10 forward.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestID, new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, actionType), PendingIntent.FLAG_IMMUTABLE);
        // The same title serves as both the action's title and its content description.
        return new RemoteAction(Icon.createWithResource(getActivity(), resID), title, title, pendingIntent);
    }

    public boolean isRunningInPiPMode() {
        return isRunningInPiPMode;
    }

    public void setRunningInPiPMode(boolean runningInPiPMode) {
        isRunningInPiPMode = runningInPiPMode;
    }

    /**
     * Does nothing before setupVideoPlayer has found the button.
     */
    private void updatePlayPauseAdButton(int imageResource) {
        try {
            if (btnPlayPauseAd != null)
                btnPlayPauseAd.setImageResource(imageResource);
        }
        catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    public boolean isPiPButtonHit() {
        return isPiPButtonHit;
    }

    /**
     * After an error the PiP window offers play, so the user can retry from it. Hiding the
     * controller is posted so it runs after the player's own error handling.
     */
    private void updatePiPPlayerIfPlayerError() {
        try {
            if  (getActivity() != null) {
                ArrayList<RemoteAction> actions = new ArrayList<>();
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_REWIND, R.drawable.media3_icon_rewind, "rewind", 7));
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_PLAY, R.drawable.ic_play_arrow, "play", 9));
                actions.add(setPipActions(VideoPlayerStripFragment.CONTROL_TYPE_FORWARD, R.drawable.media3_icon_fast_forward, "forward", 10));
                mPictureInPictureParamsBuilder.setActions(actions);
                getActivity().setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
                rootView.postDelayed(() -> inlineExoPlayer.getWhizVideoPlayer().getPlayerView().hideController(), 0);
            }
        }
        catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

    /**
     * True only when both the inline wrapper and its WhizVideoPlayer exist; callers check this
     * before reaching into the player view.
     */
    private boolean isVideoPlayerNotNull() {
        return inlineExoPlayer != null && inlineExoPlayer.getWhizVideoPlayer() != null;
    }

    @Override
    public void onMuteButtonClick() {
        // The player's own mute button counts as user interaction for minimizeVideoPlayer.
        enablePiPMode = true;
    }

    /**
     * Replaces the default handlers on the play/pause, rewind and forward buttons, so each one
     * marks user interaction. Play/pause also records the user-pause state that resumeVideo and
     * PiP rely on.
     */
    private void setPlayerDefaultControllersOnClick(PlayerView playerView) {
        View playPause = playerView.findViewById(R.id.exo_play_pause);
        playPause.setOnClickListener(view -> {
            enablePiPMode = true;
            if (vdoPlayer != null && vdoPlayer.getPlayer() != null && vdoPlayer.getPlayer().isPlaying()) {
                vdoPlayer.getPlayer().pause();
                inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(true);
            }
            else if (vdoPlayer != null && vdoPlayer.getPlayer() != null) {
                inlineExoPlayer.getWhizVideoPlayer().setPausedByUser(false);
                // prepare comes before play because pausing during buffering may have stopped the
                // player.
                vdoPlayer.getPlayer().prepare();
                vdoPlayer.getPlayer().play();
            }
        });

        View rewind = playerView.findViewById(R.id.exo_rew);
        rewind.setOnClickListener(view -> {
            enablePiPMode = true;
            if (vdoPlayer != null && vdoPlayer.getPlayer() != null)
                vdoPlayer.getPlayer().seekBack();
        });

        View fastForward = playerView.findViewById(R.id.exo_ffwd);
        fastForward.setOnClickListener(view -> {
            enablePiPMode = true;
            if (vdoPlayer != null && vdoPlayer.getPlayer() != null)
                vdoPlayer.getPlayer().seekForward();
        });
    }

    /**
     * The progress bar, time labels, caption button and top banner are shown together in full
     * screen and hidden together inline.
     */
    private void controllerVisibilityUpdate(int visibility) {
        if (vdoPlayer == null)
            return;

        vdoPlayer.findViewById(R.id.exo_progress).setVisibility(visibility);
        vdoPlayer.findViewById(R.id.exo_position).setVisibility(visibility);
        vdoPlayer.findViewById(R.id.exo_duration).setVisibility(visibility);
        vdoPlayer.findViewById(R.id.caption).setVisibility(visibility);
        vdoPlayer.findViewById(R.id.topBanner).setVisibility(visibility);
    }

    /**
     * Resizes the bottom controller bar and its three buttons. enterFullScreen passes the larger
     * full-screen sizes and exitFullScreen the mini-player sizes. The rewind and forward buttons
     * get a side margin facing the play button.
     */
    private void setControllerSizeForSmallPlayer(int height, int seekButtonSize, int playPauseSize) {
        View controller = vdoPlayer.findViewById(R.id.small_exo_playback_bottom_controller);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.BOTTOM;
        controller.setLayoutParams(params);

        View rew = vdoPlayer.findViewById(R.id.exo_rew);
        LinearLayout.LayoutParams rewBtnParams = new LinearLayout.LayoutParams(seekButtonSize, seekButtonSize);
        rewBtnParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.sideMargin));
        rew.setLayoutParams(rewBtnParams);

        View fwd = vdoPlayer.findViewById(R.id.exo_ffwd);
        LinearLayout.LayoutParams fwdBtnParams = new LinearLayout.LayoutParams(seekButtonSize, seekButtonSize);
        fwdBtnParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.sideMargin));
        fwd.setLayoutParams(fwdBtnParams);

        View playBtn = vdoPlayer.findViewById(R.id.exo_play_pause);
        LinearLayout.LayoutParams playBtnParams = new LinearLayout.LayoutParams(playPauseSize, playPauseSize);
        fwdBtnParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.sideMargin));
        rewBtnParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.sideMargin));
        playBtn.setLayoutParams(playBtnParams);
    }
}
