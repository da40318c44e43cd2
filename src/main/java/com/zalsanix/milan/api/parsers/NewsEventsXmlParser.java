/*
 * Reuses the JSON news and events parser unchanged and swaps only where its data comes from.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.json.NewsEventsJSONParser;

import org.json.JSONObject;

/**
 * News and events (the "offers" array) from the XML form of the feed, read with the rules of
 * NewsEventsJSONParser.
 */
public class NewsEventsXmlParser extends NewsEventsJSONParser {

	public NewsEventsXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	protected JSONObject getJSONData() throws Exception {
		return this.getXMLData();
	}
}
