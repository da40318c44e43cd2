/*
 * Drives the category, offers-near and offer-location loaders against the server that RunningApp
 * provides, and checks what they leave in their singleton managers. Each test first drops the
 * manager state it will read, with destroyInstance or destroyList, so results left by another test
 * cannot satisfy its assertions. It then starts the load and calls screen() before reading the
 * results. The category test compares the loaded tree with a fresh parse of the categories XML;
 * the near test checks paging, distance order, uniqueness and keyword matching; the location test
 * checks that an already cached store is kept.
 */
package com.zalsanix.milan.api.taskrunners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.parsers.CategoriesXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.psmobile.RunningApp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** The loaders fill their managers from the API stand-in. */
public class ApiLoadersTest extends RunningApp {

	@Test
	public void categoryLoaderFillsTheCategoryListAndXmlReadsTheSameTree() throws Exception {
		MilanApp app = MilanApp.getInstance();
		// The comparison below is only meaningful with the app in JSON mode, where the XML parse
		// is a second reading of the same categories.
		assertTrue(app.useJSON());
		// Dropping the singleton makes getInstance below return the manager this load filled, not
		// one left over from an earlier test.
		CategoryListManager.destroyInstance();
		new MilanCategoryLoader(app).execute();
		screen();

		CategoryListManager categories = CategoryListManager.getInstance();
		// time limited, top deals, local buzz, then the roots by id
		assertEquals(Arrays.asList(-2, -1, -3, 1, 2, 3), ids(categories.getCategoryList()));
		TreeMap<Integer, Category> tree = categories.getCategoryTree();
		TreeMap<Integer, Category> xmlTree = new CategoriesXmlParser(UrlUtil.composeCategoriesUrl(app, false), app).parse();
		// Key sets are compared first, so the lookups in the loop never find a missing id in
		// xmlTree.
		assertEquals(tree.keySet(), xmlTree.keySet());
		for (Integer id : tree.keySet()) {
			assertEquals(tree.get(id).getName(), xmlTree.get(id).getName());
			// Children are compared as ordered id lists, so the two trees must also agree on the
			// order of children.
			assertEquals(ids(tree.get(id).getChildren()), ids(xmlTree.get(id).getChildren()));
		}
		// Pins one branch of the tree, so two trees that are equally empty or equally wrong cannot
		// pass.
		assertEquals(Arrays.asList(11, 12), ids(tree.get(1).getChildren()));
	}

	@Test
	public void offersNearArePagedNearestFirstAndFilteredByKeyword() throws Exception {
		MilanApp app = MilanApp.getInstance();
		OffersNearListManager near = OffersNearListManager.getInstance(app);
		near.destroyList();
		// Each call with page size 4 and no listener appends one page: the first leaves 4 offers,
		// and the second makes page 2 with 8 in all, of which getLastPageLoaded holds only the new
		// 4.
		near.startLoadingOffersNear(null, 4);
		screen();
		assertEquals(4, near.getOfferList().size());
		near.startLoadingOffersNear(null, 4);
		screen();
		assertEquals(2, near.getPageNum());
		List<Offer> offers = near.getOfferList();
		assertEquals(8, offers.size());
		assertEquals(4, near.getLastPageLoaded().size());
		Location here = LocationLoader.getInstance(app).getCurrentLocation();
		// Starting at 0 lets the first offer pass whatever its distance.
		float previous = 0;
		for (Offer o : offers) {
			float[] d = new float[1];
			Location.distanceBetween(here.getLatitude(), here.getLongitude(), o.getLocation_lat(), o.getLocation_lng(), d);
			// distanceBetween gives metres, and the 1 m slack tolerates near-equal distances, e.g.
			// 500.4 m after 500.9 m still passes.
			assertTrue(o.getLocation_name() + " " + d[0] + " after " + previous, d[0] + 1 >= previous);
			previous = d[0];
		}
		// Eight distinct ids shows the second page repeated nothing from the first.
		assertEquals(8, ids(offers).stream().distinct().count());

		for (String keyword : new String[] { "free", "Free Espresso" }) {
			near.destroyList();
			near.startLoadingOffersNear(null, 10, keyword);
			screen();
			assertFalse(keyword, near.getOfferList().isEmpty());
			for (Offer o : near.getOfferList()) {
				String text = (o.getHeadline() + " " + o.getSubheading() + " " + o.getDetails() + " " + o.getLocation_name()).toLowerCase();
				// Each lowercased word is checked on its own, so "Free Espresso" matches when both
				// words appear anywhere, not only as one phrase.
				for (String word : keyword.toLowerCase().split(" ")) assertTrue(keyword + ": " + text, text.contains(word));
			}
		}
		// After the loop the list holds the results for "Free Espresso", so offer 105 must be
		// among them.
		assertTrue(ids(near.getOfferList()).contains(105));
		near.destroyList();
	}

	@Test
	public void offerLocationTaskCachesTheStoresOfOffersById() throws Exception {
		MilanApp app = MilanApp.getInstance();
		OfferLocationCacheManager.destroyInstance();
		ArrayList<Offer> offers = new OffersJSONParser(UrlUtil.composeOffersUrl(app, 1, true), app).parse();
		// a store already cached is kept, not fetched again
		Loc cached = new Loc();
		OfferLocationCacheManager.getInstance().addLocation(offers.get(0).getLocation_id(), cached);

		MilanOfferLocationTask.getNewInstance(app, null).execute(offers.toArray());
		screen();

		TreeMap<Integer, Loc> cache = OfferLocationCacheManager.getInstance().getOfferLocations();
		for (Offer o : offers) {
			Loc loc = cache.get(o.getLocation_id());
			assertTrue("store of offer " + o.getId(), loc != null);
			// The pre-cached Loc was created empty, so only entries the task stored are checked
			// against the offer's store id and name.
			if (loc != cached) {
				assertEquals(o.getLocation_id(), loc.getId());
				assertEquals(o.getLocation_name(), loc.getName());
			}
		}
		// Identity, not equality, proves the task left the cached entry in place.
		assertSame(cached, cache.get(offers.get(0).getLocation_id()));
		OfferLocationCacheManager.destroyInstance();
	}

	private static List<Integer> ids(List<?> records) {
		List<Integer> ids = new ArrayList<Integer>();
		// Anything that is not an Offer is cast to Category, so only lists of those two types may
		// be passed.
		for (Object r : records) ids.add(r instanceof Offer ? ((Offer) r).getId() : ((Category) r).getId());
		return ids;
	}
}
