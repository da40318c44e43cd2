/*
 * Fetches the XML feed, converts it through BaseFeedParser, and maps each offer_slides item to a
 * CampaignPicture.
 */
package com.zalsanix.milan.api.parsers;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.CampaignPicture;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Featured pictures from the "offer_slides" of the XML feed.
 */
public class CampaignPicturesXmlParser extends BaseFeedParser {

	private static final String DBG_TAG = "Campaign Pictures XML Parser";

	private static final String OFFER_SLIDES = "offer_slides";
	private static final String PHOTO_URL = "photo_url";
	private static final String URL = "url";

	/**
	 * Held as a field, so each parse() call appends to what earlier calls added.
	 */
	private ArrayList<CampaignPicture> pictures = new ArrayList<CampaignPicture>();

	public CampaignPicturesXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	public ArrayList<CampaignPicture> parse() {
		try {
			// With no offer_slides key this throws, and the outer catch returns the list as it
			// stands.
			JSONArray jSlides = this.getXMLData().getJSONArray(OFFER_SLIDES);
			for (int i = 0; i < jSlides.length(); i++) {
				JSONObject listing = jSlides.getJSONObject(i);
				CampaignPicture picture = new CampaignPicture();
				// The text "null" counts as absent. Each field has its own try, so a missing key
				// only logs and leaves that field unset.
				try { if (!listing.getString(PHOTO_URL).contentEquals("null")) picture.setPhoto_url(listing.getString(PHOTO_URL)); }
				catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
				try { if (!listing.getString(URL).contentEquals("null")) picture.setUrl(listing.getString(URL)); }
				catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
				pictures.add(picture);
			}
		} catch (Exception e) {
			// Pictures built before the failure are kept and returned.
			Log.e(DBG_TAG, e.getMessage());
		}
		return pictures;
	}
}
