// Stand-in for Google Maps' LatLng: a latitude and a longitude in degrees.
package com.google.android.gms.maps.model;

/**
 * Keeps both values exactly as given, unlike the library, which clamps latitude and wraps
 * longitude.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLng)) {
            return false;
        }
        LatLng position = (LatLng) other;
        return Double.compare(latitude, position.latitude) == 0 && Double.compare(longitude, position.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
