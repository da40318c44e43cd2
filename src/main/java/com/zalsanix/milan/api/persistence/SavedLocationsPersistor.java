/*
 * Stores each saved id as its own preference entry in a private file, so adding an id twice keeps
 * one entry and removing needs only the key. Reads return the values in the order of the map from
 * getAll, not the order they were saved. The batch calls gather all changes in one editor and
 * commit once.
 */
package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Ids of the saved stores, one SharedPreferences entry each (key and value are the location id).
 * The server keeps the same list per device (SavedLocationsListManager syncs them).
 */
public class SavedLocationsPersistor {
	private static final String PREFS_NAME = "milan_saved_locations";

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
	 * Key and value are separate here. getAllIds returns values, so a caller that gives a
	 * different key and value gets the value back but must remove the entry by its key.
	 */
	public static void addId(Context ctx, String key, String value) {
		getPrefs(ctx).edit().putString(key, value).commit();
	}

	public static void addIds(Context ctx, ArrayList<String> ids) {
		SharedPreferences.Editor editor = getPrefs(ctx).edit();
		for (String id : ids) {
			editor.putString(id, id);
		}
		editor.commit();
	}

	public static void removeId(Context ctx, String key) {
		getPrefs(ctx).edit().remove(key).commit();
	}

	public static void removeIds(Context ctx, ArrayList<String> ids) {
		SharedPreferences.Editor editor = getPrefs(ctx).edit();
		for (String id : ids) {
			editor.remove(id);
		}
		editor.commit();
	}

	public static void removeAllIds(Context ctx) {
		getPrefs(ctx).edit().clear().commit();
	}
}
