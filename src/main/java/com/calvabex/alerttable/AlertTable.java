package com.calvabex.alerttable;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The alert table of the main screen: the current alerts (the feed of the server's section of
 * atype "alerts"), one row each, in a layout of the screen; a video alert plays when tapped. Its
 * close button (handed by the activity's click listener to closeAlertTable) hides it until the
 * alerts change. update() reads the feed again every few minutes until pause().
 */
public class AlertTable {

    private static final long REFRESH_INTERVAL = 5 * 60 * 1000;

    private static AlertTable instance;
    private static List<String> closedAlerts;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable refresh = AlertTable::update;

    private final WeakReference<Activity> activityRef;
    private final int layoutId;
    private List<String> alerts = new ArrayList<>();

    private AlertTable(Activity activity, int layoutId) {
        this.activityRef = new WeakReference<>(activity);
        this.layoutId = layoutId;
    }

    /** The table bound to layoutId in activity; a new one when the activity or layout changed. */
    public static synchronized AlertTable getInstance(Activity activity, int layoutId) {
        if (instance == null || instance.activityRef.get() != activity || instance.layoutId != layoutId) {
            instance = new AlertTable(activity, layoutId);
        }
        return instance;
    }

    /** Refreshes the table from the alert feed (read on a worker thread). */
    public static synchronized void update() {
        handler.removeCallbacks(refresh);
        AlertTable table = instance;
        if (table == null) {
            return;
        }
        new Thread(() -> {
            NewsSection section = findAlertsSection();
            List<ContentItem> items = section == null ? null
                    : NetworkHelper.getSectionContents(MFApp.getMFAppContext(), section, true);
            handler.post(() -> {
                table.show(section, items);
                if (instance == table) {
                    handler.postDelayed(refresh, REFRESH_INTERVAL);
                }
            });
        }, "AlertTable").start();
    }

    /** Stops refreshing while the screen is not shown. */
    public static void pause() {
        handler.removeCallbacks(refresh);
    }

    public static synchronized void destroy() {
        handler.removeCallbacks(refresh);
        instance = null;
    }

    public static synchronized void closeAlertTable() {
        if (instance == null) {
            return;
        }
        closedAlerts = instance.alerts;
        Activity activity = instance.activityRef.get();
        if (activity != null) {
            View layout = activity.findViewById(instance.layoutId);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    private static NewsSection findAlertsSection() {
        SectionTable.Section row = SectionTable.getInstance().findSectionByAType("alerts");
        if (row == null) {
            return null;
        }
        NewsSection section = new NewsSection();
        section.mSectionId = row.getSectionId();
        section.mLabel = row.getSectionLabel();
        section.mUrl = row.getSourceUri();
        return section;
    }

    /** One row per alert; hidden when there are none or the same alerts were closed. */
    private void show(NewsSection section, List<ContentItem> items) {
        Activity activity = activityRef.get();
        ViewGroup layout = activity == null ? null : activity.findViewById(layoutId);
        if (layout == null) {
            return;
        }
        alerts = new ArrayList<>();
        if (items != null) {
            for (ContentItem item : items) {
                alerts.add(item.getTitle());
            }
        }
        if (alerts.isEmpty() || alerts.equals(closedAlerts)) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View header = inflater.inflate(R.layout.alert_bar, layout, false);
        ((TextView) header.findViewById(R.id.alertBarLabel)).setText(section.mLabel);
        View close = header.findViewById(R.id.alertBarClose);
        close.setId(R.id.closeAlertTable);
        close.setOnClickListener((View.OnClickListener) activity);
        layout.addView(header);
        for (ContentItem item : items) {
            TextView row = (TextView) inflater.inflate(R.layout.alert_table_row, layout, false);
            row.setText(item.getTitle());
            // 5: video
            if (item.getType() == 5) {
                row.setOnClickListener(v -> VideoPlayerActivity.startActivity(activity,
                        VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE, item.getTitle(), item.getUri(), item.getShareUrl()));
            }
            layout.addView(row);
        }
        layout.setVisibility(View.VISIBLE);
    }
}
