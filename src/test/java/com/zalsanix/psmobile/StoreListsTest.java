/*
 * Covers the store lists (category stores, local buzz, saved stores and stores near) along with
 * banners, paging and click tracking. Tests navigate with driver commands and measure server
 * effects by request counts and posted bodies before and after an action. One test builds a
 * LocationsListAdapter directly to check a reused row whose icon is still loading.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The store lists (category, local buzz, saved, near), the banners and their tracking. */
public class StoreListsTest extends RunningApp {

	/**
	 * Path of the paged category store list; its count shows whether a scroll asked for another
	 * page.
	 */
	private static final String STORES = "/api/brand/location_stores.json";
	/**
	 * Path of location clicks; each store opened from a list posts one body here.
	 */
	private static final String CLICKS = "/api/brand/location_clicks.xml";

	private static String last(List<String> bodies) {
		return bodies.get(bodies.size() - 1);
	}

	@Test
	public void categoryStoresNearestFirstAndARowTapIsTrackedAndOpensTheStore() throws Exception {
		does("tap Skip");
		does("tap FOOD & DRINK");
		String stores = does("tap RESTAURANTS");
		assertTrue(stores, stores.contains("== LocationsListActivity") && stores.contains("list list (3 rows)"));
		// Ordered nearest first from the device's fix, checked by position in the printed screen.
		assertTrue(stores, stores.indexOf("Market Street Diner") < stores.indexOf("Mission Street Tacos")
				&& stores.indexOf("Mission Street Tacos") < stores.indexOf("North Beach Trattoria"));

		// A short first page (3 < 10) ends the paging: scrolling to the end asks for no more.
		int pages = server().requestCount(STORES);
		assertTrue(does("scroll").contains("list list (3 rows)"));
		assertEquals(pages, server().requestCount(STORES));

		int clicks = server().requestCount(CLICKS);
		String store = does("tap Mission Street Tacos");
		assertTrue(store, store.contains("== LocationShowActivity") && store.contains("2400 Mission St"));
		assertEquals(clicks + 1, server().requestCount(CLICKS));
		String click = last(server().postedBodies(CLICKS));
		// The click body names the store, the category it was opened from, and a rate with two
		// decimals.
		assertTrue(click, click.contains("<location_id>1</location_id>") && click.contains("<category_id>11</category_id>")
				&& click.contains("<rate>0.15</rate>"));
	}

	@Test
	public void localBuzzShowsTheIslandStoresAlsoAfterARefresh() throws Exception {
		does("tap Skip");
		String buzz = does("tap LOCAL BUZZ");
		assertTrue(buzz, buzz.contains("Local Buzz") && buzz.contains("list list (4 rows)"));
		assertTrue(buzz, buzz.indexOf("Hayes Valley Records") < buzz.indexOf("Embarcadero Espresso"));
		assertFalse(buzz, buzz.contains("Market Street Diner"));

		// Refreshing must keep the same four rows and still leave out the store that the general
		// lists show.
		String refreshed = does("tap Pull to refresh");
		assertTrue(refreshed, refreshed.contains("list list (4 rows)") && refreshed.contains("North Beach Trattoria"));
		assertFalse(refreshed, refreshed.contains("Market Street Diner"));
	}

	@Test
	public void backClosesTheOpenBuzzInfoBeforeItLeavesTheList() throws Exception {
		does("tap Skip");
		does("tap LOCAL BUZZ");
		assertTrue(does("tap btnBuzzInfo").contains("[Local Buzz]"));
		// The first back only closes the buzz info panel; the list stays, and only a second back
		// returns home.
		String closed = does("back");
		assertTrue(closed, closed.contains("== LocationsListActivity") && closed.contains("list list (4 rows)"));
		assertFalse(closed, closed.contains("[Local Buzz]"));
		assertTrue(does("back").contains("== PSCategorySelectListActivity"));
	}

	@Test
	public void savedStoresDeleteTheSelectedOneAtTheServer() throws Exception {
		String uid = DeviceUtil.getUUID(MilanApp.getInstance());
		does("tap Skip");
		does("tap FOOD & DRINK");
		does("tap RESTAURANTS");
		does("tap Market Street Diner");
		does("tap Save Store");
		does("back");
		does("tap Mission Street Tacos");
		does("tap Save Store");
		// Each Save Store registers the store's id with the server under the device UUID, so two
		// ids are held.
		assertEquals(2, server().savedLocationIds(uid).size());
		does("back");

		String saved = does("menu Saved Stores");
		assertTrue(saved, saved.contains("== SavedLocationsListActivity") && saved.contains("list list (2 rows)"));
		String edit = does("tap Edit");
		assertTrue(edit, edit.contains("[ ] Select all") && edit.contains("[Delete]"));
		// In edit mode a row tap selects the row instead of opening the store.
		String selected = does("tap Mission Street Tacos");
		assertTrue(selected, selected.contains("== SavedLocationsListActivity") && selected.contains("[x]  | Mission Street Tacos"));
		// Delete asks for confirmation before anything is sent.
		assertTrue(does("tap Delete").contains("Delete the selected stores?"));
		// "No" keeps everything.
		assertTrue(does("tap No").contains("list list (2 rows)"));
		does("tap Delete");
		String after = does("tap Yes");

		// Only the unselected store's id remains on the server.
		assertEquals(List.of("7"), server().savedLocationIds(uid));
		assertTrue(after, after.contains("list list (1 rows)") && after.contains("Market Street Diner"));
		assertFalse(after, after.contains("Mission Street Tacos"));
		assertTrue(does("tap Market Street Diner").contains("== LocationShowActivity"));
	}

	@Test
	public void aStoreRowReboundWhileItsIconLoadsToAStoreWithALoadedIconShowsNoSpinner() throws Exception {
		does("tap Skip");
		// The two stores have different icon paths, so each row needs its own image load.
		Loc loaded = new Loc(), loading = new Loc();
		loaded.setIcon("/images/store.png");
		loading.setIcon("/images/offer.png");
		LocationsListAdapter stores = new LocationsListAdapter(driver.current(), R.layout.milan_lib_ui_list_item_location,
				new ArrayList<Loc>(List.of(loaded, loading)));
		ListView list = new ListView(driver.current());
		stores.getView(0, null, list);
		// A driver step runs between the first row's creation and the rebinding, giving the first
		// icon time to load.
		screen();
		View row = stores.getView(1, null, list);
		// The row created for the second store, whose icon is still pending, is rebound to the
		// first store. Its spinner must end up hidden rather than left over from the pending load.
		stores.getView(0, row, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.pbLoader).getVisibility());
	}

	@Test
	public void storesNearComeNearestFirstAPageOfTenAtATime() throws Exception {
		does("tap Skip");
		String near = does("menu Stores Near Me");
		assertTrue(near, near.contains("Stores Near Me") && near.contains("list list (10 rows)"));
		assertTrue(near, near.indexOf("Hayes Valley Records") < near.indexOf("Market Street Diner")
				&& near.indexOf("Market Street Diner") < near.indexOf("SoMa Book Exchange"));
		assertFalse(near, near.contains("Temescal Nail Studio"));

		// A full page asks for the next one at the end of the list; the short second page ends it.
		int pages = server().requestCount("/api/brand/location_stores/around.json");
		// Scrolling to the end of a full page of ten fetches the next page, making eleven rows.
		// The second scroll reaches a short page and asks for nothing, so the count rises by
		// exactly one.
		assertTrue(does("scroll").contains("list list (11 rows)"));
		String more = does("scroll");
		assertTrue(more, more.contains("list list (11 rows)") && more.contains("Temescal Nail Studio"));
		assertEquals(pages + 1, server().requestCount("/api/brand/location_stores/around.json"));

		int clicks = server().requestCount(CLICKS);
		String store = does("tap Temescal Nail Studio");
		assertTrue(store, store.contains("== LocationShowActivity") && store.contains("4900 Telegraph Ave"));
		assertEquals(clicks + 1, server().requestCount(CLICKS));
		// A store opened from the near list posts -4 as its category id.
		assertTrue(last(server().postedBodies(CLICKS)).contains("<category_id>-4</category_id>"));
	}

	@Test
	public void bannersOpenTheirStoreOrTheirWebPageAndAreRecorded() throws Exception {
		does("tap Skip");
		does("tap FOOD & DRINK");
		does("tap RESTAURANTS");
		int views = server().requestCount("/api/brand/offer_views/bulk_create.xml");
		// Two banners of target 1 (401 with store 7, 402 with a page) are shown in turn.
		boolean store = false, page = false;
		// The banners are shown in turn, so two taps reach both without knowing which comes first;
		// back returns to the list each time.
		for (int i = 0; i < 2; i++) {
			String opened = does("tap Banner");
			if (opened.contains("== LocationShowActivity")) {
				assertTrue(opened, opened.contains("1000 Market St"));
				store = true;
			} else {
				assertTrue(opened, opened.contains("== WebSiteViewerActivity") && opened.contains("page: " + server().baseUrl() + "/viewoffer/106"));
				page = true;
			}
			does("back");
		}
		assertTrue(store && page);
		// Two more view posts are counted after the two taps, and their bodies together hold both
		// banner ids.
		assertEquals(views + 2, server().requestCount("/api/brand/offer_views/bulk_create.xml"));
		String both = String.join("", server().postedBodies("/api/brand/offer_views/bulk_create.xml"));
		assertTrue(both, both.contains("<offer_ids>401</offer_ids>") && both.contains("<offer_ids>402</offer_ids>"));
	}
}
