package com.m123.chat.android.library.utils;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.m123.chat.android.library.application.ChatApplication;

/**
 * Facts about the device, read through the application context.
 */
public class MobileUtils {

	/**
	 * @return the Android id of the device, or "" when it has none
	 */
	public static String getMobileIdentifier() {
		String androidId = Settings.Secure.getString(ChatApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Null becomes "", so callers never get null.
		return androidId != null ? androidId : "";
	}

	/**
	 * @return the screen size in pixels, as "width x height"
	 */
	public static String getScreenSizeInPx() {
		DisplayMetrics displayMetrics = getDisplayMetrics();
		// Example: "1080x2340". The values are those of the application resources' display
		// metrics.
		return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
	}

	/**
	 * @return the density bucket of the screen: ldpi, mdpi, hdpi, xhdpi, xxhdpi or xxxhdpi
	 */
	public static String getScreenDensityName() {
		int densityDpi = getDisplayMetrics().densityDpi;
		// Each bound is inclusive and a density between two buckets goes to the higher one.
		// Example: 200 dpi is above 160 and at most 240, so it gives "hdpi". Anything above 480
		// gives "xxxhdpi".
		if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
			return "ldpi";
		} else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return "mdpi";
		} else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
			return "hdpi";
		} else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
			return "xhdpi";
		} else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
			return "xxhdpi";
		}
		return "xxxhdpi";
	}

	/**
	 * @return the logical density of the screen (pixels per dp)
	 */
	public static float getScreenDensity() {
		// densityDpi / 160. Example: 2.0 on a 320 dpi screen.
		return getDisplayMetrics().density;
	}

	/**
	 * @return the Android release and its API level, such as "14 (API 34)"
	 */
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	/**
	 * @return the maker and the model of the device
	 */
	public static String getModelInformations() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * @return the class of the active network: WIFI, 2G, 3G, 4G, 5G, or "unknown" (also when there
	 * is none)
	 */
	public static String getNetworkClass() {
		ConnectivityManager connectivityManager = (ConnectivityManager) ChatApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network.
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		if (networkInfo == null || !networkInfo.isConnected()) {
			return "unknown";
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Other types, such as Ethernet or Bluetooth, are "unknown".
		if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "unknown";
		}
		// The subtype constants are compile-time ints, so the newer ones such as NR need no API
		// check here. IWLAN is counted as 4G.
		switch (networkInfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			default:
				return "unknown";
		}
	}

	/**
	 * @return whether the ringer is set to silent (vibrate only does not count)
	 */
	public static boolean isRingerModeSilent() {
		AudioManager audioManager = (AudioManager) ChatApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		// A missing audio service counts as not silent.
		return audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
	}

	private static DisplayMetrics getDisplayMetrics() {
		return ChatApplication.getInstance().getResources().getDisplayMetrics();
	}
}
