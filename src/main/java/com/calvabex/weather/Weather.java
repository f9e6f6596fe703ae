package com.calvabex.weather;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's own weather (not the weather library): the weather box of the home screen and the
 * weather detail page of type 13 sections. Both show the feed at the native weather section's
 * source URL: {"location", "current": {"temperature", "conditions", "feelsLike", "humidity",
 * "wind"}, "forecast": [{"day", "high", "low", "conditions"}]}.
 */
public final class Weather {
    public static final Weather INSTANCE = new Weather();

    private String feedUrl;
    private JSONObject feed;

    private Weather() {
    }

    /**
     * Fills the weather box with the given layout id with the current temperature of the native
     * weather section's feed; the box is left as it is when there is no such section or feed.
     */
    public void setWeather(Activity activity, int weatherLayoutId, boolean forceRefresh) {
        SectionHandler.NewsSection section = SectionHandler.findSectionByType(SectionHandler.SectionType.NATIVE_WEATHER.code);
        if (section == null || section.mUrl == null)
            return;
        loadFeed(section.mUrl, forceRefresh, loaded -> {
            ViewGroup box = activity.findViewById(weatherLayoutId);
            if (box == null || loaded == null)
                return;
            TextView temperature = new TextView(activity);
            temperature.setText(loaded.optJSONObject("current").optInt("temperature") + "\u00ba");
            box.removeAllViews();
            box.addView(temperature);
        });
    }

    /** Handles a tap on the weather box: opens the detail page of the section, or of the native weather section. */
    public void onWeatherClicked(Activity activity, SectionHandler.NewsSection section) {
        showWeatherDetailPage(activity, section != null ? section
                : SectionHandler.findSectionByType(SectionHandler.SectionType.NATIVE_WEATHER.code));
    }

    /** Shows the weather detail page of a section. */
    public void showWeatherDetailPage(Activity activity, SectionHandler.NewsSection section) {
        if (section != null && section.mUrl != null)
            WeatherDetailActivity.open(activity, section);
    }

    /**
     * Passes the feed at url to the callback on the main thread: the one loaded last unless
     * forceRefresh or another url is asked for, else downloaded; null when it cannot be had.
     */
    void loadFeed(String url, boolean forceRefresh, Consumer<JSONObject> callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (!forceRefresh && url.equals(feedUrl) && feed != null) {
            JSONObject cached = feed;
            mainHandler.post(() -> callback.accept(cached));
            return;
        }
        new Thread(() -> {
            JSONObject loaded = null;
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful())
                    loaded = new JSONObject(response.body().string());
            } catch (IOException | JSONException | RuntimeException e) {
                Utils.log("Weather feed " + url + ": " + e);
            }
            JSONObject result = loaded;
            mainHandler.post(() -> {
                if (result != null) {
                    feedUrl = url;
                    feed = result;
                }
                callback.accept(result);
            });
        }).start();
    }
}
