/*
 * Builds attachments from a filled Offer and from the generic composer, then reads them back as
 * JSON. Each case checks a link, caption, description or media field, first with every field set
 * and then with fields missing or empty.
 */
package com.zalsanix.milan.api.assistants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalsanix.milan.api.pojo.Offer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The attachment JSON the offer screens hand to the Facebook share screen, and the mail body composed on the device. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAttachmentTest {

	@Test
	public void offerShareAttachmentLinksTheOfferPageAndImage() throws Exception {
		Offer offer = new Offer();
		offer.setId(105);
		offer.setHeadline("Free Espresso Shot");
		offer.setSubheading("Morning rush deal");
		offer.setLocation_name("Embarcadero Espresso");
		offer.setDetails("An extra shot\nwith any drink.");
		offer.setImageurl("/images/offer.png");

		JSONObject a = new JSONObject(OfferShowFacebookAssistant.composeFacebookAttachment(offer, "http://127.0.0.1:8089", "CID", "en"));
		// The offer link is the API url, then /viewoffer/ and the id, then cid and locale as query
		// parameters.
		String link = "http://127.0.0.1:8089/viewoffer/105?cid=CID&locale=en";
		assertEquals("Free Espresso Shot", a.getString("name"));
		assertEquals(link, a.getString("href"));
		assertEquals("Morning rush deal", a.getString("caption"));
		// line breaks of the details are dropped
		assertEquals("Embarcadero Espresso - An extra shotwith any drink.", a.getString("description"));
		JSONObject media = a.getJSONArray("media").getJSONObject(0);
		assertEquals("image", media.getString("type"));
		// The relative image path is made absolute by prefixing the API url.
		assertEquals("http://127.0.0.1:8089/images/offer.png", media.getString("src"));
		assertEquals(link, media.getString("href"));
		// The same link appears four times: href, media href and the property, plus the name check
		// above.
		assertEquals(link, a.getJSONObject("properties").getJSONObject("Link to the deal").getString("href"));

		// no store name nor subheading: empty caption, the details alone
		offer.setLocation_name(null);
		offer.setSubheading(null);
		a = new JSONObject(OfferShowFacebookAssistant.composeFacebookAttachment(offer, "http://127.0.0.1:8089", "CID", "en"));
		assertEquals("", a.getString("caption"));
		assertEquals("An extra shotwith any drink.", a.getString("description"));

		// the generic form links the navigation URL when there is one, else the image
		a = new JSONObject(MilanFacebookAssistant.composeFacebookAttachement("Deal", "Half price", "Today", "PS\nMobile", "http://nav/1", "http://img/1.png"));
		// A non-empty navigation URL becomes the attachment's href and the property link, while
		// the image still fills the media entry.
		assertEquals("http://nav/1", a.getString("href"));
		assertEquals("Half price - PSMobile", a.getString("description"));
		assertEquals("http://img/1.png", a.getJSONArray("media").getJSONObject(0).getString("src"));
		assertEquals("http://nav/1", a.getJSONObject("properties").getJSONObject("Link: ").getString("href"));
		// An empty navigation URL counts as absent, so the image URL becomes both hrefs, and a
		// null headline gives an empty name instead of "null".
		a = new JSONObject(MilanFacebookAssistant.composeFacebookAttachement(null, null, null, "PSMobile", "", "http://img/1.png"));
		assertEquals("http://img/1.png", a.getString("href"));
		assertEquals("http://img/1.png", a.getJSONArray("media").getJSONObject(0).getString("href"));
		assertEquals("", a.getString("name"));
		assertEquals("PSMobile", a.getString("description"));
	}

	@Test
	public void mailBodyKeepsAnHttpsImageAddress() throws Exception {
		Offer offer = new Offer();
		offer.setImageurl("https://images.example/offer.png");
		// The activity is only built, not set up, because it serves just as a Context for reading
		// resources.
		String body = EmailAssistant.composeOfferEmail(Robolectric.buildActivity(Activity.class).get(), offer, "CID", "en");
		// Passing the body as the message prints it when the check fails.
		assertTrue(body, body.contains("<img src=\"https://images.example/offer.png\"/>"));
	}
}
