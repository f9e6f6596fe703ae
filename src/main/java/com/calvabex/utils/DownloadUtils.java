package com.calvabex.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the audio download queue kept in the user prefs: the system download id and the
 * name of the file being downloaded.
 */
public class DownloadUtils {
    private long downloadId;
    private String fileName;

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The entry as stored in the queue: {"fileName": ..., "downloadId": ...}. */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("fileName", fileName);
            obj.put("downloadId", downloadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
