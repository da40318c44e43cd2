/*
 * Keeps saved offer ids as individual entries in their own private SharedPreferences file, apart
 * from the saved locations, and commits each change at once. getAllIds returns the stored values
 * in the order of the map from getAll.
 */
package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Ids of the offers saved to the coupon book, one SharedPreferences entry each (key and value are
 * the offer id).
 */
public class SavedOffersPersistor {
	private static final String PREFS_NAME = "milan_saved_offers";

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Never null; empty when nothing is saved.
	 */
	public static ArrayList<String> getAllIds(Context ctx) {
		ArrayList<String> ids = new ArrayList<String>();
		for (Object value : getPrefs(ctx).getAll().values()) {
			ids.add(String.valueOf(value));
		}
		return ids;
	}

	/**
	 * Adding under an existing key overwrites it, so an offer saved twice appears once.
	 */
	public static void addId(Context ctx, String key, String value) {
		getPrefs(ctx).edit().putString(key, value).commit();
	}

	public static void removeId(Context ctx, String key) {
		getPrefs(ctx).edit().remove(key).commit();
	}
}
