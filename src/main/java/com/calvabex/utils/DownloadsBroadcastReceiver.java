/*
 * Turns system download-complete broadcasts into saved offline audio items. The pending queue
 * lives in the user prefs as JSON strings, each holding "fileName" and "downloadId". onReceive
 * parses them, matches the finished id, and asks DownloadManager for that download's status. On
 * success it copies the file out of the public Downloads folder through
 * AudioSectionAdapter.exportFile. It then records an AudioDownloadItem in AudioDownloadsModel and
 * sets SectionFrontActivity.refreshAudioDownloadStatus. Finally it writes the queue back without
 * the matched entry and sends an app-wide "DOWNLOAD_COMPLETE" broadcast.
 */
package com.calvabex.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.calvabex.activity.AudioSectionAdapter;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.ContentTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This receiver is for handling broadcasts for audio download complete from android system
 */
public class DownloadsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is dropped here, before prefs are read or anything is broadcast.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }

        // An intent without the id extra yields 0, which matches a queue entry only if one was
        // stored with id 0.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager.Query query = new DownloadManager.Query();
        // The application context is used for the prefs and the system services, not the
        // receiver's short-lived context.
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(MFApp.getMFAppContext());

        //Reading item from prefs and putting them to array for comparison.
        ArrayList<DownloadUtils> downloadQueueArray = new ArrayList<>();

        Set<String> storedQueue = prefs.getDownloadQueue();

        // With no stored queue nothing can match, so the prefs are left untouched, but the
        // completion broadcast below is still sent.
        if (storedQueue != null) {
            // A single try wraps the whole loop, so the first entry that fails to parse ends
            // parsing; only entries read before it are in the array.
            try {
                for (String storedEntry : storedQueue) {
                    JSONObject entry = new JSONObject(storedEntry);
                    String fileName = entry.getString("fileName");
                    long id = entry.getLong("downloadId");
                    DownloadUtils item = new DownloadUtils();
                    item.setDownloadId(id);
                    item.setFileName(fileName);
                    downloadQueueArray.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean isSuccessful = false;
        int indexToRemove = -1;

        // The loop stops at the first entry with the finished id, so if an id is stored twice, one
        // copy stays queued.
        for (int j = 0; j < downloadQueueArray.size(); j++) {
            if (downloadQueueArray.get(j).getDownloadId() == downloadId) {

                //the finished download is removed from the queue whatever its status
                indexToRemove = j;

                String fileName = downloadQueueArray.get(j).getFileName();

                query.setFilterById(downloadId);

                DownloadManager mgr = (DownloadManager) MFApp.getMFAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = mgr.query(query);

                // If DownloadManager has no row for the id, isSuccessful stays false, yet the
                // entry is still removed below.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                        isSuccessful = true;

                        // The file is looked for under its queued name in the public Downloads
                        // directory.
                        File sourceFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

                        File exported = AudioSectionAdapter.exportFile(MFApp.getMFAppContext(), sourceFile, fileName);

                        // The exported copy is what plays offline; the item is found by its URL.
                        if (exported != null) {
                            String audioUrl = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                            // The story is matched by the download's source URI. Without a match,
                            // the item gets section 0 and the title DownloadManager holds.
                            ContentTable.ContentItem item = ContentTable.getInstance().findStoryContentByUrl(audioUrl, 0);
                            AudioDownloadsModel.getInstance().addDownloadItem(new AudioDownloadsTable.AudioDownloadItem(audioUrl,
                                    item != null ? item.getSectionID() : 0,
                                    item != null ? item.getTitle() : c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                                    exported.getPath()));
                        }

                        //Refresh the audio screen to update the download status
                        SectionFrontActivity.refreshAudioDownloadStatus = true;
                    }
                }
                c.close();

                break;
            }
        }

        // The queue is rebuilt from the remaining items' toJSON strings and stored as a whole set,
        // replacing the old one.
        if (indexToRemove != -1) {
            downloadQueueArray.remove(indexToRemove);

            //putting elements from array to prefs
            Set<String> queue = new HashSet<>();
            for (int i = 0; i < downloadQueueArray.size(); i++) {
                queue.add(downloadQueueArray.get(i).toJSON());
            }

            prefs.setDownloadQueue(queue);
        }

        // Sent for every completed download, even one not in the queue. The main screen shows
        // toastMsg, or the download-cancel text when there is none.
        Intent intentBroadcastMessage = new Intent();
        // For a failed or unqueued download the extra is null.
        intentBroadcastMessage.putExtra("toastMsg", isSuccessful ? "Download Complete" : null);
        intentBroadcastMessage.setAction("DOWNLOAD_COMPLETE");
        MFApp.getMFAppContext().sendBroadcast(intentBroadcastMessage);
    }
}
