/*
 * Registers a Twitter share of an offer with the server and returns the tweet text built from the
 * server's reply. runObtainShareTextThread builds an offer_share XML with share type Twitter and
 * the device UUID. It starts a thread that POSTs the XML with basic credentials, reads the first
 * mini_offer_url from the XML response and writes "shareText url headline" into the static
 * TWEET_SHARE_TEXT. The caller joins that thread and returns the field. The field is the only
 * channel between worker and caller, and every call shares it. The result is null when anything in
 * the request or parse fails.
 */
package com.zalsanix.milan.api.assistants;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.utils.DeviceUtil;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class OfferShareTwitterTweetAssistant {
	private static final String TAG = "TwitterTweetAssistant";

	/**
	 * The ids are written as decimal text, and campaignID and the UUID are inserted without XML
	 * escaping.
	 */
	private static String composeTwitterTweetXmlContent(MilanApp app, String campaignID, int offerID, int categoryID) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<offer_share>");
		buffer.append("<offer_id>");
		buffer.append(offerID);
		buffer.append("</offer_id>");
		buffer.append("<campaign_id>");
		buffer.append(campaignID);
		buffer.append("</campaign_id>");
		buffer.append("<share_type>");
		buffer.append(OfferShowShareRegistrationAssistant.TWITTER);
		buffer.append("</share_type>");
		buffer.append("<udid>");
		buffer.append(DeviceUtil.getUUID(app));
		buffer.append("</udid>");
		buffer.append("<category_id>");
		buffer.append(categoryID);
		buffer.append("</category_id>");
		buffer.append("</offer_share>");
		Log.i(TAG, "xml: " + buffer.toString());
		return buffer.toString();
	}

	/**
	 * Written only by the worker thread. Thread.join gives the caller a happens-before edge, so
	 * after a normal join the caller sees the worker's last write.
	 */
	private static String TWEET_SHARE_TEXT;

	// Registers the share with the server and builds the tweet text around the returned mini offer URL
	private static void composeTweetShareText(String url, String xml, String api_name, String api_password, String tweet_share_text, String tsTwitterOfferName) {
		try {
			StringEntity se = new StringEntity(xml, "UTF-8");
			se.setContentType("text/xml");
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
			httppost.setEntity(se);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// A null host with ANY_PORT makes these credentials apply to any host and port that
			// challenges for authentication.
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(api_name, api_password));
			HttpResponse httpResponse = httpclient.execute(httppost);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Entity references in the response are left unexpanded.
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(httpResponse.getEntity().getContent()));
			doc.getDocumentElement().normalize();
			// Takes the text node of the first mini_offer_url element. If the element or its text
			// is missing, item(0) yields null and the resulting NullPointerException lands in the
			// catch below. For example, <r><mini_offer_url>u</mini_offer_url></r> gives "u".
			String miniOfferURL = doc.getDocumentElement().getElementsByTagName("mini_offer_url").item(0).getChildNodes()
					.item(0).getNodeValue();
			// Parts are joined by single spaces: "Great deal", u and "Pizza" give "Great deal u
			// Pizza". A null part appears as "null".
			StringBuffer tweet_text = new StringBuffer();
			tweet_text.append(tweet_share_text);
			tweet_text.append(' ');
			tweet_text.append(miniOfferURL);
			tweet_text.append(' ');
			tweet_text.append(tsTwitterOfferName);
			TWEET_SHARE_TEXT = tweet_text.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure resets the field, so a failed call after a successful one returns null
			// rather than the earlier text.
			TWEET_SHARE_TEXT = null;
		}
	}

	// Performs the request off the calling thread but waits for it to finish
	public static String runObtainShareTextThread(MilanApp app, String offerSharesUrl, String campaignId, int offerId,
			int categoryId, String headline, final String shareText,
			final String api_name, final String api_password) {
		final String url = offerSharesUrl;
		// The XML is built on the calling thread before the worker starts, because composing it
		// needs app for the device UUID.
		final String xml = composeTwitterTweetXmlContent(app, campaignId, offerId, categoryId);
		Log.i(TAG, "url: " + url);
		Thread thread = new Thread() {
			public void run() {
				composeTweetShareText(url, xml, api_name, api_password, shareText, headline);
			}
		};
		// start followed at once by join means the network work runs on another thread while the
		// caller still blocks for its whole duration.
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "tweet share text: " + TWEET_SHARE_TEXT);
		return TWEET_SHARE_TEXT;
	}

}
