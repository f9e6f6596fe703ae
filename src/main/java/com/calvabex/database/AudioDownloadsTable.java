/*
 * Stores one row per downloaded audio item in the SQLite table audio_downloads, keyed by audio URL
 * and reached through Database.getDatabase(). AudioDownloadItem is the immutable row value:
 * addDownloadItem writes it and fromCursor builds it. Lookups and deletes given a null URL return
 * at once without querying.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio items downloaded for offline listening, one row per audio URL.
 */
public class AudioDownloadsTable {

    static final String TABLE_NAME = "audio_downloads";

    private static final String COL_AUDIO_URL = "audio_url";
    private static final String COL_SECTION_ID = "section_id";
    private static final String COL_TITLE = "title";
    private static final String COL_FILE_PATH = "file_path";

    /**
     * audio_url is the primary key, so a second download of the same URL conflicts, and
     * addDownloadItem resolves that by replacing the row; section_id falls back to 0.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + COL_AUDIO_URL + " TEXT PRIMARY KEY, "
            + COL_SECTION_ID + " INTEGER NOT NULL DEFAULT 0, "
            + COL_TITLE + " TEXT, "
            + COL_FILE_PATH + " TEXT)";

    /**
     * Stores the download, replacing a previous one of the same audio URL.
     */
    public void addDownloadItem(AudioDownloadItem item) {
        ContentValues values = new ContentValues();
        values.put(COL_AUDIO_URL, item.getAudioUrl());
        values.put(COL_SECTION_ID, item.getSectionId());
        values.put(COL_TITLE, item.getTitle());
        values.put(COL_FILE_PATH, item.getFilePath());
        // CONFLICT_REPLACE removes the old row for the URL before inserting, leaving exactly one
        // row per URL.
        Database.getDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The download of audioUrl, or null.
     */
    public AudioDownloadItem getDownloadItem(String audioUrl) {
        if (audioUrl == null) {
            return null;
        }
        // Try-with-resources closes the cursor even when the method returns from inside the block.
        try (Cursor cursor = Database.getDatabase().query(TABLE_NAME, null, COL_AUDIO_URL + " = ?",
                new String[]{audioUrl}, null, null, null)) {
            // The primary key allows at most one matching row.
            if (cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
        }
        return null;
    }

    /**
     * All downloads, by title.
     */
    public List<AudioDownloadItem> getDownloadItems() {
        List<AudioDownloadItem> items = new ArrayList<>();
        // Rows are sorted by the title column in SQLite order, where null titles come first.
        try (Cursor cursor = Database.getDatabase().query(TABLE_NAME, null, null, null, null, null, COL_TITLE)) {
            while (cursor.moveToNext()) {
                items.add(fromCursor(cursor));
            }
        }
        return items;
    }

    private static AudioDownloadItem fromCursor(Cursor cursor) {
        // Columns are looked up by name, so their order in CREATE_TABLE does not matter; a missing
        // column throws.
        return new AudioDownloadItem(
                cursor.getString(cursor.getColumnIndexOrThrow(COL_AUDIO_URL)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COL_SECTION_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_FILE_PATH)));
    }

    /**
     * Removes the row of audioUrl.
     */
    public void deleteDownloadItem(String audioUrl) {
        if (audioUrl == null) {
            return;
        }
        // Deleting a URL that has no row removes nothing.
        Database.getDatabase().delete(TABLE_NAME, COL_AUDIO_URL + " = ?", new String[]{audioUrl});
    }

    /**
     * One downloaded audio item: its URL, section, title and the local file.
     */
    public static class AudioDownloadItem {
        private final String audioUrl;
        private final long sectionId;
        private final String title;
        /**
         * May be null when no local file was recorded for the download.
         */
        private final String filePath;

        public AudioDownloadItem(String audioUrl, long sectionId, String title, String filePath) {
            this.audioUrl = audioUrl;
            this.sectionId = sectionId;
            this.title = title;
            this.filePath = filePath;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public long getSectionId() {
            return sectionId;
        }

        public String getTitle() {
            return title;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
