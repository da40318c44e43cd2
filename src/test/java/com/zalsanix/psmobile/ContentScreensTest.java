/*
 * Drives the featured gallery, the guide, and the news and events screens with menu and tap
 * commands, and checks the text each screen prints. Every test starts by tapping Skip to reach
 * home. Order within a list is checked by comparing the indexOf positions of names in the printed
 * screen. Taps that hand off to another app show the started intent's action and data instead of a
 * new screen.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Gallery;
import android.widget.LinearLayout;

import com.zalsanix.milan.ui.R;

import org.junit.Test;

/** Featured pictures, the guide, news and events. */
public class ContentScreensTest extends RunningApp {

	@Test
	public void featuredPicturesShowWithDotsAndOpenTheSlidesPage() throws Exception {
		does("tap Skip");
		String featured = does("menu Featured Offers");
		assertTrue(featured, featured.contains("== FeaturedOffersListActivity") && featured.contains("list gallery_images_view (3 rows)"));
		// The page indicator holds one dot per gallery item, so its child count must equal the
		// three gallery rows.
		assertEquals(3, ((LinearLayout) driver.current().findViewById(R.id.gallery_page_indicator)).getChildCount());

		// The third slide has no page: tapping it opens nothing.
		Gallery gallery = (Gallery) driver.current().findViewById(R.id.gallery_images_view);
		// Clicks the third item by position, with no view and id 0. The screen must stay on the
		// gallery afterwards.
		gallery.performItemClick(null, 2, 0);
		assertTrue(screen().contains("== FeaturedOffersListActivity"));

		String page = does("tap idImage");
		// The expected page is built from the server's own base URL plus the offer path, so the
		// check follows whatever address the server runs on.
		assertTrue(page, page.contains("== WebSiteViewerActivity") && page.contains("page: " + server().baseUrl() + "/viewoffer/101"));
		assertTrue(does("tap Close").contains("== FeaturedOffersListActivity"));
	}

	@Test
	public void guideListsPlacesNearestFirstAndOpensOne() throws Exception {
		does("tap Skip");
		String guide = does("menu Guide");
		assertTrue(guide, guide.contains("== GuideListActivity") && guide.contains("list list (4 rows)"));
		// The guide is ordered by position in the printed screen, nearest place first.
		assertTrue(guide, guide.indexOf("Yerba Buena Gardens") < guide.indexOf("Coit Tower")
				&& guide.indexOf("Coit Tower") < guide.indexOf("Oakland Museum of California"));

		String place = does("tap Coit Tower");
		assertTrue(place, place.contains("== GuideLocationShowActivity") && place.contains("1 Telegraph Hill Blvd")
				&& place.contains("(415) 555-0203") && place.contains("Murals and a view over the bay."));
		String dial = does("tap (415) 555-0203");
		// The phone number and the directions line start other apps, so only the intent's action
		// and data are checked.
		assertTrue(dial, dial.contains("act=android.intent.action.DIAL dat=tel:"));
		String directions = does("tap Tap for directions");
		assertTrue(directions, directions.contains("act=android.intent.action.VIEW dat=http://maps.google.com/"));
	}

	@Test
	public void newsAndEventsListRunningAndComingEventsAndShowDetails() throws Exception {
		does("tap Skip");
		String events = does("menu News & Events");
		assertTrue(events, events.contains("== OfferActivityListActivity") && events.contains("list list (2 rows)"));
		assertTrue(events, events.indexOf("Street Food Festival") < events.indexOf("Vinyl Listening Night"));
		// Only two events are listed, and this one is not among them.
		assertFalse(events, events.contains("Spring Book Swap"));

		String details = does("tap Vinyl Listening Night");
		assertTrue(details, details.contains("An evening of records and talk at the shop.") && details.contains("Starts"));
		// The details view replaces the list, so no list line is printed; back restores the same
		// two rows.
		assertFalse(details, details.contains("list list"));
		String back = does("back");
		assertTrue(back, back.contains("== OfferActivityListActivity") && back.contains("list list (2 rows)"));
	}
}
