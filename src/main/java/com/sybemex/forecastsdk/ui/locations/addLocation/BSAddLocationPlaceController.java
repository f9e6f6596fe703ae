/*
 * Holds the state behind an add-or-edit location screen: the location model being edited, whether
 * it is new, and whether it has unsaved edits. It turns the screen's input into local saves and
 * server calls. viewCreated must run first, because it builds the geocode helper that viewResumed
 * and updateLocationForPlaceDetails use to fill state, country and city from coordinates through
 * the platform Geocoder. viewResumed loads the model by uuid or starts a blank one, and applies
 * any coordinates picked on the map through MapDataHandler. updateLocationForInput then uses the
 * alerts switch and the model's server registration to choose between registering, updating,
 * deleting and re-adding, or saving only locally, and reports the outcome through a
 * CompletionHandler.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.baronservices.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.SimpleCompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.sybemex.forecastsdk.ui.maps.MapDataHandler;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class BSAddLocationPlaceController {
    /**
     * Callbacks into the screen. updateLocationForInput reads the name field, alerts switch and
     * subscriptions from the delegate without a null check, while updateLocationForPlaceDetails
     * checks for null before passing on a new place name.
     */
    interface BSAddLocationControllerPlaceDelegate {
        Boolean getAlertsSwitchState();
        HashMap<String, BSSubscription> getSubscriptions();
        String getNameFieldText();
        void locationUpdateWithName(String name);
    }

    public BSAddLocationControllerPlaceDelegate delegate;
    /**
     * The model being added or edited. It is null until viewResumed runs, and it is set back to
     * null after some deletes succeed, which is why several server callbacks check it before use.
     */
    private BSLocationModel location;

    private MyGeocodeMgr geocodeMgr;
    /**
     * locationEdited decides whether handleBack asks for confirmation. newLocation decides whether
     * saving adds the model to the favorites or saves it in place.
     */
    private Boolean locationEdited = false, newLocation = false;
    /**
     * Overwritten from the delegate's switch in updateLocationForInput before any branch reads it,
     * so the value setAlertsForLocation stores is replaced there.
     */
    private Boolean alertsActive = false;


    /**
     * Must run before viewResumed or any place update, since those call the geocode helper built
     * here.
     */
    void viewCreated(Context context) {
        geocodeMgr = new MyGeocodeMgr(context);
    }

    /**
     * Resolves the model from a uuid, first among the favorites, then as the device's own
     * location. The device location is kept only when its uuid matches; otherwise location stays
     * null and a blank model is created below. A null uuid keeps the model already held, so
     * returning from the map view edits the same object.
     */
    void viewResumed(String uuid) {
        if(uuid != null) {
            location = BSFavLocManager.getInstance().getLocationForId(uuid);
            if(location == null){
                location = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
                if(location == null || !uuid.equals(location.getUuid()))
                    location = null;
            }else {
                // A stored favorite starts with its time zone marked correct. New map coordinates
                // below mark it not correct again.
                location.setTimeZoneIsCorrect(true);
            }
            newLocation = false;
        }


        if (location != null) {
            // this was an edited location
            // update the coordinates
            // this check becomes true only once
            // when map is returned from any other view
            if (MapDataHandler.getInstance().didUpdate()) {

                // Each of the three geocode lookups below sits in its own try. A failed state
                // lookup therefore still lets country and city be set, and a field whose lookup
                // throws keeps its old value.
                location.setCoordinate(new LatLng(MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude()));
                try {
                    String stateName = geocodeMgr.getStateNameFromCoordinates(MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude());
                    location.setState(Util.getStateAbr(stateName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    String countryName = geocodeMgr.getCountryNameFromCoordinates(MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude());
                    location.setCountry(countryName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    String cityName = geocodeMgr.getCityNameFromCoordinates(MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude());
                    location.setCity(cityName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                location.setActualName(MapDataHandler.getInstance().getAddress());

                // New coordinates make the earlier time zone unreliable, so it is flagged as not
                // correct.
                location.setTimeZoneIsCorrect(false);
                // Clears the map's update flag so the same map result is not applied again on the
                // next resume.
                MapDataHandler.getInstance().reset();
                locationEdited = true;
            }

            // Fills an empty nickname from the map address, even on a resume where no map update
            // happened.
            if (location.getNickName() == null || location.getNickName().isEmpty())
                location.setNickName(MapDataHandler.getInstance().getAddress());
        } else {
            // this is a new location
            // create new BSLocationModel

            location = new BSFavoriteLocationModel(0.0, 0.0);
            // Both names start empty so that updateLocationForInput can fall back from nickname to
            // actual name, and a name field left blank leaves them alone.
            location.setActualName("");
            location.setNickName("");
            newLocation = true;
        }
    }

    /**
     * When the screen stops without being dismissed and the model still lacks valid coordinates,
     * the model is removed from the favorites. location is cleared only after the delete succeeds.
     */
    void viewStopped(Boolean viewDismissed) {
        if (location != null && !location.hasValidCoordinates() && !viewDismissed) {
            BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    location = null;
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
        }
    }


    /**
     * Ends a back press in one of three ways: with unsaved edits the user confirms first;
     * otherwise a model without valid coordinates is deleted; otherwise complete runs at once. On
     * the delete paths complete.onSuccess runs only after the delete succeeds, since the failure
     * handlers call nothing.
     */
    void handleBack(Context context, CompletionHandler complete) {
        if (locationEdited) {
            new AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle("Confirm")
                    .setMessage("You have unsaved changes. Are you sure you want to leave?.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // On confirm, a new model is deleted before leaving so the discarded entry
                        // does not stay among the favorites. An existing model is left as it is.
                        if (newLocation && location != null) {
                            BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                                @Override
                                public void onSuccess() {
                                    complete.onSuccess();
                                }

                                @Override
                                public void onFailure(Throwable throwable) {

                                }
                            });
                        }else {
                            complete.onSuccess();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else if (location != null && !location.hasValidCoordinates()) {

            BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    location = null;
                    complete.onSuccess();
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });

        } else {
            complete.onSuccess();
        }
    }

    void setLocationEdited(Boolean isEdited) {
        locationEdited = isEdited;
    }

    boolean isNewLocation() {
        return newLocation;
    }

    BSLocationModel getLocation() {
        return location;
    }

    void setLocation(BSLocationModel location) {
        this.location = location;
    }

    Boolean hasValidLocation() {
        return location.hasValidCoordinates();
    }

    /**
     * Returns false and changes nothing when no model is held. Otherwise it records the switch
     * state and marks the screen as edited, which makes handleBack ask before leaving.
     */
    Boolean setAlertsForLocation(Boolean active) {
        if (location != null) {
            alertsActive = active;
            locationEdited = true;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Applies a chosen place in this order: coordinates from the placemark, a display name from
     * its address, then state, country and city from reverse-geocoding those coordinates. For
     * example, the address "Austin, TX, United States" gives the name "Austin, TX".
     */
    void updateLocationForPlaceDetails(Placemark placemark) {
        if (location == null) return;

        String name = "";
        // With a null placemark the name stays empty, and the state, country and city steps below
        // get empty input instead of geocoder results.
        if(placemark != null){
            location.setCoordinate(placemark.coordinate);
            if(placemark.address != null) {
                name = placemark.address.replace(", United States", "");
                // The comparison ignores case, so any casing of this address yields exactly
                // "Washington, DC". The state and city steps below then match on that name.
                if(placemark.address.equalsIgnoreCase("Washington, DC, United States")){
                    name = "Washington, DC";
                }
            }else {
                // Without an address, the placemark's full name is used as it is, with no country
                // trimming.
                name = placemark.fullName;
            }
        }

        try {
            String stateName = placemark != null ? geocodeMgr.getStateNameFromCoordinates(placemark.coordinate.latitude, placemark.coordinate.longitude) : "";
            // For the DC name, a fixed state input replaces whatever the geocoder reports, and the
            // city step below likewise fixes the city to Washington.
            if(!name.isEmpty() && name.equalsIgnoreCase("Washington, DC")){
                location.setState(Util.getStateAbr("District Of Columbia"));
            }else{
                location.setState(Util.getStateAbr(stateName));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String country = placemark != null ? geocodeMgr.getCountryNameFromCoordinates(placemark.coordinate.latitude, placemark.coordinate.longitude) : "";
            location.setCountry(country);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String city = placemark != null? geocodeMgr.getCityNameFromCoordinates(placemark.coordinate.latitude, placemark.coordinate.longitude) : "";
            if(!name.isEmpty() && name.equalsIgnoreCase("Washington, DC")){
                location.setCity("Washington");
            }else {
                location.setCity(city);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Edits are marked even for a null placemark, so handleBack will still ask for
        // confirmation.
        locationEdited = true;

        // The delegate hears the name before the model's names are overwritten. Both the actual
        // name and the nickname then get the same value, replacing any custom nickname.
        if (delegate != null) {
            delegate.locationUpdateWithName(name);
        }
        location.setActualName(name);
        location.setNickName(name);

        // The time zone is geocoded and marked correct only when a place was given.
        if(placemark != null) {
            Logger.iLog("AutoCompleteTextView", "PlaceDetails: " + placemark.fullName, geocodeMgr.getContext());
            location.geocodeTimezone();
            location.setTimeZoneIsCorrect(true);
        }
    }

    /**
     * Adds the model to the favorites first. After any needed time zone lookup it registers the
     * model on the server and pushes its subscriptions, and only then saves locally and refreshes
     * weather. A failure at either server step goes straight to completion.onFailure, leaving the
     * model added but not saved.
     */
    void updateDefaultLocationForInput(CompletionHandler completion) {
            BSFavLocManager.getInstance().addLocation(location);

            location.geocodeTimezoneIfNeed(() -> {
                location.initOnServer(new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        location.updateSubscriptionsOnServer(new CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                location.save();
                                location.refreshWeatherData();
                                completion.onSuccess();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                completion.onFailure(throwable);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        completion.onFailure(throwable);
                    }
                });
            });
        }

        /**
         * Finishes the screen's save. A missing model, or one without valid coordinates, succeeds
         * with nothing done. Otherwise the names are settled first, then one of five paths runs: a
         * local-only save when alerts can't be subscribed, an update of a registered location,
         * registration of a new one, a delete when alerts were switched off, or a plain local
         * save.
         */
        void updateLocationForInput(Context context, CompletionHandler completion) {
            if (location != null && location.hasValidCoordinates()) {
                // if user did not specify a custom name, use the default one
                if (location.getNickName().isEmpty()) {
                    // The nickname falls back to the actual name. A non-empty name field then
                    // overrides it, so typed text wins over both.
                    location.setNickName(location.getActualName());
                }

                // if user specified a custom name
                if (delegate.getNameFieldText().length() != 0) {
                    // use it
                    location.setNickName(delegate.getNameFieldText());
                }

                // A location that cannot take alert subscriptions is stored with no server work. A
                // toast says alerts could not be created, yet the call still succeeds.
                if (!location.canBeSubscribedForAlert()) {

                    if (newLocation) {
                        BSFavLocManager.getInstance().addLocation(location);
                        location.refreshWeatherData();
                    } else {
                        location.save();
                    }


                    Toast.makeText(context, R.string.error_create_alert, Toast.LENGTH_SHORT).show();
                  completion.onSuccess();
                    return;
                }

                // The switch state, together with whether the server already knows the location,
                // picks one of the branches below.
                alertsActive = delegate.getAlertsSwitchState();

                // Each step starts only after the previous one succeeds: time zone lookup, server
                // update of the location, subscription upload, and finally the local save.
                if (alertsActive && location.isRegisteredOnServer()) {
                    // it was already valid ...
                    location.setSubscriptionMap(delegate.getSubscriptions());
                    // ... and still is


                    location.geocodeTimezoneIfNeed(new SimpleCompletionHandler() {
                        @Override
                        public void onSuccess() {
                            BSFavLocManager.getInstance().updateLocationOnServer(location, new CompletionHandler() {
                                @Override
                                public void onSuccess() {
                                    location.updateSubscriptionsOnServer(new CompletionHandler() {
                                        @Override
                                        public void onSuccess() {
                                            // location may have been cleared by viewStopped or
                                            // handleBack while the calls were in flight. In that
                                            // case the callback returns without saving or
                                            // completing.
                                            if(location == null) return;
                                            location.save();
                                            completion.onSuccess();
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            completion.onFailure(throwable);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    completion.onFailure(throwable);
                                }
                            });
                        }
                    });
                } else if (alertsActive && !location.isRegisteredOnServer()) {
                    // it's a valid new Location

                    location.geocodeTimezoneIfNeed(new SimpleCompletionHandler() {
                        @Override
                        public void onSuccess() {
                            location.initOnServer(new CompletionHandler() {
                                @Override
                                public void onSuccess() {
                                    // The subscription map is attached only after initOnServer
                                    // succeeds, just before the subscriptions are uploaded.
                                    location.setSubscriptionMap(delegate.getSubscriptions());
                                    location.updateSubscriptionsOnServer(new CompletionHandler() {
                                        @Override
                                        public void onSuccess() {
                                            if(location == null) return;
                                            if (newLocation) {
                                                BSFavLocManager.getInstance().addLocation(location);
                                                location.refreshWeatherData();
                                            } else {
                                                location.save();
                                            }
                                            completion.onSuccess();
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            completion.onFailure(throwable);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    completion.onFailure(throwable);
                                }
                            });

                        }
                    });
                } else if (location.isRegisteredOnServer()) {
                    // was registered and now is not
                    BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            if(location == null) return;
                            // After the server delete the location gets a fresh random uuid, so
                            // the local copy added next is no longer tied to the deleted server
                            // record.
                            location.setUuidToRandomDefault();
                            // Both branches add the model back, and only a new model also gets a
                            // weather refresh.
                            if (newLocation) {
                                BSFavLocManager.getInstance().addLocation(location);
                                location.refreshWeatherData();
                            } else {
                                // The delete took it out of the favorites as well: add it back.
                                BSFavLocManager.getInstance().addLocation(location);
                            }
                            completion.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            completion.onFailure(throwable);
                        }
                    });

                } else {
                    // Alerts are off and the location was never registered, so only local storage
                    // changes.
                    if (newLocation) {
                        BSFavLocManager.getInstance().addLocation(location);
                        location.refreshWeatherData();
                    } else {
                        location.save();
                    }
                    completion.onSuccess();
                }
            } else{
                completion.onSuccess();
            }
        }

    /**
     * Sets one alert code on the model, uploads all subscriptions, and saves locally only when the
     * upload succeeds. When no model is held nothing happens and the handler is not called.
     */
    void updateLocationSubscription(String alertCode, Boolean active, CompletionHandler completionHandler) {
        if (location != null) {
            Logger.eLog("!", "SETTING ALERTS: ("  + alertCode + ") " + active, geocodeMgr.getContext());
            location.setSubscribedForCode(active, alertCode);
            location.updateSubscriptionsOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    location.save();
                    completionHandler.onSuccess();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    completionHandler.onFailure(throwable);
                }
            });
        }
    }

    /**
     * Text for the name field from the helper's selected entry, or empty when none is selected.
     * Building that text may also set the model's street address.
     */
    String getSelectedPlacemarkName() {
        MyGeocode selected = geocodeMgr.getSelectedPlacemark();
        if (selected != null) {
            return selected.getTextFieldEntry();
        }
        return "";
    }


    /**
     * Keeps the screen's context and a list of candidate places with at most one selection. Each
     * lookup below makes a fresh Geocoder query for a single result and returns null when nothing
     * is found.
     */
    private class MyGeocodeMgr {
        private MyGeocode selectedPlacemark;
        private final List<MyGeocode> placemarks = new ArrayList<>();
        private final Context context;

        private MyGeocodeMgr(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public void clear() {
            placemarks.clear();
            selectedPlacemark = null;
        }

        public void add(MyGeocode spot) {
            placemarks.add(spot);
        }

        /**
         * An out-of-range index returns null rather than throwing.
         */
        private MyGeocode getPlacemarkAtIndex(int index) {
            if(index >= 0 && index < placemarks.size())
                return placemarks.get(index);
            else
                return null;
        }

        /**
         * An out-of-range index keeps the current selection.
         */
        private void selectPlacemarkAtIndex(int index) {
            if(index >= 0 && index < placemarks.size()) {
                selectedPlacemark = getPlacemarkAtIndex(index);
            }
        }

        private MyGeocode getSelectedPlacemark() {
            return selectedPlacemark;
        }

        /**
         * Asks for at most one address and takes its locality as the city. An IOException from the
         * geocoder passes to the caller, which catches it field by field.
         */
        private String getCityNameFromCoordinates(double latitude, double longitude) throws IOException {
            String cityName = null;
            Geocoder gcd = new Geocoder(context);
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0)
                cityName = addresses.get(0).getLocality();
            return cityName;
        }

        private String getStateNameFromCoordinates(double latitude, double longitude) throws IOException {
            String stateName = null;
            Geocoder gcd = new Geocoder(context);
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0)
                stateName = addresses.get(0).getAdminArea();
            return stateName;
        }
        private String getCountryNameFromCoordinates(double latitude, double longitude) throws IOException {
            String countryName = null;
            Geocoder gcd = new Geocoder(context);
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0)
                countryName = addresses.get(0).getCountryName();
            return countryName;
        }
    }


    /**
     * One candidate place, built from either a Placemark or a platform Address. Only the Address
     * form fills the street fields, so a Placemark-based entry always falls past the street
     * branches of getTextFieldEntry.
     */
    private class MyGeocode {
        public Double lat;
        public Double lon;
        private final String city;
        public String state;
        private final String country;
        public String name;
        private String subThoroughfare, thoroughfare, featureName, fullAddress;

        private MyGeocode(Placemark placemark) {
            this.lat = placemark.coordinate.latitude;
            this.lon = placemark.coordinate.longitude;
            this.city = placemark.city;
            // state keeps the placemark's short name, and stays null when the placemark has no
            // state.
            if(placemark.state != null){
                this.state = placemark.state.getShortName();
            }
            this.country = placemark.country;
            this.name = placemark.fullName;
        }

        private MyGeocode(Address place) {
            lat = place.getLatitude();
            lon = place.getLongitude();
            city = place.getLocality();
            state = place.getAdminArea();
            country = place.getCountryName();
            // name joins city and state, e.g. "Austin" and "Texas" give "Austin, Texas".
            this.name = this.city + ", " + this.state;

            subThoroughfare = place.getSubThoroughfare();
            thoroughfare = place.getThoroughfare();
            featureName = place.getFeatureName();

            // fullAddress is set only when both number and street are known, e.g. "12" and "Main
            // St" give "12 Main St".
            if (subThoroughfare != null && thoroughfare != null)
                fullAddress = subThoroughfare + " " + thoroughfare;
        }

        private LatLng getCoordinates() {
            return new LatLng(this.lat, this.lon);
        }

        /**
         * Returns the richest text available; the first matching branch wins. The three street
         * branches also write a street address into the enclosing controller's model, so calling
         * them needs a non-null location. Example: fullAddress "12 Main St" with name "Austin,
         * Texas" returns "12 Main St, Austin, Texas" and stores "12 Main St Austin, Texas",
         * without the comma.
         */
        private String getTextFieldEntry() {
            if (fullAddress != null && city != null && state != null) {
                location.setStreetAddress(fullAddress + " " + name);
                return fullAddress + ", " + name;
            } else if (thoroughfare != null && city != null && state != null) {
                location.setStreetAddress(thoroughfare + " " + name);
                return thoroughfare + ", " + name;
            } else if (fullAddress != null) {
                location.setStreetAddress(fullAddress);
                return fullAddress;
            } else if (city != null && state != null) {
                return city + ", " + state;
            } else if (featureName != null) {
                return featureName;
            } else if (city != null) {
                return city;
            } else if (state != null) {
                return state;
            } else {
                return null;
            }
        }

        /**
         * Uses the same city and state fallback as the end of getTextFieldEntry, but leaves out
         * street parts and the feature name, and changes nothing.
         */
        public String getActualName() {
            if (city != null && state != null) {
                return city + ", " + state;
            } else if (city != null) {
                return city;
            } else if (state != null) {
                return state;
            } else {
                return null;
            }
        }
    }

}
