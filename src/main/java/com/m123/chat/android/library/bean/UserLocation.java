package com.m123.chat.android.library.bean;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.m123.chat.android.library.application.ChatApplication;

/**
 * The position of the device: latitude and longitude of the last known fix.
 */
public class UserLocation {

    private final double latitude;
    private final double longitude;

    private UserLocation(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The most recent of the last known GPS and network fixes, or null when there is none or the
     * location permission is not granted.
     */
    public static UserLocation getLocation(final LocationManager locationManager) {
        if (locationManager == null) {
            return null;
        }
        if (ContextCompat.checkSelfPermission(ChatApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ChatApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location best = null;
        for (final String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (final SecurityException | IllegalArgumentException e) {
                // provider not allowed or not present
            }
        }
        return best != null ? new UserLocation(best.getLatitude(), best.getLongitude()) : null;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
