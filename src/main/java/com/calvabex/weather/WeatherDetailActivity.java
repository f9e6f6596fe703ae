/*
 * Shows a native weather section's feed as a detail page. open starts the activity with the
 * section as a serializable extra, and onCreate reads it back, titles the page with its label and
 * asks Weather.loadFeed for the feed. loadFeed calls showFeed on the main thread with the parsed
 * feed, or with null when it cannot be had. showFeed fills the place, the current conditions and
 * one text row per forecast day.
 */
package com.calvabex.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.utils.SectionHandler;
import com.calvabex.mflib_common.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The weather detail page of a native weather section (extra "Section"): the place, its current
 * conditions and the forecast days of the section's feed (see Weather).
 */
public class WeatherDetailActivity extends MFFragmentActivity {
    public static final String EXTRA_SECTION = "Section";

    public static void open(Activity activity, SectionHandler.NewsSection section) {
        activity.startActivity(new Intent(activity, WeatherDetailActivity.class).putExtra(EXTRA_SECTION, section));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_detail);
        SectionHandler.NewsSection section = (SectionHandler.NewsSection) getIntent().getSerializableExtra(EXTRA_SECTION);
        setTitle(section.mLabel);
        // forceRefresh is false, so a feed Weather already holds for this same url is shown
        // without a new download.
        Weather.INSTANCE.loadFeed(section.mUrl, false, this::showFeed);
    }

    private void showFeed(JSONObject feed) {
        TextView current = findViewById(R.id.weatherDetailCurrent);
        // Null means the download or parsing failed; only the unavailable message is set, and the
        // other views keep their layout content.
        if (feed == null) {
            current.setText(R.string.weather_unavailable);
            return;
        }
        ((TextView) findViewById(R.id.weatherDetailLocation)).setText(feed.optString("location"));
        JSONObject now = feed.optJSONObject("current");
        if (now != null) {
            // For temperature 72, conditions "Sunny", feelsLike 75, humidity 40 and wind "NW 5
            // mph" this gives "72º Sunny" and then "Feels like 75º, humidity 40%, wind NW 5 mph";
            // a missing number shows as 0.
            current.setText(now.optInt("temperature") + "\u00ba " + now.optString("conditions")
                    + "\nFeels like " + now.optInt("feelsLike") + "\u00ba, humidity " + now.optInt("humidity")
                    + "%, wind " + now.optString("wind"));
        }
        LinearLayout days = findViewById(R.id.weatherDetailForecast);
        days.removeAllViews();
        JSONArray forecast = feed.optJSONArray("forecast");
        // A missing forecast array adds no rows.
        for (int i = 0; forecast != null && i < forecast.length(); i++) {
            JSONObject day = forecast.optJSONObject(i);
            TextView row = new TextView(this);
            row.setText(day.optString("day") + "  " + day.optInt("high") + "\u00ba / " + day.optInt("low")
                    + "\u00ba  " + day.optString("conditions"));
            days.addView(row);
        }
    }
}
