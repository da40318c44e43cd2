/*
 * Builds the JSON text of a Facebook feed attachment by plain string concatenation. One link, the
 * navigation URL or else the image URL, is reused as the top-level href, as the media item's href
 * and as the href of the "Link: " property. Text fields pass through jsonText, which escapes only
 * backslashes and double quotes; URLs go in unescaped. OfferShowFacebookAssistant reuses jsonText
 * for its own attachment.
 */
package com.zalsanix.milan.api.assistants;

public class MilanFacebookAssistant {

	public static String composeFacebookAttachement(String name, String description, String caption, String appName, String facebookNavigationURL,
			String imageURL) {
		String attachementLink = null;
		// A null or empty navigation URL falls back to the image URL. If both are null,
		// StringBuffer appends the word "null" wherever the link goes.
		if (facebookNavigationURL != null && facebookNavigationURL.length() > 0) {
			attachementLink = facebookNavigationURL;
		} else {
			attachementLink = imageURL;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("\"name\":\"");
		buffer.append(name == null ? "" : jsonText(name));
		buffer.append("\",");
		buffer.append("\"href\":\"");
		buffer.append(attachementLink);
		buffer.append("\",");
		buffer.append("\"caption\":\"");
		buffer.append(caption == null ? "" : jsonText(caption));
		buffer.append("\",");
		buffer.append("\"description\":\"");
		// The " - " separator is appended only with a description. With a description but no
		// appName, the field ends in " - ".
		buffer.append(description == null ? "" : (jsonText(description) + " - "));
		try {
			// The regex removes newline characters from appName only, and this happens before
			// escaping.
			buffer.append(appName == null ? "" : jsonText(appName.replaceAll("\\n", "")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		buffer.append("\",");
		buffer.append("\"media\":[");
		buffer.append("{");
		buffer.append("\"type\":\"image\",");
		buffer.append("\"src\":\"");
		buffer.append(imageURL);
		buffer.append("\",");
		buffer.append("\"href\":\"");
		buffer.append(attachementLink);
		buffer.append("\"");
		buffer.append("}");
		buffer.append("],");
		buffer.append("\"properties\":{");
		buffer.append("\"");
		buffer.append("Link: ");
		buffer.append("\":{");
		buffer.append("\"text\":\"");
		buffer.append("Click here");
		buffer.append("\",");
		buffer.append("\"href\":\"");
		buffer.append(attachementLink);
		buffer.append("\"");
		buffer.append("}");
		buffer.append("}");
		buffer.append("}");
		return buffer.toString();
	}

	// A text as it stands between the double quotes of a JSON string.
	static String jsonText(String text) {
		// String.valueOf turns null into "null". Backslashes are doubled first so the backslashes
		// added before quotes are not doubled again: a"b\ becomes a\"b\\.
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
