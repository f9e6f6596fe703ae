/*
 * Stores the configuration's sections in one SQLite table and turns rows back into Section
 * objects. Section.fromJson builds an object from the server's JSON, and Database.saveSections
 * hands a list of them to replaceSections, which swaps out the stored rows inside one transaction.
 * The getters query that table through Database.getDatabase, so Database.initDatabase must have
 * run before any method here is called. Each section's last-updated time is kept only in the
 * table: setLastUpdated writes it, and replaceSections carries it over for every section id that
 * survives a refresh.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sections of the app's configuration, one row per section, with the time its contents were
 * last downloaded and, for a video chat section, its chat settings (JSON).
 */
public class SectionTable {

    /**
     * Database drops and recreates the table by this name whenever the schema version changes.
     */
    static final String TABLE_NAME = "sections";

    /**
     * Apart from order, these names serve both as column names and as keys of the server's JSON in
     * fromJson.
     */
    private static final String COL_SECTION_ID = "section_id";
    private static final String COL_PARENT_ID = "parent_id";
    private static final String COL_LABEL = "label";
    private static final String COL_ATYPE = "atype";
    // ORDER is an SQL keyword, so the column name is always quoted.
    private static final String COL_ORDER = "\"order\"";
    private static final String COL_PRODUCT_CODE = "product_code";
    private static final String COL_BANNER_ADS = "banner_ads";
    private static final String COL_INTERSTITIAL_ADS = "interstitial_ads";
    private static final String COL_DFP_BANNER_AD = "dfp_banner_ad";
    private static final String COL_DFP_FULL_PAGE_AD_PORTRAIT = "dfp_full_page_ad_portrait";
    private static final String COL_DFP_FULL_PAGE_AD_LANDSCAPE = "dfp_full_page_ad_landscape";
    private static final String COL_PREROLL_AD_URL = "preroll_ad_url";
    private static final String COL_ICON_URL = "icon_url";
    private static final String COL_SOURCE_URI = "source_uri";
    private static final String COL_PARSER_TYPE = "parser_type";
    /**
     * Stored as an integer, defaulting to 0 when the server leaves it out.
     */
    private static final String COL_INLINE_AD_FREQUENCY = "inline_ad_frequency";
    private static final String COL_USE_FEATURE_STORY = "use_feature_story";
    /**
     * Both device flags default to 1, matching the true defaults of the Section fields and of
     * fromJson, so a section is shown on phones and tablets unless the server says otherwise.
     */
    private static final String COL_ON_PHONE = "on_phone";
    private static final String COL_ON_TABLET = "on_tablet";
    private static final String COL_VIDEO_CHAT_INFO = "video_chat_info";
    /**
     * Section has no field for this column; only setLastUpdated and replaceSections write it.
     */
    private static final String COL_LAST_UPDATED = "last_updated";

    /**
     * section_id is the primary key, so a section id can appear in at most one row, whatever its
     * parent.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COL_SECTION_ID + " INTEGER PRIMARY KEY, "
            + COL_PARENT_ID + " INTEGER NOT NULL DEFAULT 0, "
            + COL_LABEL + " TEXT, "
            + COL_ATYPE + " TEXT, "
            + COL_ORDER + " INTEGER NOT NULL DEFAULT 0, "
            + COL_PRODUCT_CODE + " TEXT, "
            + COL_BANNER_ADS + " TEXT, "
            + COL_INTERSTITIAL_ADS + " TEXT, "
            + COL_DFP_BANNER_AD + " TEXT, "
            + COL_DFP_FULL_PAGE_AD_PORTRAIT + " TEXT, "
            + COL_DFP_FULL_PAGE_AD_LANDSCAPE + " TEXT, "
            + COL_PREROLL_AD_URL + " TEXT, "
            + COL_ICON_URL + " TEXT, "
            + COL_SOURCE_URI + " TEXT, "
            + COL_PARSER_TYPE + " TEXT, "
            + COL_INLINE_AD_FREQUENCY + " INTEGER NOT NULL DEFAULT 0, "
            + COL_USE_FEATURE_STORY + " INTEGER NOT NULL DEFAULT 0, "
            + COL_ON_PHONE + " INTEGER NOT NULL DEFAULT 1, "
            + COL_ON_TABLET + " INTEGER NOT NULL DEFAULT 1, "
            + COL_VIDEO_CHAT_INFO + " TEXT, "
            + COL_LAST_UPDATED + " INTEGER NOT NULL DEFAULT 0)";

    /**
     * Lazily created shared instance; the class keeps no other state, so a separately constructed
     * SectionTable behaves the same.
     */
    private static SectionTable sInstance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SectionTable getInstance() {
        if (sInstance == null) {
            sInstance = new SectionTable();
        }
        return sInstance;
    }

    /**
     * The first row of the given atype (sections that are not in the navigation, such as the
     * breaking news or the timeline), or null when there is none.
     */
    public Section findSectionByAType(String atype) {
        // COLLATE NOCASE makes the match ignore ASCII case, and the limit of "1" returns at most
        // one row.
        try (Cursor cursor = Database.getDatabase().query(TABLE_NAME, null, COL_ATYPE + " = ? COLLATE NOCASE",
                new String[]{atype}, null, null, null, "1")) {
            // A freshly opened cursor sits before the first row, so moveToNext reads the first
            // match.
            return cursor.moveToNext() ? Section.fromCursor(cursor) : null;
        } catch (Exception e) {
            // A read failure is logged and reported as null, the same result as no match.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rows with the given parent id, or all rows when parentId is negative. orderBy is an SQL
     * ORDER BY clause (null for none); null is returned if the table cannot be read.
     */
    public List<Section> getSectionList(int parentId, String orderBy) {
        String selection = null;
        String[] selectionArgs = null;
        // Only a negative parentId removes the filter: -1 returns every row, while 0 returns only
        // rows whose parent_id is 0.
        if (parentId >= 0) {
            selection = COL_PARENT_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(parentId)};
        }
        // orderBy goes into the SQL as written, so sorting by the order column must quote it, e.g.
        // "\"order\" ASC".
        try (Cursor cursor = Database.getDatabase().query(TABLE_NAME, null, selection, selectionArgs,
                null, null, orderBy)) {
            // An empty table yields an empty list; null means only that the query failed.
            List<Section> sections = new ArrayList<>();
            while (cursor.moveToNext()) {
                sections.add(Section.fromCursor(cursor));
            }
            return sections;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The time (ms) the section's contents were last downloaded; 0 when never.
     */
    public long getLastUpdated(int sectionId) {
        // There is no catch here, so a failure, including an uninitialised Database, propagates to
        // the caller.
        try (Cursor cursor = Database.getDatabase().query(TABLE_NAME, new String[]{COL_LAST_UPDATED},
                COL_SECTION_ID + " = ?", new String[]{String.valueOf(sectionId)}, null, null, null)) {
            // An unknown section id also yields 0, so it cannot be told apart from a section that
            // was never downloaded.
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    /**
     * Records when the section's contents were downloaded.
     */
    public void setLastUpdated(int sectionId, long lastUpdated) {
        ContentValues values = new ContentValues();
        values.put(COL_LAST_UPDATED, lastUpdated);
        // If no row has this id, the update changes nothing and no row is created.
        Database.getDatabase().update(TABLE_NAME, values, COL_SECTION_ID + " = ?",
                new String[]{String.valueOf(sectionId)});
    }

    /**
     * The video chat settings (JSON text) of the section, or null.
     */
    public String getVideoChatInfo(int sectionId) {
        // Like getLastUpdated, this has no catch; an unknown id or a NULL column both return null.
        try (Cursor cursor = Database.getDatabase().query(TABLE_NAME, new String[]{COL_VIDEO_CHAT_INFO},
                COL_SECTION_ID + " = ?", new String[]{String.valueOf(sectionId)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Replaces all rows (negative parentId) or the rows of one parent with the given sections in
     * one transaction. The last-updated time of a section that stays is kept.
     */
    void replaceSections(List<Section> sections, int parentId) {
        SQLiteDatabase db = Database.getDatabase();
        // Because the delete and the inserts share one transaction, they commit together or not at
        // all; endTransaction without setTransactionSuccessful rolls everything back.
        db.beginTransaction();
        try {
            String selection = null;
            String[] selectionArgs = null;
            if (parentId >= 0) {
                selection = COL_PARENT_ID + " = ?";
                selectionArgs = new String[]{String.valueOf(parentId)};
            }
            Map<Integer, Long> lastUpdated = new HashMap<>();
            // Times are read from every row, not just the rows about to be deleted. A section
            // moved here from another parent therefore keeps its time too.
            try (Cursor cursor = db.query(TABLE_NAME, new String[]{COL_SECTION_ID, COL_LAST_UPDATED},
                    null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    lastUpdated.put(cursor.getInt(0), cursor.getLong(1));
                }
            }
            // The old rows are removed before inserting, so any section missing from the new list
            // disappears.
            db.delete(TABLE_NAME, selection, selectionArgs);
            // A null list only deletes, leaving the parent with no sections (or the table empty
            // for a negative parentId).
            if (sections != null) {
                for (Section section : sections) {
                    ContentValues values = section.toContentValues();
                    Long updated = lastUpdated.get(section.getSectionId());
                    // A section that is new to the table gets 0, so getLastUpdated treats it as
                    // never downloaded and its contents are fetched.
                    values.put(COL_LAST_UPDATED, updated != null ? updated : 0L);
                    // REPLACE covers ids that still exist under another parent and ids repeated in
                    // the list; the last entry with a given id wins.
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Marks the work for commit; without this call, an exception thrown above leaves the
            // old rows in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * One section of the configuration.
     */
    public static class Section {
        /**
         * Primary key in the table; replaceSections also uses it to carry over the last-updated
         * time.
         */
        private int sectionId;
        private int parentId;
        private String sectionLabel;
        private String sectionAType;
        private int order;
        private String productCode;
        private String bannerAds;
        private String interstitialAds;
        private String dfpBannerAd;
        private String dfpFullPageAdPortrait;
        private String dfpFullPageAdLandscape;
        private String prerollAdUrl;
        private String iconUrl;
        private String sourceUri;
        private String parserType;
        private int inlineAdFrequency;
        private boolean useFeatureStory;
        /**
         * True by default, like the on_phone and on_tablet column defaults, so a section built in
         * code is shown everywhere.
         */
        private boolean onPhone = true;
        private boolean onTablet = true;
        private String videoChatInfo;

        /**
         * Whether the section is shown on this kind of device.
         */
        public boolean canInclude(boolean isTablet) {
            // For example, onPhone = false and onTablet = true gives false for canInclude(false)
            // and true for canInclude(true).
            return isTablet ? onTablet : onPhone;
        }

        public int getSectionId() {
            return sectionId;
        }

        public void setSectionId(int sectionId) {
            this.sectionId = sectionId;
        }

        public int getParentId() {
            return parentId;
        }

        public void setParentId(int parentId) {
            this.parentId = parentId;
        }

        public String getSectionLabel() {
            return sectionLabel;
        }

        public void setSectionLabel(String sectionLabel) {
            this.sectionLabel = sectionLabel;
        }

        public String getSectionAType() {
            return sectionAType;
        }

        public void setSectionAType(String sectionAType) {
            this.sectionAType = sectionAType;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getProductCode() {
            return productCode;
        }

        public void setProductCode(String productCode) {
            this.productCode = productCode;
        }

        public String getBannerAds() {
            return bannerAds;
        }

        public void setBannerAds(String bannerAds) {
            this.bannerAds = bannerAds;
        }

        public String getInterstitialAds() {
            return interstitialAds;
        }

        public void setInterstitialAds(String interstitialAds) {
            this.interstitialAds = interstitialAds;
        }

        public String getDfpBannerAd() {
            return dfpBannerAd;
        }

        public void setDfpBannerAd(String dfpBannerAd) {
            this.dfpBannerAd = dfpBannerAd;
        }

        public String getDfpFullPageAdPortrait() {
            return dfpFullPageAdPortrait;
        }

        public void setDfpFullPageAdPortrait(String dfpFullPageAdPortrait) {
            this.dfpFullPageAdPortrait = dfpFullPageAdPortrait;
        }

        public String getDfpFullPageAdLandscape() {
            return dfpFullPageAdLandscape;
        }

        public void setDfpFullPageAdLandscape(String dfpFullPageAdLandscape) {
            this.dfpFullPageAdLandscape = dfpFullPageAdLandscape;
        }

        public String getPrerollAdUrl() {
            return prerollAdUrl;
        }

        public void setPrerollAdUrl(String prerollAdUrl) {
            this.prerollAdUrl = prerollAdUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getSourceUri() {
            return sourceUri;
        }

        public void setSourceUri(String sourceUri) {
            this.sourceUri = sourceUri;
        }

        public String getParserType() {
            return parserType;
        }

        public void setParserType(String parserType) {
            this.parserType = parserType;
        }

        public int getInlineAdFrequency() {
            return inlineAdFrequency;
        }

        public void setInlineAdFrequency(int inlineAdFrequency) {
            this.inlineAdFrequency = inlineAdFrequency;
        }

        public boolean getUseFeatureStory() {
            return useFeatureStory;
        }

        public void setUseFeatureStory(boolean useFeatureStory) {
            this.useFeatureStory = useFeatureStory;
        }

        public void setOnPhone(boolean onPhone) {
            this.onPhone = onPhone;
        }

        public void setOnTablet(boolean onTablet) {
            this.onTablet = onTablet;
        }

        public void setVideoChatInfo(String videoChatInfo) {
            this.videoChatInfo = videoChatInfo;
        }

        /**
         * Every column except last_updated, which replaceSections adds. Booleans are stored as 1
         * or 0, and the order key is the quoted column name, which SQLite accepts as an
         * identifier.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(COL_SECTION_ID, sectionId);
            values.put(COL_PARENT_ID, parentId);
            values.put(COL_LABEL, sectionLabel);
            values.put(COL_ATYPE, sectionAType);
            values.put(COL_ORDER, order);
            values.put(COL_PRODUCT_CODE, productCode);
            values.put(COL_BANNER_ADS, bannerAds);
            values.put(COL_INTERSTITIAL_ADS, interstitialAds);
            values.put(COL_DFP_BANNER_AD, dfpBannerAd);
            values.put(COL_DFP_FULL_PAGE_AD_PORTRAIT, dfpFullPageAdPortrait);
            values.put(COL_DFP_FULL_PAGE_AD_LANDSCAPE, dfpFullPageAdLandscape);
            values.put(COL_PREROLL_AD_URL, prerollAdUrl);
            values.put(COL_ICON_URL, iconUrl);
            values.put(COL_SOURCE_URI, sourceUri);
            values.put(COL_PARSER_TYPE, parserType);
            values.put(COL_INLINE_AD_FREQUENCY, inlineAdFrequency);
            values.put(COL_USE_FEATURE_STORY, useFeatureStory ? 1 : 0);
            values.put(COL_ON_PHONE, onPhone ? 1 : 0);
            values.put(COL_ON_TABLET, onTablet ? 1 : 0);
            values.put(COL_VIDEO_CHAT_INFO, videoChatInfo);
            return values;
        }

        /** A section of the server's config, whose keys are the column names. */
        public static Section fromJson(JSONObject json) {
            Section section = new Section();
            // optInt returns 0 when the key is missing or its value cannot be read as a number.
            section.sectionId = json.optInt(COL_SECTION_ID);
            section.parentId = json.optInt(COL_PARENT_ID);
            // The null fallback leaves a missing key as null rather than an empty string, matching
            // a NULL column.
            section.sectionLabel = json.optString(COL_LABEL, null);
            section.sectionAType = json.optString(COL_ATYPE, null);
            // The JSON key is the plain word, unlike COL_ORDER, which carries SQL quotes.
            section.order = json.optInt("order");
            section.productCode = json.optString(COL_PRODUCT_CODE, null);
            section.bannerAds = json.optString(COL_BANNER_ADS, null);
            section.interstitialAds = json.optString(COL_INTERSTITIAL_ADS, null);
            section.dfpBannerAd = json.optString(COL_DFP_BANNER_AD, null);
            section.dfpFullPageAdPortrait = json.optString(COL_DFP_FULL_PAGE_AD_PORTRAIT, null);
            section.dfpFullPageAdLandscape = json.optString(COL_DFP_FULL_PAGE_AD_LANDSCAPE, null);
            section.prerollAdUrl = json.optString(COL_PREROLL_AD_URL, null);
            section.iconUrl = json.optString(COL_ICON_URL, null);
            section.sourceUri = json.optString(COL_SOURCE_URI, null);
            section.parserType = json.optString(COL_PARSER_TYPE, null);
            section.inlineAdFrequency = json.optInt(COL_INLINE_AD_FREQUENCY);
            // Any non-zero number counts as true; for example, 2 gives true, while a missing key
            // gives 0 and so false.
            section.useFeatureStory = json.optInt(COL_USE_FEATURE_STORY) != 0;
            // A missing key defaults to 1, so the section is shown unless the server sends 0.
            section.onPhone = json.optInt(COL_ON_PHONE, 1) != 0;
            section.onTablet = json.optInt(COL_ON_TABLET, 1) != 0;
            // Only a JSON object is kept, serialised back to text for the TEXT column; any other
            // value, or a missing key, gives null.
            JSONObject chat = json.optJSONObject(COL_VIDEO_CHAT_INFO);
            section.videoChatInfo = chat == null ? null : chat.toString();
            return section;
        }

        /**
         * getColumnIndexOrThrow throws if a column is absent, so the cursor must select every
         * column, as the null projections in findSectionByAType and getSectionList do.
         */
        private static Section fromCursor(Cursor cursor) {
            Section section = new Section();
            section.sectionId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SECTION_ID));
            section.parentId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_PARENT_ID));
            section.sectionLabel = cursor.getString(cursor.getColumnIndexOrThrow(COL_LABEL));
            section.sectionAType = cursor.getString(cursor.getColumnIndexOrThrow(COL_ATYPE));
            // Cursor column names carry no SQL quotes, so this lookup uses the bare name rather
            // than COL_ORDER.
            section.order = cursor.getInt(cursor.getColumnIndexOrThrow("order"));
            section.productCode = cursor.getString(cursor.getColumnIndexOrThrow(COL_PRODUCT_CODE));
            section.bannerAds = cursor.getString(cursor.getColumnIndexOrThrow(COL_BANNER_ADS));
            section.interstitialAds = cursor.getString(cursor.getColumnIndexOrThrow(COL_INTERSTITIAL_ADS));
            section.dfpBannerAd = cursor.getString(cursor.getColumnIndexOrThrow(COL_DFP_BANNER_AD));
            section.dfpFullPageAdPortrait = cursor.getString(cursor.getColumnIndexOrThrow(COL_DFP_FULL_PAGE_AD_PORTRAIT));
            section.dfpFullPageAdLandscape = cursor.getString(cursor.getColumnIndexOrThrow(COL_DFP_FULL_PAGE_AD_LANDSCAPE));
            section.prerollAdUrl = cursor.getString(cursor.getColumnIndexOrThrow(COL_PREROLL_AD_URL));
            section.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow(COL_ICON_URL));
            section.sourceUri = cursor.getString(cursor.getColumnIndexOrThrow(COL_SOURCE_URI));
            section.parserType = cursor.getString(cursor.getColumnIndexOrThrow(COL_PARSER_TYPE));
            section.inlineAdFrequency = cursor.getInt(cursor.getColumnIndexOrThrow(COL_INLINE_AD_FREQUENCY));
            // The integer columns are mapped back to booleans as non-zero meaning true, the
            // reverse of toContentValues.
            section.useFeatureStory = cursor.getInt(cursor.getColumnIndexOrThrow(COL_USE_FEATURE_STORY)) != 0;
            section.onPhone = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ON_PHONE)) != 0;
            section.onTablet = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ON_TABLET)) != 0;
            // Stored as JSON text, the same string fromJson produced; getVideoChatInfo reads this
            // column directly.
            section.videoChatInfo = cursor.getString(cursor.getColumnIndexOrThrow(COL_VIDEO_CHAT_INFO));
            return section;
        }
    }
}
