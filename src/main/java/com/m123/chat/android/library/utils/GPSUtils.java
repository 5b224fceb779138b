package com.m123.chat.android.library.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.m123.chat.android.library.application.ChatApplication;

import java.util.List;

/**
 * Static helpers around the last known location and the distance between two points.
 */
public class GPSUtils {

	/**
	 * @return the most recent last known location of the enabled providers, or null when the
	 * location permission is not granted or no provider knows one
	 */
	public static Location getBestLocation() {
		LocationManager locationManager = (LocationManager) ChatApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are asked. A missing location service gives null, like a missing
		// fix.
		return locationManager == null ? null : getBestLocation(locationManager, locationManager.getProviders(true));
	}

	/**
	 * @return the most recent last known location of the given providers, or null when the
	 * location permission is not granted or none of them knows one
	 */
	public static Location getBestLocation(LocationManager locationManager, List<String> providers) {
		Context context = ChatApplication.getContext();
		// Either permission is enough. Null comes back only when neither is granted.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		Location bestLocation = null;
		for (String provider : providers) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				// The newest fix wins by its time, whatever its accuracy. On equal times the
				// provider listed first is kept.
				if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime())) {
					bestLocation = location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// A provider that needs the fine permission when only the coarse one is granted,
				// or one the device does not have.
			}
		}
		return bestLocation;
	}

	/**
	 * @return the distance in metres between two points given as decimal degree texts
	 */
	public static float getDistance(String latitude1, String longitude1, String latitude2, String longitude2) {
		// distanceBetween writes the distance into results[0], so the array needs at least one
		// slot. A text that is not a number throws NumberFormatException.
		float[] results = new float[1];
		Location.distanceBetween(Double.parseDouble(latitude1), Double.parseDouble(longitude1),
				Double.parseDouble(latitude2), Double.parseDouble(longitude2), results);
		return results[0];
	}
}
