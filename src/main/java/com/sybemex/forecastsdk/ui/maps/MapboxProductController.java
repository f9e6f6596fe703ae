/*
 * Turns entries of a parsed product table into layers on a Mapbox weather map: one primary tile
 * overlay picked by index, plus any number of secondary "severe" layers. The constructor loads the
 * table once through MapProductParser, and the index and name lookups pass straight through to it.
 * selectProduct holds a request until the map style is fully loaded. _selectProduct then clears
 * tile layers, builds TileProductLayerOptions whose opacity, time step and history depend on the
 * product code and frame counts, adds a plain or blended radar layer, rebuilds secondary layers
 * through setOtherProduct and may pan. The applied overlay, severe indexes and transparency go
 * into fields that updateSelectedProduct and buildBundleForMapLayersActivity read back.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.baronservices.velocityweather.Core.Models.StormVectors.StormVector;
import com.baronservices.velocityweather.Mapbox.Layers.Buoys.BuoysLayer;
import com.baronservices.velocityweather.Mapbox.Layers.Buoys.BuoysLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.Earthquakes.EarthquakesLayer;
import com.baronservices.velocityweather.Mapbox.Layers.Earthquakes.EarthquakesLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.LightningStrikes.LightningStrikesLayer;
import com.baronservices.velocityweather.Mapbox.Layers.LightningStrikes.LightningStrikesLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.NWSAlertPolygons.AlertPolygonsLayer;
import com.baronservices.velocityweather.Mapbox.Layers.NWSAlertPolygons.AlertPolygonsLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.NWSWatchesWarnings.WatchesWarningsLayer;
import com.baronservices.velocityweather.Mapbox.Layers.NWSWatchesWarnings.WatchesWarningsLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.PastAndFutureTileProductLayer.PastAndFutureTileProductLayer;
import com.baronservices.velocityweather.Mapbox.Layers.PastAndFutureTileProductLayer.PastAndFutureTileProductLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.SpaghettiPlots.SpaghettiPlotLayer;
import com.baronservices.velocityweather.Mapbox.Layers.SpaghettiPlots.SpaghettiPlotLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.StormVectors.Baron.BaronStormVectorsLayer;
import com.baronservices.velocityweather.Mapbox.Layers.StormVectors.Baron.BaronStormVectorsLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.StormVectors.NWS.NWSStormVectorsLayer;
import com.baronservices.velocityweather.Mapbox.Layers.StormVectors.NWS.NWSStormVectorsLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.TileProductLayer.TileProductLayer;
import com.baronservices.velocityweather.Mapbox.Layers.TileProductLayer.TileProductLayerOptions;
import com.baronservices.velocityweather.Mapbox.Layers.TropicalCyclones.TropicalCycloneLayer;
import com.baronservices.velocityweather.Mapbox.Layers.TropicalCyclones.TropicalCycloneLayerOptions;
import com.baronservices.velocityweather.Mapbox.MapboxLayer;
import com.baronservices.velocityweather.Mapbox.MapboxLayerOptions;
import com.baronservices.velocityweather.Mapbox.WeatherMapbox;
import com.baronservices.velocityweather.UI.StormVectors.StormVectorInfoLayout;
import com.baronservices.velocityweather.Utilities.Preconditions;
import com.sybemex.forecastsdk.R;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.HashMap;

/**
 * Responsible for working with Products and Map
 */

public class MapboxProductController {
    /** Baron Storm Vectors */
    public static final String BARON_STORM_VECTORS = "baron_storm_vectors";
    /** Basic Surface Sensors */
    public static final String BASIC_SENSORS = "sensor_basic";
    /** NWS Storm Vectors */
    public static final String NWS_STORM_VECTORS = "nws_storm_vectors";
    /** Polygon Alerts */
    public static final String POLYGON_ALERTS = "alert-poly";
    /** Watches and Warnings */
    public static final String WATCHES_AND_WARNINGS = "alert-all";
    /** Spaghetti Plots */
    public static final String SPAGHETTI_PLOTS = "spaghetti_plots";
    /** Lighning Strikes */
    public static final String LIGHTNING_STRIKES = "lightning_strikes";
    /** Advanced Surface Sensors */
    public static final String ADVANCED_SENSORS = "sensor_advanced";
    /** Hurricane Hunter Aircraft */
    public static final String HURRICANE_HUNTER = "hurricane_hunter";
    /** NHC Track */
    public static final String NHC_TRACK = "tropical_cyclones";
    /**
     * Earthquakes
     */
    public static final String EARTHQUAKES = "earthquakes";
    /** Buoys */
    public static final String BUOYS = "buoys";
    /**
     * If the precipitation 365-day deficit product is displayed we create the layer to display a 7-day "living"
     * history of the product.
     */
    private final String _365_DAY_DEFICIT_PRODUCT_CODE = "C09-0x0393-0";
    /**
     * If the drought monitor product is displayed we create the layer to display a week's "snapshots" of the data.
     */
    private final String DROUGHT_MONITOR_PRODUCT_CODE = "drought-monitor";
    /**
     * Controls size of interval
     */
    private final float ONE_WEEK_IN_MINUTES = 10080;
    /**
     * Controls size of interval
     */
    private final float _24_HOURS_IN_MINUTES = 1440;
    /**
     * Shared z-index for every primary layer built in _selectProduct, including the nowcast and
     * blended radar options.
     */
    private final float DEFAULT_Z_INDEX = 0.8f;
    /**
     * This is in minutes, the same unit as timeStep, which is deltaSeconds divided by 60.
     */
    private final float DEFAULT_TIME_STEP = 5;
    /**
     * Default value for past frames
     */
    private final int ONE_WEEK_IN_HOURS = 168;
    /**
     * Default value for past frames
     */
    private final int ONE_HOUR = 1;
    /**
     * Default value for past frames
     */
    private final int ALL_HOURS = 0;
    /**
     * Default limit of layer instances
     */
    private final int DEFAULT_INSTANCES_LIMIT = 100;

    /**
     * Passed as the resolution argument when updateSelectedProduct reapplies the current
     * selection; _selectProduct never writes it.
     */
    public int resolutionBias = 50;
    /**
     * Effective transparency percentage of the last applied primary product. _selectProduct
     * overwrites it with the resolved value, so after a call with -1 it holds the product's own
     * transparency, and updateSelectedProduct reuses it.
     */
    public int transparencyBias = 15;

    /**
     * Index of the displayed overlay, -1 if none
     */
    protected int displayedOverlay = -1;
    /**
     * Indexes of the displayed severe products
     */
    protected int[] displayedSevere = new int[0];

    /**
     * Display name of the selected product
     */
    protected String selectedProductName;
    /**
     * Set by the parser class
     */
    protected ProductEntryTable displayProductsTable;
    /**
     * Kept for the controller's lifetime: it feeds the constructor's parser, the earthquake filter
     * string resource and the storm vector dialogs.
     */
    private Context context;
    /**
     * Latest deferred selection. selectProduct replaces it on every call made while the style is
     * not ready, and the style callback posts whichever runnable is stored when it fires, so only
     * the newest arguments are applied; it starts as a no-op.
     */
    private Runnable selectProductRunnable = () -> {};
    /**
     * True from registering a style-load callback until that callback runs, so a burst of early
     * calls registers just one callback.
     */
    private boolean isSelectProductInProgress = false;

    public MapboxProductController(Context context) {
        this.context = context;
        displayedOverlay = -1;
        displayedSevere = new int[0];

        // The product table is parsed once here and never replaced, so every index lookup in this
        // class resolves against this snapshot.
        MapProductParser mapProductParser = new MapProductParser();
        displayProductsTable = mapProductParser.getProductConfig(context);
    }

    /**
     * Builds a bundle for the map layers screen to display arrays of features in the Map
     *
     * @return Bundle product info bundle
     */
    public Bundle buildBundleForMapLayersActivity() {
        Bundle bundle = new Bundle();
        MapProductEntry[] overlays;
        MapProductEntry[] severe;
        // The keys used in this bundle must match the ones the map layers screen reads.
        overlays = displayProductsTable.getOverlayOptions();
        bundle.putParcelableArray("overlays", overlays);

        // Stays -1, and the severe array stays empty, until a selection has been applied by
        // _selectProduct.
        bundle.putInt(MapboxController.SELECTED_OVERLAY_PREF_KEY, displayedOverlay);

        severe = displayProductsTable.getSevereOptions();

        bundle.putParcelableArray("severe", severe);
        bundle.putIntArray(MapboxController.SELECTED_SEVERE_ARRAY_PREF_KEY, displayedSevere);
        // The not-switchable indexes come straight from the table and do not depend on the current
        // selection.
        bundle.putIntArray("notSwitchableSevereArray", displayProductsTable.getNotSwitchableSevere());
        return bundle;
    }

    /**
     * Index lookups delegate to the parsed table and use the same index space that _selectProduct
     * passes to displayProductsTable.get.
     */
    public String getProductNameForID(int index) {
        return displayProductsTable.getProductName(index);
    }

    public String getProductCodeForID(int index) {
        return displayProductsTable.getProductCode(index);
    }

    /**
     * Primary names are searched among overlay options and secondary names among severe options;
     * the value for an unknown name is decided by ProductEntryTable.
     */
    public int getPrimaryProductIDForName(String productName) {
        return displayProductsTable.findOverlay(productName);
    }

    public int getSecondaryProductIDForName(String productName) {
        return displayProductsTable.findSevere(productName);
    }

    public int[] getEnabledSevere() {
        return displayProductsTable.getEnabledSevere();
    }

    /**
     * Both helpers return the array that ProductEntryTable computes from selectedSevere and its
     * enabled and not-switchable entries.
     */
    public int[] addEnabledAndNotSwitchableSevere(int[] selectedSevere) {
        return displayProductsTable.addEnabledAndNotSwitchableSevere(selectedSevere);
    }

    public int[] removeNotEnabledAndNotSwitchableSevere(int[] selectedSevere) {
        return displayProductsTable.removeNotEnabledAndNotSwitchableSevere(selectedSevere);
    }

    /**
     * Returns the cached currently selected product
     *
     * @return MapProductEntry currently disaplyed product
     */
    MapProductEntry getDisplayedProduct() {
        // When nothing has been selected this passes -1 to the table, so the result then depends
        // on how ProductEntryTable.get treats that index.
        return displayProductsTable.get(displayedOverlay);
    }

    /**
     * Reapplies the currently displayed products, if an overlay is displayed
     */
    void updateSelectedProduct(final MapboxController weatherMapboxController, final boolean panToCurrent) {
        // Does nothing until a selection has been applied once, because displayedOverlay stays -1
        // until _selectProduct reaches its end; the stored severe indexes and transparencyBias are
        // reused as they are.
        if (displayedOverlay != -1) {
            selectProduct(weatherMapboxController, displayedOverlay, displayedSevere, transparencyBias, resolutionBias, false, panToCurrent);
        }
    }

    /**
     * Selects products on the map, deferring the selection until the map style is fully loaded.
     *
     * @param weatherMapboxController controller to use to execute
     * @param overlay                 id of an overlay to select
     * @param severe                  array of severe ids
     * @param transparency            transparency percentage, or -1 to use the product's default
     * @param resolution              resolution to set
     * @param panToCurrent            if true, will pan to the resetting location
     */
    void selectProduct(final MapboxController weatherMapboxController, final int overlay, final int[] severe, final int transparency, final int resolution, final boolean panToCurrent, final boolean selectAfterReset) {
        final WeatherMapbox map = weatherMapboxController.getMap();
        // getStyle() without a callback can return null before any style is set, which is why the
        // null check sits beside isFullyLoaded.
        final Style s = map.getMap().getStyle();
        if (s == null || !s.isFullyLoaded()) {
            // Deferred path: the arguments are captured in a lambda, and any earlier pending
            // request is dropped in favour of this one.
            selectProductRunnable = () -> _selectProduct(weatherMapboxController, overlay, severe, transparency, resolution, panToCurrent, selectAfterReset);
            if (!isSelectProductInProgress) {
                isSelectProductInProgress = true;
                // Mapbox invokes this callback once the style has loaded; the flag is cleared
                // right after posting, so a call that arrives later registers a fresh callback.
                weatherMapboxController.getMap().getMap()
                        .getStyle(style -> {
                            // The field is read at the moment the callback fires, and the
                            // selection runs on the main looper after a 77 ms delay rather than
                            // inside the callback.
                            new Handler(Looper.getMainLooper()).postDelayed(selectProductRunnable, 77);
                            isSelectProductInProgress = false;
                        });
            }
        } else {
            // Style ready: the selection is applied at once, on the caller's thread.
            _selectProduct(weatherMapboxController, overlay, severe, transparency, resolution, panToCurrent, selectAfterReset);
        }
    }

    /**
     * Applies the primary and secondary products to the map
     *
     * @param weatherMapboxController controller to use to execute
     * @param overlay                 id of an overlay to select
     * @param severe                  array of severe ids
     * @param transparency            transparency percentage, or -1 to use the product's default
     * @param resolution              resolution index
     * @param panToCurrent            if true center the location
     */
    private void _selectProduct(final MapboxController weatherMapboxController, final int overlay, final int[] severe, final int transparency, final int resolution, final boolean panToCurrent, final boolean selectAfterReset) {
        // Returns before touching any layer when the map is unavailable; no state field changes.
        if (!weatherMapboxController.isMapAvailable()) return;
        final WeatherMapbox map = weatherMapboxController.getMap();
        // Runs before the null check below, so an unknown overlay index still clears plain tile
        // layers, including tile-based secondary products, while other layers and the recorded
        // selection stay as they were.
        map.removeLayersByType(TileProductLayer.class);
        final MapProductEntry primaryProduct = displayProductsTable.get(overlay);
        final MapProductEntry[] secondaryProducts;
        // A null severe array counts as no secondary products; each index is looked up on its own,
        // and null entries are skipped later in setOtherProduct.
        if (severe != null) {
            secondaryProducts = new MapProductEntry[severe.length];
            for (int i = 0; i < severe.length; i++) {
                secondaryProducts[i] = displayProductsTable.get(severe[i]);
            }
        } else {
            secondaryProducts = new MapProductEntry[0];
        }

        if (primaryProduct == null) {
            return;
        }

        // This determine which transparency value to use.
        final int localTransparency = transparency == -1 ? primaryProduct.transparency : transparency;

        // Transparency is a percentage turned into opacity: 15 gives 1 - 15/100 = 0.85, 0 gives
        // 1.0 and 100 gives 0. The float divisor keeps the fraction.
        float initialOpacity = 1f - localTransparency / 100f;

        final TileProductLayerOptions tilePrLayerOptions;
        final float timeStep;
        // Stays 0 unless a branch below sets it; it only feeds the nowcast and blended options of
        // the radar product.
        int tilePrefetchLookBack = 0;
        // Options are chosen by product code first (drought monitor, 365-day deficit, anything
        // else), then by future frames, then by past frames.
        if (DROUGHT_MONITOR_PRODUCT_CODE.equals(primaryProduct.code)) {
            final int pastInstanceCount = ONE_WEEK_IN_HOURS;
            if (primaryProduct.deltaSeconds > 0) {
                // deltaSeconds is converted to minutes, e.g. 604800 seconds gives 10080, the same
                // value as the one-week fallback.
                timeStep = (float) primaryProduct.deltaSeconds / 60;
            } else {
                timeStep = ONE_WEEK_IN_MINUTES;
            }

            if (primaryProduct.futureFrames > 0) {
                // With future frames, maxAge is the one-week hour count of 168 and no instance
                // limit is set.
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(pastInstanceCount)
                ;
            } else if (primaryProduct.pastFrames > 0) {
                // With only past frames, maxAge is ALL_HOURS (0) and the frame count caps
                // instances, e.g. pastFrames 4 keeps at most 4.
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(ALL_HOURS)
                        .instancesLimit(primaryProduct.pastFrames)
                ;
            } else {
                // With neither frame count, a fixed cap of seven instances is used.
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(ALL_HOURS)
                        .instancesLimit(7)
                ;
            }
            // Every drought monitor branch ends with a look-back of 168, whatever the frame
            // counts.
            tilePrefetchLookBack = pastInstanceCount;
        } else if (_365_DAY_DEFICIT_PRODUCT_CODE.equals(primaryProduct.code)) {
            // Same one-week look-back as the drought monitor, but here all three branches also
            // pass it as maxAge.
            final int totalLookbackHours = ONE_WEEK_IN_HOURS;
            if (primaryProduct.deltaSeconds > 0) {
                timeStep = (float) primaryProduct.deltaSeconds / 60;
            } else {
                // Fallback step of one day, 1440 minutes; deltaSeconds 86400 would give the same
                // 86400/60.
                timeStep = _24_HOURS_IN_MINUTES;
            }
            if (primaryProduct.futureFrames > 0 ) {
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(totalLookbackHours)
                ;
            }else if(primaryProduct.pastFrames > 0 ){
                // With only past frames the cap is pastFrames, with none it is seven; maxAge stays
                // 168 in every case.
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(totalLookbackHours)
                        .instancesLimit(primaryProduct.pastFrames)
                ;
            }
            else {
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(totalLookbackHours)
                        .instancesLimit(7)
                ;
            }
            tilePrefetchLookBack = totalLookbackHours;
        } else {
            if (primaryProduct.deltaSeconds > 0) {
                timeStep = (float) primaryProduct.deltaSeconds / 60;
            } else {
                // Fallback of 5 minutes; deltaSeconds 300 gives the same 300/60 = 5.
                timeStep = DEFAULT_TIME_STEP; // Default time step
            }

            if (primaryProduct.futureFrames > 0) {
                // For a product with future frames, the future frame count itself becomes both
                // maxAge and look-back, e.g. futureFrames 12 gives 12.
                final int futureFrameCount = primaryProduct.futureFrames; // Future only
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(futureFrameCount)
                ;
                tilePrefetchLookBack = futureFrameCount;
            } else if (primaryProduct.pastFrames > 0) {
                final float minutesPerHour = 60;
                // Past frames times minutes per frame gives minutes of history, which are turned
                // into whole hours. For example, pastFrames 36 at 10 minutes gives 36*10/60 = 6,
                // and pastFrames 6 at 5 minutes gives 0.5, which Math.round takes to 1.
                final int calculatedHours = Math.round(primaryProduct.pastFrames * timeStep / minutesPerHour);
                // Histories that round to 0 are raised to one hour, e.g. pastFrames 3 at 5 minutes
                // (0.25 h), so maxAge here is never 0.
                final int totalLookbackHours = calculatedHours < 1 ? ONE_HOUR : calculatedHours;
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(totalLookbackHours)
                        .instancesLimit(DEFAULT_INSTANCES_LIMIT)
                ;
                tilePrefetchLookBack = totalLookbackHours;
            } else {
                // No frame counts: one hour of history with the default instance limit, and the
                // look-back stays 0.
                final int totalLookbackHours = ONE_HOUR;
                tilePrLayerOptions = new TileProductLayerOptions(
                        primaryProduct.code,
                        primaryProduct.config,
                        timeStep)
                        .opacity(initialOpacity)
                        .zIndex(DEFAULT_Z_INDEX)
                        .maxAge(totalLookbackHours)
                        .instancesLimit(DEFAULT_INSTANCES_LIMIT)
                ;
            }
        }


        // Only the exact, case-sensitive code "north-american-radar" takes the blended path.
        boolean pastFirst = "north-american-radar".equals(tilePrLayerOptions.productCode);
        if (pastFirst) {
            // Both layer types are cleared in either path, so switching between blended and plain
            // products never leaves the other kind on the map.
            map.removeLayersByType(TileProductLayer.class);
            map.removeLayersByType(PastAndFutureTileProductLayer.class);
            String nowcastCode = "north-american-nowcast";
            String projectionCode = "Mask1-Mercator";
            // The nowcast options reuse the radar's time step, opacity and look-back and are
            // capped by the radar entry's pastFrames; the second literal is passed in the config
            // slot.
            TileProductLayerOptions nowcastOptions =
                    new TileProductLayerOptions(nowcastCode, projectionCode, timeStep)
                            .opacity(initialOpacity)
                            .zIndex(DEFAULT_Z_INDEX)
                            .maxAge(tilePrefetchLookBack)
                            .instancesLimit(primaryProduct.pastFrames);

            // The blended options wrap the radar and nowcast options and repeat opacity, z-index,
            // look-back and cap on the outer layer; a radar entry with 0 past frames passes 0 as
            // the cap.
            TileProductLayerOptions blendedOptions = new PastAndFutureTileProductLayerOptions(
                    tilePrLayerOptions,
                    nowcastOptions)
                    .opacity(initialOpacity)
                    .zIndex(DEFAULT_Z_INDEX)
                    .maxAge(tilePrefetchLookBack)
                    .instancesLimit(primaryProduct.pastFrames)
            ;

            map.addLayer(PastAndFutureTileProductLayer.class, blendedOptions);
        } else {
            map.removeLayersByType(TileProductLayer.class);
            map.removeLayersByType(PastAndFutureTileProductLayer.class); // In case of switching away from existing blended layer
            // The primary layer has to be added before setOtherProduct runs, because tile-based
            // secondary products are also TileProductLayers and the removals just above would
            // otherwise wipe them.
            map.addLayer(TileProductLayer.class, tilePrLayerOptions);
        }

        // Secondary Products
        setOtherProduct(map, secondaryProducts, selectAfterReset);

        // Pan to Product
        if (panToCurrent || primaryProduct.panLat != -1000.0 &&
                primaryProduct.panLon != -1000.0) {

            // Pans when panToCurrent is set, or when both pan coordinates differ from -1000.0; &&
            // binds tighter than ||, so panToCurrent alone is enough and then passes the
            // coordinates even if they equal -1000.0.
            weatherMapboxController.panToLocation(
                    false,
                    primaryProduct.panLat,
                    primaryProduct.panLon,
                    primaryProduct.zoomLevel);
        }
        // Recorded only after the layers are in place, so any early return above keeps the
        // previous name and selection.
        selectedProductName = primaryProduct.displayName;

        HashMap<String, Object> params = new HashMap<>();
        params.put("displayName", primaryProduct.displayName);
        // These are the fields that updateSelectedProduct and buildBundleForMapLayersActivity read
        // back; the severe array reference is stored as given, null included.
        displayedOverlay = overlay;
        displayedSevere = severe;
        // Stores the resolved percentage, so a later reapply through transparencyBias never passes
        // -1.
        transparencyBias = localTransparency;
    }

    /**
     * Clears every known secondary layer type first, so the map ends up showing only the layers
     * for the given array, added in its order.
     */
    private void setOtherProduct(final WeatherMapbox weatherMapbox, final MapProductEntry[] secondaryProducts, final boolean selectAfterReset) {
        removeOtherProducts(weatherMapbox);
        if (secondaryProducts == null) return;
        for (int i = 0; i < secondaryProducts.length; i++) {
            final MapProductEntry otherSelectedProduct = secondaryProducts[i];
            if (otherSelectedProduct != null) {
                // A switch on a String throws NullPointerException if the code is null.
                switch (otherSelectedProduct.code) {
                    case MapboxProductController.BARON_STORM_VECTORS:
                        addBaronStormVectors(weatherMapbox);
                        break;
                    case MapboxProductController.NWS_STORM_VECTORS:
                        addNWSStormVectors(weatherMapbox);
                        break;
                    case MapboxProductController.SPAGHETTI_PLOTS:
                        spaghettiPlot(weatherMapbox);
                        break;
                    case MapboxProductController.LIGHTNING_STRIKES:
                        addLayer(weatherMapbox, LightningStrikesLayer.class, new LightningStrikesLayerOptions());
                        break;
                    // Watches and warnings adds two layers; removeOtherProducts clears them under
                    // two separate codes, WATCHES_AND_WARNINGS and POLYGON_ALERTS.
                    case MapboxProductController.WATCHES_AND_WARNINGS:
                        addLayer(weatherMapbox, AlertPolygonsLayer.class, new AlertPolygonsLayerOptions());
                        addLayer(weatherMapbox, WatchesWarningsLayer.class, new WatchesWarningsLayerOptions());
                        break;
                    case MapboxProductController.EARTHQUAKES:
                        // The magnitude filter comes from a string resource: empty falls back to
                        // 3.0, otherwise Float.parseFloat is used and throws NumberFormatException
                        // for non-numeric text.
                        String minMagnitudeStr = context.getString(R.string.EarthquakeFilter);
                        float minMagnitude = minMagnitudeStr.isEmpty() ? 3.0f : Float.parseFloat(minMagnitudeStr);
                        final EarthquakesLayer layer = addLayer(weatherMapbox, EarthquakesLayer.class, new EarthquakesLayerOptions());
                        // The fixed max age of 36, the minimum magnitude and info windows are set
                        // on the returned instance after it has been added.
                        layer.setMaxAge(36);
                        layer.setMinMagnintude(minMagnitude);
                        layer.setUseInfoWindow(true);
                        break;
                    case MapboxProductController.NHC_TRACK:
                        final TropicalCycloneLayer nhc = addLayer(weatherMapbox, TropicalCycloneLayer.class, new TropicalCycloneLayerOptions());
                        nhc.setUseInfoWindow(true);
                        break;
                    case MapboxProductController.BUOYS:
                        final BuoysLayer buoysLayer = addLayer(weatherMapbox, BuoysLayer.class, new BuoysLayerOptions());
                        buoysLayer.setUseInfoWindow(true);
                        break;
                    // Basic sensors add no layer, and removeOtherProduct has no case for them
                    // either.
                    case MapboxProductController.BASIC_SENSORS:
                        break;
                    default:
                        // Any other code, including POLYGON_ALERTS, ADVANCED_SENSORS and
                        // HURRICANE_HUNTER, becomes a non-animated tile layer with time step 1.
                        // removeOtherProducts does not clear these; the TileProductLayer removals
                        // in _selectProduct do.
                        TileProductLayerOptions tilePrLayerOptions =
                                new TileProductLayerOptions(otherSelectedProduct.code, otherSelectedProduct.config, 1)
                                        .animated(false);
                        addLayer(weatherMapbox, TileProductLayer.class, tilePrLayerOptions);
                        break;
                }
            }
        }
    }

    /**
     * Removes the layer types tied to one code; codes without a case, such as BASIC_SENSORS, do
     * nothing.
     */
    private void removeOtherProduct(final WeatherMapbox weatherMapbox, final String code) {
        Preconditions.checkNotNull(code, "product cannot be null");
        switch (code) {
            case BARON_STORM_VECTORS:
                removeLayersByType(weatherMapbox, BaronStormVectorsLayer.class);
                break;
            case LIGHTNING_STRIKES:
                removeLayersByType(weatherMapbox, LightningStrikesLayer.class);
                break;
            case SPAGHETTI_PLOTS:
                removeLayersByType(weatherMapbox, SpaghettiPlotLayer.class);
                break;
            case WATCHES_AND_WARNINGS:
                removeLayersByType(weatherMapbox, WatchesWarningsLayer.class);
                break;
            case NWS_STORM_VECTORS:
                removeLayersByType(weatherMapbox, NWSStormVectorsLayer.class);
                break;
            case NHC_TRACK:
                removeLayersByType(weatherMapbox, TropicalCycloneLayer.class);
                break;
            case POLYGON_ALERTS:
                removeLayersByType(weatherMapbox, AlertPolygonsLayer.class);
                break;
            case EARTHQUAKES:
                removeLayersByType(weatherMapbox, EarthquakesLayer.class);
                break;
            case BUOYS:
                removeLayersByType(weatherMapbox, BuoysLayer.class);
                break;
            default:
                break;
        }
    }

    /**
     * Covers every layer type setOtherProduct adds except plain tile layers, and each call removes
     * a different type.
     */
    private void removeOtherProducts(final WeatherMapbox weatherMapbox) {
        removeOtherProduct(weatherMapbox, MapboxProductController.LIGHTNING_STRIKES);
        removeOtherProduct(weatherMapbox, MapboxProductController.POLYGON_ALERTS);
        removeOtherProduct(weatherMapbox, MapboxProductController.WATCHES_AND_WARNINGS);
        removeOtherProduct(weatherMapbox, MapboxProductController.BARON_STORM_VECTORS);
        removeOtherProduct(weatherMapbox, MapboxProductController.BASIC_SENSORS);
        removeOtherProduct(weatherMapbox, MapboxProductController.NHC_TRACK);
        removeOtherProduct(weatherMapbox, MapboxProductController.SPAGHETTI_PLOTS);
        removeOtherProduct(weatherMapbox, MapboxProductController.NWS_STORM_VECTORS);
        removeOtherProduct(weatherMapbox, MapboxProductController.EARTHQUAKES);
        removeOtherProduct(weatherMapbox, MapboxProductController.BUOYS);
    }

    /**
     * Info windows are enabled on the layer instance just added.
     */
    private void spaghettiPlot(final WeatherMapbox weatherMapbox) {
        final SpaghettiPlotLayer spaghettiPlotLayer = addLayer(weatherMapbox, SpaghettiPlotLayer.class, new SpaghettiPlotLayerOptions());
        spaghettiPlotLayer.setUseInfoWindow(true);
    }

    private void addNWSStormVectors(final WeatherMapbox weatherMapbox) {
        final NWSStormVectorsLayer nwsStormVectorsLayer = addLayer(weatherMapbox, NWSStormVectorsLayer.class, new NWSStormVectorsLayerOptions());
        nwsStormVectorsLayer.setUseInfoWindow(true);
        // Both storm vector layers send info-window clicks to showStandardInfo, which opens a
        // dialog with this controller's context.
        nwsStormVectorsLayer.setOnStormVectorInfowWindowClickListener(this::showStandardInfo);
    }

    private void addBaronStormVectors(final WeatherMapbox weatherMapbox) {
        BaronStormVectorsLayer baronStormVectorsLayer = addLayer(weatherMapbox, BaronStormVectorsLayer.class, new BaronStormVectorsLayerOptions());
        baronStormVectorsLayer.setUseInfoWindow(true);
        baronStormVectorsLayer.setOnStormVectorInfowWindowClickListener(this::showStandardInfo);
    }

    /**
     * Shows the clicked vector in a title-less Dialog using the platform Theme_Light; the held
     * context must be able to host a dialog, such as an Activity.
     */
    private void showStandardInfo(StormVector stormVector) {
        // Build the storm vector details view shown in the dialog
        final StormVectorInfoLayout detailsView = new StormVectorInfoLayout(context);
        detailsView.setStormVector(stormVector);
        detailsView.setTitle(stormVector.getTitle());

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light);
        // requestWindowFeature must come before setContentView, because Android rejects it once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(detailsView);

        dialog.setOnDismissListener(DialogInterface::dismiss);

        dialog.show();
    }

    /**
     * Returns the layer typed as the requested class, so callers can configure it without a cast.
     */
    private <T extends MapboxLayer> T addLayer(final WeatherMapbox weatherMapbox, final Class<T> classObj, final MapboxLayerOptions mapboxLayerOptions) {
        return weatherMapbox.addLayer(classObj, mapboxLayerOptions);
    }

    /**
     * Every case in removeOtherProduct removes through this method.
     */
    private <T extends MapboxLayer> void removeLayersByType(final WeatherMapbox weatherMapbox, final Class<T> classObj) {
        weatherMapbox.removeLayersByType(classObj);
    }
}
