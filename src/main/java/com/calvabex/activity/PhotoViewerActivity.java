package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.utils.SectionHandler;

/**
 * Photo gallery of a content item: extras "SectionId" (long) and "ContentItem". It is the media
 * viewer, showing the item's media.
 */
public class PhotoViewerActivity extends MediaViewer {

    public static final String EXTRA_SECTION_ID = "SectionId";
    public static final String EXTRA_CONTENT_ITEM = "ContentItem";

    public static void openPhotoGallery(Activity activity, long sectionId, ContentItem item) {
        Intent intent = new Intent(activity, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_SECTION_ID, sectionId);
        intent.putExtra(EXTRA_CONTENT_ITEM, item);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContentItem item = (ContentItem) getIntent().getSerializableExtra(EXTRA_CONTENT_ITEM);
        StoryDetailFragment.HtmlBuilder builder = new StoryDetailFragment.HtmlBuilder();
        if (item != null) {
            builder.build(item);
            getIntent().putExtra("storyTitle", item.getTitle());
            getIntent().putExtra("storyUrl", item.getUri());
        }
        getIntent().putExtra("section", SectionHandler.getSection(getIntent().getLongExtra(EXTRA_SECTION_ID, 0)));
        setMediaList(builder.mediaList);
        super.onCreate(savedInstanceState);
    }
}
