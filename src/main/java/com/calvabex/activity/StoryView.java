package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.ads.AdUtils;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.PageAdapter;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SharingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Story screen: the stories of a section, one page each, starting at extra "ContentIdPosition".
 * The section and its stories are handed over through the static setters before the screen
 * starts. A push with one story passes it as extra "StoryFromPush"; without it, the push's section
 * (createSingleStoryPushSection) is downloaded from the story's URL.
 */
public class StoryView extends MFFragmentActivity {

    private static final String EXTRA_POSITION = "ContentIdPosition";
    private static final String EXTRA_STORY_FROM_PUSH = "StoryFromPush";

    private static List<ContentItem> mContentList = new ArrayList<>();
    private static NewsSection mSection;

    private int mCurrentStoryIndex = 0;
    private StoryMediaFragment mActiveVideoFragment;
    private InlineVideoPlayer mInlineVideoPlayer;
    private FrameLayout mRootView;
    private ViewPager mPager;
    private PageAdapter mAdapter;

    public static void setContentList(List<ContentItem> contentList) {
        mContentList = (contentList != null) ? contentList : new ArrayList<>();
    }

    public static void setSection(NewsSection section) {
        mSection = section;
    }

    /**
     * Opens the story at position of the section's current content (SectionContentModel).
     */
    public static void launchActivityForResult(Activity activity, NewsSection section, int position, int requestCode) {
        setSection(section);
        setContentList(SectionContentModel.getInstance().getContentList());
        Intent intent = new Intent(activity, StoryView.class);
        intent.putExtra(EXTRA_POSITION, position);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The section of a single story sent by push: id PUSH_STORY_SECTION_ID, the story URL as its
     * URL, and the ad settings of the default section.
     */
    public static NewsSection createSingleStoryPushSection(Context context, String storyUrl) {
        NewsSection section = new NewsSection();
        section.mSectionId = NewsSection.PUSH_STORY_SECTION_ID;
        section.mUrl = storyUrl;
        section.mLabel = "";
        // Before the sections are loaded (a push that starts the app) there is no default section.
        NewsSection defaultSection = SectionHandler.getSectionList() == null ? null : SectionHandler.getDefaultSection();
        if (defaultSection != null) {
            section.mInlineAdFrequency = defaultSection.mInlineAdFrequency;
            section.mBannerAdJson = defaultSection.mBannerAdJson;
            section.mInterstitialAdJson = defaultSection.mInterstitialAdJson;
            section.mDfpBannerAd = defaultSection.mDfpBannerAd;
            section.mDfpFullPageAdPortrait = defaultSection.mDfpFullPageAdPortrait;
            section.mDfpFullPageAdLandscape = defaultSection.mDfpFullPageAdLandscape;
            section.mPrerollAdUrl = defaultSection.mPrerollAdUrl;
        }
        return section;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_view);
        mRootView = findViewById(R.id.storyRoot);
        mPager = findViewById(R.id.storyPager);
        findViewById(R.id.share).setOnClickListener(v -> shareStory());

        Intent intent = getIntent();
        Object pushStory = intent.getSerializableExtra(EXTRA_STORY_FROM_PUSH);
        if (pushStory instanceof ContentItem && !TextUtils.isEmpty(((ContentItem) pushStory).getTitle())) {
            List<ContentItem> single = new ArrayList<>();
            single.add((ContentItem) pushStory);
            setContentList(single);
        } else if (mSection != null && mSection.mSectionId == NewsSection.PUSH_STORY_SECTION_ID) {
            loadPushStory();
            return;
        }
        showStories(intent.getIntExtra(EXTRA_POSITION, 0));
    }

    /** Downloads the single story of a push, then shows it; closes when there is none. */
    private void loadPushStory() {
        new Thread(() -> {
            List<ContentItem> stories = NetworkHelper.getSectionContents(getApplicationContext(), mSection, true);
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }
                if (stories == null || stories.isEmpty()) {
                    finish();
                } else {
                    setContentList(stories);
                    showStories(0);
                }
            });
        }, "StoryView-PushStory").start();
    }

    /** A page of StoryDetailFragment per story, showing the one at position. */
    private void showStories(int position) {
        mCurrentStoryIndex = Math.max(0, Math.min(position, mContentList.size() - 1));
        mAdapter = new PageAdapter(getSupportFragmentManager(), mContentList.size(),
                index -> StoryDetailFragment.newInstance(index, mContentList.get(index)));
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(mCurrentStoryIndex, false);
        AdUtils.startInterstitialAdWaterfall(this, getSection(mCurrentStoryIndex));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                AdUtils.showFullPageAdIfRequired(StoryView.this, getSection(index));
                // Once the cached one is shown the slot is empty, and the next is requested.
                AdUtils.startInterstitialAdWaterfall(StoryView.this, getSection(index));
            }
        });
    }

    private void shareStory() {
        ContentItem story = getStory();
        if (story == null) {
            return;
        }
        NewsSection section = getSection(getCurrentStoryIndex());
        new SharingHelper(this)
                .setTitle(story.getTitle())
                .setContentUrl(TextUtils.isEmpty(story.getShareUrl()) ? story.getUri() : story.getShareUrl())
                .setSectionName(section == null ? null : section.mLabel)
                .setContentType("Article")
                .share();
    }

    @Override
    public void onBackPressed() {
        // a video page in full screen leaves it first
        if (mActiveVideoFragment != null && mActiveVideoFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** The story index the pager is on (it moves there before its pages are told). */
    public int getCurrentStoryIndex() {
        return mAdapter == null ? mCurrentStoryIndex : mPager.getCurrentItem();
    }

    /** The story shown now, or null when there is none. */
    public ContentItem getStory() {
        int index = getCurrentStoryIndex();
        if (index >= 0 && index < mContentList.size()) {
            return mContentList.get(index);
        }
        return null;
    }

    /** Every story of this screen belongs to the section it was opened with. */
    public NewsSection getSection(int storyIndex) {
        return mSection;
    }

    /**
     * Rebuilds the media pages of a story, e.g. after the autoplay setting changed, showing the
     * one at mediaIndex. A story whose page the pager has not made is left alone.
     */
    public void reloadMediaFragments(int storyIndex, int mediaIndex) {
        Fragment page = mAdapter == null ? null : mAdapter.getPage(storyIndex);
        if (page instanceof StoryDetailFragment && page.getView() != null) {
            ((StoryDetailFragment) page).reloadMediaPages(mediaIndex);
        }
    }

    public void setActiveVideoFragment(StoryMediaFragment fragment) {
        mActiveVideoFragment = fragment;
    }

    public void setInlineVideoPlayer(InlineVideoPlayer inlineVideoPlayer) {
        mInlineVideoPlayer = inlineVideoPlayer;
    }

    /**
     * Shows the login dialog; when bLoginPage is false and in-app purchases are used, the
     * subscription offer instead.
     */
    public void showLoginPage(boolean bLoginPage) {
        runOnUiThread(() -> {
            if (!bLoginPage && IABConfig.useIAP(this)) {
                Intent intent = new Intent(this, SubscriptionPromptWebview.class);
                intent.putExtra("CallerActivity", StoryView.class);
                startActivity(intent);
            } else {
                new LoginDialogFragment().show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        });
    }

    /** The caller has taken the player out of its page; it is shown over the whole screen. */
    public void enterFullScreen(PlayerView playerView) {
        if (playerView.getParent() != null) {
            ((ViewGroup) playerView.getParent()).removeView(playerView);
        }
        mRootView.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setVisibility(View.VISIBLE);
    }

    /** Takes the player off the full screen, so that the caller can put it back in its page. */
    public void exitFullScreen(PlayerView playerView) {
        mRootView.removeView(playerView);
    }
}
