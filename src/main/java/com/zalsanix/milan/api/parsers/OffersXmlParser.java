/*
 * Reuses the offer parsing of OffersJSONParser and only swaps its data source: getJSONData is
 * overridden to return the result of getXMLData, so the inherited parse walks the XML feed.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;

import org.json.JSONObject;

/**
 * Offers (an "offers" array or a single "offer") from the XML form of the feed, read with the
 * rules of OffersJSONParser.
 */
public class OffersXmlParser extends OffersJSONParser {

	public OffersXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	protected JSONObject getJSONData() throws Exception {
		return this.getXMLData();
	}
}
