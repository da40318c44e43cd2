/*
 * Builds the strings for sharing an offer by email, all by plain StringBuffer concatenation. One
 * method produces the request XML that asks the server for a mail body. Two others produce the
 * HTML body and footer made on the device, and both take their web link from composeViewOfferLink.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;

/**
 * Share by email: the request for the server-made mail body, and the body and footer composed on
 * the device when the server gives none.
 */
public class EmailAssistant {
	private static final String TAG = "EmailAssistant";

	/**
	 * The offer_share the screens post to composeShareOfferUrl(); the answer holds the HTML body.
	 */
	public static String composeShareOfferXml(MilanApp app, String offerId, String categoryId) {
		// Values are appended as given; a null offerId or categoryId appends the text "null".
		StringBuffer buffer = new StringBuffer();
		buffer.append("<offer_share>");
		buffer.append("<offer_id>");
		buffer.append(offerId);
		buffer.append("</offer_id>");
		buffer.append("<campaign_id>");
		buffer.append(app.getCampaignId());
		buffer.append("</campaign_id>");
		buffer.append("<share_type>");
		// The share type tells the server which channel the share used.
		buffer.append(OfferShowShareRegistrationAssistant.EMAIL);
		buffer.append("</share_type>");
		buffer.append("<udid>");
		// Sent as udid so the server can tell which device shared.
		buffer.append(DeviceUtil.getUUID(app));
		buffer.append("</udid>");
		buffer.append("<category_id>");
		buffer.append(categoryId);
		buffer.append("</category_id>");
		buffer.append("</offer_share>");
		Log.i(TAG, "xml: " + buffer.toString());
		return buffer.toString();
	}

	public static String composeShareOfferUrl() {
		return MilanApp.getInstance().getApiUrl() + "/api/brand/offer_share_emails.xml";
	}

	/**
	 * The HTML mail body: headline, subheading, store, details, image and a link to the offer's
	 * web page.
	 */
	public static String composeOfferEmail(Activity act, Offer offer, String campaignId, String locale) {
		// The API URL both prefixes relative image paths and starts the view-offer link.
		String apiUrl = ((MilanApp) act.getApplication()).getApiUrl();
		StringBuffer buffer = new StringBuffer();
		buffer.append("<h2>");
		buffer.append(offer.getHeadline());
		buffer.append("</h2>");
		// Subheading and details are skipped when null or empty. A location name is skipped only
		// when null, so an empty one gives an empty bold paragraph.
		if (offer.getSubheading() != null && offer.getSubheading().length() > 0) {
			buffer.append("<h3>");
			buffer.append(offer.getSubheading());
			buffer.append("</h3>");
		}
		if (offer.getLocation_name() != null) {
			buffer.append("<p><b>");
			buffer.append(offer.getLocation_name());
			buffer.append("</b></p>");
		}
		if (offer.getDetails() != null && offer.getDetails().length() > 0) {
			buffer.append("<p>");
			// The pattern \n matches a newline, so "a\nb" becomes "a<br/>b".
			buffer.append(offer.getDetails().replaceAll("\\n", "<br/>"));
			buffer.append("</p>");
		}
		String imageUrl = offer.getImageurl();
		// Images whose URL contains missing.png are left out.
		if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.contains("missing.png")) {
			// A URL without a scheme is taken as a server path: "/img/1.jpg" becomes apiUrl +
			// "/img/1.jpg".
			if (!imageUrl.toLowerCase().contains("://")) {
				imageUrl = apiUrl + imageUrl;
			}
			buffer.append("<p><img src=\"");
			buffer.append(imageUrl);
			buffer.append("\"/></p>");
		}
		// The same link serves as both the href and the visible text.
		String link = composeViewOfferLink(apiUrl, String.valueOf(offer.getId()), campaignId, locale);
		buffer.append("<p><a href=\"");
		buffer.append(link);
		buffer.append("\">");
		buffer.append(link);
		buffer.append("</a></p>");
		return buffer.toString();
	}

	/**
	 * The HTML footer: the offer's web page and where to get the app, e.g. "PSMobile for Android:
	 * download the app at ...".
	 */
	public static String composeEmailShareFooter(MilanApp app, String appName, String androidAppLabel, String downloadAtLabel,
			String campaignId, String offerId, String locale) {
		// This is the same link the body uses, built here from the id passed as a string.
		String link = composeViewOfferLink(app.getApiUrl(), offerId, campaignId, locale);
		// Links to the Play Store page of this app's package.
		String storeLink = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
		StringBuffer buffer = new StringBuffer();
		buffer.append("<br/><br/><p>");
		buffer.append("<a href=\"");
		buffer.append(link);
		buffer.append("\">");
		buffer.append(link);
		buffer.append("</a>");
		buffer.append("</p><p>");
		buffer.append(appName);
		buffer.append(" ");
		buffer.append(androidAppLabel);
		buffer.append(": ");
		buffer.append(downloadAtLabel);
		buffer.append(" <a href=\"");
		buffer.append(storeLink);
		buffer.append("\">");
		buffer.append(storeLink);
		buffer.append("</a>");
		buffer.append("</p>");
		return buffer.toString();
	}

	/**
	 * Example: offerId "12", campaignId "3", locale "en" give apiUrl +
	 * "/viewoffer/12?cid=3&locale=en".
	 */
	private static String composeViewOfferLink(String apiUrl, String offerId, String campaignId, String locale) {
		StringBuffer linkBuffer = new StringBuffer();
		linkBuffer.append(apiUrl);
		linkBuffer.append("/viewoffer/");
		linkBuffer.append(offerId);
		linkBuffer.append("?cid=");
		linkBuffer.append(campaignId);
		linkBuffer.append("&locale=");
		linkBuffer.append(locale);
		return linkBuffer.toString();
	}
}
