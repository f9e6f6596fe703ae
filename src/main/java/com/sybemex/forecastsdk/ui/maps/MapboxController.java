/*
 * Keeps a weather map view in step with the user's saved map configuration, and drives its camera
 * and time-lapse animation. Settings live in the inner MapSettings. The constructor loads them
 * from the MapsConfiguration SharedPreferences file and save() writes them back. initMap must be
 * given the map before camera or product calls can act, since many methods return early or fall
 * back to defaults while the map is null or not marked loaded. Product selection goes to
 * MapboxProductController. A delegate, when set, hears about map loading, product changes and most
 * animation events so it can refresh its animation bar.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.baronservices.velocityweather.Mapbox.MapboxLayer;
import com.baronservices.velocityweather.Mapbox.MbUtil;
import com.baronservices.velocityweather.Mapbox.WeatherMapbox;
import com.baronservices.velocityweather.UI.Animation.AnimationBar;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.DefaultMapCoordinate;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class controls Mapbox functionality. The primary role is to act as a centralized object to handle the WeatherMap layers and 3rd party maps.
 */
public class MapboxController implements WeatherMapbox.AnimationListener {
   /**
    * Name of the SharedPreferences file and its keys. The *_PREF_KEY names double as Intent and
    * Bundle extra keys, so renaming one changes both what is stored and what is exchanged with the
    * map layers activity.
    */
   public static final String MAP_CONFIGS_PREF = "MapsConfiguration";
   public static final String LATITUDE_PREF_KEY = "latitude";
   public static final String LONGITUDE_PREF_KEY = "longitude";
   public static final String ZOOM_PREF_KEY = "zoom";
   public static final String MAP_TYPE_PREF_KEY = "mapType";
   public static final String SHOW_LEGEND_PREF_KEY = "showLegend";
   public static final String LOCATION_PINS = "showLocationPins";
   public static final String VIEW_CENTERING_PREF_KEY = "viewCentering";
   public static final String LONG_PRESS_QUERY_PREF_KEY = "longPressQuery";
   public static final String TRANSPARENCY_BIAS_PREF_KEY = "transparencyBias";
   public static final String RESOLUTION_BIAS_2_PREF_KEY = "resolutionBias2";
   public static final String RESOLUTION_BIAS_PREF_KEY = "resolutionBias";

   /**
    * Extra keys read by MapSettings.update(Intent) for the chosen primary product ID and the array
    * of secondary product IDs; nothing is written to preferences under these names.
    */
   public static final String SELECTED_OVERLAY_PREF_KEY = "selectedOverlay";
   public static final String SELECTED_SEVERE_ARRAY_PREF_KEY = "selectedSevereArray";

   /**
    * Preference keys for products, which are stored as names and codes rather than numeric IDs;
    * load() reads only the names back and maps them to IDs.
    */
   private static final String PRIMARY_PRODUCT = "primaryProduct";
   private static final String PRIMARY_PRODUCT_CODE = "primaryProductCode";
   private static final String SECONDARY_PRODUCTS = "secondaryProducts";
   private static final String SECONDARY_PRODUCT_CODES = "secondaryProductCodes";

   protected WeatherMapbox map;

   public boolean centeredMapOnAlertLocations = false;
   /**
    * Copied once from the settings in the constructor, so with skipSettings true it holds
    * MapSettings' initial primaryProduct of -1.
    */
   public int primaryMapProduct;


   public MapControllerDelegate delegate;
   /**
    * Set by initMap and cleared by destroy; together with a non-null map it decides
    * isMapAvailable(), which panning, padding, gestures and layer lookups check first.
    */
   protected boolean weatherMapLoaded;

   /**
    * True while the time-lapse was started through toggleLapse; onPause, toggleLapse and updateMap
    * clear it, and updateMap does so without stopping the animation.
    */
   protected boolean lapseActive = false;


   private MapboxProductController productController;

   private Context context;
   /**
    * Never reassigned; holds the defaults below until load() or an update replaces them.
    */
   private MapSettings settings = new MapSettings();


   /**
    * Creates the controller; the saved map settings are loaded unless skipSettings is set.
    *
    * @param context
    */
   MapboxController(Context context, Boolean skipSettings) {
      this.context = context;
      productController = new MapboxProductController(context);

      if (!skipSettings) {
         loadSettings();
      }

      // Read after the optional load, so skipping settings leaves this at the initial -1.
      primaryMapProduct = settings.primaryProduct;
   }


   /**
    * Call this from attached activity or fragment onPause.
    */
   public void onPause() {
      if (map == null) {
         return;
      }

      // Stops only an animation started through toggleLapse; one started with startMapAnimation
      // leaves lapseActive false and keeps running past onPause.
      if (lapseActive) {
         map.stopAnimation();
         lapseActive = false;
      }
   }

   /**
    * Call this from attached activity or fragment onResume.
    */
   public boolean onResume() {
      // Returns whether a map was attached, so callers can tell whether prepareAnimation ran.
      if (map == null) {
         return false;
      }
      map.prepareAnimation();
      return true;
   }


   /**
    * Call this from attached activity or fragment onDestroy.
    */
   public void destroy() {
      // The animation is stopped before invalidate, and the reference is dropped so later calls
      // take the null-map early returns; the delegate is cleared even when no map was attached.
      if (map != null) {
         map.stopAnimation();
         map.invalidate();
         map = null;
         weatherMapLoaded = false;
      }
      delegate = null;
   }


   public WeatherMapbox getMap() {
      return map;
   }

   public int getMapType() {
      if (map == null) {
         // Before initMap there is no map, so the library's default style is reported;
         // buildBundleForMapLayersActivity gets this value too.
         return WeatherMapbox.defaultMapStyle();
      }
      return map.getMapType();
   }

   public int getTransparencyBias() {
      return settings.transparencyBias;
   }

   public boolean shouldShowLegend() {
      return settings.showLegend;
   }



   public boolean shouldShowLocationPins() {
      return settings.showLocationPins;
   }

   public boolean shouldUseLongPressQuery() {
      return settings.useLongPressQuery;
   }

   public boolean shouldUseViewCentering() {
      return settings.useViewCentering;
   }


   public boolean isMapAvailable() {
      return (map != null && weatherMapLoaded);
   }

   public <T extends MapboxLayer> List<T> getMapLayersByType(Class<T> clz) {
      // Returns a new empty list rather than null when the map is missing or not loaded, so
      // callers can iterate without checking.
      if (!isMapAvailable()) {
         return new ArrayList<>();
      }
      return map.getLayersByType(clz);
   }



   /**
    * Returns the single product currently displayed on the map
    */
   MapProductEntry getDisplayedProduct() {
      return productController.getDisplayedProduct();
   }

   /**
    * Builds a Bundle which will be used to launch the MapLayersActivity
    */
   Bundle buildBundleForMapLayersActivity() {
      // start from the product controller's bundle and add the map settings
      Bundle bundle = productController.buildBundleForMapLayersActivity();

      // The keys are the *_PREF_KEY constants (showLocationPins is LOCATION_PINS). That lets
      // MapSettings.update(Intent) read the result back with the same constants. The map type
      // comes from the live map, not from settings.
      bundle.putInt(MAP_TYPE_PREF_KEY, getMapType());
      bundle.putInt(TRANSPARENCY_BIAS_PREF_KEY, settings.transparencyBias);
      bundle.putBoolean(SHOW_LEGEND_PREF_KEY, settings.showLegend);
      bundle.putBoolean(LOCATION_PINS, settings.showLocationPins);
      bundle.putBoolean(VIEW_CENTERING_PREF_KEY, settings.useViewCentering);
      bundle.putBoolean(LONG_PRESS_QUERY_PREF_KEY, settings.useLongPressQuery);

      return bundle;
   }

   public void initMap(WeatherMapbox map){
      this.map = map;
      int type;
      // Setup base map settings
      {

         // The map type is read straight from preferences, not from settings, so a type written by
         // saveMapType is used even when the constructor skipped load(). It is copied into
         // settings so that updateMapForSettings below applies the same type.
         SharedPreferences sp = context.getSharedPreferences(MAP_CONFIGS_PREF, 0);

         type = sp.getInt(MAP_TYPE_PREF_KEY, WeatherMapbox.defaultMapStyle());
         settings.mapType = type;

      }

      this.map.setAnimationListener(this);
      int animationStep = 150;
      this.map.setAnimationStep(animationStep);
      // Marked loaded before the camera and product calls below, so isMapAvailable() is already
      // true for anything they reach.
      weatherMapLoaded = true;

      this.map.setMapType(type);

      centerMapOnSettings();
      // Applies the stored products and flags without a progress dialog; updateMap calls
      // setMapType again only if the map reports a type other than the one set above.
      updateMapForSettings(false);

      // mapLoaded and prepareAnimation both wait for the style callback, and neither runs here if
      // no delegate has been set yet.
      if (delegate != null) {
         this.map.getMap().getStyle( style -> {
            delegate.mapLoaded();
            this.map.prepareAnimation();
         });
      }
   }

   void centerMapOnSettings() {

      // A default coordinate configured on the BaronForecast singleton takes precedence over the
      // saved camera.
      DefaultMapCoordinate defaultMapCoordinate = BaronForecast.getInstance().getDefaultMapCoordinate();

      if (defaultMapCoordinate != null) {

         map.moveCamera(new LatLng(defaultMapCoordinate.getLatitude(), defaultMapCoordinate.getLongitude()), defaultMapCoordinate.getZoom());

      } else {


         // When the saved coordinates fail hasValidCoordinates, the delegate is asked to center on
         // the device location, yet the camera is still moved to the saved coordinates right
         // after.
         if (!settings.hasValidCoordinates()) {

            if (delegate != null) {

               delegate.centerMapOnCurrentLocation();
            }
         }

         map.moveCamera(new LatLng(settings.latitude, settings.longitude), settings.zoom);
      }
   }

   void panToLocation(boolean shouldUseAppFrame, double lat, double lon) {
      // Keeps the current camera zoom and, through the chain below, saves to settings and
      // animates; this reads the camera before any availability check, so a map must be attached.
      panToLocation(shouldUseAppFrame, lat, lon, (float)map.getCameraPosition().zoom, true);
   }

   void panToLocation(boolean shouldUseAppFrame, double lat, double lon, float zoom) {
      panToLocation(shouldUseAppFrame, lat, lon, zoom, true);
   }

   void panToLocation(boolean shouldUseAppFrame, double lat, double lon, float zoom, boolean shouldSaveToSettings) {
      panToLocation(shouldUseAppFrame,lat,lon, zoom, shouldSaveToSettings,true);
   }

   void panToLocation(boolean shouldUseAppFrame, double lat, double lon, float zoom, boolean shouldSaveToSettings, boolean shouldAnimate) {

      // If the shouldUseAppFrame is set to true, this method will retrieve a DefaultMapCoordinate from the BaronForecast
      // singleton and use that as the center point for the user location.
      if (shouldUseAppFrame) {
         DefaultMapCoordinate defaultMapCoordinate = BaronForecast.getInstance().getDefaultMapCoordinate();

         if (defaultMapCoordinate != null) {
            lat = defaultMapCoordinate.getLatitude();
            lon = defaultMapCoordinate.getLongitude();
            zoom = defaultMapCoordinate.getZoom();
            // An app-frame position is not saved to settings and is applied without animation.
            shouldSaveToSettings = false;
            shouldAnimate = false;
         }
      }

      // When a latitude or longitude is invalid, such as when an emulator is running with invalid location data, we
      // do not want to pan the map to that location.
      if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
         return;
      }


      // Checked after the range test, so an out-of-range point such as latitude 91 returns whether
      // or not a map exists.
      if (!isMapAvailable())
         return;

      // -1 means keep the current zoom
      if (zoom == -1)
         zoom = (float)map.getCameraPosition().zoom;


      if (shouldAnimate) {
         map.animateCamera(new LatLng(lat, lon), zoom);
      } else {
         map.moveCamera(new LatLng(lat, lon), zoom);
      }

      if (shouldSaveToSettings) {
         settings.latitude = lat;
         settings.longitude = lon;
         settings.zoom = zoom;
         // save() writes the camera's current target, not these fields, so it runs after the move.
         settings.save();
      }
   }

   /**
    * Applies a whole configuration in order: products, then map type, then the in-memory settings.
    * The settings are not persisted here, because the last update argument is false;
    * saveIntoPreferences goes only to the product controller.
    */
   void updateMap(int primaryProduct, int[] secondaryProducts, int mapType, int transparencyBias, boolean showLegend, boolean showLocationPins, boolean viewCentering, boolean longPressQuery, boolean saveIntoPreferences, final boolean showProgressDialog) {
      lapseActive = false;

      int resolutionBias;

      // resolutionBias2 wins unless it is -1, and a resulting 50 is sent as 100. With the defaults
      // of -1 and 50 the product controller receives 100, while 75 from either field passes
      // through unchanged.
      if (settings.resolutionBias2 != -1 )
         resolutionBias = settings.resolutionBias2;
      else
         resolutionBias = settings.resolutionBias;

      if (resolutionBias == 50)
         resolutionBias = 100;

      // select the product List. This will unselect previous product(s) and select the new ones as specified in the event
      productController.selectProduct(this,primaryProduct,secondaryProducts,transparencyBias, resolutionBias, saveIntoPreferences, showProgressDialog);

      if (delegate != null) {
         delegate.updateProductIndicators();
      }

      // Requires an attached map, since this method has no availability check.
      int prevMapType = map.getMapType();


      if (mapType != prevMapType) {


         map.setMapType(mapType);

      }


      // update mapData
      settings.update(primaryProduct, secondaryProducts, mapType, transparencyBias, showLegend, showLocationPins, viewCentering, longPressQuery,false);

      // mapUpdated fires after settings hold the new values, whereas updateProductIndicators above
      // ran before them.
      if (delegate != null){
         delegate.mapUpdated();
      }
   }


   void updateMap(final boolean showProgressDialog) {

      // Refreshes whatever the product controller has selected, without touching settings or the
      // map type.
      productController.updateSelectedProduct(this, showProgressDialog);

   }


   /**
    * Replays the stored settings through updateMap, passing false for saveIntoPreferences.
    */
   void updateMapForSettings(final boolean showDialog) {
      int resolutionBias = -1;

      if (settings.resolutionBias2 != -1 )
         resolutionBias = settings.resolutionBias2;
      else
         resolutionBias = settings.resolutionBias;


      updateMap(settings.primaryProduct, settings.secondaryProducts, settings.mapType, settings.transparencyBias, settings.showLegend, settings.showLocationPins, settings.useViewCentering, settings.useLongPressQuery, false, showDialog);
   }

   /**
    * Each legend and pin setter persists the full settings through save(), including the current
    * camera position when a map is attached, not just the one flag.
    */
   public void showLegend() {
      settings.showLegend = true;
      settings.save();
   }

   public void hideLegend() {

      settings.showLegend = false;
      settings.save();
   }

   public void setShowLegend(boolean enabled) {

      settings.showLegend = enabled;
      settings.save();
   }

   public void showLocationPins() {
      settings.showLocationPins = true;
      settings.save();
   }

   public void hideLocationPins() {
      settings.showLocationPins = false;
      settings.save();
   }

   public void setShowLocationPins(boolean enabled) {

      settings.showLocationPins = enabled;
      settings.save();
   }


   public void setMapPadding(int left, int top, int right, int bottom) {
      if (isMapAvailable() == false)
         return;
      map.setPadding(left, top, right, bottom);
   }




   /**
    * Replaces the settings from the result Intent and saves them, but the map changes only when
    * updateMapForSettings or updateMap runs later.
    */
   public void updateSettingsWithIntent(Intent data) {
      settings.update(data, true);

   }

   /**
    * Takes only the map type from the Intent and saves only that key.
    */
   public void updateMapTypeWithIntent(Intent data) {
      settings.updateMapType(data, true);
   }




   public void setScrollGestureControlsEnabled(boolean enabled) {

      if (!isMapAvailable()) return;

      map.setScrollGesturesEnabled(enabled);
   }



   /**
    * These animation helpers leave lapseActive alone, so toggleLapse and onPause do not see
    * animations started or stopped here.
    */
   void startMapAnimation() {
      if (map != null)
         map.startAnimation();
   }

   void stopMapAnimation() {
      if (map != null)
         map.stopAnimation();
   }

   void pauseMapAnimation() {
      if (map != null)
         map.pauseAnimation();
   }

   void setMapAnimationProgress(int progress) {
      if (map != null)
         map.setAnimationProgress(progress);
   }

   /**
    * Returns the new lapse state: true after starting, false after stopping or when no map is
    * attached.
    */
   boolean toggleLapse() {
      if (map == null) {
         return false;
      }

      boolean returnValue = true;

      if (lapseActive) {
         map.stopAnimation();
         lapseActive = false;
         returnValue = false;
      } else {
         map.startAnimation();
         lapseActive = true;
      }

      return returnValue;
   }



   private void saveSettings() {
      settings.save();
   }

   private void loadSettings() {
      settings.load();
   }

   @Override
   public void onAnimationStop(WeatherMapbox mapView) {
      // Each animation callback forwards to the delegate only when one is set; on stop the start,
      // end and now dates are refreshed before the bar is marked stopped.
      if (delegate != null) {
         ZonedDateTime startDate = mapView.getStartDate();
         ZonedDateTime endDate = mapView.getEndDate();
         ZonedDateTime nowDate = mapView.getNowDate();
         delegate.setAnimationBarStartEndNowDate(startDate, endDate, nowDate);
         delegate.setAnimationBarState(AnimationBar.AnimationBarState.STOPPED);
      }
   }

   @Override
   public void onAnimationStart(WeatherMapbox weatherMapView) {

      if (delegate != null) {
         // Resets the bar to the start date at progress 0 before switching it to playing.
         ZonedDateTime startDate = weatherMapView.getStartDate();
         ZonedDateTime endDate = weatherMapView.getEndDate();
         ZonedDateTime nowDate = weatherMapView.getNowDate();
         delegate.setAnimationBarStartEndNowDate(startDate, endDate, nowDate);
         delegate.setAnimationBarProgress(startDate, 0);
         delegate.setAnimationBarState(AnimationBar.AnimationBarState.PLAYING);
      }
   }

   @Override
   public void onAnimationProgressChanged(WeatherMapbox mapView, ZonedDateTime animationDate, int progress) {

      if (delegate != null)
         delegate.setAnimationBarProgress(animationDate, progress);
   }


   @Override
   public void onAnimationLoadingStart(WeatherMapbox mapView) {

      // Resets the bar like onAnimationStart but leaves its state unchanged.
      if (delegate != null) {
         ZonedDateTime startDate = mapView.getStartDate();
         ZonedDateTime endDate = mapView.getEndDate();
         ZonedDateTime nowDate = mapView.getNowDate();
         delegate.setAnimationBarStartEndNowDate(startDate, endDate, nowDate);
         delegate.setAnimationBarProgress(startDate, 0);
      }
   }

   @Override
   public void onAnimationLoadingFinish(WeatherMapbox mapView) {

      if (delegate != null) {
         ZonedDateTime startDate = mapView.getStartDate();
         ZonedDateTime endDate = mapView.getEndDate();
         ZonedDateTime nowDate = mapView.getNowDate();
         delegate.setAnimationBarStartEndNowDate(startDate, endDate, nowDate);
      }
   }

   /**
    * Loading progress is ignored; the bar is not updated while frames load.
    */
   @Override
   public void onAnimationLoadingProgressChanged(WeatherMapbox mapView, int current, int total) {
   }


   /**
    * In-memory copy of the map configuration. Values reach SharedPreferences only through save()
    * or saveMapType(), and come back through load() and the map type read in initMap.
    */
   private class MapSettings {
      /**
       * Initial camera used when load() is skipped; load() has its own fallbacks of 40 and -95
       * when nothing is stored.
       */
      public double latitude = 39.8283;
      public double longitude = -98.5795;
      public float zoom = 3f;
      public int mapType = 0;
      public int transparencyBias = 15; //overlay transparency
      /**
       * -1 means unset, in which case updateMap uses resolutionBias instead.
       */
      public int resolutionBias2 = -1;
      public int resolutionBias = 50;

      /**
       * -1 means no primary product; update() maps any negative ID to -1, and save() then removes
       * the stored name.
       */
      public int primaryProduct = -1; //MapLayers: overlay selector
      public int[] secondaryProducts = new int[0]; //MapLayers: Alerts or severe
      public boolean useLongPressQuery = false; //MapLayers: Longpress query checkbox
      public boolean useViewCentering = false;  //MapLayers: Area Frame checkbox.
      public boolean showLegend = true;
      public boolean showLocationPins = true;

      public void save() {
         SharedPreferences sp = context.getSharedPreferences(MAP_CONFIGS_PREF, 0);
         SharedPreferences.Editor editor = sp.edit();

         if (map != null) {
            CameraPosition pos = map.getCameraPosition();

            if (pos != null && pos.target != null) {
               // Coordinates are stored as integer millionths of a degree, so a latitude of
               // 39.8283 becomes 39828300, and load() multiplies by 1E-6 to restore it. Without a
               // map or camera target, the previously stored camera values are left as they were.
               editor.putInt(LATITUDE_PREF_KEY, (int) (pos.target.getLatitude() * 1E6));
               editor.putInt(LONGITUDE_PREF_KEY, (int) (pos.target.getLongitude() * 1E6));
               editor.putFloat(ZOOM_PREF_KEY, (float) pos.zoom);
            }
         }

         editor.putInt(MAP_TYPE_PREF_KEY, mapType);
         editor.putBoolean(SHOW_LEGEND_PREF_KEY, showLegend);
         editor.putBoolean(LOCATION_PINS, showLocationPins);
         editor.putBoolean(VIEW_CENTERING_PREF_KEY, useViewCentering);
         editor.putBoolean(LONG_PRESS_QUERY_PREF_KEY, useLongPressQuery);
         editor.putInt(TRANSPARENCY_BIAS_PREF_KEY, transparencyBias);
         editor.putInt(RESOLUTION_BIAS_2_PREF_KEY, resolutionBias2);
         editor.putInt(RESOLUTION_BIAS_PREF_KEY, resolutionBias);


         if (primaryProduct < 0) {
            editor.remove(PRIMARY_PRODUCT);
         } else {
            // Stored as the name and code the product controller gives for the ID; only the name
            // is read back by load().
            String primaryProductName = productController.getProductNameForID(primaryProduct);
            editor.putString(PRIMARY_PRODUCT, primaryProductName);
            String primaryProductCode = productController.getProductCodeForID(primaryProduct);
            editor.putString(PRIMARY_PRODUCT_CODE, primaryProductCode);
         }

         if (secondaryProducts == null || secondaryProducts.length == 0) {
            editor.remove(SECONDARY_PRODUCTS);
         } else {
            // Sets drop duplicates and ordering, so two IDs that resolve to the same name are
            // stored once.
            Set<String> products = new HashSet<>();

            for (int i = 0; i < secondaryProducts.length; i++) {
               products.add(productController.getProductNameForID(secondaryProducts[i]));
            }

            editor.putStringSet(SECONDARY_PRODUCTS, products);

            Set<String> productCodes = new HashSet<>();
            for (int i = 0; i < secondaryProducts.length; i++) {
               productCodes.add(productController.getProductCodeForID(secondaryProducts[i]));
            }

            editor.putStringSet(SECONDARY_PRODUCT_CODES, productCodes);
         }

         // apply() updates the in-memory preferences at once and writes to disk in the background,
         // so a following load sees these values.
         editor.apply();
      }

      /**
       * Writes only the map type, leaving the camera, flags and products as stored.
       */
      public void saveMapType() {
         SharedPreferences sp = context.getSharedPreferences(MAP_CONFIGS_PREF, 0);
         SharedPreferences.Editor editor = sp.edit();

         editor.putInt(MAP_TYPE_PREF_KEY, mapType);
         editor.apply();
      }

      public void load() {
         SharedPreferences sp = context.getSharedPreferences(MAP_CONFIGS_PREF, 0);

         showLegend = sp.getBoolean(SHOW_LEGEND_PREF_KEY, true);
         showLocationPins = sp.getBoolean(LOCATION_PINS, true);
         mapType = sp.getInt(MAP_TYPE_PREF_KEY, WeatherMapbox.defaultMapStyle());

         // Fallbacks after the 1E-6 scaling are 40 and -95 degrees, and view centering defaults to
         // true here although the field starts false.
         latitude = sp.getInt(LATITUDE_PREF_KEY, 40000000) * 1E-6;
         longitude = sp.getInt(LONGITUDE_PREF_KEY, -95000000) * 1E-6;
         zoom = sp.getFloat(ZOOM_PREF_KEY, 3f);
         transparencyBias = sp.getInt(TRANSPARENCY_BIAS_PREF_KEY,15);
         resolutionBias2 = sp.getInt(RESOLUTION_BIAS_2_PREF_KEY,-1);
         resolutionBias = sp.getInt(RESOLUTION_BIAS_PREF_KEY,50);

         useLongPressQuery = sp.getBoolean(LONG_PRESS_QUERY_PREF_KEY,false);
         useViewCentering = sp.getBoolean(VIEW_CENTERING_PREF_KEY,true);

         String primaryProductName = sp.getString(PRIMARY_PRODUCT, "");
         // The stored name, or an empty string when none is stored, is passed to the product
         // controller unchecked, and its result becomes the primary product.
         primaryProduct = productController.getPrimaryProductIDForName(primaryProductName);

         Set<String> products = sp.getStringSet(SECONDARY_PRODUCTS, null);

         // Saved secondary names are used unless BaronForecast forces the default set; the stored
         // set's iteration order decides the array order.
         if (products != null && !BaronForecast.getInstance().isForceDefaultSecondaryProductsSet())
         {
            secondaryProducts = new int[products.size()];
            Iterator<String> iter = products.iterator();
            int i = 0;
            while(iter.hasNext()) {
               secondaryProducts[i] = productController.getSecondaryProductIDForName(iter.next());
               i++;
            }

            // The product controller's severe-product adjustments are then applied to the restored
            // array before it is kept.
            secondaryProducts = productController.addEnabledAndNotSwitchableSevere(secondaryProducts);
            secondaryProducts = productController.removeNotEnabledAndNotSwitchableSevere(secondaryProducts);

         } else { // No saved products (or defaults forced): fall back to the enabled severe products.

            // With nothing saved, or defaults forced, all enabled severe products are selected; if
            // none are enabled, a single entry looked up with an empty name is used.
            int[] enabledSevere = productController.getEnabledSevere();

            if (enabledSevere.length > 0) { //All active Severe
               secondaryProducts = enabledSevere;

            } else {
               secondaryProducts = new int[1];
               secondaryProducts[0] = productController.getSecondaryProductIDForName("");
            }
         }

      }

      /**
       * Overwrites every field except the camera and resolution biases; an empty secondary array
       * is stored as null, which save() treats as no secondary products.
       */
      public void update(int primaryProduct, int[] secondaryProducts, int mapType, int transparencyBias, boolean showLegend, boolean showLocationPins, boolean useViewCentering, boolean useLongPressQuery, boolean saveImmediately) {
         this.showLegend = showLegend;
         this.showLocationPins = showLocationPins;
         this.useViewCentering = useViewCentering;
         this.useLongPressQuery = useLongPressQuery;

         this.mapType = mapType;


         this.transparencyBias = transparencyBias;

         if (primaryProduct < 0) {
            this.primaryProduct = -1;
         } else {
            this.primaryProduct = primaryProduct;
         }

         if (secondaryProducts == null || secondaryProducts.length == 0) {
            this.secondaryProducts = null;
         } else {
            this.secondaryProducts = secondaryProducts;
         }

         if (saveImmediately) {
            save();
         }
      }

      public void update(Intent intent, boolean saveImmediately) {

         // Every field is overwritten even when its extra is missing: the overlay falls back to
         // -1, the severe array to null, transparency to 15, and each flag to true, long-press
         // query included.
         primaryProduct = intent.getIntExtra(SELECTED_OVERLAY_PREF_KEY, -1);
         secondaryProducts = intent.getIntArrayExtra(SELECTED_SEVERE_ARRAY_PREF_KEY);

         transparencyBias = intent.getIntExtra(TRANSPARENCY_BIAS_PREF_KEY, 15);
         showLegend = intent.getBooleanExtra(SHOW_LEGEND_PREF_KEY, true);
         showLocationPins = intent.getBooleanExtra(LOCATION_PINS, true);
         useViewCentering = intent.getBooleanExtra(VIEW_CENTERING_PREF_KEY, true);

         useLongPressQuery = intent.getBooleanExtra(LONG_PRESS_QUERY_PREF_KEY, true);

         int type = intent.getIntExtra(MAP_TYPE_PREF_KEY, -1);

         // Only the map type keeps its current value when the extra is absent or -1.
         if (type != -1) {
            mapType = type;
         }

         if (saveImmediately) {
            save();
         }
      }

      public void updateMapType(Intent intent, boolean saveImmediately) {

         int type = intent.getIntExtra(MAP_TYPE_PREF_KEY, -1);

         if (type != -1) {
            mapType = type;
         }


         if (saveImmediately) {
            saveMapType();
         }
      }

      /**
       * Returns false only when latitude is exactly -40 or longitude is exactly -95; any other
       * pair counts as valid.
       */
      public boolean hasValidCoordinates() {
         return latitude != -40 && longitude != -95;
      }
   }

   public interface LegendLoadedCallback {
      void onLegendLoaded();
   }

   public interface MapLoadedCallback {
      void onMapLoaded();
   }
}
