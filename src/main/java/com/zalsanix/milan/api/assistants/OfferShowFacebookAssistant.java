/*
 * Builds the Facebook attachment JSON for an Offer, in the same shape as MilanFacebookAssistant's.
 * Here the link is always built from the API base URL, the offer id, the campaign and the locale,
 * and is reused three times. The image source is the base URL followed directly by the offer's
 * image path.
 */
package com.zalsanix.milan.api.assistants;

import com.zalsanix.milan.api.pojo.Offer;

public class OfferShowFacebookAssistant {

	public static String composeFacebookAttachment(Offer offer, String apiBaseUrl, String campaignId, String locale) {
		// Base "B", id 7, campaign "c1" and locale "en" give "B/viewoffer/7?cid=c1&locale=en".
		// campaignId and locale are not URL-encoded.
		StringBuffer linkBuffer = new StringBuffer();
		linkBuffer.append(apiBaseUrl);
		linkBuffer.append("/viewoffer/");
		linkBuffer.append(offer.getId());
		linkBuffer.append("?cid=");
		linkBuffer.append(campaignId);
		linkBuffer.append("&locale=");
		linkBuffer.append(locale);
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("\"name\":\"");
		// Unlike the other text fields, a null headline is not replaced by an empty string.
		// jsonText turns it into "null".
		buffer.append(MilanFacebookAssistant.jsonText(offer.getHeadline()));
		buffer.append("\",");
		buffer.append("\"href\":\"");
		buffer.append(linkBuffer.toString());
		buffer.append("\",");
		buffer.append("\"caption\":\"");
		buffer.append(offer.getSubheading() != null ? MilanFacebookAssistant.jsonText(offer.getSubheading()) : "");
		buffer.append("\",");
		buffer.append("\"description\":\"");
		// The location is followed by " - " only when it is present, so that it reads as a prefix
		// of the details.
		buffer.append(offer.getLocation_name() != null ? MilanFacebookAssistant.jsonText(offer.getLocation_name()) + " - " : "");
		try {
			// Newlines are stripped from the details only, before escaping.
			buffer.append(offer.getDetails() != null ? MilanFacebookAssistant.jsonText(offer.getDetails().replaceAll("\\n", "")) : "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		buffer.append("\",");
		buffer.append("\"media\":[");
		buffer.append("{");
		buffer.append("\"type\":\"image\",");
		buffer.append("\"src\":\"");
		buffer.append(apiBaseUrl);
		// No separator is added, so the image path must carry its own leading slash if the base
		// URL lacks a trailing one.
		buffer.append(offer.getImageurl());
		buffer.append("\",");
		buffer.append("\"href\":\"");
		buffer.append(linkBuffer.toString());
		buffer.append("\"");
		buffer.append("}");
		buffer.append("],");
		buffer.append("\"properties\":{");
		buffer.append("\"");
		buffer.append("Link to the deal");
		buffer.append("\":{");
		buffer.append("\"text\":\"");
		buffer.append("Click here");
		buffer.append("\",");
		buffer.append("\"href\":\"");
		buffer.append(linkBuffer.toString());
		buffer.append("\"");
		buffer.append("}");
		buffer.append("}");
		buffer.append("}");
		return buffer.toString();
	}

}
