package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.model.SectionContentModel;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Story screen: the stories of a section, one page each, starting at extra "ContentIdPosition".
 * The section and its stories are handed over through the static setters before the screen
 * starts. A push with one story passes it as extra "StoryFromPush".
 * Placeholder: the story pages (pager of StoryDetailFragment) are not shown yet.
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
        mRootView = new FrameLayout(this);
        setContentView(mRootView);

        Intent intent = getIntent();
        Object pushStory = intent.getSerializableExtra(EXTRA_STORY_FROM_PUSH);
        if (pushStory instanceof ContentItem) {
            List<ContentItem> single = new ArrayList<>();
            single.add((ContentItem) pushStory);
            setContentList(single);
        }
        int position = intent.getIntExtra(EXTRA_POSITION, 0);
        mCurrentStoryIndex = Math.max(0, Math.min(position, mContentList.size() - 1));
    }

    public int getCurrentStoryIndex() {
        return mCurrentStoryIndex;
    }

    /** The story shown now, or null when there is none. */
    public ContentItem getStory() {
        if (mCurrentStoryIndex >= 0 && mCurrentStoryIndex < mContentList.size()) {
            return mContentList.get(mCurrentStoryIndex);
        }
        return null;
    }

    /** Every story of this screen belongs to the section it was opened with. */
    public NewsSection getSection(int storyIndex) {
        return mSection;
    }

    /**
     * Rebuilds the media pages of a story, e.g. after the autoplay setting changed.
     * Placeholder: only the current story index is kept, as there are no pages yet.
     */
    public void reloadMediaFragments(int storyIndex, int mediaIndex) {
        if (storyIndex >= 0 && storyIndex < mContentList.size()) {
            mCurrentStoryIndex = storyIndex;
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
