package com.calvabex.audiodownloads;

import com.calvabex.database.AudioDownloadsTable;

import java.io.File;
import java.util.List;

/**
 * The audio items downloaded for offline listening, kept in AudioDownloadsTable.
 */
public class AudioDownloadsModel {

    private static AudioDownloadsModel sInstance;

    private final AudioDownloadsTable mTable = new AudioDownloadsTable();

    public static synchronized AudioDownloadsModel getInstance() {
        if (sInstance == null) {
            sInstance = new AudioDownloadsModel();
        }
        return sInstance;
    }

    /**
     * Records a finished download.
     */
    public void addDownloadItem(AudioDownloadsTable.AudioDownloadItem item) {
        mTable.addDownloadItem(item);
    }

    /**
     * Whether audioUrl was downloaded and its file, when one is recorded, is still there.
     */
    public boolean isDownloaded(String audioUrl) {
        AudioDownloadsTable.AudioDownloadItem item = mTable.getDownloadItem(audioUrl);
        if (item == null) {
            return false;
        }
        return item.getFilePath() == null || new File(item.getFilePath()).exists();
    }

    /**
     * The download record of audioUrl, or null.
     */
    public AudioDownloadsTable.AudioDownloadItem getDownloadInfo(String audioUrl) {
        return mTable.getDownloadItem(audioUrl);
    }

    /**
     * All downloads, by title.
     */
    public List<AudioDownloadsTable.AudioDownloadItem> getDownloadItems() {
        return mTable.getDownloadItems();
    }

    /**
     * Deletes the downloaded file of audioUrl and its record.
     */
    public void deleteDownloadItem(String audioUrl) {
        AudioDownloadsTable.AudioDownloadItem item = mTable.getDownloadItem(audioUrl);
        if (item == null) {
            return;
        }
        if (item.getFilePath() != null) {
            File file = new File(item.getFilePath());
            if (file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
        }
        mTable.deleteDownloadItem(audioUrl);
    }
}
