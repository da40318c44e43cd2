/*
 * Sends a thumbs-up or thumbs-down rating of an offer to the server. The two public methods fix
 * the value at "5.0" or "-5.0" and build a rating XML with offer id, campaign, value, device UUID
 * and category. postRating then POSTs that XML with basic credentials. No thread is started here,
 * so the request blocks the calling thread.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;
import android.util.Log;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

public class OfferShowRatingAssistant {

	private static final String TAG = "OfferShowAssistant";

	/**
	 * act is used only to obtain the device UUID. None of the values are XML-escaped.
	 */
	private static String composeOfferRatingXmlContent(Activity act, Offer currentOffer, String campaignId, String rating) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<rating>");
		buffer.append("<offer_id>");
		buffer.append(currentOffer.getId());
		buffer.append("</offer_id>");
		
		buffer.append("<campaign_id>");
		buffer.append(campaignId);
		buffer.append("</campaign_id>");
		
		buffer.append("<value>");
		buffer.append(rating);
		buffer.append("</value>");

		buffer.append("<udid>");
		buffer.append(DeviceUtil.getUUID(act));
		buffer.append("</udid>");
		
		buffer.append("<category_id>");
		buffer.append(currentOffer.getCategory_id());
		buffer.append("</category_id>");
		buffer.append("</rating>");
		Log.d(TAG, "@ composeOfferXmlContent: " + buffer.toString());
		return buffer.toString();
	}
	
	/**
	 * These strings are inserted verbatim into the value element.
	 */
	private static final String POSITIVE_RATING = "5.0";
	private static final String NEGATIVE_RATING = "-5.0";

	private static boolean postRating(String offer_ratings_url, String xml, String mInfoPrieUsername,String mInfoPrieUserpassword) {
		boolean isPostSuccessful = false;
		try {
			StringEntity se = new StringEntity(xml, "UTF-8");
			se.setContentType("text/xml");
			HttpPost httppost = new HttpPost(offer_ratings_url);
			httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
			httppost.setEntity(se);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(mInfoPrieUsername, mInfoPrieUserpassword));
			HttpResponse httpResponse = httpclient.execute(httppost);
			// Any status below 300 counts as success: 200 gives true, while 401 or 500 gives
			// false. The response body is never read.
			isPostSuccessful = httpResponse.getStatusLine().getStatusCode() < 300;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "@ postRating: " + isPostSuccessful);
		return isPostSuccessful;
	}

	/**
	 * Posts a POSITIVE_RATING for the offer and returns postRating's result.
	 */
	public static boolean postPositiveRating(Activity act, String offerRatingsUrl, Offer currentOffer,
			String campaignId, String mInfoPrieUsername, String mInfoPrieUserpassword) {
		String xml = composeOfferRatingXmlContent(act, currentOffer, campaignId, POSITIVE_RATING);
		return postRating(offerRatingsUrl, xml, mInfoPrieUsername, mInfoPrieUserpassword);
	}

	/**
	 * Posts a NEGATIVE_RATING for the offer and returns postRating's result.
	 */
	public static boolean postNegativeRating(Activity act, String offerRatingsUrl, Offer currentOffer,
			String campaignId, String mInfoPrieUsername, String mInfoPrieUserpassword) {
		String xml = composeOfferRatingXmlContent(act, currentOffer, campaignId, NEGATIVE_RATING);
		return postRating(offerRatingsUrl, xml, mInfoPrieUsername, mInfoPrieUserpassword);
	}

}
