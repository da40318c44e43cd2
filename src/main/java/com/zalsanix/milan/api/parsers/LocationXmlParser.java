/*
 * Delegates to LocationsXmlParser on the same URL and keeps only the first location.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

/**
 * One store location (the "location" of the XML feed), or null when the feed has none, as the JSON
 * form leaves it.
 */
public class LocationXmlParser extends BaseFeedParser {

	public LocationXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	public Loc parse() {
		// -99 is the same no-category marker LocationsXmlParser checks for, so uncategorised
		// locations keep it.
		return parse(-99);
	}

	public Loc parse(int categoryId) {
		// Example: a feed with three locations returns only the first; a feed with none returns
		// null.
		ArrayList<Loc> locations = new LocationsXmlParser(feedUrl, app).parse(categoryId);
		return locations.size() > 0 ? locations.get(0) : null;
	}
}
