/*
 * Runs a full-screen player for one video. The static startActivity overloads check the network
 * and pack the origin, title, URLs, ad tag, list index and seek position into an intent. onCreate
 * and onNewIntent both call initializePlayer. It reads those extras, or the shared section-front
 * list, logs analytics, builds a VideoInfo, binds one WhizVideoPlayer to the layout views and
 * hands playback to a new VideoAdsWrapper. Lifecycle callbacks pause, bookmark and release the
 * player and wrapper. The player's state callbacks and the paymeter callback report errors, rewind
 * on completion and open login or subscription screens.
 */
package com.calvabex.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFActivity;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.SubscriptionPromptWebview;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Full-screen player for a single video. For the section-front origin it reads the video from the
 * shared SectionFrontActivity.mContentList at the given index (unless the index is -1); otherwise
 * it reads it from the intent extras.
 */
public class VideoPlayerActivity extends MFActivity implements View.OnClickListener,
        PayMeterOverlay.OnPaymeterDialogClosedListener, WhizVideoPlayer.VideoPlayerStateListener {
    public static final String SELECTED_VIDEO_INDEX = "SELECTED_VIDEO_INDEX";
    public static final String VIDEO_ORIGIN = "VIDEO_ORIGIN";
    /**
     * Origin codes decide where readIntentExtras finds the video and which analytics labels it
     * logs; 0 is also the value read when the extra is missing.
     */
    public static final int VIDEO_ORIGIN_SECTION_FRONT = 0;
    public static final int VIDEO_ORIGIN_ALERT_TABLE = 1;
    public static final int VIDEO_ORIGIN_MEDIA_VIEWER = 2;
    public static final int VIDEO_ORIGIN_PUSH_NOTIFICATION = 3;
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String STORY_URL = "STORY_URL";
    public static final String SEEK_POSITION = "SEEK_POSITION";
    public static final String NEWS_SECTION = "NEWS_SECTION";
    public static final String SHARE_URL = "SHARE_URL";
    public static final String AD_TAG_URI_EXTRA = "ad_tag_uri";
    /**
     * Index into mContentList; -1 means the video was passed by URL. onActivityResult may advance
     * it.
     */
    private int mCurrentVideoIndex;
    /**
     * Handed to the player as its start position; onPlaybackComplete resets it to 0.
     */
    private int mSeekPosition;
    int mVideoOrigin = VIDEO_ORIGIN_SECTION_FRONT;
    boolean mIsPaymeterDialogShown = false;
    private WhizVideoPlayer mVideoPlayer;
    /**
     * Content time per DAI asset key, written in onPause and read by playVideo. It lives only as
     * long as this activity instance, so bookmarks survive onNewIntent but not a new launch.
     */
    private HashMap<String, Double> mBookmarks = new HashMap();
    private SeekBar mSeekBar;
    private VideoInfo mVideoInfo = null;
    private String mSharingUrl = null;
    /**
     * Points at the shared SectionFrontActivity list, and only for section-front launches with an
     * index of 0 or more; otherwise it stays null.
     */
    private List<ContentTable.ContentItem> mContentList = null;

    /**
     * Replaced with a new wrapper on each initializePlayer call, and released in onDestroy.
     */
    private VideoAdsWrapper mAdsWrapper;

    public static void startActivity(Context context, String storyUrl, MediaViewer.Media htmlVideo, SectionHandler.NewsSection newsSection) {
        // Both htmlVideo and newsSection are dereferenced, so neither may be null. The origin is
        // the media viewer, so the title and URL extras are used even though the index is 0.
        VideoPlayerActivity.startActivity(context, VIDEO_ORIGIN_MEDIA_VIEWER, htmlVideo.caption, htmlVideo.url,
                htmlVideo.share_url, newsSection.mPrerollAdUrl, 0, 0, storyUrl, newsSection);
    }

    /**
     * Plays one section-front item, with the section's pre-roll ad. The item and section are
     * shared through SectionFrontActivity.mContentList and mSection.
     */
    public static void startActivity(Context context, int videoOrigin, ContentTable.ContentItem item,
                                     SectionHandler.NewsSection newsSection) {
        // The list is replaced by a single item, so index 0 in the next call picks it. The null
        // title and URL are not needed because readIntentExtras reads the list for the
        // section-front origin.
        SectionFrontActivity.mContentList = new ArrayList<>(Collections.singletonList(item));
        SectionFrontActivity.mSection = newsSection;
        VideoPlayerActivity.startActivity(context, videoOrigin, null, null, null,
                newsSection.mPrerollAdUrl, 0, 0, null, newsSection);
    }

    /**
     * Plays a video by its URL. Index -1 means that the video is not in the shared content list,
     * so the title and URL extras are used for every origin.
     */
    public static void startActivity(Context context, int videoOrigin, String videoTitle, String videoUrl,
                                     String share_url) {
        // No ad tag and index -1, so even a section-front origin takes the extras branch in
        // readIntentExtras.
        VideoPlayerActivity.startActivity(context, videoOrigin, videoTitle, videoUrl, share_url, null, -1);
    }

    public static void startActivity(Context context, int videoOrigin, String videoTitle, String videoUrl,
                                     String share_url, String adTagUri, int selectedVideoIndex) {
        // Starts from the beginning, with no story URL or news section.
        VideoPlayerActivity.startActivity(context, videoOrigin, videoTitle,
                videoUrl, share_url, adTagUri, selectedVideoIndex, 0, null, null);
    }

    private static void startActivity(Context context, int videoOrigin, String videoTitle, String videoUrl,
                                      String share_url, String adTagUri, int selectedVideoIndex, int seekPosition,
                                      String storyUrl, SectionHandler.NewsSection newsSection) {
        // Without a connection only a toast is shown and no activity is launched.
        if (!NetworkHelper.isNetworkConnected(context, false)) {
            Toast.makeText(context, "Internet connection is needed to play videos. " +
                    "Please check the network connection!", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(VIDEO_ORIGIN, videoOrigin);
        intent.putExtra(VIDEO_TITLE, videoTitle);
        intent.putExtra(VIDEO_URL, videoUrl);
        intent.putExtra(STORY_URL, storyUrl);
        intent.putExtra(SHARE_URL, share_url);
        intent.putExtra(NEWS_SECTION, newsSection);
        intent.putExtra(SELECTED_VIDEO_INDEX, selectedVideoIndex);
        intent.putExtra(SEEK_POSITION, seekPosition);
        intent.putExtra(AD_TAG_URI_EXTRA, adTagUri);
        // A push notification's receiver starts the player from outside any activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);

        findViewById(R.id.root).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        // Needs the click listeners and views from setContentView, because initializePlayer looks
        // up the title, player and ad container views.
        initializePlayer();
    }

    /**
     * Fills mVideoInfo, mSharingUrl, mContentList and the index and seek fields from getIntent(),
     * and logs analytics. It must run before anything reads mVideoInfo.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        mVideoOrigin = intent.getIntExtra(VIDEO_ORIGIN, 0);
        mCurrentVideoIndex = intent.getIntExtra(SELECTED_VIDEO_INDEX, 0);
        mSeekPosition = intent.getIntExtra(SEEK_POSITION, 0);
        String adTagUri = intent.getStringExtra(AD_TAG_URI_EXTRA);
        String story_url = intent.getStringExtra(STORY_URL);

        String videoTitle = "";

        String videoUrl = "";
        String thumbnailUrl = null;
        // For the section-front origin with a list index the VIDEO_TITLE, VIDEO_URL and SHARE_URL
        // extras are ignored. Only this case sets a thumbnail.
        if (mVideoOrigin == VIDEO_ORIGIN_SECTION_FRONT && mCurrentVideoIndex >= 0) {
            mContentList = SectionFrontActivity.mContentList;
            if (mContentList != null) {
                // The index is not checked against the list size here, unlike the DAI lookup
                // below.
                ContentTable.ContentItem contentItem = mContentList.get(mCurrentVideoIndex);
                if (contentItem != null) {
                    videoTitle = Utils.stripHTMLTags(contentItem.getTitle());
                    if (videoTitle == null)
                        videoTitle = "";
                    videoUrl = contentItem.getUri();
                    mSharingUrl = contentItem.getShareUrl();
                    thumbnailUrl = contentItem.getIconPath();
                }
            }
        } else {
            videoTitle = intent.getStringExtra(VIDEO_TITLE);
            videoUrl = intent.getStringExtra(VIDEO_URL);
            mSharingUrl = intent.getStringExtra(SHARE_URL);
        }

        String label = "";
        String section_label = "";
        String screenView = "";
        String dai_asset_key = "";
        String dai_api_key = "";
        // Non-section-front origins set label, section_label and screenView for the shared logging
        // below. The section-front case leaves them empty and logs its own events instead.
        switch (mVideoOrigin) {
            case VIDEO_ORIGIN_SECTION_FRONT:
                String assetKey = "";
                // The bounds check leaves the DAI keys empty for index -1 or an index past the
                // end, which makes the ad tag below the one used.
                if ((mContentList != null) && (mCurrentVideoIndex >= 0) && (mContentList.size() > mCurrentVideoIndex)) {
                    dai_asset_key = mContentList.get(mCurrentVideoIndex).getDaiAssetKey();
                    dai_api_key = mContentList.get(mCurrentVideoIndex).getDaiApikey();
                    assetKey = mContentList.get(mCurrentVideoIndex).getAssetId();
                }
                // A video by URL (index -1) comes from a section whose label is its title.
                String sectionLabel = mCurrentVideoIndex >= 0 && SectionFrontActivity.mSection != null
                        ? SectionFrontActivity.mSection.mLabel : videoTitle;

                WhizGoogleAnalytics.logSectionVideoEvent(videoUrl, sectionLabel, story_url, videoTitle, assetKey);

                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                        .add(FBAnalytics.Param.CONTENT_URL, videoUrl)
                        .add(FBAnalytics.Param.VIDEO_TITLE, videoTitle)
                        .add(FBAnalytics.Param.SECTION_NAME, sectionLabel)
                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "DIRECT")
                        .add("method", "SectionFront")
                        .build()
                );
                break;
            case VIDEO_ORIGIN_MEDIA_VIEWER:
                label = "Article Video Played";
                try {
                    // A title "Sports: Highlights" gives "Sports". A null title throws, is caught,
                    // and leaves the label empty.
                    section_label = videoTitle.split(":")[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                screenView = section_label;
                break;
            case VIDEO_ORIGIN_ALERT_TABLE:
                label = "Alert Table Video Played";
                section_label = "Alert Table";
                screenView = label;
                break;
            case VIDEO_ORIGIN_PUSH_NOTIFICATION:
                label = "Push Video Played";
                section_label = "Push Video";
                screenView = label;
                break;
            default:
                break;
        }
        // Don't log the interaction event for the Section Front
        if (mVideoOrigin != VIDEO_ORIGIN_SECTION_FRONT) {
            WhizGoogleAnalytics.logEvent("Video Interactions", label, videoUrl, section_label, story_url, null);
        }
        // Logged for every origin. For the section front, screenView is still empty.
        WhizGoogleAnalytics.logScreenView(videoUrl, screenView, null, null);
        // For the section front, label and section_label are empty, so the message is " (<url>)
        // Section Label: ".
        ComScoreAnalytics.onLogEvent("Video Interactions", label + " (" + videoUrl + ") Section Label: " + section_label);

        // mVideoInfo is assigned only at this point, so a non-null mAdsWrapper (created after this
        // method returns) implies a non-null mVideoInfo.
        mVideoInfo = new VideoInfo(videoUrl, videoTitle);
        mVideoInfo.setThumbnailUrl(thumbnailUrl);
        mVideoInfo.setAssetKey(dai_asset_key);
        mVideoInfo.setApiKey(dai_api_key);

        // Use the ad tag only when there is no DAI asset key
        if (TextUtils.isEmpty(dai_asset_key)) {
            mVideoInfo.setAdTagUrl(adTagUri);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old stream, its ads loader and its resume point are dropped so the new video starts
        // fresh. The player object itself is kept and re-bound by initializePlayer.
        mVideoPlayer.release();
        mVideoPlayer.releaseAdsLoader();
        mVideoPlayer.clearResumePosition();
        // Must come before initializePlayer, because readIntentExtras reads getIntent().
        setIntent(intent);
        initializePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes only a stream that was already requested and is not playing. The cast listener
        // added here is removed again in onPause.
        if ((mVideoPlayer != null) && mVideoPlayer.isStreamRequested() && !mVideoPlayer.isPlaying())
            mVideoPlayer.resumeVideo();
        if (mVideoPlayer != null) {
            mVideoPlayer.prepareCastListener();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 returns a "seekbar_progress" extra. A value of 100 moves to the next list
        // item, if there is one, or else finishes. For a 3-item list, index 1 becomes 2, while
        // index 2 finishes. A cancelled result or a missing intent also finishes.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int progress = data.getIntExtra("seekbar_progress", 0);
                    // The progress value is passed to the player unchanged as its resume position.
                    mVideoPlayer.setResumePosition(progress);
                    if (progress == 100) {
                        if ((mContentList != null) && (mContentList.size() > 0)
                                && (mCurrentVideoIndex < mContentList.size() - 1)) {
                            mCurrentVideoIndex++;
                            mVideoPlayer.updatePlayPauseButton();
                        } else {
                            finish();
                        }

                    } else {
                        mVideoPlayer.updatePlayPauseButton();
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((mVideoPlayer != null) && mVideoPlayer.isPlaying())
            mVideoPlayer.pause();

        // Bookmark this asset's position
        if (mAdsWrapper != null) {
            // The wrapper's content time is stored under the current asset key. An empty key is
            // stored too, but playVideo never reads it.
            mBookmarks.put(mVideoInfo.getAssetKey(), mAdsWrapper.getContentTime());
        }

        if (mVideoPlayer != null) {
            mVideoPlayer.removeCastListener();
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before it is destroyed. The fields are nulled so that later
        // dispatchKeyEvent or onResume calls see no player.
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer.destroy();
            mVideoPlayer = null;
            mSeekBar = null;
        }
        if (mAdsWrapper != null) {
            mAdsWrapper.release();
            mAdsWrapper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Any request code is handled here. An empty result (a cancelled request) counts as denied
        // and finishes the activity.
        if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            initializePlayer();
        } else {
            showToast(R.string.storage_permission_denied);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mVideoPlayer != null) {
            // The player gets the key event first; super sees it only if the player did not
            // consume it.
            return mVideoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            onBackPressed();
        } else if (id == R.id.share) {
            // mSharingUrl may be null when a by-URL launch passed no share URL.
            new SharingHelper(this)
                    .setTitle(mVideoInfo.getVideoTitle())
                    .setContentUrl(mSharingUrl)
                    .setContentType("Video")
                    .share();
        }
    }

    /**
     * Extras are read first because the title view and VideoInfo depend on them. The player is
     * created once and reused on new intents. Any exception is printed and swallowed, which can
     * leave the screen half set up with no playback started.
     */
    private void initializePlayer() {
        try {
            readIntentExtras();
            TextView title = findViewById(R.id.title);
            title.setText(mVideoInfo.getVideoTitle());

            if (mVideoPlayer == null) {
                mVideoPlayer = new WhizVideoPlayer(this, false);
                mVideoPlayer.setPlayerStateListener(this);
            }

            final PlayerView playerView = findViewById(R.id.player_view);

            mVideoPlayer.setPlayerView(playerView);
            mVideoPlayer.setHeaderLayout(findViewById(R.id.titleLayout));
            mVideoPlayer.setProgressBar(findViewById(R.id.busyIcon));
            mVideoPlayer.setCCButton(findViewById(R.id.cc_button));
            mVideoPlayer.setVideoInfo(mVideoInfo);
            mVideoPlayer.setSeekPosition(mSeekPosition);

            // The content URL is the wrapper's fallback stream.
            mAdsWrapper = new VideoAdsWrapper(this,
                    mVideoPlayer,
                    findViewById(R.id.adUiContainer));
            mAdsWrapper.setFallbackUrl(mVideoInfo.getVideoUrl());
            mAdsWrapper.setLogger(new VideoAdsWrapper.Logger() {
                @Override
                public void log(String message) {
                    Utils.log(message);
                }
            });


            // The cast seek bar is assigned only when Chromecast is configured; otherwise the
            // route button is hidden and mSeekBar stays null.
            if (ChromeCastUtils.isChromeCastConfigured(this)) {
                mSeekBar = findViewById(R.id.cast_seekbar);
                findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
                ChromeCastUtils.setUpChromecastButton(this, false);
            } else {
                findViewById(R.id.media_route_button).setVisibility(View.GONE);
            }

            playVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays through the ads wrapper, starting from a bookmark when there is one.
     */
    private void playVideo() {
        // If this asset has been bookmarked, start playing from that position
        double bookmarkTime = 0D;
        // Bookmarks apply only to section-front list videos with a known asset key. For example,
        // if onPause stored 42.5 for that key and onNewIntent reloads the same asset, playback
        // restarts at 42.5; otherwise it starts at 0.
        if ((mVideoOrigin == VIDEO_ORIGIN_SECTION_FRONT) &&
                (mContentList != null) && (mCurrentVideoIndex >= 0)
                && !TextUtils.isEmpty(mVideoInfo.getAssetKey())
                && (mBookmarks.containsKey(mVideoInfo.getAssetKey()))) {
            try {
                // If reading the stored value throws, the start time stays 0.
                bookmarkTime = mBookmarks.get(mVideoInfo.getAssetKey());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The DAI keys are empty strings when absent; the start time is in the units returned by
        // getContentTime.
        mAdsWrapper.requestAndPlayAds(mVideoInfo.getAssetKey(),
                mVideoInfo.getApiKey(),
                bookmarkTime);
    }

    private void showToast(int resId) {
        showToast(getString(resId));
    }

    @Override
    public void showToast(String message) {
        // The application context is used, so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnPaymeterDialogClosed(boolean bResult) {
        // A false result does nothing. A true result waits 500 ms on a background thread, then
        // opens login on the UI thread; an interrupt during the wait skips the login.
        if (bResult) {
            Thread timer = new Thread() {
                public void run() {
                    try {
                        sleep(500);
                        runOnUiThread(() -> showLoginPage(false));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            timer.start();
        }
    }

    /**
     * Called with false from the paymeter path, so the IAP setting decides the screen. With IAP
     * on, the subscription prompt opens with StoryView as the caller. Otherwise the stored login
     * type chooses between the web login page (a case-insensitive match of the literal) and the
     * login dialog. The method always returns true.
     */
    public boolean showLoginPage(boolean bLoginPage) {
        final boolean useIAP = IABConfig.useIAP(VideoPlayerActivity.this);
        ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(this);

        if (bLoginPage || (!useIAP)) {
            String loginType = appPrefs.getLoginType();
            if (!TextUtils.isEmpty(loginType) && loginType.equalsIgnoreCase("piano")) {
                MFFragmentActivity.leaveCalled = true;
                Utils.openLoginPage(this, appPrefs.getAuthenticationUrl(), 0);
            } else {
                LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                loginDialogFragment.show(this.getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        } else {
            Intent intent = new Intent(VideoPlayerActivity.this, SubscriptionPromptWebview.class);
            intent.putExtra("CallerActivity", StoryView.class);
            startActivity(intent);
        }

        return true;
    }

    @Override
    public void OnAllFreeUsed() {

    }

    @Override
    public void onPlaybackError(String message) {
        // A null message falls back to the generic video error string; the text is shown in red on
        // the root view.
        if (message == null) {
            message = getString(R.string.errVideoError);
        }
        Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_LONG)
                .setTextColor(Color.RED)
                .show();
    }

    @Override
    public void onPlaybackComplete() {
        // The player is rewound to 0, paused and set not to auto-play, so the video waits at its
        // start for the user. The seek position is cleared as well, so a later re-init also starts
        // at 0.
        mSeekPosition = 0;
        mVideoPlayer.clearResumePosition();
        mVideoPlayer.setSeekPosition(mSeekPosition);
        mVideoPlayer.setShouldAutoPlay(false);
        mVideoPlayer.seekTo(0);
        mVideoPlayer.pause();
    }
}
