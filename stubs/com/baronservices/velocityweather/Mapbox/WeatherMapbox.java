// Stand-in for Baron's velocityweather SDK (not served): the weather map around a Mapbox map. It keeps the weather layers
// (drawing none), the camera and the base map type, and runs a timed animation clock. Mapbox's renderer (native
// code) cannot run here, so its MapboxMap is only a holder of a loaded, empty style: nothing calls into it.
package com.baronservices.velocityweather.Mapbox;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeatherMapbox {
    /** Base map styles by map type. */
    private static final String[] MAP_STYLES = {Style.MAPBOX_STREETS, Style.SATELLITE_STREETS, Style.LIGHT, Style.DARK, Style.OUTDOORS};
    /** Animation frames run from progress 0 to this value. */
    private static final int MAX_PROGRESS = 100;
    /** Hours of the past the animation covers. */
    private static final int ANIMATION_HOURS = 1;

    /** Listener of the map's animation. */
    public interface AnimationListener {
        void onAnimationStart(WeatherMapbox map);

        void onAnimationStop(WeatherMapbox map);

        void onAnimationProgressChanged(WeatherMapbox map, ZonedDateTime animationDate, int progress);

        void onAnimationLoadingStart(WeatherMapbox map);

        void onAnimationLoadingFinish(WeatherMapbox map);

        void onAnimationLoadingProgressChanged(WeatherMapbox map, int current, int total);
    }

    private final MapboxMap map;
    private final List<MapboxLayer> layers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnimationListener animationListener;
    private int mapType = defaultMapStyle();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(1).build();
    private int animationStep = 150;
    private int progress;
    private ZonedDateTime startDate;
    private ZonedDateTime endDate;
    private ZonedDateTime nowDate;

    private final Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            progress = progress >= MAX_PROGRESS ? 0 : progress + 1;
            notifyProgress();
            handler.postDelayed(this, animationStep);
        }
    };

    public WeatherMapbox() {
        this.map = loadedMap();
    }

    /** A MapboxMap without a renderer whose (empty) style is fully loaded. */
    private static MapboxMap loadedMap() {
        try {
            Constructor<?> constructor = MapboxMap.class.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            MapboxMap map = (MapboxMap) constructor.newInstance(new Object[constructor.getParameterCount()]);
            Method build = Style.Builder.class.getDeclaredMethod("build", Class.forName("com.mapbox.mapboxsdk.maps.NativeMap"));
            build.setAccessible(true);
            Style style = (Style) build.invoke(new Style.Builder(), (Object) null);
            Method loaded = Style.class.getDeclaredMethod("onDidFinishLoadingStyle");
            loaded.setAccessible(true);
            loaded.invoke(style);
            Field field = MapboxMap.class.getDeclaredField("style");
            field.setAccessible(true);
            field.set(map, style);
            return map;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mapbox's classes changed", e);
        }
    }

    public static int defaultMapStyle() {
        return 0;
    }

    public MapboxMap getMap() {
        return map;
    }

    public int getMapType() {
        return mapType;
    }

    /** Switches the base map style; an unknown type falls back to the default style. */
    public void setMapType(int mapType) {
        this.mapType = mapType >= 0 && mapType < MAP_STYLES.length ? mapType : defaultMapStyle();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(LatLng target, float zoom) {
        camera = new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    /** Moves the camera at once (there is no drawing to animate). */
    public void animateCamera(LatLng target, float zoom) {
        moveCamera(target, zoom);
    }

    /** Nothing is drawn, so padding has no effect. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    /** There are no gestures without a drawn map. */
    public void setScrollGesturesEnabled(boolean enabled) {
    }

    /** Adds a layer of the given class, built with its no-argument constructor. */
    public <T extends MapboxLayer> T addLayer(Class<T> layerClass, MapboxLayerOptions options) {
        T layer;
        try {
            layer = layerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + layerClass.getName(), e);
        }
        layer.options = options;
        layers.add(layer);
        return layer;
    }

    public <T extends MapboxLayer> List<T> getLayersByType(Class<T> layerClass) {
        List<T> result = new ArrayList<>();
        for (MapboxLayer layer : layers) {
            if (layerClass.isInstance(layer)) result.add(layerClass.cast(layer));
        }
        return result;
    }

    public void removeLayersByType(Class<? extends MapboxLayer> layerClass) {
        Iterator<MapboxLayer> iterator = layers.iterator();
        while (iterator.hasNext()) {
            if (layerClass.isInstance(iterator.next())) iterator.remove();
        }
    }

    public void setAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

    /** Milliseconds between two animation frames. */
    public void setAnimationStep(int step) {
        this.animationStep = step;
    }

    /** Sets the animated time span: the last hour up to now. */
    public void prepareAnimation() {
        if (animationListener != null) animationListener.onAnimationLoadingStart(this);
        nowDate = ZonedDateTime.now();
        endDate = nowDate;
        startDate = nowDate.minusHours(ANIMATION_HOURS);
        progress = 0;
        if (animationListener != null) animationListener.onAnimationLoadingFinish(this);
    }

    public void startAnimation() {
        if (startDate == null) prepareAnimation();
        handler.removeCallbacks(animationTick);
        if (animationListener != null) animationListener.onAnimationStart(this);
        handler.postDelayed(animationTick, animationStep);
    }

    public void stopAnimation() {
        handler.removeCallbacks(animationTick);
        progress = 0;
        if (animationListener != null) animationListener.onAnimationStop(this);
    }

    public void pauseAnimation() {
        handler.removeCallbacks(animationTick);
    }

    public void setAnimationProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        notifyProgress();
    }

    /** Stops the animation and drops every layer. */
    public void invalidate() {
        handler.removeCallbacks(animationTick);
        layers.clear();
    }

    public ZonedDateTime getStartDate() {
        return startDate;
    }

    public ZonedDateTime getEndDate() {
        return endDate;
    }

    public ZonedDateTime getNowDate() {
        return nowDate;
    }

    private void notifyProgress() {
        if (animationListener == null || startDate == null) return;
        long spanSeconds = endDate.toEpochSecond() - startDate.toEpochSecond();
        ZonedDateTime date = startDate.plusSeconds(spanSeconds * progress / MAX_PROGRESS);
        animationListener.onAnimationProgressChanged(this, date, progress);
    }
}
