package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;

import com.calvabex.database.ContentTable.ContentItem;

/**
 * Photo gallery of a content item: extras "SectionId" (long) and "ContentItem".
 * Placeholder: the gallery pages are not shown yet; the screen is empty and Back closes it.
 */
public class PhotoViewerActivity extends MFFragmentActivity {

    public static final String EXTRA_SECTION_ID = "SectionId";
    public static final String EXTRA_CONTENT_ITEM = "ContentItem";

    public static void openPhotoGallery(Activity activity, long sectionId, ContentItem item) {
        Intent intent = new Intent(activity, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_SECTION_ID, sectionId);
        intent.putExtra(EXTRA_CONTENT_ITEM, item);
        activity.startActivity(intent);
    }
}
