package com.calvabex.pager;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One story of the story pager: its title, author, date and body, and its media pages
 * (StoryMediaFragment). While a video plays, the media pages stick above the scrolling text.
 */
public class StoryDetailFragment extends Fragment {

    private static final String ARG_STORY_INDEX = "storyIndex";
    private static final String ARG_STORY = "story";

    /** Builds the story HTML; mediaList holds the story's media for MediaViewer. */
    public static class HtmlBuilder {
        public ArrayList<MediaViewer.Media> mediaList = new ArrayList<>();
        /**
         * The story's media as the feed gives them ({type, media, thumbnail, caption, share_url});
         * a story without them has its enclosure image, a video item its enclosure video.
         */
        JSONArray media = new JSONArray();

        /** Fills media and mediaList from the item and returns its body: content, else description. */
        public String build(ContentItem item) {
            media = new JSONArray();
            mediaList.clear();
            try {
                if (item.getMediaCount() > 0) {
                    media = new JSONArray(item.getMediaList());
                } else if (!TextUtils.isEmpty(item.getIconPath())) {
                    media.put(new JSONObject()
                            .put("type", item.getType() == 5 ? "video" : "image")
                            .put("media", item.getIconPath())
                            .put("caption", item.getCaption()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < media.length(); i++) {
                JSONObject entry = media.optJSONObject(i);
                MediaViewer.Media m = new MediaViewer.Media();
                m.caption = entry.optString("caption", null);
                m.url = entry.optString("media", null);
                m.share_url = entry.optString("share_url", item.getShareUrl());
                mediaList.add(m);
            }
            String body = TextUtils.isEmpty(item.getContent()) ? item.getDescription() : item.getContent();
            return body == null ? "" : body;
        }
    }

    public final HtmlBuilder htmlBuilder = new HtmlBuilder();
    private int storyIndex;
    private ContentItem story;
    private ViewPager mediaPager;
    private ViewGroup mediaContainer;
    private ViewGroup stickyContainer;

    public static StoryDetailFragment newInstance(int storyIndex, ContentItem story) {
        StoryDetailFragment fragment = new StoryDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STORY_INDEX, storyIndex);
        args.putSerializable(ARG_STORY, story);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storyIndex = requireArguments().getInt(ARG_STORY_INDEX);
        story = (ContentItem) requireArguments().getSerializable(ARG_STORY);
        // Only the current media page of the current story is resumed: that page is the one seen.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof StoryMediaFragment) {
                    ((StoryMediaFragment) f).onFragmentVisible(isSubscribed());
                }
            }

            @Override
            public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof StoryMediaFragment) {
                    ((StoryMediaFragment) f).onFragmentHidden(isSubscribed());
                }
            }
        }, false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.story_detail_fragment, container, false);
        ((TextView) view.findViewById(R.id.storyTitle)).setText(story.getTitle());
        TextView author = view.findViewById(R.id.storyAuthor);
        author.setText(story.getAuthor());
        author.setVisibility(TextUtils.isEmpty(story.getAuthor()) ? View.GONE : View.VISIBLE);
        // the feed's pubDate is the item's modified date; createdDate its pub date
        ((TextView) view.findViewById(R.id.storyDate)).setText(ArticleTimeStamp.getTimeStamp(requireContext(),
                story.getPubDate() != null ? story.getPubDate() : story.getModifiedPubDate(), false));
        TextView body = view.findViewById(R.id.storyBody);
        body.setText(Html.fromHtml(htmlBuilder.build(story), Html.FROM_HTML_MODE_COMPACT));
        body.setMovementMethod(LinkMovementMethod.getInstance());
        // The settings page's font size: a zoom percent (80-180), as a WebView's text zoom takes it.
        int fontSize = UserPrefs.getFontSize() > 0 ? UserPrefs.getFontSize() : getResources().getInteger(R.integer.defaultFont);
        body.setTextSize(TypedValue.COMPLEX_UNIT_PX, body.getTextSize() * fontSize / 100);

        mediaContainer = view.findViewById(R.id.mediaContainer);
        stickyContainer = view.findViewById(R.id.stickyContainer);
        mediaPager = view.findViewById(R.id.mediaPager);
        if (htmlBuilder.mediaList.isEmpty()) {
            mediaContainer.setVisibility(View.GONE);
        } else {
            reloadMediaPages(0);
        }
        return view;
    }

    /** Makes the media pages anew and shows the one at mediaIndex. */
    public void reloadMediaPages(int mediaIndex) {
        NewsSection section = ((StoryView) requireActivity()).getSection(storyIndex);
        String sectionLabel = section == null ? "" : section.mLabel;
        mediaPager.setAdapter(new PageAdapter(getChildFragmentManager(), htmlBuilder.media.length(), position -> {
            JSONObject entry = htmlBuilder.media.optJSONObject(position);
            boolean isVideo = "video".equalsIgnoreCase(entry.optString("type"));
            return StoryMediaFragment.newInstance(storyIndex, story.getTitle(),
                    entry.optString("caption", story.getTitle()), position,
                    entry.optString(isVideo ? "thumbnail" : "media", null), isVideo,
                    isVideo ? entry.optString("media", null) : null, sectionLabel, story.getUri(), isSubscribed());
        }));
        mediaPager.setCurrentItem(mediaIndex, false);
    }

    /** Free items are open to all; paid ones to logged-in users and buyers. */
    private boolean isSubscribed() {
        return !story.isPaid() || LoginManager.isLoggedIn() || Subscription.getStatus(getContext(), story) == 2;
    }

    /** Index of the media page shown now. */
    public int getCurrentMediaIndex() {
        return mediaPager == null ? 0 : mediaPager.getCurrentItem();
    }

    /** Keeps the media pages above the text while it scrolls. */
    public void showStickyVideoPlayer() {
        moveMediaPager(stickyContainer);
    }

    /** Puts the media pages back at the top of the text. */
    public void removeStickyVideoPlayer() {
        moveMediaPager(mediaContainer);
    }

    private void moveMediaPager(ViewGroup parent) {
        if (mediaPager == null || mediaPager.getParent() == parent) {
            return;
        }
        ((ViewGroup) mediaPager.getParent()).removeView(mediaPager);
        parent.addView(mediaPager);
    }
}
