/*
 * Drives the native weather views inside a running SectionFrontActivity. These are the header box
 * that Weather.INSTANCE.setWeather fills, and WeatherDetailActivity, reached by tapping that box
 * or by choosing Weather from the More list. setUp starts TestServer, builds a new database and
 * downloads the sections before building the activity. Views fill asynchronously, so each check
 * waits with TestServer.idleUntil before comparing text produced by textOf, which ForecastTest
 * also uses.
 */
package com.calvabex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SectionFrontActivityTest;
import com.calvabex.database.Database;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Native weather: the main screen's weather box and the detail page, from the stand-in server's feed. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private SectionFrontActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Clears the singleton so initDatabase creates a new one for this test.
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        Database.initDatabase(RuntimeEnvironment.getApplication());
        assertTrue(NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true));
        activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
    }

    /** All texts of the view's tree, one a line. */
    public static String textOf(View view) {
        // Visibility is not checked, so hidden TextViews contribute their text too.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        // The instanceof check sits in the loop condition, so a View that is neither text nor
        // group yields an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(textOf(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    private void assertDetailPageShowsTheFeed() {
        // Robolectric records the started intent instead of launching it, so the detail activity
        // is built here from that intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeatherDetailActivity.class.getName(), next.getComponent().getClassName());
        WeatherDetailActivity detail = Robolectric.buildActivity(WeatherDetailActivity.class, next).setup().get();
        View page = detail.findViewById(android.R.id.content);
        // Waiting on the city name ensures the feed is shown before the exact comparison.
        TestServer.idleUntil(() -> textOf(page).contains("Valley City"));
        assertEquals("Valley City\n68º Light Rain\nFeels like 66º, humidity 88%, wind NE 9 mph\n"
                + "Today  71º / 59º  Showers\nTuesday  76º / 60º  Partly Cloudy\nWednesday  80º / 62º  Sunny\n", textOf(page));
    }

    @Test
    public void theHeaderShowsTheCurrentTemperatureAndATapOpensTheDetailPage() {
        ViewGroup box = activity.findViewById(R.id.weatherLayout);
        Weather.INSTANCE.setWeather(activity, R.id.weatherLayout, true);
        // The box starts empty, and the wait ends once setWeather has added a child view.
        TestServer.idleUntil(() -> box.getChildCount() > 0);
        assertEquals("68º\n", textOf(box));

        box.performClick();
        assertDetailPageShowsTheFeed();
    }

    @Test
    public void aNativeWeatherSectionOpensTheDetailPage() {
        // Choosing the Weather section must start the same detail page as the header tap.
        SectionFrontActivityTest.chooseInMore(activity, "Weather");
        assertDetailPageShowsTheFeed();
    }
}
