/*
 * Shows one media item of a story, either a feature image or a video, as a page inside a
 * StoryDetailFragment hosted by the StoryView activity. newInstance packs the item into the
 * arguments bundle, and onCreate unpacks it into fields. onCreateView then shows the image and
 * either starts auto-play or shows a play icon. Callers report paging through onFragmentVisible
 * and onFragmentHidden. playVideo lazily adds a PlayerView, starts an InlineVideoPlayer, and
 * registers both with the parent fragment and the activity for the sticky player and casting.
 * Lifecycle callbacks pause or resume that player, and taps on the image lead either to a login
 * prompt, inline playback or the MediaViewer activity.
 */
package com.calvabex.pager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.StoryView;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

public class StoryMediaFragment extends Fragment implements View.OnClickListener,
									WhizVideoPlayer.VideoPlayerStateListener {
	/**
	 * Passed to Utils.openLoginPage when the stored login type is "piano".
	 */
	private static final int REQUEST_CODE = 12;
	/**
	 * Argument-bundle keys written by newInstance and read back in onCreate; VDO_URL is read only
	 * when IS_VIDEO is true.
	 */
	private static final String STORY_INDEX = "storyNum";
	private static final String STORY_TITLE = "storyTitle";
	private static final String VIDEO_TITLE = "videoTitle";
	private static final String MEDIA_INDEX = "mediaNum";
	private static final String IMG_URL = "imgUrl";
	private static final String IS_VIDEO = "isVdo";
	private static final String VDO_URL = "vdoUrl";
	private static final String SECTION_LABEL = "sectionLabel";
	private static final String STORY_URL = "storyURL";
	private static final String IS_SUBSCRIBED = "isSubscribed";
	/**
	 * Together with mediaIndex this identifies the page; isCurrentFragment compares both against
	 * the activity's current story and the parent's current media index.
	 */
	private int storyNum = 0;
	private int mediaIndex = 0;
	private String imgUrl = null;
	private String vdoUrl = null;
	/**
	 * Taken from the story's section in onCreate and passed as the ad tag; stays null when the
	 * lookup fails.
	 */
	private String preRollAdUrl = null;
	/**
	 * Forced back to false in onCreate when the video URL is empty, which turns off every video
	 * path in this class.
	 */
	private boolean isVideo = false;
	private String sectionLabel = "";
	private String storyURL = ""; 
	private boolean isSubscribed = false;
	
	private RelativeLayout rootView;
	private ImageView imgView;
	/**
	 * True while vdoPlayer is detached from rootView and held by the activity; only
	 * toggleFullScreen flips it.
	 */
	private boolean isFullScreen = false;
	private String storyTitle;
	private String videoTitle;
	/**
	 * Created on first play by createPlayer and cleared in onDestroyView together with the view
	 * that held it.
	 */
	private PlayerView vdoPlayer = null;
	private View progressBar;
	/**
	 * Created eagerly, set to null in onDestroyView, and recreated by playVideo when needed.
	 */
	private InlineVideoPlayer inlineExoPlayer = new InlineVideoPlayer();
	private TextView txtCastingStatus;
	
	/**
	 * Arguments go into the bundle so they are restored when the framework recreates the fragment;
	 * isVideo is unboxed by putBoolean, so it must not be null.
	 */
	public static StoryMediaFragment newInstance(int index, String storyTitle, String videoTitle, int mediaIndex, 
													String imgUrl, Boolean isVideo, 
													String vdoUrl, String sectionLabel, String storyURL, boolean isSubscribed) {
		StoryMediaFragment fragment = new StoryMediaFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_INDEX, index);
        args.putString(STORY_TITLE, storyTitle);
        args.putString(VIDEO_TITLE, videoTitle);
        args.putInt(MEDIA_INDEX, mediaIndex);
        args.putString(IMG_URL, imgUrl);
        args.putBoolean(IS_VIDEO, isVideo);
        args.putString(VDO_URL, vdoUrl);
        args.putString(SECTION_LABEL, sectionLabel);
        args.putString(STORY_URL, storyURL);
        args.putBoolean(IS_SUBSCRIBED, isSubscribed);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment, which then
     * reads its state from getArguments in onCreate.
     */
    public StoryMediaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, so the page is treated as a plain image
        // with a null URL.
        Bundle args = getArguments();
        if (args != null) {
            imgUrl = args.getString(IMG_URL);
            storyNum = args.getInt(STORY_INDEX);
            storyTitle = args.getString(STORY_TITLE);
            videoTitle = args.getString(VIDEO_TITLE);
            mediaIndex = args.getInt(MEDIA_INDEX);
            isVideo = args.getBoolean(IS_VIDEO);
            sectionLabel = args.getString(SECTION_LABEL);
            storyURL = args.getString(STORY_URL);
            // For example, isVideo true with an empty vdoUrl sets isVideo to false, so the page
            // shows only the image and never shows a play icon.
            if (isVideo) {
	        	vdoUrl = args.getString(VDO_URL);
	            if (!TextUtils.isEmpty(vdoUrl)) {
	            	preRollAdUrl = getPreRollAdUrl();
	            } else {
	            	isVideo = false;
	            }
            }
            isSubscribed = args.getBoolean(IS_SUBSCRIBED);
        }

        Log.w("AutoPlay", "StoryMediaFragment.onCreate (" + storyNum + ", " + mediaIndex + ", " + vdoUrl);
    }

    /**
     * Checks run cheapest-first, and it returns true only for a subscribed user when config allows
     * auto-play, the device is on WiFi, the opt-in hint was already shown and accepted, and this
     * page is current. On a first visit to the current page with videoAutoPlayDefaultON set, it
     * shows the prompt and returns false. Playback then comes only from the reload that the "yes"
     * callback triggers.
     */
    private boolean canAutoPlayVideo() {
    	// do not play video if not a subscribed user
    	if (!isSubscribed) {
    		return false;
    	}
    	
        // if auto play is disabled in config then return immediately
        if (!getResources().getBoolean(R.bool.videoAutoPlay)) {
        	return false;
        }
        
        // auto-play is allowed only for WiFi
        if (!NetworkHelper.isOnWiFi()) {
        	return false;
        }

        // With default-ON config turned off and the hint never shown, the else branch returns
        // false, so auto-play cannot start before the hint has been recorded.
        final ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getContext());
        boolean isAutoPlayCheckDone = userPrefs.isAutoPlayHintShown();

        // if opt-in check was completed and video auto-play option is not enabled then return immediately
        if (isAutoPlayCheckDone && !userPrefs.isAutoPlayEnabled()) {
        	return false;
        }

        boolean viewedInPager = isCurrentFragment();

        // display opt-in prompt once for the currently viewed page, if enabled by config
        if (!isAutoPlayCheckDone && viewedInPager && getResources().getBoolean(R.bool.videoAutoPlayDefaultON)) {
            showAutoPlayPrompt();
        } else {
            return isAutoPlayCheckDone && viewedInPager;
        }

        return false;
    }

    /**
     * Builds two answer callbacks that persist the user's choice and log it, then shows a yes/no
     * dialog.
     */
    private void showAutoPlayPrompt() {
        final ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getContext());

        // Enables auto-play and reloads the media fragments at the current story and media index,
        // so that the rebuilt pages pass canAutoPlayVideo and start playing.
        Runnable onAutoPlayOn = new Runnable() {
            @Override
            public void run() {
                FBAnalytics.setVideoAutoPlayProperty("ON");
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn")
									.add(FBAnalytics.Param.CHOICE, "ON")
									.build());
                userPrefs.setAutoPlayEnabled(true);
                // reload media fragments
                StoryView activity = (StoryView) getActivity();
                activity.reloadMediaFragments(activity.getCurrentStoryIndex(),
                		((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex());
            }
        };
        // Disables auto-play and also sets the stored mute option to disabled.
        Runnable onAutoPlayOff = new Runnable() {
            @Override
            public void run() {
                FBAnalytics.setVideoAutoPlayProperty("OFF");
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn")
		        					.add(FBAnalytics.Param.CHOICE, "OFF")
									.build());
                userPrefs.setAutoPlayEnabled(false);
                userPrefs.setAutoPlayMute(getResources().getInteger(R.integer.disabled));
            }
        };

        Utils.showDialog( getActivity(), R.string.autoPlayPromptTitle, R.string.autoPlayPrompt,
                R.string.yes, R.string.no, onAutoPlayOn, onAutoPlayOff);
        // The hint is recorded as soon as the dialog is requested, not inside either callback, so
        // canAutoPlayVideo never calls this again while that preference stays set.
        userPrefs.setAutoPlayHintShown(true);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// With a null parent, attachToRoot has no effect, and the inflated RelativeLayout itself
    	// is returned and kept for later addView calls.
    	rootView = (RelativeLayout) inflater.inflate(R.layout.story_detail_media_fragment, null, true);
    	imgView = rootView.findViewById(R.id.featureImage);
    	// Image taps go through onClick to handleMediaLaunch.
    	imgView.setOnClickListener(this);
    	
    	progressBar = rootView.findViewById(R.id.vdoLoading);
    	
    	txtCastingStatus = rootView.findViewById(R.id.txtCastingStatus);
    	
		// The feature image is loaded for video pages too, where it serves as the poster behind
		// the play icon.
		DisplayImageOptions options = Utils.getImageOptions();
		ImageLoader.getInstance().displayImage(imgUrl, imgView, options);
    	
		if (isVideo) {
			if (canAutoPlayVideo()) {
				playVideo(true); // auto playback of video
			} else {
				// show play button to allow video playback by user click
				rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
			}
		}
    	
    	return rootView;
	}

	/**
	 * Resets the activity's inline player to null first, then sets it again only when this page's
	 * player is playing or still visible. If auto-play is not chosen but an earlier player view is
	 * still visible and the network is up, it keeps the sticky player. Otherwise it removes the
	 * sticky player and shows the play icon. Non-video or locked pages clear both references in
	 * the activity.
	 */
	public void onFragmentVisible(boolean isSubscribed) {
		// check to determine how to start video playback - auto/manual
		// show/hide play icon accordingly and store references to active fragment and video player objects
		
		this.isSubscribed = isSubscribed;

		if (isVideo && isSubscribed) {
			((StoryView) getActivity()).setActiveVideoFragment(StoryMediaFragment.this);
			((StoryView) getActivity()).setInlineVideoPlayer(null);
			txtCastingStatus.setVisibility(View.GONE);
			
			if (canAutoPlayVideo()) { // start the video playback automatically
				playVideo(true);
			} else {
				if (vdoPlayer != null && vdoPlayer.getVisibility() == View.VISIBLE &&
						NetworkHelper.isNetworkConnected(getActivity(), false)) {
					((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
					((StoryView) getActivity()).setInlineVideoPlayer(inlineExoPlayer);
				} else {
					((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
					((StoryView) getActivity()).setInlineVideoPlayer(null);
					rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
				}
			}
		} else {
			((StoryView) getActivity()).setActiveVideoFragment(null);
			((StoryView) getActivity()).setInlineVideoPlayer(null);
		}
	}
	
	/**
	 * Only pauses the player and removes the sticky player through stopVideo; the player and its
	 * view are kept so the page can be shown again.
	 */
	public void onFragmentHidden(boolean isSubscribed) {
		// stop video playback and hide sticky player
		this.isSubscribed = isSubscribed;
		if (isVideo) {
			stopVideo();
		}
	}
    
	/**
	 * Reuses the existing view. On first use it appends the view to rootView, which places it
	 * above the image, and wires its full-screen button to onClick.
	 */
	private PlayerView createPlayer(Context context) {
		if (vdoPlayer == null) {
	        vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz,null);
	        rootView.addView(vdoPlayer);
	        vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(this);
	    }
		return vdoPlayer;
	}

    /**
     * Both indices must match: for example storyNum 2 and mediaIndex 1 against an activity index
     * of 2 and a parent index of 0 gives false.
     */
    private boolean isCurrentFragment() {
		int currentStoryIndex = ((StoryView) getActivity()).getCurrentStoryIndex();
		int currentMediaIndex = ((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex();
    	return storyNum == currentStoryIndex && mediaIndex == currentMediaIndex;
    }

	/**
	 * Any exception, such as a missing section for storyNum, leaves the ad URL null, and playback
	 * then goes ahead without an ad tag.
	 */
	private String getPreRollAdUrl() {
		String adUrl = null;
		try {
			adUrl = ((StoryView)getActivity()).getSection(storyNum).mPrerollAdUrl;
    	} catch (Exception e) {
    	}
		return adUrl;
	}

	/**
	 * auto is true from the auto-play paths and false from a tap; it decides the mute handling and
	 * the analytics method. The page registers itself with the parent and the activity only after
	 * play has been called.
	 */
	private void playVideo(boolean auto) {
		if (!isVideo) return;
		
		vdoPlayer = createPlayer(rootView.getContext());
		vdoPlayer.setVisibility(View.VISIBLE);
		
    	progressBar.setVisibility(View.VISIBLE);
    	// Needed because the player view was added after the spinner and would otherwise cover it.
    	progressBar.bringToFront();
    	
    	// Loaded off the UI thread; the player shown now gets it once it is loaded.
    	final PlayerView player = vdoPlayer;
    	ImageLoader.getInstance().loadImage(imgUrl, Utils.getImageOptions(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// use the feature image as the player's default artwork
				player.setDefaultArtwork(new BitmapDrawable(player.getResources(), loadedImage));
			}
		});
    	
        if (auto) {
            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getActivity());
            // The stored option wins; when it is unset, config decides without writing back. For
            // example, unset with videoAutoPlayDefaultMute true resolves to enabled, so muteAudio
            // is true.
            int autoPlayMuteOption = userPrefs.getAutoPlayMute();

            // if auto play audio option is not set then proceed based on the config
            if (autoPlayMuteOption == getResources().getInteger(R.integer.unset)) {
                if (getResources().getBoolean(R.bool.videoAutoPlayDefaultMute)) {
                	autoPlayMuteOption = getResources().getInteger(R.integer.enabled);
                } else {
                	autoPlayMuteOption = getResources().getInteger(R.integer.disabled);
                }
            }

            boolean muteAudio = autoPlayMuteOption == getResources().getInteger(R.integer.enabled);
            WhizVideoPlayer.setAutoPlayMute(muteAudio);
            logVideoAnalytics(true);
        } else {
            logVideoAnalytics(false);
        }

		VideoInfo videoInfo = new VideoInfo(vdoUrl, videoTitle);
		videoInfo.setThumbnailUrl(imgUrl);
		videoInfo.setAdTagUrl(preRollAdUrl);
		// The view's destruction dropped the last one.
		if (inlineExoPlayer == null) {
			inlineExoPlayer = new InlineVideoPlayer();
		}
		// The listener is attached right after create, so that onPlaybackError and
		// onPlaybackComplete are delivered back to this page.
		inlineExoPlayer.create(getActivity(), vdoPlayer, progressBar, videoInfo);
		inlineExoPlayer.setPlayerStateListener(this);
		// A failure here is only printed, and playback still starts.
		try {
			inlineExoPlayer.setPlayerUIViews(rootView.findViewById(R.id.txtCastingStatus), rootView.findViewById(R.id.playIcon));
		} catch (Exception e) {
			e.printStackTrace();
		}
		inlineExoPlayer.play();
		
		// display sticky video-player and enable casting
		((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
		((StoryView) getActivity()).setInlineVideoPlayer(inlineExoPlayer);
		((StoryView) getActivity()).setActiveVideoFragment(this);
	}

    /**
     * Sends one play to four sinks: a Firebase event whose "method" is "AutoPlay" or "Article", a
     * Google Analytics screen view, a Google Analytics article-video event, and a ComScore event.
     */
    private void logVideoAnalytics(boolean isAutoPlay){
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
								.add(FBAnalytics.Param.CONTENT_URL, vdoUrl)
								.add(FBAnalytics.Param.VIDEO_TITLE, videoTitle)
								.add(FBAnalytics.Param.SECTION_NAME, sectionLabel)
								.add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyURL)
								.add("method", isAutoPlay ? "AutoPlay" : "Article")
								.build());
        WhizGoogleAnalytics.logScreenView(vdoUrl, sectionLabel, storyURL, null);
        
		String whizActionLabel = "Article Video Played";
		String articleId = "";
		// If the story lookup throws, articleId stays an empty string and the events are still
		// sent.
		try {
			articleId = ((StoryView)getActivity()).getStory().getAssetId();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		if (isAutoPlay) {
            whizActionLabel += " + With Autoplay";
            WhizGoogleAnalytics.logArticleVideoEvent(true, vdoUrl, sectionLabel, storyURL, videoTitle, articleId);
        }else{
        	WhizGoogleAnalytics.logArticleVideoEvent(false, vdoUrl, sectionLabel, storyURL, videoTitle, articleId);
        }

        // With auto-play the label becomes "Article Video Played + With Autoplay", followed by the
        // video URL and the section label.
        ComScoreAnalytics.onLogEvent("Video Interactions", whizActionLabel + ": " + vdoUrl + "Section Label: " + sectionLabel);
    }
    
	/**
	 * Pauses rather than releases the player. Because both calls share one try, a failed pause
	 * also skips removing the sticky player.
	 */
	private void stopVideo() {
		if (inlineExoPlayer != null) {
			try {
				inlineExoPlayer.pauseVideo();
				((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
			} catch (Exception e) {
			}
		}
	}
	
	public int getMediaIndex() {
		return mediaIndex;
	}

	/**
	 * If pauseVideo or onDestroy throws, the assignment to null is skipped and the field keeps the
	 * old player.
	 */
	@Override
	public void onDestroyView() {
		if (inlineExoPlayer != null) {
			try {
				inlineExoPlayer.pauseVideo();
				inlineExoPlayer.onDestroy();
				// Nulling the player makes every later lifecycle callback skip playback calls until
				// a new play creates another.
				inlineExoPlayer = null;
			} catch (Exception e) {
			}
		}
		// Its player view went with the view: a new play adds one to the new view.
		vdoPlayer = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On API level M and below resuming happens here, and above M it happens in onStart, so
		// only one of the two runs. Only the current page resumes, and other pages in the pager
		// stay paused.
		if (Util.SDK_INT <= Build.VERSION_CODES.M) {
			if (inlineExoPlayer != null && isCurrentFragment()) {
				inlineExoPlayer.resumeVideo();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Util.SDK_INT > Build.VERSION_CODES.M) {
			if (inlineExoPlayer != null && isCurrentFragment()) {
				inlineExoPlayer.resumeVideo();
			}
		}
	}

	/**
	 * Pauses in both onPause and onStop, so the player is paused whichever of the two callbacks
	 * runs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (inlineExoPlayer != null) {
			inlineExoPlayer.pauseVideo();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (inlineExoPlayer != null) {
			inlineExoPlayer.pauseVideo();
		}
	}

    /**
     * Returns false for locked content or after an exception, and true otherwise, including
     * offline video taps where nothing plays; onClick ignores the result.
     */
    private boolean handleMediaLaunch() {
    	try {
    		if (isSubscribed == false) {
    			Runnable onLogin = new Runnable() {
					@Override
					public void run() {
		    			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(getActivity());
    					// A "whiz" login type opens the in-app login page. A "piano" login type
    					// sets leaveCalled and opens the authentication URL for a result. An empty
    					// or other type falls back to the in-app page.
    					if(!TextUtils.isEmpty(appPrefs.getLoginType()) && appPrefs.getLoginType().equalsIgnoreCase("whiz")){
    						((StoryView) getActivity()).showLoginPage(false);
    					}else if(!TextUtils.isEmpty(appPrefs.getLoginType()) && appPrefs.getLoginType().equalsIgnoreCase("piano")){
    						MFFragmentActivity.leaveCalled = true;
    						Utils.openLoginPage(getActivity(), appPrefs.getAuthenticationUrl(), REQUEST_CODE);
    					}else{
    						// login type not set - default to Whiz login
    						((StoryView) getActivity()).showLoginPage(false);
    					}
					}
				};

    			Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg,
    					R.string.login, android.R.string.cancel, onLogin, null);
    			return false;
    		}
    		if (isVideo) {
    			// When offline nothing is started.
    			if (NetworkHelper.isNetworkConnected(getActivity(), true)) {
    				playVideo(false);
    			} else {
    				return true;
    			}
    		} else {
    			// Image taps open the MediaViewer activity at this item's index, passing the
    			// section, the plain-text title and the story URL.
    			SectionHandler.NewsSection section = ((StoryView)getActivity()).getSection(storyNum);
    		    Intent intent = new Intent(getActivity(), MediaViewer.class);
    		    intent.putExtra("section", section);
    		    intent.putExtra("mediaIndex", mediaIndex);
    		    intent.putExtra("storyTitle", Utils.stripHTMLTags(storyTitle));
    		    intent.putExtra("storyUrl", storyURL);

		    	// media list is handed to MediaViewer through a static field instead of the intent
    		    try {
        			// The list is set before startActivity so it is already in place when
        			// MediaViewer starts. A failure here is swallowed, and then no viewer opens.
        			MediaViewer.setMediaList(((StoryDetailFragment) getParentFragment()).htmlBuilder.mediaList);
    		    	startActivity(intent);
    		    	getActivity().overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
    		    } catch (Exception e) {
    		    }
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
	}
    
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.featureImage) {
			handleMediaLaunch();
		} else if (v.getId() == R.id.exo_fullscreen_toggle) {
			toggleFullScreen();
		}
	}

	/**
	 * To enter full screen, the view is removed from rootView before the activity takes it,
	 * because an Android view can have only one parent. To leave, the activity releases it before
	 * it is added back. The flag flips even if re-adding fails.
	 */
	private void toggleFullScreen() {
		if (isFullScreen) { // remove video player from full-screen
			((StoryView) getActivity()).exitFullScreen(vdoPlayer);
			try {
				rootView.addView(vdoPlayer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			rootView.removeView(vdoPlayer);
			((StoryView) getActivity()).enterFullScreen(vdoPlayer);
		}
		isFullScreen = !isFullScreen;
	}
	
	/**
	 * Returns true when it has consumed the back press by leaving full screen; only the current
	 * video page in full screen does so.
	 */
	public boolean onBackPressed() {
		if (isVideo && isFullScreen && isCurrentFragment()) {
			toggleFullScreen();
			return true;
		}
		
		return false;
	}

	/**
	 * Shows "Casting on" plus the receiver name above the other views; a null receiverName hides
	 * the label.
	 */
	public void showCastingStatus(String receiverName, String caption) {
		// setting receiverName as null will hide the casting status textview
		if (receiverName == null) {
			txtCastingStatus.setVisibility(View.GONE);
		} else {
			txtCastingStatus.setVisibility(View.VISIBLE);
			txtCastingStatus.setText("Casting on " + receiverName);
			txtCastingStatus.bringToFront();
		}
	}

	/**
	 * Leaves full screen first so the player view is back in rootView before it is hidden. It then
	 * releases the player and restores the play icon, so the next tap runs playVideo again, which
	 * reuses the same view and player object. A null message falls back to the errVideoError
	 * string.
	 */
	@Override
	public void onPlaybackError(String errMsg) {
		if (isFullScreen) {
			toggleFullScreen();
		}
		inlineExoPlayer.onDestroy();
		vdoPlayer.setVisibility(View.GONE);
		rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);

		String errorText = errMsg != null ? errMsg : getString(R.string.errVideoError);
		Snackbar.make(rootView, errorText, Snackbar.LENGTH_LONG)
			.setTextColor(Color.RED)
			.show();
	}

	/**
	 * Resets the page the same way as onPlaybackError but shows no message, leaving the play icon
	 * ready for a replay.
	 */
	@Override
	public void onPlaybackComplete() {
		// if video is in full-screen mode then exit full-screen mode (will remove video player from current parent)
		if (isFullScreen) {
			toggleFullScreen();
		}
		inlineExoPlayer.onDestroy();
		vdoPlayer.setVisibility(View.GONE);
		rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
	}
}
