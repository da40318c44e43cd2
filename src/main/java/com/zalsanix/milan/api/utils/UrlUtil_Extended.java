/*
 * Builds GET request URLs for a brand API: one initialization call, plus paged "around" searches
 * for offer coupons and for store locations. Every method takes the LocationLoader singleton's
 * current and real locations and reads campaign, locale and base URL from MilanApp. It then
 * appends query parameters in a fixed order to a StringBuffer. The class keeps no state, so each
 * URL reflects the location and app settings at the moment it is built.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Holds only static builders; the time and zone helpers used by the init URL come from the UrlUtil
 * superclass.
 */
public class UrlUtil_Extended extends UrlUtil {
	
	
	/**
	 * Unlike the search builders, this one uses the base API URL and base campaign ID, and it
	 * sends the device's local time and zone. version and redirect_campaign_code are appended
	 * without URL encoding, so a null argument becomes the literal text "null".
	 */
	public static String composeInitializeUrl(MilanApp app, String version, String redirect_campaign_code)
	{
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		// loc is dereferenced without a null check below, so the loader must already hold a
		// current location when any of these builders runs.
		Location loc = locationLoader.getCurrentLocation();
		Location pref_loc = locationLoader.getRealLocation();

		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getBaseApiURL());
		sb.append("/api/brand/init.xml");
		sb.append("?cid="); sb.append(app.getBaseCampaignID());
		sb.append("&localtime="); sb.append(getCurrentDateTimeForServer());
		sb.append("&localzone="); sb.append(getCurrentTimeZoneForServer());
		sb.append("&uid="); sb.append(DeviceUtil.getUUID(app));
		sb.append("&lat="); sb.append(loc.getLatitude());
		sb.append("&lng="); sb.append(loc.getLongitude());
		
		// The server always receives user_lat/user_lng: when no real location exists, the current
		// coordinates are repeated, so both pairs carry the same values.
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
		sb.append("&locale="); sb.append(locale);
		sb.append("&version="); sb.append(version);
		// Not encoded. A code containing '&' or '=' would split into extra query parameters.
		sb.append("&redirect_campaign_code="); sb.append(redirect_campaign_code);
		return sb.toString();
	}
	
	
	/**
	 * The json flag only switches the path extension between .json and .xml. version=2 is the
	 * first parameter, so it carries the '?' and cid follows with '&'.
	 */
	public static String composeOffersNearUrl(MilanApp app, int per_page, int page, boolean json)
	{
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location loc = locationLoader.getCurrentLocation();
		Location pref_loc = locationLoader.getRealLocation();

		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append((json ? "/api/brand/offer_coupons/around.json" : "/api/brand/offer_coupons/around.xml"));
		sb.append("?version=2");
		sb.append("&cid="); sb.append(app.getCampaignId());
		sb.append("&uid="); sb.append(DeviceUtil.getUUID(app));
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
		// Add radius information
		sb.append("&radius="); sb.append(locationLoader.getRadius());
		// contentEquals compares the whole string, so only a locale of exactly "en" gives "mi".
		// For example, "en_US" or "fr" both give "km". The radius number itself is sent unchanged;
		// only the units label depends on locale.
		sb.append("&units="); sb.append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale="); sb.append(locale);
		// includedetails is always sent as true by every search builder in this class.
		sb.append("&includedetails="); sb.append("true");
		sb.append("&per_page="); sb.append(per_page);
		sb.append("&page="); sb.append(page);
		// Converts the app flag to the literal text true/false.
		sb.append("&with_offer_categories="); sb.append((app.getUsesOfferCategories()? "true":"false"));
		return sb.toString();
	}
	
	/**
	 * Same query as the keyword-less overload, with a keyword parameter appended last.
	 */
	public static String composeOffersNearUrl(MilanApp app, int per_page, int page, String keywords, boolean json)
	{
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location loc = locationLoader.getCurrentLocation();
		Location pref_loc = locationLoader.getRealLocation();

		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append((json ? "/api/brand/offer_coupons/around.json" : "/api/brand/offer_coupons/around.xml"));
		sb.append("?version=2");
		sb.append("&cid="); sb.append(app.getCampaignId());
		sb.append("&uid="); sb.append(DeviceUtil.getUUID(app));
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
		// Add radius information
		sb.append("&radius="); sb.append(locationLoader.getRadius());
		sb.append("&units="); sb.append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale="); sb.append(locale);
		sb.append("&includedetails="); sb.append("true");
		sb.append("&per_page="); sb.append(per_page);
		sb.append("&page="); sb.append(page);
		sb.append("&with_offer_categories="); sb.append((app.getUsesOfferCategories()? "true":"false"));
		// Encoded with the Charset overload, which declares no checked exception; spaces become
		// '+', so "pizza & wings" is sent as "pizza+%26+wings". A null keywords argument throws
		// NullPointerException.
		sb.append("&keyword="); sb.append(URLEncoder.encode(keywords, StandardCharsets.UTF_8));
		return sb.toString();
	}
	
	/**
	 * Overload without version=2; area may be any object and is sent as its string form.
	 */
	public static String composeOffersNearUrl(MilanApp app, int per_page, int page, Object area)
	{
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location loc = locationLoader.getCurrentLocation();
		Location pref_loc = locationLoader.getRealLocation();
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		// The response format comes from app.useJSON() rather than a parameter. With no version
		// parameter, cid opens the query with '?'.
		sb.append((app.useJSON() ? "/api/brand/offer_coupons/around.json" : "/api/brand/offer_coupons/around.xml"));
		sb.append("?cid="); sb.append(app.getCampaignId());
		sb.append("&uid="); sb.append(DeviceUtil.getUUID(app));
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
		// Add radius information
		sb.append("&radius="); sb.append(locationLoader.getRadius());
		sb.append("&units="); sb.append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale="); sb.append(locale);
		sb.append("&includedetails="); sb.append("true");
		sb.append("&per_page="); sb.append(per_page);
		sb.append("&page="); sb.append(page);
		sb.append("&with_offer_categories="); sb.append((app.getUsesOfferCategories()? "true":"false"));
		
		try {
			// String.valueOf turns a null area into the text "null", which is then sent as
			// area=null instead of failing. Numbers or other objects are sent as their toString
			// form.
			sb.append("&area="); sb.append(URLEncoder.encode(String.valueOf(area), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// The charset is named as a string, so the checked exception must be caught. UTF-8 is
			// a required Java charset, so this branch is not reached in practice; if it were,
			// "&area=" would already be appended with an empty value.
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Search by both keyword and area; keyword comes before area in the query.
	 */
	public static String composeOffersNearUrl(MilanApp app, int per_page, int page, String area, String keywords)
	{
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location loc = locationLoader.getCurrentLocation();
		Location pref_loc = locationLoader.getRealLocation();
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		// Like the Object-area overload, the format follows app.useJSON() and the query starts at
		// cid.
		sb.append((app.useJSON() ? "/api/brand/offer_coupons/around.json" : "/api/brand/offer_coupons/around.xml"));
		sb.append("?cid="); sb.append(app.getCampaignId());
		sb.append("&uid="); sb.append(DeviceUtil.getUUID(app));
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
		// Add radius information
		sb.append("&radius="); sb.append(locationLoader.getRadius());
		sb.append("&units="); sb.append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale="); sb.append(locale);
		sb.append("&includedetails="); sb.append("true");
		sb.append("&per_page="); sb.append(per_page);
		sb.append("&page="); sb.append(page);
		sb.append("&with_offer_categories="); sb.append((app.getUsesOfferCategories()? "true":"false"));
		// keywords is encoded with the Charset overload and area with the charset-name overload
		// below. Either argument being null throws NullPointerException from URLEncoder, and
		// nothing is returned.
		sb.append("&keyword="); sb.append(URLEncoder.encode(keywords, StandardCharsets.UTF_8));
		
		try {
			// Because keyword was appended first, a call with keywords "shoes" and area "North
			// Side" ends with "&keyword=shoes&area=North+Side".
			sb.append("&area="); sb.append(URLEncoder.encode(area, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Store counterpart of the version=2 offer search. It sends the same location, radius, units
	 * and paging parameters to the location_stores path.
	 */
	public static String composeLocationsNearUrl(MilanApp app, int per_page, int page, boolean json)
	{
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location loc = locationLoader.getCurrentLocation();
		Location pref_loc = locationLoader.getRealLocation();
		
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		// json picks the extension here too, independent of app.useJSON().
		sb.append((json ? "/api/brand/location_stores/around.json" : "/api/brand/location_stores/around.xml"));
		sb.append("?version=2");
		sb.append("&cid="); sb.append(app.getCampaignId());
		sb.append("&uid="); sb.append(DeviceUtil.getUUID(app));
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
		// Add radius information
		sb.append("&radius="); sb.append(locationLoader.getRadius());
		sb.append("&units="); sb.append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale="); sb.append(locale);
		sb.append("&includedetails="); sb.append("true");
		sb.append("&per_page="); sb.append(per_page);
		sb.append("&page="); sb.append(page);
		// The offer-category flag is sent even though this query targets stores.
		sb.append("&with_offer_categories="); sb.append((app.getUsesOfferCategories()? "true":"false"));
		return sb.toString();
	}
	
	/**
	 * Store search limited to an area, without version=2.
	 */
	public static String composeLocationsNearUrl(MilanApp app, int per_page, int page, String area)
	{
		// Store search without version=2, so the query begins with "?cid=" and the format follows
		// app.useJSON().
		LocationLoader locationLoader = LocationLoader.getInstance(app);
		Location loc = locationLoader.getCurrentLocation();
		Location pref_loc = locationLoader.getRealLocation();
		String locale = app.getAppLocaleString();
		StringBuffer sb = new StringBuffer();
		sb.append(app.getApiUrl());
		sb.append((app.useJSON() ? "/api/brand/location_stores/around.json" : "/api/brand/location_stores/around.xml"));
		sb.append("?cid="); sb.append(app.getCampaignId());
		sb.append("&uid="); sb.append(DeviceUtil.getUUID(app));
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
		// Add radius information
		sb.append("&radius="); sb.append(locationLoader.getRadius());
		// Same units rule as the offer searches: exactly "en" gives miles, any other locale gives
		// kilometres.
		sb.append("&units="); sb.append(locale.contentEquals("en")?"mi":"km");
		sb.append("&locale="); sb.append(locale);
		sb.append("&includedetails="); sb.append("true");
		sb.append("&per_page="); sb.append(per_page);
		sb.append("&page="); sb.append(page);
		sb.append("&with_offer_categories="); sb.append((app.getUsesOfferCategories()? "true":"false"));
		
		try {
			// area is encoded last. A null area throws NullPointerException from
			// URLEncoder.encode, since only UnsupportedEncodingException is caught.
			sb.append("&area="); sb.append(URLEncoder.encode(area, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The caller receives the complete URL string. No escaping is applied to the fixed numeric
		// and locale values appended earlier.
		return sb.toString();
	}

}
