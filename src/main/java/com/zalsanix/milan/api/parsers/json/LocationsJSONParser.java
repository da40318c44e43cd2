/*
 * Turns a JSON feed into a list of Loc objects, accepting either an array under "locations" or
 * "location_stores", or a single object under "location". parse() fetches the feed once through
 * the base class, keeps the root object in jObj, and hands each listing to parseLocation.
 * parseLocation fills each field independently, so a missing or bad key only skips that field, and
 * it attaches offers parsed by OffersJSONParser. hasMorePages() reads pagination from the jObj
 * kept by the last parse(), so it returns false until parse() has run.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsJSONParser extends BaseFeedParser {

	private static final String DBG_TAG = "Locations JSON Parser";

	private static final String CAT_ID = "id";

	/**
	 * Root keys, checked in this order: the two array keys first, then the single-object key.
	 */
	private static final String 
		LOCATIONS = "locations",
		LOCATION = "location",
		LOCATION_STORES = "location_stores";
	private static final String
		ID = "id", NAME = "name", DESCRIPTION = "description",
		FORMATTED_PHONE_NUMBER = "formatted_phone_number",
		ICON_URL = "icon_url", PHOTO_URL = "photo_url",
		VIDEO_URL = "video_url", LAT = "lat", LNG = "lng",
		CLICK_PRICE = "click_price", URL = "url",
		ADDRESS1 = "address1", ADDRESS2 = "address2",
		CITY = "city", STATE = "state", ZIP = "zip",
		COUNTRY = "country", GROUP = "group",
		HOURS_OF_OPERATION = "hours_of_operation",
		PAYMENT_TYPES = "payment_types", UPDATED_AT = "updated_at",
		DISTANCE = "distance", CATEGORY_LIST = "category_list",
		IMAGES = "imgs", CATEGORIES = "categories",
		OFFERS = "offers", OFFER_COUPONS = "offer_coupons",
		VIDEO = "video"
		;

	/**
	 * Filled by parse() and returned as is; it is never cleared, so a second parse() on the same
	 * instance appends to the results of the first.
	 */
	private ArrayList<Loc> locations = new ArrayList<Loc>();;
	/**
	 * Root of the last fetched feed; hasMorePages() depends on parse() having set it.
	 */
	private JSONObject jObj = null;

	public LocationsJSONParser(String feedUrl, MilanApp milanApp) {
		super(feedUrl, milanApp);
	}

	@Override
	public ArrayList<Loc> parse() {
		try {
			// If the fetch throws, or yields null so that the next lookup throws, the outer catch
			// logs it and the list is returned unchanged.
			jObj = this.getJSONData();
			// looking for multiple stores
			JSONArray jLocations = null;
			try {
				jLocations = jObj.getJSONArray(LOCATIONS);
			} catch (JSONException e) {
				Log.e(DBG_TAG, e.getMessage());
			}
			// Only a missing or non-array "locations" value leads to the "location_stores" lookup.
			if (jLocations == null) {
				try {
					jLocations = jObj.getJSONArray(LOCATION_STORES);
				} catch (JSONException e) {
					Log.e(DBG_TAG, e.getMessage());
				}
			}
			// An empty array still counts as found, so the single "location" object is not tried
			// and the list stays empty.
			if (jLocations != null) { // multiple stores found
				for (int i = 0; i < jLocations.length(); i++) {
					// A non-object element throws out of the loop to the outer catch, which keeps
					// the locations added before it.
					JSONObject listing = jLocations.getJSONObject(i);
					locations.add(this.parseLocation(listing));
				}
			} else {
				try {
					// looking for one store
					JSONObject listing = jObj.getJSONObject(LOCATION);
					locations.add(this.parseLocation(listing));
				} catch (JSONException jE) { Log.e(DBG_TAG, jE.getMessage()); }
			}
			if (locations.size() == 0) {
				Log.e(DBG_TAG, "Store Locations JSON Parser Failed to Find Locations!");
			}

		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage());
		}
		return locations;
	}

	@SuppressWarnings("unchecked")
	public Loc parseLocation(JSONObject listing)
	{
		Loc currentLoc = new Loc();
		// Each field sits in its own try, so a missing or mistyped key only leaves that field at
		// the Loc default and parsing goes on.
		try { currentLoc.setId(listing.getInt(ID)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		// org.json returns the text "null" for a JSON null, so that text is filtered out instead
		// of being stored; the same check guards every string field below.
		try { if (!listing.getString(NAME).contentEquals("null")) currentLoc.setName(listing.getString(NAME)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(DESCRIPTION).contentEquals("null")) currentLoc.setDescription(listing.getString(DESCRIPTION)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(FORMATTED_PHONE_NUMBER).contentEquals("null")) currentLoc.setFormatted_phone_number(listing.getString(FORMATTED_PHONE_NUMBER)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(ICON_URL).contentEquals("null")) currentLoc.setIcon(listing.getString(ICON_URL)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(PHOTO_URL).contentEquals("null")) currentLoc.setPhoto(listing.getString(PHOTO_URL)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(VIDEO_URL).contentEquals("null")) currentLoc.setVideoUrl(listing.getString(VIDEO_URL)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		// The "video" key is read as a fallback only when "video_url" was missing or null.
		if (currentLoc.getVideoUrl() == null) {
			try { if (!listing.getString(VIDEO).contentEquals("null")) currentLoc.setVideoUrl(listing.getString(VIDEO)); }
			catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		}
		
		try { currentLoc.setLat(listing.getDouble(LAT)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { currentLoc.setLng(listing.getDouble(LNG)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(CLICK_PRICE).contentEquals("null")) currentLoc.setClick_price(listing.getString(CLICK_PRICE)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(URL).contentEquals("null")) currentLoc.setUrl(listing.getString(URL)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(ADDRESS1).contentEquals("null")) currentLoc.setAddress1(listing.getString(ADDRESS1)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(ADDRESS2).contentEquals("null")) currentLoc.setAddress2(listing.getString(ADDRESS2)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(CITY).contentEquals("null")) currentLoc.setCity(listing.getString(CITY)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(STATE).contentEquals("null")) currentLoc.setState(listing.getString(STATE)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(ZIP).contentEquals("null")) currentLoc.setZip(listing.getString(ZIP)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(COUNTRY).contentEquals("null")) currentLoc.setCountry(listing.getString(COUNTRY)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(GROUP).contentEquals("null")) currentLoc.setGroup(listing.getString(GROUP)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(HOURS_OF_OPERATION).contentEquals("null")) currentLoc.setHours_of_operation(listing.getString(HOURS_OF_OPERATION)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		try { if (!listing.getString(PAYMENT_TYPES).contentEquals("null")) currentLoc.setPayment_types(listing.getString(PAYMENT_TYPES)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		// A timestamp that does not match DATE_TIME_DB_FORMAT throws a parse error, which the
		// general catch below takes, leaving updated_at unset.
		try {currentLoc.setUpdated_at(DateTimeFormatterUtil.DATE_TIME_DB_FORMAT.parse(listing.getString(UPDATED_AT))); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
		try { if (!listing.getString(DISTANCE).contentEquals("null")) currentLoc.setDistance(listing.getString(DISTANCE)); }
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
		// Only the first category in the list is kept, and commas are tried before spaces: "12,
		// 34" gives "12", "12 34" gives "12", and a single "12" is used whole.
		try {
			if (!listing.getString(CATEGORY_LIST).contentEquals("null")) {
				String str_cat_list = listing.getString(CATEGORY_LIST).trim();	
				String[] cat_list;
				if (str_cat_list.contains(",")) {
					cat_list = str_cat_list.split(",");
					if (cat_list.length > 0) {
						currentLoc.setCategoryId(cat_list[0]);
					}
				} else if (str_cat_list.contains(" ")) {
					cat_list = str_cat_list.split(" ");
					if (cat_list.length > 0) {
						currentLoc.setCategoryId(cat_list[0]);
					}
				} else {
					currentLoc.setCategoryId(str_cat_list);
				}
			}
		}
		catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }

		try {
			// The images list is always set, and it is empty when "imgs" is absent; if an element
			// fails partway, the entries read before it are kept.
			ArrayList<String> currentLocImages = new ArrayList<String>();
			try {
				JSONArray imgs = listing.getJSONArray(IMAGES);
				for (int i = 0; i < imgs.length(); i++) {
					currentLocImages.add(imgs.getString(i));
				}
			}
			catch (JSONException jE) { Log.d(DBG_TAG, jE.getMessage()); }
			currentLoc.setImages(currentLocImages);
		} catch (Exception e) {
			Log.d(DBG_TAG, e.getMessage());
		}
		
		// If no category id came from the category list, take the id of the
		   // first entry in the categories array.
		if (currentLoc.getCategoryId() == -99) { // Try Categories
			JSONArray cats;
			try {
				cats = listing.getJSONArray(CATEGORIES);
				if (cats.length() > 0) {
					JSONObject jsonObject = cats.getJSONObject(0);
					// A first entry without an integer id leaves the category at -99.
					try { currentLoc.setCategoryId(jsonObject.getInt(CAT_ID)); }
					catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
				}
			} catch (JSONException e) { Log.d(DBG_TAG, e.getMessage()); }
		}
		
		try{
			// Offers come from "offers", or from "offer_coupons" when that key is missing or not
			// an array; lookup failures are ignored silently here.
			JSONArray offer_listings = null;
			try{
				offer_listings = listing.getJSONArray(OFFERS);
			} catch(JSONException jE) {	}
			if (offer_listings == null) {
				try {
					offer_listings = listing.getJSONArray(OFFER_COUPONS);
				} catch (JSONException jE) { }
			}
			// The list is still set when neither key exists, so the location gets an empty offer
			// list rather than none.
			ArrayList<Offer> offers = new ArrayList<Offer>();
			if (offer_listings != null) {
				// If an element is not an object, the exception jumps past setOffers and leaves
				// this location's offers unset.
				for(int i=0; i < offer_listings.length(); i++){
					JSONObject offer_listing = offer_listings.getJSONObject(i);
					Offer currentOffer = new Offer();
					currentOffer = OffersJSONParser.parseOffer(offer_listing);
					// Offer fields still holding the sentinels -1, null or -999.00 after parsing
					// take the location's id, name and coordinates, so this step must stay after
					// those location fields are read.
					if (currentOffer.getLocation_id() == -1) currentOffer.setLocation_id(currentLoc.getId());
					if (currentOffer.getLocation_name() == null) currentOffer.setLocation_name(currentLoc.getName());
					if (currentOffer.getLocation_lat() == -999.00) currentOffer.setLocation_lat(currentLoc.getLat());
					if (currentOffer.getLocation_lng() == -999.00) currentOffer.setLocation_lng(currentLoc.getLng());
					offers.add(currentOffer);
				}
			}
			currentLoc.setOffers(offers);
		} catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
		return currentLoc;
	}

	@Override
	public boolean hasMorePages() {
		try {
			if (jObj != null) {
				Hashtable<String, Integer> meta = MilanPageMetaJSONParser.parseMeta(jObj);
				// True only when current_page is below total_pages: page 2 of 5 gives true and
				// page 5 of 5 gives false. A missing key makes unboxing throw, and the empty catch
				// turns that into false.
				return (meta.get(MilanPageMetaJSONParser.PGN_CURRENT_PAGE) >= meta
						.get(MilanPageMetaJSONParser.PGN_TOTAL_PAGES)) ? false
						: (meta.get(MilanPageMetaJSONParser.PGN_CURRENT_PAGE) < meta
								.get(MilanPageMetaJSONParser.PGN_TOTAL_PAGES)) ? true
								: false;
			}
		} catch (Exception e) {
		}
		return false;
	}

}
