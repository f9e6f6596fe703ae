package com.calvabex.alertbar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.model.LiveTVSection;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The two alert bars of the main screen: breaking news (the newest story of the breaking news
 * section) and live TV (the first channel of the live TV feed). Each sits in a layout of the
 * screen and shows while its feed has an item; its close button (which the activity's click
 * listener hands to closeNewsAlertBar/closeTVAlertBar) hides it, and a closed alert stays closed
 * until another one comes. update() reads the feeds again every few minutes until pause().
 */
public class AlertBar {

    private static final long REFRESH_INTERVAL = 5 * 60 * 1000;

    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    private static int newsAlertBarLayoutId = View.NO_ID;
    private static int tvAlertBarLayoutId = View.NO_ID;
    private static String newsAlert, tvAlert;
    private static String closedNewsAlert, closedTVAlert;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable refresh = AlertBar::update;

    /** Binds the bars to their layouts in activity (ids of breaking news and live TV). */
    public static void createAlertBars(Activity activity, int newsLayoutId, int tvLayoutId) {
        activityRef = new WeakReference<>(activity);
        newsAlertBarLayoutId = newsLayoutId;
        tvAlertBarLayoutId = tvLayoutId;
    }

    /** Refreshes the bars from the alert feeds (read on a worker thread). */
    public static void update() {
        handler.removeCallbacks(refresh);
        if (activityRef.get() == null) {
            return;
        }
        new Thread(() -> {
            ContentItem news = first(NetworkHelper.getSectionContents(MFApp.getMFAppContext(),
                    BreakingNewsAlertBar.getSection(), true));
            LiveTVSection.getInstance().initLiveTVFeed(null);
            ContentItem tv = first(LiveTVSection.getInstance().getContentList());
            handler.post(() -> {
                newsAlert = news != null ? news.getTitle() : null;
                tvAlert = tv != null ? tv.getTitle() : null;
                show(newsAlertBarLayoutId, R.string.breaking_news, newsAlert, closedNewsAlert, R.id.closeNewsAlertBar);
                show(tvAlertBarLayoutId, R.string.live_tv, tvAlert, closedTVAlert, R.id.closeTVAlertBar);
                if (activityRef.get() != null) {
                    handler.postDelayed(refresh, REFRESH_INTERVAL);
                }
            });
        }, "AlertBar").start();
    }

    /** Stops refreshing while the screen is not shown. */
    public static void pause() {
        handler.removeCallbacks(refresh);
    }

    public static void destroy() {
        handler.removeCallbacks(refresh);
        activityRef = new WeakReference<>(null);
        newsAlertBarLayoutId = View.NO_ID;
        tvAlertBarLayoutId = View.NO_ID;
    }

    public static void closeNewsAlertBar() {
        closedNewsAlert = newsAlert;
        hide(newsAlertBarLayoutId);
    }

    public static void closeTVAlertBar() {
        closedTVAlert = tvAlert;
        hide(tvAlertBarLayoutId);
    }

    private static ContentItem first(List<ContentItem> items) {
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /** Fills the bar layout with the alert, or hides it when there is none or it was closed. */
    private static void show(int layoutId, int label, String alert, String closedAlert, int closeId) {
        Activity activity = activityRef.get();
        ViewGroup layout = activity == null || layoutId == View.NO_ID ? null : activity.findViewById(layoutId);
        if (layout == null) {
            return;
        }
        if (alert == null || alert.equals(closedAlert)) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.removeAllViews();
        View bar = LayoutInflater.from(activity).inflate(R.layout.alert_bar, layout, true);
        ((TextView) bar.findViewById(R.id.alertBarLabel)).setText(label);
        ((TextView) bar.findViewById(R.id.alertBarTitle)).setText(alert);
        View close = bar.findViewById(R.id.alertBarClose);
        close.setId(closeId);
        close.setOnClickListener((View.OnClickListener) activity);
        layout.setVisibility(View.VISIBLE);
    }

    private static void hide(int layoutId) {
        Activity activity = activityRef.get();
        if (activity != null && layoutId != View.NO_ID) {
            View layout = activity.findViewById(layoutId);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }
}
