package com.calvabex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer of a story's media: a page per image with its caption, swiped through, and
 * a share button for the one shown. The list is handed over through setMediaList before the
 * screen starts; extras: "section", "mediaIndex", "storyTitle", "storyUrl". Back closes it.
 */
public class MediaViewer extends MFFragmentActivity {

    /** One image or video of a story. */
    public static class Media implements Serializable {
        private static final long serialVersionUID = 1L;
        public String caption;
        public String url;
        public String share_url;
    }

    private static List<Media> mMediaList = new ArrayList<>();

    private ViewPager mPager;
    private List<Media> mMedia;

    public static void setMediaList(List<Media> mediaList) {
        mMediaList = (mediaList != null) ? mediaList : new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_viewer);
        ((TextView) findViewById(R.id.mediaStoryTitle)).setText(getIntent().getStringExtra("storyTitle"));
        findViewById(R.id.share).setOnClickListener(v -> shareMedia());

        final List<Media> mediaList = mMedia = mMediaList;
        mPager = findViewById(R.id.mediaPager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mediaList.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.media_viewer_page, container, false);
                ImageLoader.getInstance().displayImage(mediaList.get(position).url,
                        (ImageView) page.findViewById(R.id.mediaImage), Utils.getImageOptions());
                ((TextView) page.findViewById(R.id.mediaCaption)).setText(mediaList.get(position).caption);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        mPager.setCurrentItem(getIntent().getIntExtra("mediaIndex", 0), false);
    }

    /** Shares the media shown now, by its own link or else the story's. */
    private void shareMedia() {
        if (mPager.getCurrentItem() >= mMedia.size()) {
            return;
        }
        Media media = mMedia.get(mPager.getCurrentItem());
        NewsSection section = (NewsSection) getIntent().getSerializableExtra("section");
        new SharingHelper(this)
                .setTitle(getIntent().getStringExtra("storyTitle"))
                .setContentUrl(TextUtils.isEmpty(media.share_url) ? getIntent().getStringExtra("storyUrl") : media.share_url)
                .setImageUrl(media.url)
                .setSectionName(section == null ? null : section.mLabel)
                .setContentType("Photo")
                .share();
    }
}
