/*
 * Tests LocationLoader together with the URL builders and the data reload. The first test sets a
 * fixed location, a radius and the GPS fix, then parses the composed URLs for their query
 * parameters. The second test feeds GPS fixes through the shadowed location service. It counts
 * category requests on the harness server to show that only a fix arriving while a forced update
 * is pending triggers a reload.
 */
package com.zalsanix.milan.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.psmobile.RunningApp;

import org.junit.Test;

public class LocationLoaderTest extends RunningApp {

	/**
	 * Builds a GPS fix with 5 m accuracy stamped with the current time.
	 */
	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void requestUrlsCarryTheFixedLocationOverTheGpsFixWithRadiusCampaignAndDevice() throws Exception {
		MilanApp app = MilanApp.getInstance();
		LocationLoader loader = LocationLoader.getInstance(app);
		// The stored radius appears in the URL as radius=3.
		LocationSettingsPersistor.storeRadius(app, 3);
		// A fixed location overrides lat and lng, but user_lat below still carries the device's
		// GPS fix.
		loader.setFixedLocation("Lake Merritt, Oakland");
		loader.setFixedLat(37.8044);
		loader.setFixedLng(-122.2712);

		Uri url = Uri.parse(UrlUtil.composeOffersUrl(app, 2, true));
		assertEquals("/api/brand/offer_coupons/top.json", url.getPath());
		assertEquals("1", url.getQueryParameter("cid"));
		assertEquals(DeviceUtil.getUUID(app), url.getQueryParameter("uid"));
		assertEquals("37.8044", url.getQueryParameter("lat"));
		assertEquals("-122.2712", url.getQueryParameter("lng"));
		assertEquals("the user's own GPS fix", "37.7793", url.getQueryParameter("user_lat"));
		assertEquals("3", url.getQueryParameter("radius"));
		assertEquals("mi", url.getQueryParameter("units"));
		assertEquals("2", url.getQueryParameter("page"));

		// The area form names the area and keeps the format of the app's setting.
		url = Uri.parse(UrlUtil.composeLocationsUrl(app, 11, 1, "East Bay"));
		assertEquals("/api/brand/location_stores.json", url.getPath());
		assertEquals("East Bay", url.getQueryParameter("area"));
		assertEquals("11", url.getQueryParameter("category_id"));

		// Without the fixed location the GPS fix is used.
		loader.setFixedLocation(null);
		url = Uri.parse(UrlUtil.composeCategoriesUrl(app, true));
		assertEquals("37.7793", url.getQueryParameter("lat"));
		assertEquals("-122.4193", url.getQueryParameter("lng"));
	}

	@Test
	public void aForcedUpdateReloadsTheDataForTheNewFixAndAPlainFixDoesNot() throws Exception {
		MilanApp app = MilanApp.getInstance();
		does("tap Skip");
		LocationLoader loader = LocationLoader.getInstance(app);
		org.robolectric.shadows.ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		String categories = "/api/brand/categories.json";

		// The start's first fix was taken; another one changes the location but reloads nothing.
		int before = server().requestCount(categories);
		gps.simulateLocation(fix(37.8044, -122.2712));
		// screen() is called after each simulated fix, before the counts and the location are
		// read.
		screen();
		assertEquals(before, server().requestCount(categories));
		assertEquals(37.8044, loader.getCurrentLocation().getLatitude(), 1e-9);

		loader.setShouldForceUpdate(true);
		gps.simulateLocation(fix(37.8045, -122.2713));
		screen();
		// Exactly one reload, driven by the forced update.
		assertEquals(before + 1, server().requestCount(categories));
		boolean oaklandFirst = false;
		// Only the first store is read; the break ends the loop after it. Store 10 must be the
		// nearest to the new fix.
		for (Loc l : LocationsNearListManager.getInstance(app).getLocationList()) {
			oaklandFirst = l.getId() == 10;
			break;
		}
		assertTrue("stores near Lake Merritt come first", oaklandFirst);

		// The forced update is used up.
		gps.simulateLocation(fix(37.8046, -122.2714));
		screen();
		// The count is unchanged because the force flag was cleared by the previous fix.
		assertEquals(before + 1, server().requestCount(categories));
	}
}
