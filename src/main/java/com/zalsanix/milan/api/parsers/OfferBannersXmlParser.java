/*
 * Fetches the XML feed, converts it through BaseFeedParser, and maps each offer_banners item to an
 * Offer_Banner with its four fields.
 */
package com.zalsanix.milan.api.parsers;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer_Banner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Banners from the "offer_banners" of the XML feed. store_location_id stays null when the banner
 * is not linked to a store.
 */
public class OfferBannersXmlParser extends BaseFeedParser {

	private static final String DBG_TAG = "Offer Banners XML Parser";

	private static final String OFFER_BANNERS = "offer_banners";
	private static final String ID = "id", IMAGE_URL = "image_url", URL = "url",
			STORE_LOCATION_ID = "store_location_id";

	/**
	 * Held as a field, so each parse() call appends to what earlier calls added.
	 */
	private ArrayList<Offer_Banner> banners = new ArrayList<Offer_Banner>();

	public OfferBannersXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	public ArrayList<Offer_Banner> parse() {
		try {
			// With no offer_banners key this throws, and the outer catch returns the list as it
			// stands.
			JSONArray jBanners = this.getXMLData().getJSONArray(OFFER_BANNERS);
			for (int i = 0; i < jBanners.length(); i++) {
				JSONObject listing = jBanners.getJSONObject(i);
				Offer_Banner banner = new Offer_Banner();
				// The text "null" counts as absent. Each field has its own try, so a missing key
				// only logs and leaves that field unset.
				try { if (!listing.getString(ID).contentEquals("null")) banner.set_id(listing.getString(ID)); }
				catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
				try { if (!listing.getString(IMAGE_URL).contentEquals("null")) banner.set_image_url(listing.getString(IMAGE_URL)); }
				catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
				try { if (!listing.getString(URL).contentEquals("null")) banner.set_url(listing.getString(URL)); }
				catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
				// The location id stays a string here, as the XML conversion gives it.
				try { if (!listing.getString(STORE_LOCATION_ID).contentEquals("null")) banner.set_store_location_id(listing.getString(STORE_LOCATION_ID)); }
				catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
				banners.add(banner);
			}
		} catch (Exception e) {
			// Banners built before the failure are kept and returned.
			Log.e(DBG_TAG, e.getMessage());
		}
		return banners;
	}
}
