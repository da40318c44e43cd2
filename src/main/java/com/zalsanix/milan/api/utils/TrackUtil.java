/*
 * Reports location and offer views and location, offer and phone clicks to the app's API, each as
 * an XML POST on a background thread. A lazily created singleton has five public methods. Each one
 * starts a new AsyncTask and passes its arguments as Object varargs, which doInBackground casts
 * back by position. Each task reads the current and real locations from LocationLoader, builds the
 * XML body, and posts it with the app's user name and password set as credentials. Nothing is
 * returned to the caller, and request exceptions are only logged.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * Has no per-call state, so one shared instance serves every caller; each report runs in its own
 * task object.
 */
public class TrackUtil {
	private static final String MY_DEBUG_TAG = "Track Click Utils";
	/**
	 * Stays null until the first GetInstance call, then holds the one shared tracker.
	 */
	private static TrackUtil instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TrackUtil GetInstance() {
		if ( instance == null ) {
			instance = new TrackUtil();
		}
		return instance;
	}

	private TrackUtil() {

	}

	/**
	 * Arguments go in the order location, category id, app, because TrackLocationClickTask casts
	 * params[0..2] in that order. A different order would fail with a ClassCastException on the
	 * background thread.
	 */
	public void trackLocationClick(Loc loc, String category_id, MilanApp app) {
		new TrackLocationClickTask().execute(loc, category_id, app);
	}

	/**
	 * Only the offer and the app are passed, because the category id is read from the offer
	 * itself.
	 */
	public void trackOfferClick(Offer offer, MilanApp app)  {
		new TrackOfferClickTask().execute(offer, app);
	}

	public void trackPhoneNumberClick(Loc loc, String category_id, MilanApp app) {
		new TrackPhoneClickTask().execute(loc, category_id, app);
	}

	/**
	 * The whole list is sent in a single POST instead of one request per location.
	 */
	public void recordLocationsViewed(ArrayList<Loc> locs, String categoryId, MilanApp app) {
		new RecordLocationsViewedTask().execute(locs, categoryId, app);
	}

	public void recordOffersViewed(ArrayList<String> offer_ids, String categoryId, MilanApp app) {
		new RecordOffersViewedTask().execute(offer_ids, categoryId, app);
	}

	/**
	 * Joins the ids of all locations that were shown into one comma-separated field and posts them
	 * to the bulk location-views endpoint.
	 */
	private class RecordLocationsViewedTask extends AsyncTask<Object, Void, Void> {
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... params) {
			// The unchecked cast is why the method carries @SuppressWarnings; its elements are
			// only checked when the loop reads them as Loc.
			ArrayList<Loc> locs = (ArrayList<Loc>) params[0];
			String categoryId = (String) params[1];
			MilanApp app = (MilanApp) params[2];
			
			// The current location fills lat/lng unconditionally, while the real location may be
			// null and is checked below.
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			String url = app.getApiUrl() + "/api/brand/location_views/bulk_create.xml";
			String xml = "<location_view>";
			xml += "<phone_number>" + DeviceUtil.getUUID(app) + "</phone_number>";
			xml += "<location_ids>";
			
			// Appends a comma after every id except the one whose index is size - 1. For ids 4, 7,
			// 9 this gives "4,7,9", and an empty list gives an empty location_ids element.
			for(Loc loc : locs) {
				if(locs.indexOf(loc) == locs.size() - 1) {
					xml += loc.getId();
				} else {
					xml += loc.getId() + ",";
				}
			}
			xml += "</location_ids>";
			xml += "<campaign_id>" + app.getCampaignId() + "</campaign_id>";
			xml += "<category_id>" + categoryId + "</category_id>";
			// String concatenation uses Double's own text form, so 12.5 becomes "12.5", unlike the
			// %f used by the click tasks, which gives "12.500000".
			xml += "<lat>" + userLocation.getLatitude() + "</lat>";
			xml += "<lng>" + userLocation.getLongitude() + "</lng>";
			
			// When no real location is known, the current location is sent again as
			// user_lat/user_lng, so the element is always present.
			if(realLocation != null) {
				xml += "<user_lat>" + realLocation.getLatitude() + "</user_lat>";
				xml += "<user_lng>" + realLocation.getLongitude() + "</user_lng>";
			} else {
				xml += "<user_lat>" + userLocation.getLatitude() + "</user_lat>";
				xml += "<user_lng>" + userLocation.getLongitude() + "</user_lng>";
			}
			
			xml += "</location_view>";
			
			try {
				// Building the request is inside the try, so a bad API URL is logged like any
				// other failure instead of ending the task.
				HttpPost httppost = new HttpPost(url);
				StringEntity se = new StringEntity(xml, HTTP.UTF_8);
				se.setContentType("text/xml");

				httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
				httppost.setEntity(se);

				// A new client is created for each request, which is why its connection manager is
				// shut down right after the single execute.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// AuthScope(null, ANY_PORT) matches any host and port, so these credentials are offered
				// to whatever server answers the request.
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(null, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(app.getMilanUserName(), app.getMilanPassword())
				);
				// The response is not read, so the server's reply has no effect here.
				httpClient.execute(httppost);
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				// A failure is only logged, and the task returns null whether or not the POST
				// succeeded.
				android.util.Log.e(MY_DEBUG_TAG, e.toString());
				e.printStackTrace();

			}
			return null;
		}
	}

	/**
	 * Follows the same steps as RecordLocationsViewedTask, but takes offer ids that are already
	 * strings and posts them to the bulk offer-views endpoint.
	 */
	private class RecordOffersViewedTask extends AsyncTask<Object, Void, Void> {
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... params) {
			ArrayList<String> offer_ids = (ArrayList<String>) params[0];
			String categoryId = (String) params[1];
			MilanApp app = (MilanApp) params[2];
			
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			String url = app.getApiUrl() + "/api/brand/offer_views/bulk_create.xml";
			String xml = "<offer_view>";
			xml += "<phone_number>" + DeviceUtil.getUUID(app) + "</phone_number>";
			xml += "<offer_ids>";
			
			// Uses the same last-index test to place the commas, so ["a","b"] becomes "a,b".
			for(String offer_id : offer_ids) {
				if(offer_ids.indexOf(offer_id) == offer_ids.size() - 1) {
					xml += offer_id;
				} else {
					xml += offer_id + ",";
				}
			}
			xml += "</offer_ids>";
			xml += "<campaign_id>" + app.getCampaignId() + "</campaign_id>";
			xml += "<category_id>" + categoryId + "</category_id>";
			xml += "<lat>" + userLocation.getLatitude() + "</lat>";
			xml += "<lng>" + userLocation.getLongitude() + "</lng>";
			
			if(realLocation != null) {
				xml += "<user_lat>" + realLocation.getLatitude() + "</user_lat>";
				xml += "<user_lng>" + realLocation.getLongitude() + "</user_lng>";
			} else {
				xml += "<user_lat>" + userLocation.getLatitude() + "</user_lat>";
				xml += "<user_lng>" + userLocation.getLongitude() + "</user_lng>";
			}
			
			xml += "</offer_view>";
			
			try {
				HttpPost httppost = new HttpPost(url);
				StringEntity se = new StringEntity(xml, HTTP.UTF_8);
				se.setContentType("text/xml");

				httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
				httppost.setEntity(se);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(null, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(app.getMilanUserName(), app.getMilanPassword())
				);
				httpClient.execute(httppost);
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				android.util.Log.e(MY_DEBUG_TAG, e.toString());
				e.printStackTrace();

			}
			return null;
		}
	}


	/**
	 * Posts one location click, including a rate derived from the location's click price.
	 */
	private class TrackLocationClickTask extends AsyncTask<Object, Integer, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			Loc loc = (Loc) params[0];
			String category_id = (String) params[1];
			MilanApp app = (MilanApp) params[2];

			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			// The URL is formatted from the configured API base, so a base without a trailing
			// slash is expected.
			final String url = String.format("%s/api/brand/location_clicks.xml", app.getApiUrl());

			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<location_click>");
			sb_xml.append(String.format("<phone_number>%s</phone_number>", DeviceUtil.getUUID(app)));
			sb_xml.append(String.format("<location_id>%s</location_id>", loc.getId()));
			sb_xml.append(String.format("<campaign_id>%s</campaign_id>", app.getCampaignId()));
			sb_xml.append(String.format("<category_id>%s</category_id>", category_id));
			// Locale.US keeps a dot as the decimal separator whatever the device locale, and %f
			// always prints six decimals.
			sb_xml.append(String.format(Locale.US, "<lat>%f</lat>", userLocation.getLatitude()));
			sb_xml.append(String.format(Locale.US, "<lng>%f</lng>", userLocation.getLongitude()));
			
			if(realLocation != null) {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", realLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", realLocation.getLongitude()));
			} else {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", userLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", userLocation.getLongitude()));
			}
			// A click price of "", "0" or "0.00" is replaced by a default rate of 0.15. Any other
			// string, such as "0.25", is sent unchanged.
			if("".equals(loc.getClick_price()) || "0".equals(loc.getClick_price()) || "0.00".equals(loc.getClick_price())) {
				sb_xml.append("<rate>0.15</rate>");
			} else {
				sb_xml.append(String.format("<rate>%s</rate>", loc.getClick_price()));
			}
			sb_xml.append("</location_click>");
			
			try {
				// Wrapping in URL parses the string first, so a malformed URL throws
				// MalformedURLException here and is logged by the catch below.
				HttpPost httppost = new HttpPost(new URL(url).toString());
				StringEntity se = new StringEntity(sb_xml.toString(), HTTP.UTF_8);
				se.setContentType("text/xml");
				httppost.setEntity(se);
				httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(null, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(app.getMilanUserName(), app.getMilanPassword())
				);
				httpClient.execute(httppost);
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				android.util.Log.e(MY_DEBUG_TAG, e.toString());
				e.printStackTrace();
			}
			
			return null;
		}


	}

	/**
	 * Posts one offer click, taking the category id and location id from the offer instead of from
	 * the caller.
	 */
	private class TrackOfferClickTask extends AsyncTask<Object, Integer, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			Offer offer = (Offer) params[0];
			// The app is at params[1] here, not params[2], matching the two arguments passed by
			// trackOfferClick.
			MilanApp app = (MilanApp) params[1];

			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			final String url = String.format("%s/api/brand/offer_clicks.xml", app.getApiUrl());

			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<offer_click>");
			sb_xml.append(String.format("<phone_number>%s</phone_number>", DeviceUtil.getUUID(app)));
			sb_xml.append(String.format("<campaign_id>%s</campaign_id>", app.getCampaignId()));
			sb_xml.append(String.format("<category_id>%s</category_id>", offer.getCategory_id()));
			sb_xml.append(String.format("<offer_id>%s</offer_id>", offer.getId()));
			sb_xml.append(String.format(Locale.US, "<lat>%f</lat>", userLocation.getLatitude()));
			sb_xml.append(String.format(Locale.US, "<lng>%f</lng>", userLocation.getLongitude()));
			if(realLocation != null) {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", realLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", realLocation.getLongitude()));
			} else {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", userLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", userLocation.getLongitude()));
			}
			sb_xml.append(String.format("<location_id>%s</location_id>", offer.getLocation_id()));
			// The price is a float here. A positive value is printed with two decimals, so 1.5f
			// becomes "1.50", and zero or a negative value falls back to 0.05.
			if(offer.getLocation_click_price() > 0.00f) {
				sb_xml.append(String.format(Locale.US, "<rate>%.2f</rate>", offer.getLocation_click_price()));
			} else {
				sb_xml.append("<rate>0.05</rate>");
			}

			sb_xml.append("</offer_click>");
			try {
				HttpPost httppost = new HttpPost(url);
				StringEntity se = new StringEntity(sb_xml.toString(), HTTP.UTF_8);
				se.setContentType("text/xml");

				httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
				httppost.setEntity(se);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(null, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(app.getMilanUserName(), app.getMilanPassword())
				);
				httpClient.execute(httppost);
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				android.util.Log.e(MY_DEBUG_TAG, e.toString());
				e.printStackTrace();
			}
			
			return null;
		}
	}

	/**
	 * Posts a phone-call event for a location, including the number that was tapped.
	 */
	private class TrackPhoneClickTask extends AsyncTask<Object, Integer, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			Loc loc = (Loc) params[0];
			// The number is trimmed so that leading or trailing spaces from the formatted value
			// are not sent in target_number.
			String phoneNum = loc.getFormatted_phone_number().trim();
			String categoryId = (String) params[1];
			MilanApp app = (MilanApp) params[2];

			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realLocation = LocationLoader.getInstance(app).getRealLocation();
			final String url = String.format("%s/api/brand/phone_calls.xml", app.getApiUrl());

			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<phone_call>");
			// This payload puts the device id under udid, whereas the other tasks put it under
			// phone_number.
			sb_xml.append(String.format("<udid>%s</udid>", DeviceUtil.getUUID(app)));
			sb_xml.append(String.format("<target_number>%s</target_number>", phoneNum));
			sb_xml.append(String.format("<campaign_id>%s</campaign_id>", app.getCampaignId()));
			sb_xml.append(String.format("<category_id>%s</category_id>", categoryId));
			// Along with target_number, the location id ties the call to the location whose number
			// was used.
			sb_xml.append(String.format("<location_id>%s</location_id>", loc.getId()));
			sb_xml.append(String.format(Locale.US, "<lat>%f</lat>", userLocation.getLatitude()));
			sb_xml.append(String.format(Locale.US, "<lng>%f</lng>", userLocation.getLongitude()));
			
			if(realLocation != null) {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", realLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", realLocation.getLongitude()));
			} else {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", userLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", userLocation.getLongitude()));
			}
			
			sb_xml.append("</phone_call>");
			
			try {
				HttpPost httppost = new HttpPost(url);
				StringEntity se = new StringEntity(sb_xml.toString(), HTTP.UTF_8);
				se.setContentType("text/xml");

				httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
				httppost.setEntity(se);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(null, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(app.getMilanUserName(), app.getMilanPassword())
				);
				// As in the other tasks, the reply is ignored, and the client is shut down after
				// the single request.
				httpClient.execute(httppost);
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				android.util.Log.e(MY_DEBUG_TAG, e.toString());
				e.printStackTrace();
			}

			return null;
		}

	}

}
