package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.Database;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The forecast screens of a location, with the stand-in server's weather data. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    /** The served location's data file is stubs/standin/data/forecast/35.78,-78.64.json. */
    private static final double LAT = 35.7796, LON = -78.6382;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        BaronForecast.getInstance().setContext(app);
    }

    private static String textOf(View view) {
        return com.calvabex.weather.WeatherTest.textOf(view);
    }

    @Test
    public void theForecastSectionShowsTheDeviceLocationsWeather() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        Database.initDatabase(app);
        assertTrue(NetworkHelper.getSections(app, true));
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        NewsSection forecast = SectionHandler.findSectionByType(SectionHandler.SectionType.BARON_WEATHER.code);
        assertEquals("Current Conditions & Forecast", forecast.mLabel);

        activity.loadSectionInTabBar(0, forecast, forecast);

        BSForecastLocationFragment fragment = (BSForecastLocationFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.calvabex.mflib_common.R.id.sfListFragmentContainer);
        View page = fragment.requireView();
        TestServer.idleUntil(() -> textOf(page.findViewById(R.id.masterSunMoonView)).contains("Moon"));
        String current = textOf(page.findViewById(R.id.currentDataView));
        assertTrue(current, current.startsWith("1 active alert: Heat Advisory\n72º\nPartly Cloudy\n"));
        assertTrue(current, current.contains("Sunrise\n6:01am\nSunset\n8:28pm\nVisibility\nVisibility: 10 miles\n"));
        assertTrue(current, current.contains("Dewpoint: 58º\nPressure\nPressure: 30.02 in\nCloud cover\nCloud Cover: 40%\n"));
        assertEquals("2 PM  72º  Partly Cloudy\n3 PM  75º  Sunny\n4 PM  77º  Sunny\n", textOf(page.findViewById(R.id.masterGraphView)));
        assertEquals("Mon 6/1  81º / 63º  Sunny\nTue 6/2  79º / 61º  Thunderstorms\n", textOf(page.findViewById(R.id.forecastView)));
        assertEquals("Sunrise 6:01 AM  Sunset 8:28 PM\nMoon: Waxing Gibbous\n", textOf(page.findViewById(R.id.masterSunMoonView)));

        ((CurrentDataView) page.findViewById(R.id.currentDataView)).getChildAt(0).performClick();
        assertEquals(fragment.getLocationID(), BSActiveLocationManager.getInstance().getSelectedLocation());
    }

    /** The page a pager fragment shows for the location, in a running activity. */
    private static View pageOf(WeatherBaseFragment pages, BSLocationModel location) {
        pages.locationModels = Collections.singletonList(location);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pages).commitNow();
        RecyclerView pager = (RecyclerView) pages.requireView();
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        return pager.getChildAt(0);
    }

    @Test
    public void eachPagerPageBindsALocationAndWarnsWhenItsRefreshFailed() {
        BSFavoriteLocationModel saved = new BSFavoriteLocationModel(LAT, LON);
        saved.refreshWeatherData(true);
        TestServer.idleUntil(saved::isDailyForecastsRefreshed);

        View currents = pageOf(new WeatherCurrentsFragment(), saved);
        assertTrue(textOf(currents).contains("72º\nPartly Cloudy\n"));
        assertEquals(View.GONE, currents.findViewById(R.id.lastDataWarning).getVisibility());
        View hourly = pageOf(new WeatherHourlyFragment(), saved);
        assertTrue(textOf(hourly).contains("2 PM  72º  Partly Cloudy\n"));
        View daily = pageOf(new WeatherDailyFragment(), saved);
        assertTrue(textOf(daily).contains("Mon 6/1  81º / 63º  Sunny\n"));
        View overview = pageOf(new WeatherOverviewFragment(), saved);
        assertTrue(textOf(overview).contains("72º\nPartly Cloudy\n"));
        assertTrue(textOf(overview).contains("2 PM  72º  Partly Cloudy\n"));
        assertTrue(textOf(overview).contains("Mon 6/1  81º / 63º  Sunny\n"));

        // The saved location moves where the service has no data: the refresh fails, the old data stay.
        saved.setCoordinate(new LatLng(40.71, -74.01));
        saved.refreshWeatherData(true);
        TestServer.idleUntil(() -> !saved.isCurrentsRefreshed());
        currents = pageOf(new WeatherCurrentsFragment(), saved);
        assertEquals(View.VISIBLE, currents.findViewById(R.id.lastDataWarning).getVisibility());
        assertTrue(textOf(currents).contains("72º\nPartly Cloudy\n"));
        assertEquals(View.VISIBLE, pageOf(new WeatherHourlyFragment(), saved).findViewById(R.id.lastDataWarning).getVisibility());
        assertEquals(View.VISIBLE, pageOf(new WeatherDailyFragment(), saved).findViewById(R.id.lastDataWarning).getVisibility());
        assertEquals(View.VISIBLE, pageOf(new WeatherOverviewFragment(), saved).findViewById(R.id.lastDataWarningDaily).getVisibility());
    }
}
