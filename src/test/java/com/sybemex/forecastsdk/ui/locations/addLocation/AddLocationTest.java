/*
 * Exercises BSAddLocationActivity as opened from the main screen's location button. It covers
 * finding a place by name, naming and saving it with alerts on, renaming a saved location with a
 * confirmation on back, and switching alerts off. @Config installs KnownPlacesGeocoder in place of
 * Geocoder, so name searches and reverse lookups resolve only one place. setUp clears the forecast
 * managers and the database, downloads sections and builds SectionFrontActivity;
 * openLocationScreen then shows the radar section and turns the button tap into a running add
 * screen. alertsServerOf reads the record TestServer keeps for a location under alerts/ plus its
 * uuid, or reports not registered when there is none.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.Database;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Adding and editing a saved weather location from the weather section, with its alerts at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddLocationTest.KnownPlacesGeocoder.class)
public class AddLocationTest {
    /** The device's geocoding service, which knows one place. */
    @Implements(Geocoder.class)
    public static class KnownPlacesGeocoder {
        /**
         * The one place both lookups can return, with the address line and coordinates the tests
         * compare against.
         */
        private static Address raleigh() {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Raleigh, NC, United States");
            address.setLocality("Raleigh");
            address.setAdminArea("North Carolina");
            address.setCountryName("United States");
            address.setLatitude(35.78);
            address.setLongitude(-78.64);
            return address;
        }

        @Implementation
        protected static boolean isPresent() {
            // Reporting true lets code that checks Geocoder.isPresent go on to the lookups.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            // Case-insensitive prefix match with max ignored: "Rale" and even an empty name find
            // the place, while "Raleighs" does not.
            if ("raleigh".startsWith(name.toLowerCase(Locale.US)))
                found.add(raleigh());
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            List<Address> found = new ArrayList<>();
            // Matches within 0.1 degree of 35.78, -78.64, so 35.7796, -78.6382 is found and 40.71,
            // -74.01 is not.
            if (Math.abs(latitude - 35.78) < 0.1 && Math.abs(longitude + 78.64) < 0.1)
                found.add(raleigh());
            return found;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base URL returned by TestServer.start, used to build the alerts paths.
     */
    private String server;
    private SectionFrontActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        BaronForecast.getInstance().setContext(app);
        ReflectionHelpers.setStaticField(BSFavLocManager.class, "instance", null);
        // Nulled so getInstance builds new managers without locations saved by earlier tests.
        ReflectionHelpers.setStaticField(BSActiveLocationManager.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ReflectionHelpers.setStaticField(Database.class, "sInstance", null);
        Database.initDatabase(app);
        assertTrue(NetworkHelper.getSections(app, true));
        activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
    }

    /** The location screen that the weather bar's location button opens on the radar section. */
    private BSAddLocationActivity openLocationScreen() {
        SectionHandler.NewsSection radar = SectionHandler.getSection(150);
        // Shows the radar section in tab 0, so the location button tapped next belongs to it.
        activity.loadSectionInTabBar(0, radar, radar);
        activity.findViewById(com.calvabex.mflib_common.R.id.location_icon).performClick();
        // Robolectric records the intent instead of launching it, and the add screen is built from
        // it with whatever extras the tap set.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(BSAddLocationActivity.class, next).setup().get();
    }

    private String alertsServerOf(BSLocationModel location) throws Exception {
        try {
            return new String(new URL(server + "alerts/" + location.getUuid()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.FileNotFoundException e) {
            return "not registered";
        }
    }

    @Test
    public void aPlaceFoundNamedAndWithAlertsIsSavedAndSubscribed() throws Exception {
        BSAddLocationActivity screen = openLocationScreen();
        ((EditText) screen.findViewById(R.id.addLocationSearch)).setText("Rale");
        // The shadow geocoder matches "Rale" as a prefix, so exactly one result row appears.
        screen.findViewById(R.id.addLocationFind).performClick();
        LinearLayout results = screen.findViewById(R.id.addLocationResults);
        assertEquals(1, results.getChildCount());
        results.getChildAt(0).performClick();
        EditText name = screen.findViewById(R.id.addLocationName);
        // Choosing the result suggests a name from the place, here Raleigh, NC.
        assertEquals("Raleigh, NC", name.getText().toString());
        // The typed name replaces the suggestion.
        name.setText("Home");
        ((CompoundButton) screen.findViewById(R.id.addLocationAlerts)).setChecked(true);
        screen.findViewById(R.id.addLocationSave).performClick();
        // Saving finishes the screen after asynchronous work, and the wait ends once it is
        // finishing.
        TestServer.idleUntilFinishing(screen);

        // Saving also selected the location, so it is found through the selection.
        BSLocationModel saved = BSFavLocManager.getInstance().getLocationForId(BSActiveLocationManager.getInstance().getSelectedLocation());
        assertEquals("Home", saved.getNickName());
        assertEquals(35.78, saved.getLatitude(), 1e-9);
        // The server record holds the nickname, coordinates and a subscription to all alerts,
        // showing that saving with alerts on registered it.
        assertEquals("{\"location\":{\"name\":\"Home\",\"latitude\":35.78,\"longitude\":-78.64},\"subscriptions\":[\"all\"]}", alertsServerOf(saved));
    }

    @Test
    public void editingRenamesAndBackWithUnsavedChangesAsksFirst() {
        BSFavoriteLocationModel home = new BSFavoriteLocationModel(35.78, -78.64);
        home.setNickName("Home");
        BSFavLocManager.getInstance().addLocation(home);
        BSActiveLocationManager.getInstance().setSelectedLocation(home.getUuid());
        BSAddLocationActivity screen = openLocationScreen();
        EditText name = screen.findViewById(R.id.addLocationName);
        // With a location selected, the screen opens to edit it with its nickname filled in.
        assertEquals("Home", name.getText().toString());

        name.setText("Cottage");
        // Back with an unsaved change shows a confirmation and keeps the screen open.
        screen.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(screen.isFinishing());
        // The negative button closes the dialog and leaves the screen open, so the change can
        // still be saved.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.findViewById(R.id.addLocationSave).performClick();
        TestServer.idleUntilFinishing(screen);

        // A new manager reloads from storage, so the name is checked as persisted rather than as
        // held in memory.
        ReflectionHelpers.setStaticField(BSFavLocManager.class, "instance", null);
        assertEquals("stored", "Cottage", BSFavLocManager.getInstance().getLocationForId(home.getUuid()).getNickName());
    }

    @Test
    public void alertsSwitchedOffUnsubscribesAtTheServerAndKeepsTheLocation() throws Exception {
        BSFavoriteLocationModel home = new BSFavoriteLocationModel(35.78, -78.64);
        home.setNickName("Home");
        home.setCountry("United States");
        BSFavLocManager.getInstance().addLocation(home);
        // Registers home at the server beforehand; the handler ignores the result, and the wait
        // below checks registration instead.
        home.initOnServer(new CompletionHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
        TestServer.idleUntil(home::isRegisteredOnServer);
        BSActiveLocationManager.getInstance().setSelectedLocation(home.getUuid());
        BSAddLocationActivity screen = openLocationScreen();
        CompoundButton alerts = screen.findViewById(R.id.addLocationAlerts);
        // A registered location opens with the alerts switch on.
        assertTrue(alerts.isChecked());

        alerts.setChecked(false);
        screen.findViewById(R.id.addLocationSave).performClick();
        TestServer.idleUntilFinishing(screen);
        // Saving with alerts off removed the server record, so the read gets not-found.
        assertEquals("not registered", alertsServerOf(home));
        assertFalse(home.isRegisteredOnServer());
        // The location itself stays saved with its nickname.
        assertEquals("Home", BSFavLocManager.getInstance().getLocationForId(home.getUuid()).getNickName());
    }
}
