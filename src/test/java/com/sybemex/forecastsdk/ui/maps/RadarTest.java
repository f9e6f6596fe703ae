/*
 * Drives the radar section end to end under Robolectric. Every test starts the test server,
 * rebuilds the database, loads the section list and creates SectionFrontActivity. The helpers then
 * load section 150 into the tab bar, run the main looper until the BSRadarFragment has a view, and
 * count the controller's map layers by class. The tests check the default layers and animation, a
 * round trip through MapLayersActivity, and that chosen products and the camera are kept when the
 * radar is opened again. They also check that the forecast page's map preview opens the radar on
 * its location.
 */
package com.sybemex.forecastsdk.ui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.baronservices.velocityweather.Mapbox.Layers.LightningStrikes.LightningStrikesLayer;
import com.baronservices.velocityweather.Mapbox.Layers.NWSWatchesWarnings.WatchesWarningsLayer;
import com.baronservices.velocityweather.Mapbox.Layers.PastAndFutureTileProductLayer.PastAndFutureTileProductLayer;
import com.baronservices.velocityweather.Mapbox.Layers.StormVectors.Baron.BaronStormVectorsLayer;
import com.baronservices.velocityweather.Mapbox.Layers.TileProductLayer.TileProductLayer;
import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SectionFrontActivityTest;
import com.calvabex.database.Database;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.ui.forecast.ForecastTest;
import com.sybemex.forecastsdk.ui.forecast.RadarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The radar section: map, products, animation, the map layers screen and the saved map settings. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SectionFrontActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        BaronForecast.getInstance().setContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears the Database singleton so initDatabase creates a new instance for this test
        // instead of keeping one from an earlier test.
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        Database.initDatabase(app);
        // A false return fails setup here, before any test looks up section 150.
        assertTrue(NetworkHelper.getSections(app, true));
        activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
    }

    /**
     * Each call loads the section anew and returns whatever radar fragment the container then
     * holds; tests call it a second time to see which settings a reopened radar starts with.
     */
    private BSRadarFragment openRadar() {
        NewsSection radar = SectionHandler.getSection(150);
        assertEquals("Interactive Radar", radar.mLabel);
        activity.loadSectionInTabBar(0, radar, radar);
        return shownRadar();
    }

    /**
     * Serves both openRadar and a click elsewhere that has already loaded the radar, so it only
     * waits for the fragment and loads nothing itself.
     */
    private BSRadarFragment shownRadar() {
        FragmentManager fragments = activity.getSupportFragmentManager();
        int container = com.calvabex.mflib_common.R.id.sfListFragmentContainer;
        // Runs the pending transaction and what the map posts, until the new fragment's view is there.
        ShadowLooper.idleMainLooper();
        TestServer.idleUntil(() -> fragments.findFragmentById(container).getView() != null);
        return (BSRadarFragment) fragments.findFragmentById(container);
    }

    /**
     * Layer counts by class are how the tests tell which product and severe overlays the
     * controller has put on the map.
     */
    private static int layers(BSRadarFragment radar, Class<? extends com.baronservices.velocityweather.Mapbox.MapboxLayer> type) {
        return radar.controller().getMapLayersByType(type).size();
    }

    private static String text(BSRadarFragment radar, int id) {
        return ((TextView) radar.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void theRadarShowsTheDefaultProductsAnimatesAndTakesTheLayersScreensChoice() {
        BSRadarFragment radar = openRadar();
        assertEquals("Radar", text(radar, R.id.radarProduct));
        // Defaults: the Radar product as a PastAndFutureTileProductLayer, with warnings and storm
        // vectors on and lightning off.
        assertEquals(1, layers(radar, PastAndFutureTileProductLayer.class));
        assertEquals(1, layers(radar, WatchesWarningsLayer.class));
        assertEquals(1, layers(radar, BaronStormVectorsLayer.class));
        assertEquals(0, layers(radar, LightningStrikesLayer.class));

        radar.requireView().findViewById(R.id.radarPlay).performClick();
        assertEquals("Stop", text(radar, R.id.radarPlay));
        // Idling the main looper for one simulated second lets the animation advance several
        // frames; more than three is the bar the test sets.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SeekBar progress = radar.requireView().findViewById(R.id.radarProgress);
        int played = progress.getProgress();
        assertTrue("progress " + played, played > 3);
        assertFalse(text(radar, R.id.radarTime).isEmpty());
        // Step stops playback, so the button reads Play again, and moves exactly one frame past
        // where playing left the bar.
        radar.requireView().findViewById(R.id.radarStep).performClick();
        assertEquals("Play", text(radar, R.id.radarPlay));
        assertEquals(played + 1, progress.getProgress());

        activity.findViewById(com.calvabex.mflib_common.R.id.radar_settings).performClick();
        // The settings button starts MapLayersActivity for a result; Robolectric only records that
        // start, so the test builds the screen from the recorded intent and later hands its result
        // intent back to the section activity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity layersScreen = Robolectric.buildActivity(MapLayersActivity.class, request.intent).setup().get();
        RadioGroup overlays = layersScreen.findViewById(R.id.mapLayersOverlays);
        LinearLayout severe = layersScreen.findViewById(R.id.mapLayersSevere);
        // The severe check boxes are expected in the order warnings, storm vectors, lightning.
        CheckBox warnings = (CheckBox) severe.getChildAt(0), vectors = (CheckBox) severe.getChildAt(1), lightning = (CheckBox) severe.getChildAt(2);
        assertEquals("Watches & Warnings", warnings.getText().toString());
        assertTrue(warnings.isChecked());
        assertFalse("the user cannot switch warnings off", warnings.isEnabled());
        // The overlay at index 1 is Drought Monitor, as the assertions after the result show; the
        // two clicks turn storm vectors off and lightning on while warnings stay fixed.
        overlays.getChildAt(1).performClick();
        vectors.performClick();
        lightning.performClick();
        layersScreen.findViewById(R.id.mapLayersApply).performClick();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(layersScreen).getResultIntent());

        assertEquals("Drought Monitor", text(radar, R.id.radarProduct));
        // Drought Monitor replaces the animated radar layer with a single TileProductLayer.
        assertEquals(0, layers(radar, PastAndFutureTileProductLayer.class));
        assertEquals(1, layers(radar, TileProductLayer.class));
        assertEquals(1, layers(radar, WatchesWarningsLayer.class));
        assertEquals(0, layers(radar, BaronStormVectorsLayer.class));
        assertEquals(1, layers(radar, LightningStrikesLayer.class));

        radar = openRadar();
        assertEquals("the choice is kept", "Drought Monitor", text(radar, R.id.radarProduct));
        assertEquals(1, layers(radar, TileProductLayer.class));
        assertEquals(1, layers(radar, WatchesWarningsLayer.class));
        assertEquals(0, layers(radar, BaronStormVectorsLayer.class));
        assertEquals(1, layers(radar, LightningStrikesLayer.class));
    }

    @Test
    public void productsChosenThroughUpdateMapAreSavedWithTheNextSetting() {
        MapboxController controller = openRadar().controller();
        controller.updateMap(1, new int[]{2, 4}, controller.getMapType(), 15, true, true, true, false, false, false);
        // The setting call after updateMap is what the test relies on to have the new products
        // saved: the reopened radar shows Drought Monitor and a lightning layer, severe product 4.
        controller.setShowLegend(true);

        BSRadarFragment radar = openRadar();
        assertEquals("Drought Monitor", text(radar, R.id.radarProduct));
        assertEquals(1, layers(radar, LightningStrikesLayer.class));
    }

    @Test
    public void theForecastPagesMapButtonOpensTheRadarOnThePagesLocation() {
        BSFavoriteLocationModel saved = new BSFavoriteLocationModel(40.71, -74.01);
        // The saved and selected location is the one the forecast page and, through its preview,
        // the radar are expected to use.
        BSFavLocManager.getInstance().addLocation(saved);
        BSActiveLocationManager.getInstance().setSelectedLocation(saved.getUuid());
        SectionFrontActivityTest.chooseInMore(activity, "Forecast");

        RadarView preview = ForecastTest.shownPage(activity).requireView().findViewById(R.id.radarView);
        // The click loads the radar section itself, so the test only waits for it with shownRadar
        // instead of calling openRadar.
        preview.getChildAt(0).performClick();

        CameraPosition camera = shownRadar().controller().getMap().getCameraPosition();
        assertEquals(40.71, camera.target.getLatitude(), 1e-6);
        assertEquals(-74.01, camera.target.getLongitude(), 1e-6);
    }

    @Test
    public void theRadarCentresOnTheSelectedLocationAndTheSettingsSurviveARestart() {
        BSFavoriteLocationModel saved = new BSFavoriteLocationModel(35.78, -78.64);
        BSFavLocManager.getInstance().addLocation(saved);
        BSActiveLocationManager.getInstance().setSelectedLocation(saved.getUuid());
        BSRadarFragment radar = openRadar();
        CameraPosition camera = radar.controller().getMap().getCameraPosition();
        assertEquals(35.78, camera.target.getLatitude(), 1e-6);
        assertEquals(-78.64, camera.target.getLongitude(), 1e-6);
        // Pans to a different place at zoom 7; with the selected location cleared below, the
        // reopened radar must come back at this camera instead of recentring.
        radar.controller().panToLocation(false, 40.71, -74.01, 7f);

        BSActiveLocationManager.getInstance().setSelectedLocation(null);
        radar = openRadar();
        camera = radar.controller().getMap().getCameraPosition();
        assertEquals(40.71, camera.target.getLatitude(), 1e-6);
        assertEquals(-74.01, camera.target.getLongitude(), 1e-6);
        assertEquals(7, camera.zoom, 1e-6);
    }
}
