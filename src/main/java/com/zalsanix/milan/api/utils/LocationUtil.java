/*
 * Straight-line distance helpers; the current location is read from the LocationLoader singleton
 * on every call.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

/**
 * Distances from the current location (the fixed one if set, else the device fix) to a point.
 * Both return 0 when there is no location yet.
 */
public class LocationUtil {
	/**
	 * International mile. For example, 3218.688 m from distanceBetween gives 2.0 miles, and the
	 * same distance is 3.218688 km.
	 */
	private static final float METERS_PER_MILE = 1609.344f;
	private static final float METERS_PER_KILOMETER = 1000f;

	public static float getDistanceInMilesToPoint(double lat, double lng, MilanApp app) {
		return getDistanceInMetersToPoint(lat, lng, app) / METERS_PER_MILE;
	}

	public static float getDistanceInKilometersToPoint(double lat, double lng, MilanApp app) {
		return getDistanceInMetersToPoint(lat, lng, app) / METERS_PER_KILOMETER;
	}

	private static float getDistanceInMetersToPoint(double lat, double lng, MilanApp app) {
		Location loc = LocationLoader.getInstance(app).getCurrentLocation();
		if (loc == null) {
			return 0;
		}
		float[] results = new float[1];
		// distanceBetween writes the ellipsoidal distance in meters to results[0]. The bearings it
		// can also report need a longer array, so they are not computed here.
		Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), lat, lng, results);
		return results[0];
	}
}
