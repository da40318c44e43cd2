/*
 * Reads the "pagination" object directly under the given JSON object and returns its
 * total_entries, total_pages, current_page and per_page integers in a Hashtable keyed by those
 * same names. Each key is read separately, so a missing or non-integer value is simply left out of
 * the table. A missing pagination object yields an empty table, so callers must handle absent
 * keys.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import java.util.Hashtable;

import org.json.JSONObject;

public class MilanPageMetaJSONParser  {


	private static final String DBG_TAG = "Pagination JSON Parser";
	
	public static final String
		META = "meta",
		META_PAGINATION = "pagination",
		PGN_TOTAL_ENTRIES = "total_entries",
		PGN_TOTAL_PAGES = "total_pages",
		PGN_CURRENT_PAGE = "current_page",
		PGN_PER_PAGE = "per_page"
		;
	
	@SuppressWarnings("unchecked")
	public static Hashtable<String, Integer> parseMeta(JSONObject jdata)
	{
		Hashtable<String, Integer> meta = new Hashtable<String, Integer>();
		try {
			// Getting pagination object
			JSONObject jpagination = jdata.getJSONObject(META_PAGINATION);
			try {
				meta.put(PGN_TOTAL_ENTRIES, jpagination.getInt(PGN_TOTAL_ENTRIES));
			} catch (Exception e) {	Log.e(DBG_TAG, e.getMessage()); }
			try {
				meta.put(PGN_TOTAL_PAGES, jpagination.getInt(PGN_TOTAL_PAGES));
			} catch (Exception e) {	Log.e(DBG_TAG, e.getMessage()); }
			try {
				meta.put(PGN_CURRENT_PAGE, jpagination.getInt(PGN_CURRENT_PAGE));
			} catch (Exception e) {	Log.e(DBG_TAG, e.getMessage()); }
			try {
				meta.put(PGN_PER_PAGE, jpagination.getInt(PGN_PER_PAGE));
			} catch (Exception e) {	Log.e(DBG_TAG, e.getMessage()); }

		} catch (Exception e) { Log.e(DBG_TAG, e.getMessage()); }
		return meta;
	}

}
