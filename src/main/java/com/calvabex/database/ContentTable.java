/*
 * Keeps section contents in one SQLite table where the saved flag separates the latest downloaded
 * feed (0) from saved copies (1), and position holds feed order. replaceSectionContent rewrites a
 * section's downloaded rows in one transaction; getAllContentList and findStoryContentByUrl read
 * rows back ordered by position, then _id. ContentItem converts each row with toContentValues and
 * fromCursor, stores dates as epoch milliseconds and keeps its media as JSON array text that is
 * parsed on each use. The table is used through the getInstance singleton.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The contents (stories, galleries, audio, video) of the sections, as last downloaded, and the
 * stories the user saved. A saved row is a copy kept apart from the downloaded ones.
 */
public class ContentTable {

    static final String TABLE_NAME = "contents";

    private static final String COL_ID = "_id";
    private static final String COL_SECTION_ID = "section_id";
    private static final String COL_SAVED = "saved";
    private static final String COL_POSITION = "position";
    private static final String COL_TYPE = "type";
    private static final String COL_IS_PAID = "is_paid";
    private static final String COL_ASSET_ID = "asset_id";
    private static final String COL_TITLE = "title";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_URL = "url";
    private static final String COL_DFXP_URL = "dfxp_url";
    private static final String COL_AUTHOR = "author";
    private static final String COL_PUB_DATE = "pub_date";
    private static final String COL_MODIFIED_PUB_DATE = "modified_pub_date";
    private static final String COL_CAPTION = "caption";
    private static final String COL_COMMENTS_URL = "comments_url";
    private static final String COL_CONTENT = "content";
    private static final String COL_SHARE_URL = "share_url";
    private static final String COL_ICON_PATH = "icon_path";
    private static final String COL_MEDIA_LIST = "media_list";
    private static final String COL_DAI_ASSET_KEY = "dai_asset_key";
    private static final String COL_DAI_API_KEY = "dai_api_key";
    private static final String COL_VIDEO_GROUP = "video_group";

    /**
     * _id grows with each insert, so it breaks ties between equal positions; saved and is_paid
     * hold 0 or 1, and both date columns hold epoch milliseconds or NULL.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_SECTION_ID + " INTEGER NOT NULL, "
            + COL_SAVED + " INTEGER NOT NULL DEFAULT 0, "
            + COL_POSITION + " INTEGER NOT NULL DEFAULT 0, "
            + COL_TYPE + " INTEGER NOT NULL DEFAULT 0, "
            + COL_IS_PAID + " INTEGER NOT NULL DEFAULT 0, "
            + COL_ASSET_ID + " TEXT, "
            + COL_TITLE + " TEXT, "
            + COL_DESCRIPTION + " TEXT, "
            + COL_URL + " TEXT, "
            + COL_DFXP_URL + " TEXT, "
            + COL_AUTHOR + " TEXT, "
            + COL_PUB_DATE + " INTEGER, "
            + COL_MODIFIED_PUB_DATE + " INTEGER, "
            + COL_CAPTION + " TEXT, "
            + COL_COMMENTS_URL + " TEXT, "
            + COL_CONTENT + " TEXT, "
            + COL_SHARE_URL + " TEXT, "
            + COL_ICON_PATH + " TEXT, "
            + COL_MEDIA_LIST + " TEXT, "
            + COL_DAI_ASSET_KEY + " TEXT, "
            + COL_DAI_API_KEY + " TEXT, "
            + COL_VIDEO_GROUP + " TEXT)";

    private static ContentTable sInstance;

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized ContentTable getInstance() {
        if (sInstance == null) {
            sInstance = new ContentTable();
        }
        return sInstance;
    }

    /**
     * The stored contents of a section in feed order: the downloaded ones, or the saved ones when
     * saved is true. Empty when there are none.
     */
    public ArrayList<ContentItem> getAllContentList(int sectionId, boolean saved) {
        ArrayList<ContentItem> items = new ArrayList<>();
        // Rows are filtered by section and saved flag and ordered by position, then _id, which
        // gives the order used by replaceSectionContent.
        try (Cursor cursor = Database.getDatabase().query(TABLE_NAME, null,
                COL_SECTION_ID + " = ? AND " + COL_SAVED + " = ?",
                new String[]{String.valueOf(sectionId), saved ? "1" : "0"},
                null, null, COL_POSITION + ", " + COL_ID)) {
            while (cursor.moveToNext()) {
                items.add(ContentItem.fromCursor(cursor));
            }
        }
        return items;
    }

    /**
     * The downloaded story whose link, or one of whose media links, is url. The search is limited
     * to the section when sectionId is positive. Null when none matches.
     */
    public ContentItem findStoryContentByUrl(String url, long sectionId) {
        if (url == null) {
            return null;
        }
        // Only downloaded rows are searched; saved copies never match.
        String selection = COL_SAVED + " = 0";
        String[] selectionArgs = null;
        // A section id of 0 or less searches every section.
        if (sectionId > 0) {
            selection += " AND " + COL_SECTION_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(sectionId)};
        }
        try (Cursor cursor = Database.getDatabase().query(TABLE_NAME, null, selection, selectionArgs,
                null, null, COL_POSITION + ", " + COL_ID)) {
            // Each row is parsed and its media JSON checked in Java, so the first match in feed
            // order wins; for example, if only the third item lists url as a media entry, the
            // third item is returned.
            while (cursor.moveToNext()) {
                ContentItem item = ContentItem.fromCursor(cursor);
                if (url.equals(item.getUri()) || item.hasMediaUrl(url)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the downloaded contents of a section with items, kept in the given order. Saved
     * rows are not touched.
     */
    public void replaceSectionContent(int sectionId, List<ContentItem> items) {
        SQLiteDatabase db = Database.getDatabase();
        // The delete and all the inserts apply together; an exception before
        // setTransactionSuccessful makes endTransaction roll back, leaving the old rows.
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, COL_SECTION_ID + " = ? AND " + COL_SAVED + " = 0",
                    new String[]{String.valueOf(sectionId)});
            // With a null list, the section's downloaded rows are only deleted.
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    ContentValues values = items.get(i).toContentValues();
                    // The section id, saved flag and position written here override the item's own
                    // values; the position is the list index, so the third item gets 2.
                    values.put(COL_SECTION_ID, sectionId);
                    values.put(COL_SAVED, 0);
                    values.put(COL_POSITION, i);
                    db.insert(TABLE_NAME, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the downloaded contents of every section.
     */
    public void deleteAllContent() {
        // Saved rows are kept; every downloaded row of every section goes.
        Database.getDatabase().delete(TABLE_NAME, COL_SAVED + " = ?", new String[]{"0"});
    }

    /**
     * Deletes every saved story.
     */
    public void deleteAllSavedContent() {
        // Downloaded rows are kept.
        Database.getDatabase().delete(TABLE_NAME, COL_SAVED + " = ?", new String[]{"1"});
    }

    /**
     * One content item of a section. Its media are kept as the JSON array text the feed parser
     * builds, e.g. [{"type":"video","media":"...","thumbnail":"..."}].
     */
    public static class ContentItem implements Serializable {
        /**
         * Items are Serializable, and this fixed id keeps serialized forms compatible while the
         * fields stay unchanged.
         */
        private static final long serialVersionUID = 1L;

        private int type;
        private boolean isPaid;
        private int sectionId;
        private String assetId;
        private String title;
        private String description;
        private String url;
        private String dfxpUrl;
        private String author;
        private Timestamp pubDate;
        private Timestamp modifiedPubDate;
        private String caption;
        private String commentsUrl;
        private String content;
        private String shareUrl;
        private String iconPath;
        private String mediaList;
        private String daiAssetKey;
        private String daiApikey;
        private String videoGroup;

        /**
         * The content type: 2 photo gallery, 3 audio, 5 video; any other value is a story.
         */
        public int getType() {
            return type;
        }

        /**
         * Sets the type from its feed name ("story", "gallery"/"photo", "audio", "video") or
         * from its number.
         */
        public void setType(String type) {
            // A null type becomes 0, which counts as a story.
            if (type == null) {
                this.type = 0;
                return;
            }
            // Locale.ROOT keeps the lower-casing the same on every device locale; for example, "
            // Video " becomes 5, "4" becomes 4 and "podcast" becomes 0.
            switch (type.trim().toLowerCase(Locale.ROOT)) {
                case "story":
                    this.type = 1;
                    break;
                case "gallery":
                case "photo":
                    this.type = 2;
                    break;
                case "audio":
                    this.type = 3;
                    break;
                case "video":
                    this.type = 5;
                    break;
                default:
                    try {
                        // A numeric string is stored as is, even values that no feed name maps to.
                        this.type = Integer.parseInt(type.trim());
                    } catch (NumberFormatException e) {
                        this.type = 0;
                    }
            }
        }

        public boolean isPaid() {
            return isPaid;
        }

        public void setIsPaid(boolean isPaid) {
            this.isPaid = isPaid;
        }

        public int getSectionID() {
            return sectionId;
        }

        public void setSectionId(int sectionId) {
            this.sectionId = sectionId;
        }

        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(String assetId) {
            this.assetId = assetId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * The item's link.
         */
        public String getUri() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDfxpUrl() {
            return dfxpUrl;
        }

        public void setDfxpUrl(String dfxpUrl) {
            this.dfxpUrl = dfxpUrl;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public Timestamp getPubDate() {
            return pubDate;
        }

        public void setPubDate(Timestamp pubDate) {
            this.pubDate = pubDate;
        }

        public Timestamp getModifiedPubDate() {
            return modifiedPubDate;
        }

        public void setModifiedPubDate(Timestamp modifiedPubDate) {
            this.modifiedPubDate = modifiedPubDate;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getCommentsUrl() {
            return commentsUrl;
        }

        public void setCommentsUrl(String commentsUrl) {
            this.commentsUrl = commentsUrl;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public void setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
        }

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        /**
         * The media as JSON array text, or null.
         */
        public String getMediaList() {
            return mediaList;
        }

        public void setMediaList(String mediaList) {
            this.mediaList = mediaList;
        }

        /**
         * The number of entries in the media list; 0 when there is none or it is not a JSON
         * array.
         */
        public int getMediaCount() {
            // Null or empty text gives 0 without parsing.
            if (mediaList == null || mediaList.isEmpty()) {
                return 0;
            }
            try {
                // The text is parsed on every call, so callers in loops pay for a parse each time.
                return new JSONArray(mediaList).length();
            } catch (JSONException e) {
                return 0;
            }
        }

        public String getDaiAssetKey() {
            return daiAssetKey;
        }

        public void setDaiAssetKey(String daiAssetKey) {
            this.daiAssetKey = daiAssetKey;
        }

        public String getDaiApikey() {
            return daiApikey;
        }

        public void setDaiApikey(String daiApikey) {
            this.daiApikey = daiApikey;
        }

        public String getVideoGroup() {
            return videoGroup;
        }

        public void setVideoGroup(String videoGroup) {
            this.videoGroup = videoGroup;
        }

        /**
         * Whether one of the media entries links to url.
         */
        private boolean hasMediaUrl(String url) {
            // Items without valid media text return false before the array is parsed again below.
            if (getMediaCount() == 0) {
                return false;
            }
            try {
                JSONArray media = new JSONArray(mediaList);
                for (int i = 0; i < media.length(); i++) {
                    JSONObject entry = media.optJSONObject(i);
                    // Entries that are not objects are skipped, and an entry without a "media" key
                    // yields null, which never equals url.
                    if (entry != null && url.equals(entry.optString("media", null))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * _id, saved and position are left out here and set by replaceSectionContent; timestamps
         * are stored as milliseconds or null.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(COL_SECTION_ID, sectionId);
            values.put(COL_TYPE, type);
            values.put(COL_IS_PAID, isPaid ? 1 : 0);
            values.put(COL_ASSET_ID, assetId);
            values.put(COL_TITLE, title);
            values.put(COL_DESCRIPTION, description);
            values.put(COL_URL, url);
            values.put(COL_DFXP_URL, dfxpUrl);
            values.put(COL_AUTHOR, author);
            values.put(COL_PUB_DATE, pubDate != null ? pubDate.getTime() : null);
            values.put(COL_MODIFIED_PUB_DATE, modifiedPubDate != null ? modifiedPubDate.getTime() : null);
            values.put(COL_CAPTION, caption);
            values.put(COL_COMMENTS_URL, commentsUrl);
            values.put(COL_CONTENT, content);
            values.put(COL_SHARE_URL, shareUrl);
            values.put(COL_ICON_PATH, iconPath);
            values.put(COL_MEDIA_LIST, mediaList);
            values.put(COL_DAI_ASSET_KEY, daiAssetKey);
            values.put(COL_DAI_API_KEY, daiApikey);
            values.put(COL_VIDEO_GROUP, videoGroup);
            return values;
        }

        /**
         * Only the item's fields are read; _id, saved and position stay in the table and are not
         * copied into the item.
         */
        private static ContentItem fromCursor(Cursor cursor) {
            ContentItem item = new ContentItem();
            item.sectionId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SECTION_ID));
            item.type = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TYPE));
            item.isPaid = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_PAID)) != 0;
            item.assetId = cursor.getString(cursor.getColumnIndexOrThrow(COL_ASSET_ID));
            item.title = cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE));
            item.description = cursor.getString(cursor.getColumnIndexOrThrow(COL_DESCRIPTION));
            item.url = cursor.getString(cursor.getColumnIndexOrThrow(COL_URL));
            item.dfxpUrl = cursor.getString(cursor.getColumnIndexOrThrow(COL_DFXP_URL));
            item.author = cursor.getString(cursor.getColumnIndexOrThrow(COL_AUTHOR));
            item.pubDate = readTimestamp(cursor, COL_PUB_DATE);
            item.modifiedPubDate = readTimestamp(cursor, COL_MODIFIED_PUB_DATE);
            item.caption = cursor.getString(cursor.getColumnIndexOrThrow(COL_CAPTION));
            item.commentsUrl = cursor.getString(cursor.getColumnIndexOrThrow(COL_COMMENTS_URL));
            item.content = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTENT));
            item.shareUrl = cursor.getString(cursor.getColumnIndexOrThrow(COL_SHARE_URL));
            item.iconPath = cursor.getString(cursor.getColumnIndexOrThrow(COL_ICON_PATH));
            item.mediaList = cursor.getString(cursor.getColumnIndexOrThrow(COL_MEDIA_LIST));
            item.daiAssetKey = cursor.getString(cursor.getColumnIndexOrThrow(COL_DAI_ASSET_KEY));
            item.daiApikey = cursor.getString(cursor.getColumnIndexOrThrow(COL_DAI_API_KEY));
            item.videoGroup = cursor.getString(cursor.getColumnIndexOrThrow(COL_VIDEO_GROUP));
            return item;
        }

        private static Timestamp readTimestamp(Cursor cursor, String column) {
            int index = cursor.getColumnIndexOrThrow(column);
            // A NULL column gives a null Timestamp rather than a timestamp at 0 ms, the value
            // Cursor.getLong would return for NULL.
            return cursor.isNull(index) ? null : new Timestamp(cursor.getLong(index));
        }
    }
}
