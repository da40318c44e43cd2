/*
 * Static helpers over one private SharedPreferences file keep the user's fixed address and
 * coordinates, the chosen area with its use flag, and the search radius. Each store writes with
 * commit, so the values are on disk when the call returns. Coordinates are stored as the raw bits
 * of the double in a long, because SharedPreferences has no double type. The three groups are
 * independent, so clearing the fixed location leaves the area and the radius alone.
 */
package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The location the user chose, kept in SharedPreferences: a fixed address with its coordinates
 * (used instead of the device fix), an area with the flag to search by it, and the search radius.
 */
public class LocationSettingsPersistor {
	private static final String PREFS_NAME = "milan_location_settings";
	private static final String KEY_HAS_FIXED_LOCATION = "has_fixed_location";
	private static final String KEY_ADDRESS = "fixed_address";
	private static final String KEY_LATITUDE = "fixed_latitude";
	private static final String KEY_LONGITUDE = "fixed_longitude";
	private static final String KEY_AREA = "area";
	private static final String KEY_USE_AREA = "use_area";
	private static final String KEY_RADIUS = "radius";

	/**
	 * The radius until one is chosen; one of RadiusValues.RADIUS_VALUES.
	 */
	public static final int DEFAULT_RADIUS = 10;

	/**
	 * Looked up on every call rather than cached; the same file name gives every Context of the
	 * app the same preferences.
	 */
	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Fixed location

	public static void storeFixedLocation(Context ctx, String address, double lat, double lng) {
		// The flag, address and both coordinates go out in one commit, so they are written
		// together. doubleToRawLongBits keeps every bit, so restoreLatitude returns exactly the
		// stored double: 40.7128 comes back as 40.7128, not a float approximation.
		getPrefs(ctx).edit()
				.putBoolean(KEY_HAS_FIXED_LOCATION, true)
				.putString(KEY_ADDRESS, address)
				.putLong(KEY_LATITUDE, Double.doubleToRawLongBits(lat))
				.putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(lng))
				.commit();
	}

	public static void clearFixedLocation(Context ctx) {
		getPrefs(ctx).edit()
				.remove(KEY_HAS_FIXED_LOCATION)
				.remove(KEY_ADDRESS)
				.remove(KEY_LATITUDE)
				.remove(KEY_LONGITUDE)
				.commit();
	}

	public static boolean hasFixedLocation(Context ctx) {
		return getPrefs(ctx).getBoolean(KEY_HAS_FIXED_LOCATION, false);
	}

	/**
	 * Never null: "" when no address is stored.
	 */
	public static String restoreAddress(Context ctx) {
		return getPrefs(ctx).getString(KEY_ADDRESS, "");
	}

	public static double restoreLatitude(Context ctx) {
		// With nothing stored, the default is the bits of 0.0, so the result is 0.0. Check
		// hasFixedLocation first to tell that apart from a real 0.0.
		return Double.longBitsToDouble(getPrefs(ctx).getLong(KEY_LATITUDE, Double.doubleToRawLongBits(0)));
	}

	public static double restoreLongitude(Context ctx) {
		return Double.longBitsToDouble(getPrefs(ctx).getLong(KEY_LONGITUDE, Double.doubleToRawLongBits(0)));
	}

	// Area

	public static void storeArea(Context ctx, String area) {
		getPrefs(ctx).edit().putString(KEY_AREA, area).commit();
	}

	/**
	 * "" when no area is stored.
	 */
	public static String restoreArea(Context ctx) {
		return getPrefs(ctx).getString(KEY_AREA, "");
	}

	public static void setUseArea(Context ctx, boolean useArea) {
		getPrefs(ctx).edit().putBoolean(KEY_USE_AREA, useArea).commit();
	}

	public static boolean shouldUseArea(Context ctx) {
		return getPrefs(ctx).getBoolean(KEY_USE_AREA, false);
	}

	// Radius

	public static void storeRadius(Context ctx, int radius) {
		getPrefs(ctx).edit().putInt(KEY_RADIUS, radius).commit();
	}

	/**
	 * The stored radius, or DEFAULT_RADIUS when none was chosen.
	 */
	public static int restoreRadius(Context ctx) {
		return getPrefs(ctx).getInt(KEY_RADIUS, DEFAULT_RADIUS);
	}
}
