/*
 * Records with the server that an offer was shared, with the share type given by one of the
 * constants below. postRegistration builds an offer_share XML and POSTs it with basic credentials
 * on a worker thread, then waits for that thread with join. The result is true once any HTTP
 * response arrives, whatever its status code. It is false when building the request, the request
 * itself or the wait fails.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;
import android.util.Log;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

public class OfferShowShareRegistrationAssistant {

	/**
	 * These values become the share_type element. OfferShareTwitterTweetAssistant writes TWITTER
	 * into its own share XML.
	 */
	public final static String FACEBOOK = "Facebook";
	public final static String TWITTER = "Twitter";
	public final static String EMAIL = "Email";

	public static boolean postRegistration(Activity act, String api_share_registration_url, String locale,
			Offer currentOffer, String campaignId, String shareRegistrationType, String mInfoPrieUsername,
			String mInfoPrieUserpassword) {
		boolean isSuccessful = false;
		try {
			String xml = composeOfferShowShareRegistrationXmlContent(act, currentOffer, campaignId, shareRegistrationType);
			StringEntity se = new StringEntity(xml, "UTF-8");
			se.setContentType("text/xml");
			HttpPost httppost = new HttpPost(api_share_registration_url);
			httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
			httppost.setEntity(se);
			final DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(mInfoPrieUsername, mInfoPrieUserpassword));
			// The one-element array is a mutable flag the anonymous thread can set, since captured
			// locals must be final. The join below makes the write visible to this thread.
			final boolean[] posted = { false };
			Thread httpThread = new Thread() {
				public void run() {
					try {
						HttpResponse httpResponse = httpclient.execute(httppost);
						// This is set as soon as execute returns, so even a 500 response counts as
						// posted. Only an exception leaves it false.
						posted[0] = true;
						Log.d("Offer Share Registration Response", httpResponse.getEntity().getContent().toString());
					} catch (Exception e) {
						Log.e("Offer Share Registration", String.valueOf(e.getMessage()));
						e.printStackTrace();
					}
				}
			};
			httpThread.start();
			try {
				// If the wait is interrupted, posted[0] is read while the request may still be
				// running, so the result can be false for a share that later succeeds.
				httpThread.join();
			} catch (InterruptedException e) {
				Log.e("Offer Share Registration", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			isSuccessful = posted[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccessful;
	}

	/**
	 * Same element layout as the Twitter share XML, but the type is passed in and the ids come
	 * from the Offer. Values are not escaped.
	 */
	private static String composeOfferShowShareRegistrationXmlContent(Activity act, Offer currentOffer, String campaignId,
			String type) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<offer_share>");
		buffer.append("<offer_id>");
		buffer.append(currentOffer.getId());
		buffer.append("</offer_id>");
		buffer.append("<campaign_id>");
		buffer.append(campaignId);
		buffer.append("</campaign_id>");
		buffer.append("<share_type>");
		buffer.append(type);
		buffer.append("</share_type>");
		buffer.append("<udid>");
		buffer.append(DeviceUtil.getUUID(act));
		buffer.append("</udid>");
		buffer.append("<category_id>");
		buffer.append(currentOffer.getCategory_id());
		buffer.append("</category_id>");
		buffer.append("</offer_share>");
		return buffer.toString();
	}

}
