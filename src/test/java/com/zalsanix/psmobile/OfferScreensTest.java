/*
 * Follows one offer from the near list through its store to its details, then exercises what the
 * details screen does: click tracking posted to the server, rating, saving to the coupon book,
 * sharing by mail and on two social sites, and map pins. openOffer is the shared path and leaves
 * the driver on the offer's details. lastStarted reads the intents handed to other apps from
 * Robolectric's application shadow. Server checks compare counts and posted bodies before and
 * after an action, so requests made earlier in the test do not affect them.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.TrackUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

/** A store, its offer and what a user does with the offer, and the map pins. */
public class OfferScreensTest extends RunningApp {

	/**
	 * Path whose request count and posted XML bodies record offer clicks.
	 */
	private static final String OFFER_CLICKS = "/api/brand/offer_clicks.xml";

	private static String last(List<String> bodies) {
		// Returns the newest posted body. It throws an index error if nothing has been posted yet.
		return bodies.get(bodies.size() - 1);
	}

	/** Offer 101 "2 for 1 Breakfast" of store 7 "Market Street Diner". */
	private String openOffer() throws Exception {
		does("tap Skip");
		does("menu locations_near");
		String store = does("tap Market Street Diner");
		assertTrue(store, store.contains("== LocationShowActivity") && store.contains("1000 Market St"));
		// Leaves the driver on the offer's details, after a store tap and an offer tap that each
		// post a click.
		return does("tap 2 for 1 Breakfast");
	}

	/** The latest intent the app started for another app. */
	private Intent lastStarted() {
		// peekNextStartedActivity looks at the queued intent without removing it, so both calls in
		// a test see the same intent.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	@Test
	public void opensAStoreAndItsOffer() throws Exception {
		String offer = openOffer();
		assertTrue(offer, offer.contains("== OfferDetailsShowActivity"));
		assertTrue(offer, offer.contains("Buy one breakfast plate and get a second one free.") && offer.contains("DINER241"));
	}

	@Test
	public void theStoreAndOfferTapsAreRecordedWithDotDecimalsAlsoOnAnItalianDevice() throws Exception {
		// The default locale is JVM-wide. It is saved here and restored in finally, so the Italian
		// setting does not leak into later tests.
		Locale device = Locale.getDefault();
		// Italian writes decimals with a comma; the server reads a dot.
		Locale.setDefault(Locale.ITALY);
		try {
			int clicks = server().requestCount(OFFER_CLICKS);
			openOffer();
			// Opening the offer posts exactly one offer click; the store tap before it posts a
			// location click.
			assertEquals(clicks + 1, server().requestCount(OFFER_CLICKS));
			String offerClick = last(server().postedBodies(OFFER_CLICKS));
			// Coordinates must come out with six decimals and a dot even under Locale.ITALY, where
			// a format using the default locale would write commas.
			assertTrue(offerClick, offerClick.contains("<offer_id>101</offer_id>") && offerClick.contains("<lat>37.779300</lat><lng>-122.419300</lng>"));
			String storeClick = last(server().postedBodies("/api/brand/location_clicks.xml"));
			assertTrue(storeClick, storeClick.contains("<lat>37.779300</lat><lng>-122.419300</lng>"));

			// An offer with a click price sends it as its rate.
			Offer priced = new Offer();
			priced.setId(101);
			priced.setLocation_click_price("1.5");
			// The tracker is called directly, outside the driver, with an offer whose only other
			// field set is its id.
			TrackUtil.GetInstance().trackOfferClick(priced, MilanApp.getInstance());
			screen();
			// A click price of "1.5" must be sent as a rate of 1.50: two decimals with a dot,
			// under the Italian locale as well.
			assertTrue(last(server().postedBodies(OFFER_CLICKS)).contains("<rate>1.50</rate>"));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void likeRatesTheOfferOnTheServer() throws Exception {
		openOffer();
		double before = server().ratingOf(101);
		does("tap offershow_button_like");
		assertTrue(server().ratingOf(101) > before);
	}

	@Test
	public void savedOfferIsInTheCouponBook() throws Exception {
		openOffer();
		String saved = does("tap Coupon Book");
		assertTrue(saved, saved.contains("toast: Offer added to your coupon book."));
		// Besides the toast, the id must be in saved storage, which is read with the current
		// activity as the context.
		assertTrue(SavedOffersPersistor.getAllIds(driver.current()).contains("101"));
		String book = does("menu coupon_book");
		assertTrue(book, book.contains("== FavoriteOffersListActivity") && book.contains("2 for 1 Breakfast"));
	}

	@Test
	public void storeOfACouponBookOfferThatCannotBeLoadedLeavesTheOfferQuietly() throws Exception {
		openOffer();
		does("tap Coupon Book");
		does("menu coupon_book");
		// The details of a coupon book offer show a button labelled with the offer's store name.
		assertTrue(does("tap 2 for 1 Breakfast").contains("[Market Street Diner]"));
		// The server answers no more: the store query comes back empty.
		server().stop();
		String after = does("tap offershow_button_store");
		assertTrue(after, after.contains("== OfferDetailsShowActivity"));
		assertFalse(after, after.contains("toast: Error"));
	}

	@Test
	public void couponBookSectionFoldsAndSelectAllClears() throws Exception {
		openOffer();
		does("tap Coupon Book");
		does("menu coupon_book");
		String folded = does("tap Market Street Diner");
		// Tapping the section header hides its offers; a second tap shows them again.
		assertFalse(folded, folded.contains("2 for 1 Breakfast"));
		assertTrue(does("tap Market Street Diner").contains("2 for 1 Breakfast"));

		does("tap Edit");
		// Select all toggles: the first tap checks every box, and the second clears them all, so
		// no "[x]" may remain.
		assertTrue(does("tap Select all").contains("[x] Select all"));
		String cleared = does("tap Select all");
		assertTrue(cleared, cleared.contains("[ ] Select all") && !cleared.contains("[x]"));
	}

	@Test
	public void sharesByEmailWithTheServersBody() throws Exception {
		openOffer();
		does("tap Share");
		String mail = does("tap Email");
		assertTrue(mail, mail.contains("act=android.intent.action.SEND") && mail.contains("subject: 2 for 1 Breakfast"));
		// The server's page (OfferShareEmailParser), not the local fallback.
		assertTrue(mail, mail.contains("At Market Street Diner, 1000 Market St, San Francisco"));
	}

	@Test
	public void sharesOnFacebookThroughTheSharerPage() throws Exception {
		openOffer();
		does("tap Share");
		String facebook = does("tap Facebook");
		assertTrue(facebook, facebook.contains("== FacebookShareActivity") && facebook.contains("2 for 1 Breakfast"));
		does("tap btn_dialog_positive");
		// The positive button hands the share to a browser: a VIEW intent to the sharer path,
		// whose u parameter contains the offer id.
		Uri page = lastStarted().getData();
		assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
		assertEquals("/sharer/sharer.php", page.getPath());
		assertTrue(page.getQueryParameter("u"), page.getQueryParameter("u").contains("101"));
	}

	@Test
	public void tweetsTheOfferThroughTheTweetPage() throws Exception {
		openOffer();
		does("tap Share");
		String twitter = does("tap Twitter");
		assertTrue(twitter, twitter.contains("== TwitterAuthActivity"));
		does("tap twitter_tweet_button");
		Uri page = lastStarted().getData();
		assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
		assertTrue(page.toString(), page.toString().startsWith("https://twitter.com/intent/tweet?"));
		String text = page.getQueryParameter("text");
		// The tweet text starts with the store name, a blank line and the offer title, and
		// includes the offer's page path followed by a query.
		assertTrue(text, text.startsWith("Market Street Diner\n\n2 for 1 Breakfast\n") && text.contains("/viewoffer/101?"));
	}

	@Test
	public void mapPinOfAListedStoreOpensThatStore() throws Exception {
		does("tap Skip");
		does("menu locations_near");
		String map = does("tap Map");
		// The near list's map carries one pin per listed store, each printed with its name and
		// address line.
		assertTrue(map, map.contains("== LocationsMapActivity") && map.contains("pin: Castro Day Spa / 4050 18th St")
				&& map.contains("pin: Market Street Diner / 1000 Market St"));
		String dialog = does("tap Castro Day Spa");
		assertTrue(dialog, dialog.contains("-- dialog --") && dialog.contains("Castro Day Spa") && dialog.contains("[View Details]"));
		String store = does("tap View Details");
		assertTrue(store, store.contains("== LocationShowActivity") && store.contains("4050 18th St"));
		// The store's own map is titled with its one pin's name: the tap still reaches the pin.
		does("tap Map It");
		String ownDialog = does("tap Castro Day Spa");
		assertTrue(ownDialog, ownDialog.contains("-- dialog --") && ownDialog.contains("[View Details]"));
		String again = does("tap View Details");
		assertTrue(again, again.contains("== LocationShowActivity") && again.contains("4050 18th St"));
	}
}
