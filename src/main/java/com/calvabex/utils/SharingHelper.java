/*
 * Shows the system share sheet for an article as plain text and logs which app the user picked.
 * Chained setters store the article fields on the helper, and share() builds the subject and body
 * from them. share() also copies every field onto a broadcast intent, whose sender is handed to
 * the chooser. When a target is chosen, the system sends that broadcast to the nested receiver
 * with the chosen component. The receiver turns it into an app label and reports one share event
 * to three analytics classes. Setters take effect only if called before share().
 */
package com.calvabex.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;

public class SharingHelper {

    private Context mContext;
    private String mTitle;
    private String mSubject;
    private String mUrl;
    private String mImageUrl;
    private String mContentType;
    private String mSectionName;
    private String mSearchTerm;

    /**
     * The context resolves the app name, the broadcast and the chooser launch; no new-task flag is
     * added before startActivity, so an Activity context fits this use.
     */
    public SharingHelper(Context context) {
        mContext = context;
    }

    public SharingHelper setTitle(String title) {
        mTitle = title;
        return this;
    }

    public SharingHelper setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public SharingHelper setSubject(String subject) {
        mSubject = subject;
        return this;
    }

    public SharingHelper setContentUrl(String url) {
        mUrl = url;
        return this;
    }

    public SharingHelper setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        return this;
    }

    public SharingHelper setSectionName(String sectionName) {
        mSectionName = sectionName;
        return this;
    }

    public SharingHelper setSearchTerm(String searchTerm) {
        mSearchTerm = searchTerm;
        return this;
    }

    public void share() {
        Intent shareIntent = new Intent();
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setAction(Intent.ACTION_SEND);
        String appName = Utils.getAppName(mContext);
        // Without a subject from setSubject, it is made from the app name.
        if (mSubject == null)
            mSubject = "Article from " + appName;
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        // String concatenation turns a title or URL that was never set into the literal text null
        // in the shared body.
        String content = "Title:\n" + mTitle
                + "\n\nLink:\n" + mUrl
                + "\n\n(Sent from " + appName + ")";
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        // Receives the chosen target so the share can be logged
        Intent broadcastIntent = new Intent(mContext, SharingBroadcastReceiver.class);
        broadcastIntent.putExtra("title", mTitle);
        broadcastIntent.putExtra("contentType", mContentType);
        broadcastIntent.putExtra("subject", mSubject);
        broadcastIntent.putExtra("contentUrl", mUrl);
        broadcastIntent.putExtra("imageUrl", mImageUrl);
        broadcastIntent.putExtra("sectionName", mSectionName);
        broadcastIntent.putExtra("searchTerm", mSearchTerm);
        // Request code and target class stay the same on every call, so FLAG_UPDATE_CURRENT reuses
        // one PendingIntent and overwrites its extras with the latest share's values.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 999, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The chooser gets no title; the IntentSender is fired only after the user picks a target,
        // not on cancel.
        Intent chooserIntent = Intent.createChooser(shareIntent, null,  pi.getIntentSender());
        mContext.startActivity(chooserIntent);
    }

    public static class SharingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_CHOSEN_COMPONENT is filled in by the chooser when it fires the sender; a
            // broadcast without it logs nothing.
            ComponentName cn = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            if (cn != null) {
                String method = "";
                try {
                    // Any lookup failure leaves method empty and falls through to "Unknown".
                    final PackageManager pm = context.getApplicationContext().getPackageManager();
                    ApplicationInfo info = pm.getApplicationInfo(cn.getPackageName(), 0);
                    if (info != null) {
                        // The label is the user-visible app name, for example the name shown under
                        // its icon, used as the share method.
                        method = pm.getApplicationLabel(info).toString();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(method)) {
                    method = "Unknown";
                }

                String title = intent.getStringExtra("title");
                String contentType = intent.getStringExtra("contentType");
                intent.getStringExtra("subject");
                String contentUrl = intent.getStringExtra("contentUrl");
                intent.getStringExtra("imageUrl");
                String sectionName = intent.getStringExtra("sectionName");
                String searchTerm = intent.getStringExtra("searchTerm");

                FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("ContentShared");
                // The URL and content type are added even when null, while title and section are
                // added only when present.
                builder.add(FBAnalytics.Param.CONTENT_URL, contentUrl)
                        .add("content_type", contentType);
                if (title != null) {
                    builder.add(FBAnalytics.Param.ARTICLE_TITLE, title);
                }
                if (sectionName != null) {
                    builder.add(FBAnalytics.Param.SECTION_NAME, sectionName);
                }
                builder.add("method", method);
                FBAnalytics.logEvent(builder.build());
                // The same method and URL go to both social loggers, and the Google one also gets
                // section and search term.
                Analytics.logSocialEvent(method, contentUrl);
                WhizGoogleAnalytics.logSocialEvent(method, contentUrl, sectionName, searchTerm);
            }
        }
    }
}
