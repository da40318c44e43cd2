/*
 * Checks MilanTaskRunnerManager and the list managers through Heard, a listener that records each
 * callback as a string. Every assertion compares the exact list of calls, so an extra, missing or
 * reordered callback fails. The tests cover a top-offers load and its cancel, the error path of
 * both near loads without a location fix, store caching from the top-offers screen, the
 * saved-stores round trip to the server, and the countdown task. Request counts are read from
 * server() before each action, so only the difference caused by the test is checked.
 */
package com.zalsanix.milan.api.taskrunners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.psmobile.RunningApp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskRunnerTest extends RunningApp {

	/** Records the calls a loader makes to its listener, and a progress heard off the main thread. */
	static class Heard implements MilanTaskRunnerManager.LoadingDataListener, SavedLocationsListManager.LoadingSavedLocationsListener {
		final List<String> calls = new ArrayList<String>();

		public void onProgressUpdate(String result) {
			// On a thread without a looper myLooper returns null, which differs from the main
			// looper, so any progress delivered off the main thread gets a different prefix and
			// fails the startsWith checks.
			calls.add((Looper.myLooper() == Looper.getMainLooper() ? "progress " : "progress off the main thread ") + result);
		}

		public void onPreExecute() {
			calls.add("pre");
		}

		public void onPostExecute() {
			calls.add("post");
		}

		public void onPreExecute(int updateType) {
			calls.add("pre " + updateType);
		}

		public void onPostExecute(int updateType) {
			calls.add("post " + updateType);
		}
	}

	@Test
	public void startLoadsTheTopOffersForItsListenerAndCancelStopsTheLoad() throws Exception {
		MilanApp app = MilanApp.getInstance();
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
		// Starting from an empty list means the size of 10 below can only come from this load.
		OfferListManager.getInstance().setOfferList(new ArrayList<Offer>());
		Heard heard = new Heard();
		// The count taken before the load makes the +1 check independent of requests made by
		// earlier tests.
		int before = server().requestCount("/api/brand/offer_coupons/top.json");

		runner.startLoadTopTenOffers(heard, 0);
		// The loading flag is already set when start returns, before screen() lets the task run.
		assertTrue(runner.isLoadingTopTenOffers());
		screen();
		assertEquals(Arrays.asList("pre", "post"), heard.calls);
		assertFalse(runner.isLoadingTopTenOffers());
		assertEquals(before + 1, server().requestCount("/api/brand/offer_coupons/top.json"));
		assertEquals(10, OfferListManager.getInstance().getOfferList().size());

		// A cancelled load tells its listener nothing more.
		heard.calls.clear();
		runner.startLoadTopTenOffers(null, 1);
		// The cancel comes before screen() lets the task finish, so the expected calls contain pre
		// but no post, and the flag is cleared.
		runner.cancelLoadingTopTenOffers();
		screen();
		assertEquals(Arrays.asList("pre"), heard.calls);
		assertFalse(runner.isLoadingTopTenOffers());
	}

	@Test
	public void withoutALocationFixTheNearLoadsTellTheirListenersOfTheErrorOnTheMainThread() throws Exception {
		MilanApp app = MilanApp.getInstance();
		// A device with no fix yet: the near URLs cannot be built.
		LocationLoader.destroyInstance();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertNull(LocationLoader.getInstance(app).getCurrentLocation());
		Heard offers = new Heard(), stores = new Heard();

		OffersNearListManager.getInstance(app).destroyList();
		OffersNearListManager.getInstance(app).startLoadingOffersNear(offers, 10);
		LocationsNearListManager.getInstance(app).destroyList();
		LocationsNearListManager.getInstance(app).startLoadingLocationsNear(stores, 10);
		screen();
		for (Heard heard : new Heard[] { offers, stores }) {
			// Exactly pre, one error progress, then post; the call list doubles as the failure
			// message, and the "progress " prefix proves the error arrived on the main thread.
			assertEquals(heard.calls.toString(), 3, heard.calls.size());
			assertTrue(heard.calls.toString(), heard.calls.get(1).startsWith("progress Error Loading "));
			assertEquals("post", heard.calls.get(2));
		}
		OffersNearListManager.getInstance(app).destroyList();
		LocationsNearListManager.getInstance(app).destroyList();
	}

	@Test
	public void theTopOffersScreenCachesTheStoreOfEveryOfferByLocationId() throws Exception {
		does("tap Skip");
		String top = does("tap Top Ranked Deals");
		assertTrue(top, top.contains("Market Street Diner"));
		ArrayList<Offer> offers = OfferListManager.getInstance().getOfferList();
		assertEquals(10, offers.size());
		for (Offer offer : offers) {
			// Every one of the 10 offers must have its store cached under its location id once the
			// screen has loaded.
			Loc store = OfferLocationCacheManager.getInstance().getOfferLocations().get(offer.getLocation_id());
			assertNotNull("store of offer " + offer.getId(), store);
			assertEquals(offer.getLocation_id(), store.getId());
		}
	}

	@Test
	public void theSavedStoresGoToTheServerForThisDeviceAndComeBackFromIt() throws Exception {
		MilanApp app = MilanApp.getInstance();
		// Two saved stores are held locally before the update sends them to the server.
		SavedLocationsPersistor.addId(app, "3", "3");
		SavedLocationsPersistor.addId(app, "9", "9");
		Heard heard = new Heard();

		SavedLocationsListManager.getInstance(app).updateSavedLocationsToServer(heard);
		screen();
		List<String> held = server().savedLocationIds(DeviceUtil.getUUID(app));
		// The server's order is not asserted, so both sides are sorted into natural order before
		// comparing.
		held.sort(null);
		assertEquals(Arrays.asList("3", "9"), held);
		// The POST is followed by a GET of what the server holds.
		assertEquals(Arrays.asList("pre 0", "post 0", "pre 1", "post 1"), heard.calls);
		List<Integer> ids = new ArrayList<Integer>();
		for (Loc l : SavedLocationsListManager.getInstance(app).getLocationList()) {
			ids.add(l.getId());
		}
		ids.sort(null);
		assertEquals(Arrays.asList(3, 9), ids);
	}

	@Test
	public void theCountdownTicksDownToZeroAndStops() throws Exception {
		// 26 h 5 min 9 s ahead plus 500 ms, so the time spent between the two currentTimeMillis
		// calls cannot drop the result to 8 s; the hours stay at 26 rather than wrapping past a
		// day.
		assertArrayEquals(new Long[] { 26L, 5L, 9L }, DateTimeFormatterUtil.getTimeLeft(System.currentTimeMillis() + (26 * 3600 + 5 * 60 + 9) * 1000L + 500));
		// A time already past gives zeros rather than negative values.
		assertArrayEquals("an ended offer has no time left", new Long[] { 0L, 0L, 0L }, DateTimeFormatterUtil.getTimeLeft(System.currentTimeMillis() - 5000));

		final List<Long> seconds = new ArrayList<Long>();
		TimeLeftCounter counter = new TimeLeftCounter(new TimeLeftCounter.TimeLeftCounterListener() {
			public void onProgressUpdate(Long[] timeLeft) {
				// Each tick is folded back into total seconds, e.g. 0:00:02 becomes 2.
				seconds.add(timeLeft[0] * 3600 + timeLeft[1] * 60 + timeLeft[2]);
			}
		});
		counter.execute(System.currentTimeMillis() + 2900);
		screen();
		assertEquals(android.os.AsyncTask.Status.FINISHED, counter.getStatus());
		// With 2.9 s to go the first tick is at least 1 s, the last is exactly 0, and the FINISHED
		// status shows the task stopped by itself after reaching zero.
		assertTrue(seconds.toString(), seconds.size() >= 2 && seconds.get(0) >= 1 && seconds.get(seconds.size() - 1) == 0);
	}
}
