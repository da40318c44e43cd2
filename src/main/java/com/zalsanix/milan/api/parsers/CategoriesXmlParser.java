/*
 * Reuses the JSON category parser unchanged and swaps only where its data comes from.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.json.CategoriesJSONParser;

import org.json.JSONObject;

/**
 * Category tree from the XML form of the feed, read with the rules of CategoriesJSONParser.
 */
public class CategoriesXmlParser extends CategoriesJSONParser {

	public CategoriesXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	protected JSONObject getJSONData() throws Exception {
		return this.getXMLData();
	}
}
