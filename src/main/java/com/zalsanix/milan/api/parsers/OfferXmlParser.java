/*
 * Fetches the offers with an OffersXmlParser on the same feed URL and app and keeps only the first
 * one, so any further offers in the answer are dropped.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * One offer (the "offer" of the XML feed). When the feed has none, a blank Offer (id -1).
 */
public class OfferXmlParser extends BaseFeedParser {

	public OfferXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	public Offer parse() {
		ArrayList<Offer> offers = new OffersXmlParser(feedUrl, app).parse();
		return offers.size() > 0 ? offers.get(0) : new Offer();
	}
}
