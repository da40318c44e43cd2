/*
 * Reflection lookup of generated resource constants, with 0 as the answer whenever the lookup
 * fails.
 */
package com.zalsanix.milan.api.utils;

import android.util.Log;

/**
 * Looks up resource ids by name on a generated R class (e.g. the app's R$string), so the library
 * can read the settings of whichever app hosts it.
 */
public class ResourceUtils {
	private static final String MY_DEBUG_TAG = "Resource Utils";

	/**
	 * Returns the value of the static int field called name on rClass, or 0 when rClass is null or
	 * has no such field.
	 */
	public static int getResourceByName(Class<?> rClass, String name) {
		if (rClass == null) {
			return 0;
		}
		try {
			// getInt(null) reads a static field. A missing field or a non-int field throws and
			// falls through to 0, and 0 is never a valid resource id, so callers can test for it.
			return rClass.getField(name).getInt(null);
		} catch (Exception e) {
			Log.e(MY_DEBUG_TAG, "No resource " + name + " in " + rClass.getName() + ": " + e.toString());
		}
		return 0;
	}
}
