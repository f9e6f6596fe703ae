package com.calvabex.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;

/**
 * Keeps the device's last known location for ad targeting. Nothing is read without a location
 * permission.
 */
public class LocationHelper {
    private static Location location = null;

    private static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the fused location provider for its last location, which getLocation then returns.
     */
    @SuppressLint("MissingPermission")
    public void buildGoogleApiClient(Context context) {
        if (!hasPermission(context)) {
            return;
        }
        try {
            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(result -> {
                if (result != null) {
                    location = result;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The location from the fused provider, or null. */
    public static Location getLocation() {
        return location;
    }

    /** The newest last known location of the system's providers, or null. */
    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        if (!hasPermission(context)) {
            return null;
        }
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return best;
    }
}
