/*
 * Keeps one process-wide instance that holds both the device fix and an optional user-set fixed
 * location, and answers which one searches should use. Fix callbacks arrive on the main looper and
 * update latestLocation, which other threads read through volatile fields. The reload flags are
 * guarded by the instance lock. Once the app has enabled the listeners, the first fix, and the
 * first fix after a forced-update request, trigger MilanApp.reloadData.
 */
package com.zalsanix.milan.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;

/**
 * Where the app searches from. A fixed location (an address the user set) wins over the device;
 * otherwise the latest GPS or network fix is used, or the last known one. Fixes come from the
 * LocationManager through this listener on the main looper. After enableLocationListeners the
 * first fix, and any fix while a forced update is pending, reload the app's data.
 */
public class LocationLoader implements LocationListener {
	private static final String MY_DEBUG_TAG = "Location Loader";
	private static final String FIXED_PROVIDER = "fixed";
	/**
	 * Created by getInstance and cleared by destroyInstance; access to it is synchronised on the
	 * class.
	 */
	private static LocationLoader instance = null;

	private MilanApp milanApp;
	private LocationManager locationManager;

	/**
	 * These are volatile because fixes are written on the main thread, while getters and setters
	 * can run on any thread.
	 */
	private volatile Location latestLocation = null;
	private volatile String fixedLocation = null;
	/**
	 * The coordinates count only while fixedLocation is non-null; until set they stay 0,0.
	 */
	private volatile double fixedLat = 0;
	private volatile double fixedLng = 0;

	/**
	 * These flags are read and written only under the instance lock.
	 */
	private boolean gpsListening = false;
	private boolean networkListening = false;
	private boolean listenersEnabled = false;
	private boolean hasReceivedFirstFix = false;
	private boolean shouldForceUpdate = false;

	/**
	 * The app is used only on the first call; later calls return the existing instance and ignore
	 * it.
	 */
	public static synchronized LocationLoader getInstance(MilanApp app) {
		if (instance == null) {
			instance = new LocationLoader(app);
		}
		return instance;
	}

	/**
	 * Stops the location updates and drops the instance.
	 */
	public static synchronized void destroyInstance() {
		// Removing updates first stops the LocationManager from holding and calling back the
		// dropped instance.
		if (instance != null) {
			instance.enableLocationManager(false);
			instance.listenersEnabled = false;
			instance.latestLocation = null;
			instance.fixedLocation = null;
		}
		instance = null;
	}

	private LocationLoader(MilanApp app) {
		milanApp = app;
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The location to search from: the fixed location if one is set, else the device location.
	 * Null until there is either.
	 */
	public Location getCurrentLocation() {
		if (fixedLocation != null) {
			// A new Location is built on each call with the fixed provider name, carrying no time
			// or accuracy.
			Location fixed = new Location(FIXED_PROVIDER);
			fixed.setLatitude(fixedLat);
			fixed.setLongitude(fixedLng);
			return fixed;
		}
		return getRealLocation();
	}

	/**
	 * The device location: the latest fix received, else the last known GPS or network fix, else
	 * null.
	 */
	public Location getRealLocation() {
		// The volatile field is read once, so the null check and the return see the same fix.
		Location loc = latestLocation;
		if (loc == null) {
			// GPS is preferred over network when falling back to last known fixes.
			loc = getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (loc == null) {
			loc = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return loc;
	}

	private Location getLastKnownLocation(String provider) {
		// Failures such as a SecurityException when location permission is missing are logged and
		// turned into null.
		try {
			return locationManager.getLastKnownLocation(provider);
		} catch (Exception e) {
			Log.e(MY_DEBUG_TAG, "Last known location of " + provider + ": " + e.toString());
		}
		return null;
	}

	/**
	 * The search radius, as persisted by the radius screen (miles or km after the locale).
	 */
	public int getRadius() {
		// Read from persistence on each call, so a newly saved radius applies at once.
		return LocationSettingsPersistor.restoreRadius(milanApp);
	}

	/**
	 * Registers (true) or removes (false) this listener for GPS and network updates.
	 */
	public synchronized void enableLocationManager(boolean enable) {
		if (enable) {
			// Each provider is requested on its own, so if one fails the other still listens; the
			// flags record which ones succeeded.
			gpsListening = requestUpdates(LocationManager.GPS_PROVIDER);
			networkListening = requestUpdates(LocationManager.NETWORK_PROVIDER);
		} else {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
				Log.e(MY_DEBUG_TAG, "Remove updates: " + e.toString());
			}
			gpsListening = false;
			networkListening = false;
		}
	}

	private boolean requestUpdates(String provider) {
		try {
			// A minimum time and distance of 0 deliver every fix the provider produces. The main
			// looper runs the callbacks on the UI thread.
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			return true;
		} catch (Exception e) {
			Log.e(MY_DEBUG_TAG, "No updates from " + provider + ": " + e.toString());
		}
		return false;
	}

	public synchronized boolean isGPSListening() {
		return gpsListening;
	}

	public synchronized boolean isNetworkListening() {
		return networkListening;
	}

	/**
	 * From now on the first fix, and a fix after setShouldForceUpdate(true), call
	 * MilanApp.reloadData().
	 */
	public synchronized void enableLocationListeners() {
		// Enabling does not reload by itself; the reload waits for the next fix.
		listenersEnabled = true;
	}

	public synchronized void setShouldForceUpdate(boolean shouldForceUpdate) {
		this.shouldForceUpdate = shouldForceUpdate;
	}

	/**
	 * The address of the fixed location; null turns the fixed location off.
	 */
	public void setFixedLocation(String address) {
		// getCurrentLocation uses the lat and lng as soon as this is non-null, so setFixedLat and
		// setFixedLng should come before it.
		fixedLocation = address;
	}

	public void setFixedLat(double lat) {
		fixedLat = lat;
	}

	public void setFixedLng(double lng) {
		fixedLng = lng;
	}

	/**
	 * The fixed address, or null when the device location is used.
	 */
	public String getFixedLocation() {
		return fixedLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The fix is stored even while listeners are disabled, so getRealLocation stays current.
		latestLocation = location;
		boolean reload = false;
		synchronized (this) {
			// Example: after enabling, fix one reloads and fix two does not. After
			// setShouldForceUpdate(true), the next fix reloads and clears the flag. Fixes before
			// enabling never set hasReceivedFirstFix.
			if (listenersEnabled && (!hasReceivedFirstFix || shouldForceUpdate)) {
				hasReceivedFirstFix = true;
				shouldForceUpdate = false;
				reload = true;
			}
		}
		// reloadData is called outside the lock, so it never runs while the instance is locked.
		if (reload) {
			Log.d(MY_DEBUG_TAG, "Reloading data for " + location.getLatitude() + "," + location.getLongitude());
			milanApp.reloadData();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(MY_DEBUG_TAG, "Provider disabled: " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(MY_DEBUG_TAG, "Provider enabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
