/*
 * Wires the add/edit location layout to a BSAddLocationPlaceController, which holds the location
 * being edited. The activity supplies the name, the alerts state and the subscriptions through the
 * delegate methods, and receives place names back through locationUpdateWithName. The lifecycle
 * order matters. onCreate attaches the delegate and the view. onResume passes the intent's
 * location id to the controller before the fields are first filled. onStop reports whether the
 * screen is finishing. Search results the user picks reach the controller as Placemarks built from
 * Geocoder addresses.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.baronservices.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * The add or edit location screen (extra EXTRA_LOCATION_ID: the saved location to edit): the
 * place is searched with the platform's Geocoder and picked from the results, then named, with
 * alerts on or off. Save stores it (see BSAddLocationPlaceController) and makes it the selected
 * location; back with unsaved changes asks first.
 */
public class BSAddLocationActivity extends AppCompatActivity implements BSAddLocationPlaceController.BSAddLocationControllerPlaceDelegate {
    /**
     * The intent extra key for the UUID of the location to edit. An absent or null value means a
     * new location.
     */
    public static final String EXTRA_LOCATION_ID = "locationId";
    /** The subscription the alerts switch stands for: every alert of the location. */
    private static final String ALL_ALERTS = "all";
    /**
     * The upper bound on Geocoder results listed per search.
     */
    private static final int MAX_RESULTS = 5;

    private final BSAddLocationPlaceController controller = new BSAddLocationPlaceController();
    private EditText nameField;
    private CompoundButton alertsSwitch;
    /**
     * Set once the fields have been filled from the controller. Later resumes, such as returning
     * from another screen, then keep what the user typed and do not add the listeners a second
     * time.
     */
    private boolean shown;

    /** Opens the screen on the saved location, or on a new one when locationId is null. */
    public static void open(Activity activity, String locationId) {
        activity.startActivity(new Intent(activity, BSAddLocationActivity.class).putExtra(EXTRA_LOCATION_ID, locationId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bsaddlocation);
        nameField = findViewById(R.id.addLocationName);
        alertsSwitch = findViewById(R.id.addLocationAlerts);
        // The delegate must be set before viewCreated and before any save, because the controller
        // reads the name field and the switch through it.
        controller.delegate = this;
        controller.viewCreated(this);
        findViewById(R.id.addLocationFind).setOnClickListener(v -> search());
        // Save hands the current inputs to the controller. The outcome arrives through the
        // handler: success closes the screen, and failure only shows a toast and leaves the user
        // on the screen.
        findViewById(R.id.addLocationSave).setOnClickListener(v -> controller.updateLocationForInput(this, new CompletionHandler() {
            @Override
            public void onSuccess() {
                BSLocationModel location = controller.getLocation();
                // A location without valid coordinates is not made the selected location, but the
                // screen still closes with RESULT_OK.
                if (location != null && location.hasValidCoordinates())
                    BSActiveLocationManager.getInstance().setSelectedLocation(location.getUuid());
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Toast.makeText(BSAddLocationActivity.this, R.string.add_location_not_saved, Toast.LENGTH_SHORT).show();
            }
        }));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The controller decides whether leaving is allowed and may ask about unsaved
                // changes first. Only onSuccess finishes, so a failure keeps the screen open.
                controller.handleBack(BSAddLocationActivity.this, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume and before the first-fill block, so the getLocation() calls
        // below see the location for this id.
        controller.viewResumed(getIntent().getStringExtra(EXTRA_LOCATION_ID));
        if (!shown) {
            // The location's own values first; the user's changes after them mark it edited.
            shown = true;
            nameField.setText(controller.getLocation().getNickName());
            // The switch starts on when the location is already registered on the server.
            alertsSwitch.setChecked(controller.getLocation().isRegisteredOnServer());
            // The listeners are attached only after setText and setChecked, so the initial values
            // do not fire them and mark the location as edited.
            alertsSwitch.setOnCheckedChangeListener((button, checked) -> controller.setAlertsForLocation(checked));
            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any text change marks the location edited, including the setText from
                    // locationUpdateWithName after a place is picked.
                    controller.setLocationEdited(true);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // isFinishing tells the controller whether the screen is closing for good or only going to
        // the background.
        controller.viewStopped(isFinishing());
        super.onStop();
    }

    /** Lists the places the Geocoder finds for the search text; a tap on one picks it. */
    private void search() {
        String query = ((TextView) findViewById(R.id.addLocationSearch)).getText().toString().trim();
        LinearLayout results = findViewById(R.id.addLocationResults);
        results.removeAllViews();
        List<Address> found = null;
        try {
            // Geocoder lookup failures are logged and then end in the same not-found toast as an
            // empty result.
            found = new Geocoder(this).getFromLocationName(query, MAX_RESULTS);
        } catch (IOException | IllegalArgumentException e) {
            Logger.eLog("BSAddLocationActivity", "search failed: " + e, this);
        }
        if (found == null || found.isEmpty()) {
            Toast.makeText(this, R.string.add_location_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        for (Address address : found) {
            Placemark place = placemarkOf(address);
            TextView row = new TextView(this);
            row.setText(place.address);
            row.setPadding(0, 16, 0, 16);
            row.setOnClickListener(v -> {
                // Picking a place clears the list, so each search yields at most one pick.
                results.removeAllViews();
                controller.updateLocationForPlaceDetails(place);
            });
            results.addView(row);
        }
    }

    private static Placemark placemarkOf(Address address) {
        Placemark place = new Placemark();
        place.coordinate = new LatLng(address.getLatitude(), address.getLongitude());
        place.city = address.getLocality();
        place.country = address.getCountryName();
        place.state = new Placemark.State(Util.getStateAbr(address.getAdminArea()));
        // Example: the locality Austin with the admin area Texas gives "Austin, Texas".
        place.fullName = place.city + ", " + address.getAdminArea();
        // The first address line is preferred for the row text. An address with no lines has index
        // -1 and falls back to fullName.
        place.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : place.fullName;
        return place;
    }

    @Override
    public Boolean getAlertsSwitchState() {
        // Read live at each call, so the controller sees the switch as it is when it asks.
        return alertsSwitch.isChecked();
    }

    @Override
    public HashMap<String, BSSubscription> getSubscriptions() {
        HashMap<String, BSSubscription> subscriptions = new HashMap<>();
        // The single entry keyed "all" mirrors the switch. Turning alerts off keeps the entry with
        // the value false instead of removing it.
        subscriptions.put(ALL_ALERTS, new BSSubscription(ALL_ALERTS, alertsSwitch.isChecked()));
        return subscriptions;
    }

    @Override
    public String getNameFieldText() {
        return nameField.getText().toString();
    }

    @Override
    public void locationUpdateWithName(String name) {
        // This setText also fires the text watcher and so marks the location edited.
        nameField.setText(name);
    }
}
