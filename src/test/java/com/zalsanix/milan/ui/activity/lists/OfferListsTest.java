/*
 * Drives the running app through does() commands and the text dumps they return, then checks the
 * offer lists shown. Row counts are read from each list's header line with a regex; the adapter
 * behind the offers-near list is read directly to catch duplicates the text would hide. Some tests
 * also read server() request counts and posted bodies, stop the server to force empty answers, or
 * read SavedOffersPersistor to follow the coupon book. Nearly every test starts with "tap Skip" to
 * get past the first screen.
 */
package com.zalsanix.milan.ui.activity.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.psmobile.RunningApp;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The offer lists of the running app. */
public class OfferListsTest extends RunningApp {

	private int rows(String screen, String list) {
		// Matches a header such as "list list (12 rows)"; the list name goes into the pattern
		// unescaped, so it must not hold regex characters.
		Matcher m = Pattern.compile("list " + list + " \\((\\d+) rows\\)").matcher(screen);
		// Failing with the whole screen as the message shows what was rendered instead.
		assertTrue(screen, m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void topDealsListTheOffersAndARowOpensItsStore() throws Exception {
		does("tap Skip");
		String deals = does("tap TOP RANKED DEALS");
		assertTrue(deals, deals.contains("== OfferListActivity"));
		// A row reads headline | store | distance.
		assertTrue(deals, deals.contains("row 0: 2 for 1 Breakfast | Market Street Diner | 0.50 mi"));
		String store = does("tap Free Guacamole");
		assertTrue(store, store.contains("== LocationShowActivity"));
		assertTrue(store, store.contains("2400 Mission St"));
	}

	@Test
	public void searchNearByKeywordThenPageFurther() throws Exception {
		does("tap Skip");
		does("type txt_search espresso");
		String found = does("tap Search");
		assertTrue(found, found.contains("== OfferNearListActivity"));
		// The keyword narrows the near search to exactly one offer.
		assertEquals(found, 1, rows(found, "list"));
		assertTrue(found, found.contains("row 0: Free Espresso Shot | Embarcadero Espresso"));

		// Without a keyword the first page holds 10 offers; reaching the end of the list (all rows
		// fit on this screen) appends the next page, each offer once.
		does("type txt_search  ");
		String all = does("tap Search");
		int rows = rows(all, "list");
		assertTrue(all, rows > 10);
		// Row count equal to distinct adapter ids means no offer was appended twice while paging.
		assertEquals(all, rows, distinctOffers(all));

		// Coming back from an offer's store keeps the rows shown, each offer once.
		does("tap $5 Off Vinyl");
		// Returning from the store screen must neither reload extra rows nor duplicate existing
		// ones.
		String back = does("back");
		assertEquals(back, rows, rows(back, "list"));
		assertEquals(back, rows, distinctOffers(back));
	}

	private int distinctOffers(String screen) {
		Set<Integer> ids = new HashSet<Integer>();
		// Reads the adapter of the current screen, so this only works while an
		// OfferNearListActivity is in front.
		OfferAdapter adapter = ((OfferNearListActivity) driver.current()).offerAdapter;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Set.add returns false for a repeated id, so the first duplicate fails with the
			// screen text as the message.
			assertTrue(screen, ids.add(adapter.getItem(i).getId()));
		}
		return ids.size();
	}

	@Test
	public void aSecondOffersNearRefreshWhileTheFirstLoadsKeepsEachOfferOnce() throws Exception {
		does("tap Skip");
		int rows = rows(does("menu offers_near"), "list");
		// The first refresh is still loading when the second one is asked for.
		shadowOf(driver.current()).clickMenuItem(R.id.menu_app_offers_near);
		String again = does("menu offers_near");
		assertEquals(again, rows, rows(again, "list"));
		assertEquals(again, rows, distinctOffers(again));
	}

	@Test
	public void openingTopDealsRecordsTheOffersLoadedWithTheCategories() throws Exception {
		String views = "/api/brand/offer_views/bulk_create.xml";
		does("tap Skip");
		int before = server().requestCount(views);
		does("tap TOP RANKED DEALS");
		// Opening the list posts the viewed offers exactly once.
		assertEquals(before + 1, server().requestCount(views));
		List<String> bodies = server().postedBodies(views);
		String viewed = bodies.get(bodies.size() - 1);
		// The body must list the offer ids starting at 101 and name category -1, the top deals.
		assertTrue(viewed, viewed.contains("<offer_ids>101,") && viewed.contains("<category_id>-1</category_id>"));
	}

	@Test
	public void aTopDealsRefreshThatBringsNoOffersEndsTheRefresh() throws Exception {
		does("tap Skip");
		does("tap TOP RANKED DEALS");
		// The server answers no more, so the reload brings no offers.
		server().stop();
		String after = does("tap Pull to refresh");
		// With no offers returned the header goes back to its idle text and the spinner stops, as
		// the next line checks.
		assertTrue(after, after.contains("header: Pull to refresh"));
		assertFalse(((OfferListActivity) driver.current()).list.isRefreshing());
	}

	@Test
	public void aTimeLimitedOfferWhoseStoreCannotBeLoadedLeavesTheListQuietly() throws Exception {
		does("tap Skip");
		does("tap TIME LIMITED OFFERS");
		// The store is not cached yet and the server answers no more: its query comes back empty.
		server().stop();
		String after = does("tap Free Espresso Shot");
		assertTrue(after, after.contains("== LimitedTimeOfferListActivity"));
		// The failed store lookup must leave the user on the list with no error toast.
		assertFalse(after, after.contains("toast: Error"));
	}

	@Test
	public void anOfferNearIsToggledIntoTheCouponBook() throws Exception {
		does("tap Skip");
		does("menu offers_near");
		// PSMobile ships the plain rows; the add-to-list footer belongs to the supermarket rows.
		((OfferNearListActivity) driver.current())._use_supermarket_offer_list_item = true;
		String rows = does("menu offers_near");
		assertTrue(rows, rows.contains("Add to coupon book"));
		// Tapping the footer of the first row saves that offer, and the persistor then holds
		// exactly this one id.
		does("tap ly_bottom_offer_content");
		String id = SavedOffersPersistor.getAllIds(MilanApp.getInstance()).iterator().next().toString();
		assertTrue(screen(), screen().contains("In coupon book"));

		String book = does("menu coupon_book");
		assertTrue(book, book.contains("== FavoriteOffersListActivity"));
		assertTrue(book, book.contains("$5 Off Vinyl"));
		assertEquals(1, SavedOffersPersistor.getAllIds(MilanApp.getInstance()).size());
		does("back");
		// The same footer tapped again removes the offer it saved.
		does("tap ly_bottom_offer_content");
		assertFalse(SavedOffersPersistor.getAllIds(MilanApp.getInstance()).contains(id));
	}

	@Test
	public void timeLimitedOffersCountDown() throws Exception {
		does("tap Skip");
		String before = does("tap TIME LIMITED OFFERS");
		assertTrue(before, before.contains("== LimitedTimeOfferListActivity"));
		// The time left is counted against the wall clock; the screen redraws once a second.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String after = screen();
		assertTrue(before + after, secondsLeft(after) < secondsLeft(before));
	}

	private long secondsLeft(String screen) {
		// The lazy match takes the first h:m:s after the headline on row 0; e.g. 1:02:03 gives
		// 3723 seconds.
		Matcher m = Pattern.compile("row 0: Free Espresso Shot .*?(\\d+):(\\d+):(\\d+)").matcher(screen);
		assertTrue(screen, m.find());
		return Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3));
	}

	@Test
	public void couponBookSortsBySectionAndDeletesTheSelected() throws Exception {
		does("tap Skip");
		for (String id : new String[] { "101", "115", "108" }) {
			// Each offer is saved under its own id as both arguments.
			SavedOffersPersistor.addId(MilanApp.getInstance(), id, id);
		}
		does("menu coupon_book");
		// The refresh loads the saved offers grouped by store, the default sort.
		String byStore = does("tap header_button_refresh");
		assertEquals(byStore, "{Hayes Valley Records=[$5 Off Vinyl], Market Street Diner=[2 for 1 Breakfast, Pie Happy Hour]}", sections(byStore, "Hayes Valley Records", "Market Street Diner"));
		String byCategory = does("tap btn_sort_categories");
		assertEquals(byCategory, "{Books & Music=[$5 Off Vinyl], Restaurants=[2 for 1 Breakfast, Pie Happy Hour]}", sections(byCategory, "Books & Music", "Restaurants"));

		does("tap header_button_edit_offers");
		does("tap Pie Happy Hour");
		// Deleting the selected row first asks for confirmation in a dialog.
		String asked = does("tap btn_delete_selected");
		assertTrue(asked, asked.contains("-- dialog --"));
		String left = does("tap Yes");
		assertFalse(left, left.contains("Pie Happy Hour"));
		assertTrue(left, left.contains("2 for 1 Breakfast"));
		// Only the selected offer goes; the other two stay saved.
		assertEquals(2, SavedOffersPersistor.getAllIds(MilanApp.getInstance()).size());
	}

	/** The coupon book's offers under each of the given section headers, sorted. */
	private String sections(String screen, String... headers) {
		List<String> names = Arrays.asList(headers);
		List<String> offers = Arrays.asList("$5 Off Vinyl", "2 for 1 Breakfast", "Pie Happy Hour");
		TreeMap<String, TreeSet<String>> sections = new TreeMap<String, TreeSet<String>>();
		TreeSet<String> current = null;
		// Only lines between the [Banner] and [Menu] markers are read, so labels elsewhere on the
		// screen are not taken for offers.
		for (String line : screen.substring(screen.indexOf("[Banner]"), screen.indexOf("[Menu]")).split("\n")) {
			if (names.contains(line.trim())) {
				current = new TreeSet<String>();
				// TreeMap and TreeSet sort headers and offers, so the result does not depend on
				// the order rows are drawn in.
				sections.put(line.trim(), current);
			} else if (offers.contains(line.trim())) {
				current.add(line.trim());
			}
		}
		return sections.toString();
	}
}
