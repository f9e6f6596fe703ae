/*
 * Runs the forecast SDK's screens inside SectionFrontActivity with data from TestServer. It covers
 * the ViewPager2 of per-location forecast pages, the alerts screen, paging between the device
 * location and saved locations, carrying scroll position between pages, and the four pager
 * fragment kinds bound to one location. setUp gives BaronForecast the application and clears the
 * two location manager singletons. mainScreen grants location permission, rebuilds the database,
 * downloads sections and builds the activity, so locations added before calling it are present
 * when the pager is created. shownScreen and shownPage find the fragment on screen, and pageOf
 * binds a pager fragment to one location in a bare host activity.
 */
package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SectionFrontActivityTest;
import com.calvabex.database.Database;
import com.calvabex.network.NetworkHelper;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.locations.addLocation.BSAddLocationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** The forecast screens of the locations and their alerts screen, with the stand-in server's weather data. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    /** The served location's data file is stubs/standin/data/forecast/35.78,-78.64.json. */
    private static final double LAT = 35.7796, LON = -78.6382;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Gives the SDK the application as its Context before any location or forecast object is
        // made in a test.
        BaronForecast.getInstance().setContext(app);
        // With these nulled, getInstance builds new managers, so saved and selected locations from
        // an earlier test are gone.
        ReflectionHelpers.setStaticField(BSFavLocManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BSActiveLocationManager.class, "instance", null);
    }

    /** The main screen past setup, with location permission given. */
    private ActivityController<SectionFrontActivity> mainScreen() {
        // Granted before the activity is built, so the forecast code finds location permission
        // already given.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        Database.initDatabase(app);
        // Sections are stored before the activity exists, so its More list offers Forecast and
        // Watches & Warnings.
        assertTrue(NetworkHelper.getSections(app, true));
        return Robolectric.buildActivity(SectionFrontActivity.class).setup();
    }

    /** The weather screen the main screen shows. */
    private static Fragment shownScreen(SectionFrontActivity activity) {
        // The forecast pager and the alerts screen both go into sfListFragmentContainer, so this
        // returns whichever was chosen last.
        return activity.getSupportFragmentManager().findFragmentById(com.calvabex.mflib_common.R.id.sfListFragmentContainer);
    }

    /** The forecast screen's page on screen (the resumed one), once there. */
    public static BSForecastLocationFragment shownPage(SectionFrontActivity activity) {
        // Pages are child fragments of that screen; ViewPager2's fragment adapter resumes only the
        // page on screen and keeps off-screen pages no further than started.
        FragmentManager pages = shownScreen(activity).getChildFragmentManager();
        TestServer.idleUntil(() -> pages.getFragments().stream().anyMatch(Fragment::isResumed));
        // The wait above guarantees a resumed page, so get() finds one.
        return (BSForecastLocationFragment) pages.getFragments().stream().filter(Fragment::isResumed).findFirst().get();
    }

    private static String textOf(View view) {
        return com.calvabex.weather.WeatherTest.textOf(view);
    }

    @Test
    public void theForecastSectionShowsTheDeviceLocationsWeather() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A GPS fix at LAT, LON with the current time, pushed through the shadow LocationManager
        // before the activity starts, so the device page asks for the weather of the location
        // whose data the server holds.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        SectionFrontActivity activity = mainScreen().get();

        SectionFrontActivityTest.chooseInMore(activity, "Forecast");

        BSForecastLocationFragment fragment = shownPage(activity);
        View page = fragment.requireView();
        // The wait ends when the moon phase is shown; the current, hourly and daily blocks are
        // then compared as they stand.
        TestServer.idleUntil(() -> textOf(page.findViewById(R.id.masterSunMoonView)).contains("Moon"));
        String current = textOf(page.findViewById(R.id.currentDataView));
        // startsWith and contains cover a block that holds more lines than these; the message
        // argument prints the whole text if an assertion fails.
        assertTrue(current, current.startsWith("2 active alerts: Heat Advisory, Flood Watch\n72º\nPartly Cloudy\n"));
        assertTrue(current, current.contains("Sunrise\n6:01am\nSunset\n8:28pm\nVisibility\nVisibility: 10 miles\n"));
        assertTrue(current, current.contains("Dewpoint: 58º\nPressure\nPressure: 30.02 in\nCloud cover\nCloud Cover: 40%\n"));
        // Each hourly row gives hour, temperature and condition, separated by two spaces.
        assertEquals("2 PM  72º  Partly Cloudy\n3 PM  75º  Sunny\n4 PM  77º  Sunny\n", textOf(page.findViewById(R.id.masterGraphView)));
        assertEquals("Mon 6/1  81º / 63º  Sunny\nTue 6/2  79º / 61º  Thunderstorms\n", textOf(page.findViewById(R.id.forecastView)));
        assertEquals("Sunrise 6:01 AM  Sunset 8:28 PM\nMoon: Waxing Gibbous\n", textOf(page.findViewById(R.id.masterSunMoonView)));

        // An alert tap opens the alerts screen of the page's location.
        ((CurrentDataView) page.findViewById(R.id.currentDataView)).getChildAt(0).performClick();
        // The alert tap first selects the page's location, then replaces the pager with the alerts
        // screen.
        assertEquals(fragment.getLocationID(), BSActiveLocationManager.getInstance().getSelectedLocation());
        View alerts = shownScreen(activity).requireView();
        TestServer.idleUntil(() -> textOf(alerts.findViewById(R.id.alertsList)).contains("Flood Watch"));
        // Alerts are listed in the order served.
        assertEquals("Heat Advisory\nFlood Watch\n", textOf(alerts.findViewById(R.id.alertsList)));
    }

    @Test
    public void theForecastPagesFromTheDeviceToALocationSavedFromIt() {
        // Nothing is saved yet, so the pager holds only the device page.
        ActivityController<SectionFrontActivity> main = mainScreen();
        SectionFrontActivityTest.chooseInMore(main.get(), "Forecast");
        ViewPager2 pager = (ViewPager2) shownScreen(main.get()).requireView();
        assertEquals(1, pager.getAdapter().getItemCount());

        // The device's page adds a location; the add screen saves and selects it, and the main screen comes back.
        main.get().findViewById(com.calvabex.mflib_common.R.id.location_icon).performClick();
        // From the device page the add screen starts with no EXTRA_LOCATION_ID; from a saved
        // location's page, further down, it carries that location's id.
        assertNull(shadowOf(main.get()).getNextStartedActivity().getStringExtra(BSAddLocationActivity.EXTRA_LOCATION_ID));
        // The add screen's result is reproduced directly: saving there adds the location and
        // selects it, as AddLocationTest checks.
        BSFavoriteLocationModel home = new BSFavoriteLocationModel(LAT, LON);
        home.setNickName("Home");
        BSFavLocManager.getInstance().addLocation(home);
        BSActiveLocationManager.getInstance().setSelectedLocation(home.getUuid());
        // Stopping and resuming the activity makes the main screen rebuild its pages from the new
        // location list and selection.
        main.pause().stop().restart().start().resume();

        // The pager grew to two pages and shows the selected one, which follows the device page at
        // index 0.
        assertEquals(1, pager.getCurrentItem());
        View page = shownPage(main.get()).requireView();
        TestServer.idleUntil(() -> textOf(page).contains("72º"));
        // A saved location's page begins with its nickname.
        assertTrue(textOf(page).startsWith("Home\n"));
        main.get().findViewById(com.calvabex.mflib_common.R.id.location_icon).performClick();
        assertEquals(home.getUuid(), shadowOf(main.get()).getNextStartedActivity().getStringExtra(BSAddLocationActivity.EXTRA_LOCATION_ID));

        // Paging back to the device page makes it the selected location, so selection follows the
        // page on screen.
        pager.setCurrentItem(0, false);
        assertEquals(BSDeviceManager.getInstance().getDeviceLocation(false, false, false).getUuid(), BSActiveLocationManager.getInstance().getSelectedLocation());
    }

    @Test
    public void watchesAndWarningsListTheSelectedPlacesAlertsOrALineWhenThereAreNone() {
        BSFavoriteLocationModel home = new BSFavoriteLocationModel(LAT, LON);
        BSFavLocManager.getInstance().addLocation(home);
        // Selected before mainScreen, so the alerts screen opens for this place.
        BSActiveLocationManager.getInstance().setSelectedLocation(home.getUuid());
        SectionFrontActivity activity = mainScreen().get();

        SectionFrontActivityTest.chooseInMore(activity, "Watches & Warnings");
        View alerts = shownScreen(activity).requireView();
        TestServer.idleUntil(() -> textOf(alerts.findViewById(R.id.alertsList)).contains("Flood Watch"));
        assertEquals("Heat Advisory\nFlood Watch\n", textOf(alerts.findViewById(R.id.alertsList)));
        // With alerts present, the no-alerts line is GONE.
        assertEquals(View.GONE, alerts.findViewById(R.id.alertsNone).getVisibility());
        // Opening a screen from More hides the More list container.
        assertFalse("the More list is hidden", activity.findViewById(com.calvabex.mflib_common.R.id.sfHomePageFragmentContainer).isShown());

        // A place where the service has no data.
        BSFavoriteLocationModel away = new BSFavoriteLocationModel(40.71, -74.01);
        // Selecting the new place and choosing the screen again builds a new alerts screen for it.
        BSFavLocManager.getInstance().addLocation(away);
        BSActiveLocationManager.getInstance().setSelectedLocation(away.getUuid());
        SectionFrontActivityTest.chooseInMore(activity, "Watches & Warnings");
        View none = shownScreen(activity).requireView();
        // With no alerts the list has no text, and the alertsNone line shows instead.
        assertEquals("", textOf(none.findViewById(R.id.alertsList)));
        assertTrue(none.findViewById(R.id.alertsNone).isShown());
    }

    @Test
    public void aPageOpenedLaterStartsAtTheScrollOffsetOfThePagesBeforeAndLeftPagesStopListening() {
        // One saved location gives two pages: the device page, then home.
        BSFavoriteLocationModel home = new BSFavoriteLocationModel(LAT, LON);
        BSFavLocManager.getInstance().addLocation(home);
        SectionFrontActivity activity = mainScreen().get();
        SectionFrontActivityTest.chooseInMore(activity, "Forecast");
        BSForecastLocationFragment device = shownPage(activity);
        NestedScrollView scroll = device.requireView().findViewById(R.id.sv_location);
        scroll.scrollTo(0, 200);
        // Called directly so the page records the 200 px offset that a window scroll callback
        // would report.
        device.onScrollChanged();
        assertEquals(200, scroll.getScrollY());

        ((ViewPager2) shownScreen(activity).requireView()).setCurrentItem(1, false);
        // Waits until home's page is the resumed one.
        TestServer.idleUntil(() -> home.getUuid().equals(shownPage(activity).getLocationID()));
        NestedScrollView later = shownPage(activity).requireView().findViewById(R.id.sv_location);
        // The newly shown page takes the 200 px offset once its layout settles.
        TestServer.idleUntil(() -> later.getScrollY() == 200);
        assertEquals(200, later.getScrollY());

        // Leaving the forecast destroys the pages' views; no page stays a scroll listener of the window.
        SectionFrontActivityTest.chooseInMore(activity, "Watches & Warnings");
        // Replacing the pager destroys the pages' views, and the wait ends when the device page's
        // view is gone.
        TestServer.idleUntil(() -> device.getView() == null);
        // Reads ViewTreeObserver's private listener list by reflection, including the mData array
        // inside it, because the class offers no public way to list its listeners.
        Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnScrollChangedListeners");
        assertFalse(ReflectionHelpers.<List<?>>getField(listeners, "mData").stream().anyMatch(l -> l instanceof BSForecastLocationFragment));
    }

    /** The page a pager fragment shows for the location, in a running activity. */
    private static View pageOf(WeatherBaseFragment pages, BSLocationModel location) {
        // The fragment's location list is set directly, so its pager holds exactly one page.
        pages.locationModels = Collections.singletonList(location);
        // Each call builds its own host activity, so pages bound by earlier calls do not
        // interfere.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pages).commitNow();
        RecyclerView pager = (RecyclerView) pages.requireView();
        // Measuring and laying out at 480 by 800 px makes the RecyclerView bind its first item,
        // returned as child 0.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        return pager.getChildAt(0);
    }

    @Test
    public void eachPagerPageBindsALocationAndWarnsWhenItsRefreshFailed() {
        BSFavoriteLocationModel saved = new BSFavoriteLocationModel(LAT, LON);
        // The refresh is asynchronous, so pages are bound only after the daily-forecast flag is
        // set.
        saved.refreshWeatherData(true);
        TestServer.idleUntil(saved::isDailyForecastsRefreshed);

        View currents = pageOf(new WeatherCurrentsFragment(), saved);
        assertTrue(textOf(currents).contains("72º\nPartly Cloudy\n"));
        // After a successful refresh the stale-data warning stays hidden.
        assertEquals(View.GONE, currents.findViewById(R.id.lastDataWarning).getVisibility());
        View hourly = pageOf(new WeatherHourlyFragment(), saved);
        assertTrue(textOf(hourly).contains("2 PM  72º  Partly Cloudy\n"));
        View daily = pageOf(new WeatherDailyFragment(), saved);
        assertTrue(textOf(daily).contains("Mon 6/1  81º / 63º  Sunny\n"));
        // The overview page combines the current, hourly and daily data.
        View overview = pageOf(new WeatherOverviewFragment(), saved);
        assertTrue(textOf(overview).contains("72º\nPartly Cloudy\n"));
        assertTrue(textOf(overview).contains("2 PM  72º  Partly Cloudy\n"));
        assertTrue(textOf(overview).contains("Mon 6/1  81º / 63º  Sunny\n"));

        // The saved location moves where the service has no data: the refresh fails, the old data stay.
        saved.setCoordinate(new LatLng(40.71, -74.01));
        // The service has no data at the new coordinates, so this refresh fails and clears the
        // currents flag that the wait watches.
        saved.refreshWeatherData(true);
        TestServer.idleUntil(() -> !saved.isCurrentsRefreshed());
        currents = pageOf(new WeatherCurrentsFragment(), saved);
        // Every page kind shows its warning while still showing the earlier data; on the overview
        // the warning is lastDataWarningDaily.
        assertEquals(View.VISIBLE, currents.findViewById(R.id.lastDataWarning).getVisibility());
        assertTrue(textOf(currents).contains("72º\nPartly Cloudy\n"));
        assertEquals(View.VISIBLE, pageOf(new WeatherHourlyFragment(), saved).findViewById(R.id.lastDataWarning).getVisibility());
        assertEquals(View.VISIBLE, pageOf(new WeatherDailyFragment(), saved).findViewById(R.id.lastDataWarning).getVisibility());
        assertEquals(View.VISIBLE, pageOf(new WeatherOverviewFragment(), saved).findViewById(R.id.lastDataWarningDaily).getVisibility());
    }
}
