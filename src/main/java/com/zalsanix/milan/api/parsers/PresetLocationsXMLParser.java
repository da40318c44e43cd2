/*
 * Walks the "states" array, then each state's "areas" and their "cities", into nested
 * LinkedHashMaps, so iteration follows feed order. A state without areas maps to an empty map, and
 * an area without cities maps to an empty list.
 */
package com.zalsanix.milan.api.parsers;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Preset locations: state name -> (area name -> city names), in the order of the feed.
 */
public class PresetLocationsXMLParser extends BaseFeedParser {

	private static final String DBG_TAG = "Preset Locations XML Parser";

	private static final String STATES = "states", AREAS = "areas", CITIES = "cities",
			NAME = "name";

	/**
	 * Filled by parse and returned as is. A second parse call adds to the same map, and a repeated
	 * state name replaces the earlier areas but keeps its first position.
	 */
	private Map<String, Map<String, ArrayList<String>>> states = new LinkedHashMap<String, Map<String, ArrayList<String>>>();

	public PresetLocationsXMLParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	public Map parse() {
		try {
			JSONArray jStates = this.getXMLData().getJSONArray(STATES);
			for (int i = 0; i < jStates.length(); i++) {
				JSONObject jState = jStates.getJSONObject(i);
				Map<String, ArrayList<String>> areas = new LinkedHashMap<String, ArrayList<String>>();
				JSONArray jAreas = jState.optJSONArray(AREAS);
				for (int j = 0; jAreas != null && j < jAreas.length(); j++) {
					JSONObject jArea = jAreas.getJSONObject(j);
					ArrayList<String> cities = new ArrayList<String>();
					JSONArray jCities = jArea.optJSONArray(CITIES);
					for (int k = 0; jCities != null && k < jCities.length(); k++) {
						cities.add(jCities.getString(k));
					}
					areas.put(jArea.getString(NAME), cities);
				}
				states.put(jState.getString(NAME), areas);
			}
		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage());
		}
		return states;
	}
}
