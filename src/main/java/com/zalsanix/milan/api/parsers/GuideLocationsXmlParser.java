/*
 * Reuses the JSON guide parser unchanged and swaps only where its data comes from.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.json.GuideJSONParser;

import org.json.JSONObject;

/**
 * Guide locations from the XML form of the feed, read with the rules of GuideJSONParser.
 */
public class GuideLocationsXmlParser extends GuideJSONParser {

	public GuideLocationsXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	protected JSONObject getJSONData() throws Exception {
		return this.getXMLData();
	}
}
