/*
 * DriverMain has a single test that hands the process's standard input and output to
 * ConsoleDriver, so the driver runs inside a Robolectric sandbox instead of on a device. The
 * sandbox uses API 35 and a tall 400×1400dp screen. The nested HostGeocoder replaces Geocoder for
 * the app under test, so place lookups are answered from the JSON data file on disk rather than
 * from a geocoding service.
 */
package com.zalsanix.psmobile.driver;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric entry of the console driver: runs ConsoleDriver inside the Robolectric sandbox with
 * the app created from its manifest. Runs only when the system property psmobile.driver is true
 * (ConsoleDriver.main sets it); the name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w400dp-h1400dp", shadows = { DriverMain.HostGeocoder.class })
public class DriverMain {

	@Test
	public void drive() throws Exception {
		// A failed assumption marks the test as skipped rather than failed, so an ordinary test
		// run passes and never blocks reading standard input.
		Assume.assumeTrue(Boolean.getBoolean("psmobile.driver"));
		new ConsoleDriver().drive(System.in, System.out);
	}

	/**
	 * The host's geocoder (there is no geocoding service here): a typed place is looked up among
	 * the stores, guides and cities of the API stand-in's data file, by name, street, city or zip.
	 */
	@Implements(Geocoder.class)
	public static class HostGeocoder {

		@Implementation
		protected static boolean isPresent() {
			// Callers that check isPresent before geocoding go on to call getFromLocationName.
			return true;
		}

		@Implementation
		protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
			List<Address> found = new ArrayList<Address>();
			try {
				// The file is read again on every call, relative to the working directory. A
				// missing file or malformed JSON goes to the catch block.
				JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
				String query = locationName.trim().toLowerCase(Locale.US);
				// Locations are searched before guides, so stores fill up maxResults first.
				for (String list : new String[] { "locations", "guides" }) {
					JSONArray places = data.optJSONArray(list);
					// An absent array is skipped. A maxResults of 0 gives an empty list.
					for (int i = 0; places != null && i < places.length() && found.size() < maxResults; i++) {
						JSONObject p = places.getJSONObject(i);
						String city = p.optString("city") + ", " + p.optString("state");
						Address a = new Address(Locale.US);
						a.setLatitude(p.optDouble("lat"));
						a.setLongitude(p.optDouble("lng"));
						// An exact "city" or "city, state" match gives a city-only line. An empty
						// query matches every record by name, because contains("") is true.
						if (query.equals(p.optString("city").toLowerCase(Locale.US)) || query.equals(city.toLowerCase(Locale.US))) {
							a.setAddressLine(0, city);
							found.add(a);
						} else if (p.optString("name").toLowerCase(Locale.US).contains(query)
								|| p.optString("address1").toLowerCase(Locale.US).contains(query) || query.equals(p.optString("zip"))) {
							a.setAddressLine(0, p.optString("address1") + ", " + city + " " + p.optString("zip"));
							found.add(a);
						}
					}
				}
			} catch (Exception e) {
				// On error, no partial results are passed on; only the exception text is reported.
				listener.onError(e.toString());
				return;
			}
			listener.onGeocode(found);
		}
	}
}
