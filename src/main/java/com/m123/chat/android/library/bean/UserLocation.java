package com.m123.chat.android.library.bean;

import android.location.Location;
import android.location.LocationManager;

import com.m123.chat.android.library.utils.GPSUtils;

import java.util.Arrays;

/**
 * The position of the device: latitude and longitude of the last known fix.
 */
public class UserLocation {

    private final double latitude;
    private final double longitude;

    /**
     * Private: instances come only from getLocation, and only when a fix exists.
     */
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
        // Both providers are handed over; which fix wins is decided in GPSUtils.getBestLocation.
        final Location best = GPSUtils.getBestLocation(locationManager,
                Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER));
        // Only latitude and longitude are kept from the fix.
        return best != null ? new UserLocation(best.getLatitude(), best.getLongitude()) : null;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
