/*
 * Per-install identity and screen measurement. The id lives in a private preferences file, so it
 * survives restarts. Clearing the app data removes it, and a new random UUID is made on the next
 * call.
 */
package com.zalsanix.milan.api.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Device facts: the id the server knows this install by, and the physical screen size.
 */
public class DeviceUtil {
	private static final String PREFS_NAME = "milan_device";
	private static final String KEY_UUID = "device_uuid";

	/**
	 * One id per install, made on first use and kept in SharedPreferences. Sent as uid, udid and
	 * device_token, also from background threads, so creation is synchronized.
	 */
	public static synchronized String getUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before it is first returned. With
			// the class-level lock, threads calling at the same time on first use all get the same
			// id.
			prefs.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}

	/**
	 * The screen diagonal in inches, from the display size in pixels and its physical dpi.
	 */
	public static double getScreenInches(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each axis is converted to inches with its own dpi and the two are combined by
		// Pythagoras. For example, 720 by 1280 px at 320 dpi gives 2.25 in and 4.0 in, and a
		// diagonal of sqrt(5.0625 + 16), about 4.59 in.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		return Math.sqrt(x + y);
	}
}
