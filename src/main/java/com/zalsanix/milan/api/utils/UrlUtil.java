/*
 * Builds every request URL by concatenation around one private helper, feed, which joins the API
 * base, the path, the format suffix and the common query. Callers then append their own parameters
 * with &, and the area overloads put the encoded area last. Location, radius, locale, campaign id
 * and device id are read when the URL is built, so a URL reflects the state at that moment, not
 * when the request is sent. The POST targets skip feed and carry no query, and the maps builder
 * returns a platform Uri instead of a string.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;
import android.net.Uri;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static builders for the brand API request URLs (UrlUtil_Extended adds the "around" feeds and
 * init). Every GET feed carries the common query of UrlUtil_Extended: cid, uid, lat, lng, user_lat,
 * user_lng, radius, units and locale, read from the LocationLoader at call time. The overloads that
 * take an area add it URL-encoded and pick .json or .xml from app.useJSON(), as the loaders parse
 * with that flag.
 */
public class UrlUtil {
	private static final String MY_DEBUG_TAG = "Url Utils";

	/**
	 * The device's local date and time, URL-encoded, e.g. "2013-05-01+18%3A30%3A00".
	 */
	public static String getCurrentDateTimeForServer() {
		// A new formatter per call keeps it confined to one thread. It uses the device's default
		// time zone, so the time is local, not UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return encode(format.format(new Date()));
	}

	/**
	 * The device's time zone id, URL-encoded, e.g. "Europe%2FRome".
	 */
	public static String getCurrentTimeZoneForServer() {
		return encode(TimeZone.getDefault().getID());
	}

	// ---------------------------------------------------------------- categories and top offers

	public static String composeCategoriesUrl(MilanApp app, String area) {
		// The area follows the common query, e.g.
		// "...categories.json?cid=...&locale=en&area=San+Siro".
		return composeCategoriesUrl(app, app.useJSON()) + area(area);
	}

	public static String composeCategoriesUrl(MilanApp app, boolean json) {
		return feed(app, "/api/brand/categories", json).toString();
	}

	/**
	 * Top offers, one page of 10.
	 */
	public static String composeOffersUrl(MilanApp app, int page, String area) {
		return composeOffersUrl(app, page, app.useJSON()) + area(area);
	}

	public static String composeOffersUrl(MilanApp app, int page, boolean json) {
		// The page number is appended as given; MilanTopTenOffersLoader passes 1 for its first
		// page.
		return feed(app, "/api/brand/offer_coupons/top", json).append("&page=").append(page).toString();
	}

	public static String composeTimeLimitedDealsUrl(MilanApp app, int page, String area) {
		return composeTimeLimitedDealsUrl(app, page, app.useJSON()) + area(area);
	}

	public static String composeTimeLimitedDealsUrl(MilanApp app, int page, boolean json) {
		return feed(app, "/api/brand/offer_coupons/time_limited", json).append("&page=").append(page).toString();
	}

	/**
	 * Saved offers by id, e.g. ids 4 and 9 give "ids=4,9".
	 */
	public static String composeFavoriteOffersUrl(MilanApp app, Object[] ids, int page, int perPage, boolean json) {
		StringBuffer sb = feed(app, "/api/brand/offer_coupons", json);
		// The ids go in unencoded and joined by commas; an empty array gives "ids=".
		sb.append("&ids="); sb.append(joinIds(ids));
		sb.append("&page="); sb.append(page);
		sb.append("&per_page="); sb.append(perPage);
		return sb.toString();
	}

	/**
	 * One offer; locationId may be "".
	 */
	public static String composeOfferUrl(MilanApp app, String offerId, String locationId, boolean json) {
		// The offer id becomes part of the path before the suffix. For example, offer 12 with an
		// empty locationId gives ".../offer_coupons/12.xml?cid=...&location_id=".
		return feed(app, "/api/brand/offer_coupons/" + offerId, json).append("&location_id=").append(locationId).toString();
	}

	// ---------------------------------------------------------------- stores

	/**
	 * Stores of a group (the local buzz list); page 0 asks for all of them.
	 */
	public static String composeLocalBuzzUrl(MilanApp app, String group, int page, boolean json) {
		StringBuffer sb = feed(app, "/api/brand/location_stores", json);
		// The group is URL-encoded, so names containing spaces or & keep their meaning inside the
		// query.
		sb.append("&group="); sb.append(encode(group));
		sb.append("&page="); sb.append(page);
		return sb.toString();
	}

	public static String composeLocationsUrl(MilanApp app, int categoryId, int page, String area) {
		return composeLocationsUrl(app, categoryId, page, app.useJSON()) + area(area);
	}

	public static String composeLocationsUrl(MilanApp app, int categoryId, int page, boolean json) {
		StringBuffer sb = feed(app, "/api/brand/location_stores", json);
		sb.append("&category_id="); sb.append(categoryId);
		sb.append("&page="); sb.append(page);
		return sb.toString();
	}

	/**
	 * Stores by id, e.g. "ids=3,7".
	 */
	public static String composeLocationsUrl(MilanApp app, String[] locationIds, boolean json) {
		return feed(app, "/api/brand/location_stores", json).append("&ids=").append(joinIds(locationIds)).toString();
	}

	public static String composeLocationUrl(MilanApp app, int locationId, int categoryId, boolean json) {
		// The store id goes in the path and the category in the query.
		return feed(app, "/api/brand/location_stores/" + locationId, json).append("&category_id=").append(categoryId).toString();
	}

	/**
	 * The stores this device saved (the server keeps them per uid); GET to read, POST to replace.
	 */
	public static String composeSavedLocationsUrl(MilanApp app, boolean json) {
		return feed(app, "/api/brand/saved_locations", json).toString();
	}

	public static String composeLocationGuidesUrl(MilanApp app, int page) {
		// This feed always follows app.useJSON(); no overload takes an explicit format.
		return feed(app, "/api/brand/location_guides", app.useJSON()).append("&page=").append(page).toString();
	}

	public static String composeLocationGuidesUrl(MilanApp app, int page, String area) {
		return composeLocationGuidesUrl(app, page) + area(area);
	}

	// ---------------------------------------------------------------- XML-only feeds

	public static String composeNewsEventsUrl(MilanApp app) {
		// The format is fixed to XML for these feeds, whatever app.useJSON() returns.
		return feed(app, "/api/brand/news_events", false).toString();
	}

	public static String composeNewsEventsUrl(MilanApp app, String area) {
		return composeNewsEventsUrl(app) + area(area);
	}

	public static String composeOfferSlidesUrl(MilanApp app) {
		return feed(app, "/api/brand/offer_slides", false).toString();
	}

	public static String composeOfferSlidesUrl(MilanApp app, String area) {
		return composeOfferSlidesUrl(app) + area(area);
	}

	public static String composeOfferBannersUrl(MilanApp app) {
		// The banner target is appended as the app returns it, without encoding.
		return feed(app, "/api/brand/offer_banners", false).append("&target=").append(app.getBannerTarget()).toString();
	}

	public static String composeOfferBannersUrl(MilanApp app, String area) {
		return composeOfferBannersUrl(app) + area(area);
	}

	// ---------------------------------------------------------------- POST targets

	public static String composeOfferRatingsUrl(MilanApp app) {
		// The POST endpoints carry no common query, so whatever the server needs must go in the
		// posted body.
		return app.getApiUrl() + "/api/brand/ratings.xml";
	}

	/**
	 * Records a share (Facebook, Twitter or Email).
	 */
	public static String composeOfferShareRegistrationUrl(MilanApp app) {
		return app.getApiUrl() + "/api/brand/offer_shares.xml";
	}

	/**
	 * Same endpoint as the share registration; its answer holds the mini_offer_url for a tweet.
	 */
	public static String composeOfferSharesUrl(MilanApp app) {
		return app.getApiUrl() + "/api/brand/offer_shares.xml";
	}

	// ---------------------------------------------------------------- maps

	/**
	 * Google Maps directions from the current location to the given point, e.g.
	 * "http://maps.google.com/maps?saddr=45.4642,9.19&daddr=45.47,9.2". Without a current location
	 * only the destination is given.
	 */
	public static Uri composeMapDirectionsUrl(MilanApp app, double lat, double lng) throws URISyntaxException {
		Location loc = LocationLoader.getInstance(app).getCurrentLocation();
		StringBuffer query = new StringBuffer();
		if (loc != null) {
			query.append("saddr="); query.append(loc.getLatitude()); query.append(","); query.append(loc.getLongitude());
			query.append("&");
		}
		query.append("daddr="); query.append(lat); query.append(","); query.append(lng);
		// The multi-argument URI constructor quotes any characters that are illegal in a query,
		// and Uri.parse then turns the text into the platform type. Coordinates are written with
		// Java's double-to-string, e.g. 45.47.
		URI uri = new URI("http", null, "maps.google.com", -1, "/maps", query.toString(), null);
		return Uri.parse(uri.toString());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The feed's URL, e.g. "/api/brand/categories" with json gives ".../api/brand/categories.json",
	 * followed by the common query.
	 */
	private static StringBuffer feed(MilanApp app, String path, boolean json) {
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		// The suffix goes directly after the path and before the "?" that appendCommonParams
		// starts with.
		sb.append(path); sb.append(json ? ".json" : ".xml");
		appendCommonParams(sb, app);
		return sb;
	}

	/**
	 * The common query, starting with "?": as in UrlUtil_Extended, user_lat and user_lng repeat
	 * lat and lng when there is no device fix.
	 */
	private static void appendCommonParams(StringBuffer sb, MilanApp app) {
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location loc = locationLoader.getCurrentLocation();
		Location pref_loc = locationLoader.getRealLocation();
		String locale = app.getAppLocaleString();

		sb.append("?cid="); sb.append(app.getCampaignId());
		sb.append("&uid="); sb.append(DeviceUtil.getUUID(app));
		// With no current location, lat, lng, user_lat and user_lng are all left out, and the
		// query goes straight from uid to radius.
		if(loc != null)
		{
			sb.append("&lat="); sb.append(loc.getLatitude());
			sb.append("&lng="); sb.append(loc.getLongitude());
			if(pref_loc != null)
			{
				sb.append("&user_lat="); sb.append(pref_loc.getLatitude());
				sb.append("&user_lng="); sb.append(pref_loc.getLongitude());
			}
			else
			{
				sb.append("&user_lat="); sb.append(loc.getLatitude());
				sb.append("&user_lng="); sb.append(loc.getLongitude());
			}
		}
		sb.append("&radius="); sb.append(locationLoader.getRadius());
		// Only the exact locale string "en" selects miles; any other, such as "en_US" or "it",
		// selects kilometers. locale must not be null, or contentEquals throws.
		sb.append("&units="); sb.append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale="); sb.append(locale);
	}

	private static String area(String area) {
		// The area is always encoded, e.g. "San Siro" becomes "&area=San+Siro".
		return "&area=" + encode(area);
	}

	/**
	 * Comma-joins the ids without encoding, e.g. {3, 7} gives "3,7" and an empty array gives "".
	 */
	private static String joinIds(Object[] ids) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(ids[i]);
		}
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			// Java guarantees UTF-8 support, so the catch is not reached in practice. URLEncoder
			// writes a space as + and escapes characters such as : and /.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			android.util.Log.e(MY_DEBUG_TAG, e.toString());
			return "";
		}
	}
}
