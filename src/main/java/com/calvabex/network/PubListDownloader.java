/*
 * Fetches the group's publication list from the server as JSON and turns each entry into a Paper.
 * The static downloadPubList does the blocking request and parsing on the calling thread. download
 * runs it on a new thread named after the class and reports through DownloadListener. The
 * no-connection error is sent on the caller's thread; every other callback comes from the worker
 * thread.
 */
package com.calvabex.network;

import android.content.Context;

import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubListDownloader {
    private Context mContext;
    public PubListDownloader(Context context) {
        mContext = context;
    }

    public static ArrayList<Paper> downloadPubList(Context context) {
        ArrayList<Paper> papers = new ArrayList<>();
        final int groupId = context.getResources().getInteger(R.integer.groupId);
        // The URL is the baseUrl string plus "publist/" plus the group id, so a baseUrl of "B" and
        // a groupId of 7 give "Bpublist/7".
        String url = context.getString(R.string.baseUrl) + "publist/" + groupId;
        Utils.log(url);
        BufferedInputStream stream = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = NetworkHelper.createAuthenticatedClient("API_USERNAME", "API_PASSWORD").newCall(request).execute();
            Utils.log("downloadPubList()::"+response.toString());
            InputStream in = response.body().byteStream();
            if (in != null) {
                stream = new BufferedInputStream(in);
            }
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8);
            StringBuilder strBuilder = new StringBuilder();
            String line;
            // Lines are joined with no separator, which keeps the JSON valid because raw newlines
            // may only appear between JSON tokens.
            while ((line = buffReader.readLine()) != null) {
                strBuilder.append(line);
            }
            JSONObject json = new JSONObject(strBuilder.toString());
            // Expects the shape {"response":{"publications":[...]}}. A missing key or a wrongly
            // typed field throws JSONException, which ends parsing at that entry.
            JSONArray pubs = json.getJSONObject("response").getJSONArray("publications");
            for (int i = 0; i < pubs.length(); i++) {
                JSONObject pub = pubs.getJSONObject(i);
                int pubId = pub.getInt("id");
                String name = pub.getString("name");
                String city = pub.getString("pub_city");
                String state = pub.getString("pub_state");
                double lat = pub.getDouble("latitude");
                double lon = pub.getDouble("longitude");
                String splashScreen = pub.getString("splash_screen");
                String logo = pub.getString("logo");
                String icon = pub.getString("company_icon");
                papers.add(new Paper(pubId, name, city, state, lat, lon, splashScreen, logo, icon));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (stream != null) {
                try {
                    // Closing the buffered wrapper also closes the response body stream beneath
                    // it.
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return papers;
    }

    public void download() throws Exception {
        // The Context given to the constructor must implement DownloadListener, or this cast
        // throws ClassCastException to the caller.
        download((DownloadListener) mContext);
    }

    public void download(final DownloadListener downloadListener) throws Exception {
        if (downloadListener == null) {
            throw new Exception("DownloadListener cannot be null.");
        }
        // Checked before starting the thread, so an offline device gets its error synchronously
        // and no thread is created.
        if (!NetworkHelper.isNetworkConnected(mContext, false)) {
            downloadListener.onDownloadError(mContext.getString(R.string.err_no_connection));
            return;
        }

        Thread thread = new Thread(this.getClass().getSimpleName()) {
            @Override
            public void run() {
                try {
                    final List<Paper> results = downloadPubList(mContext);
                    // An empty list stands for both a failed download and a group with no
                    // publications; both report err_no_publist.
                    if (results == null || results.size() == 0) {
                        downloadListener.onDownloadError(mContext.getString(R.string.err_no_publist));
                    }
                    else {
                        downloadListener.onDownloadComplete(results);
                    }
                } catch (Exception e) {
                    downloadListener.onDownloadError(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Implementations other than the no-connection path must expect calls off the main thread.
     */
    public interface DownloadListener {
        void onDownloadComplete(List<Paper> results);
        void onDownloadError(String msg);
    }
}
