/*
 * Reuses the JSON locations parser on converted XML and adds an overload that fills in a default
 * category.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Store locations (with their offers) from the XML form of the feed, read with the rules of
 * LocationsJSONParser.
 */
public class LocationsXmlParser extends LocationsJSONParser {

	public LocationsXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	protected JSONObject getJSONData() throws Exception {
		return this.getXMLData();
	}

	/**
	 * Locations whose feed entry names no category get categoryId.
	 */
	public ArrayList<Loc> parse(int categoryId) {
		// Example: parse(7) turns a location with category -99 into 7, while one with category 3
		// stays 3.
		ArrayList<Loc> locations = this.parse();
		for (Loc loc : locations) {
			if (loc.getCategoryId() == -99) loc.setCategoryId(categoryId);
		}
		return locations;
	}
}
