/*
 * Checks that location settings and saved ids written through the persistors survive closing the
 * driver and starting a new one, and that they decide which stores the server returns. The test
 * writes the settings, closes the driver so the app deinitializes, then starts a fresh driver that
 * prints into its own buffer and reads screens through restarted. Settings must be stored before
 * the close, so that the second start finds them when it initializes the app.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.psmobile.driver.ConsoleDriver;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/** The chosen location, radius and saved ids outlive the app and steer what the server sends. */
public class ChosenLocationTest extends RunningApp {

	/**
	 * Receives what the second driver prints. The inherited buffer stays bound to the closed
	 * driver, so does would return nothing after the restart. restarted clears this buffer before
	 * each command, so a result holds only that command's screen.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** A driver command on the restarted app, returning the screen it leaves. */
	private String restarted(String command) throws Exception {
		out.reset();
		driver.step(command);
		return out.toString();
	}

	@Test
	public void aFixedLocationAndRadiusChosenBeforeARestartPickTheStoresNearIt() throws Exception {
		MilanApp app = MilanApp.getInstance();
		// Lake Merritt Boutique's corner of Oakland, 5 miles, one saved offer and store.
		LocationSettingsPersistor.storeFixedLocation(app, "Lake Merritt, Oakland", 37.8044, -122.2712);
		LocationSettingsPersistor.storeRadius(app, 5);
		SavedOffersPersistor.addId(app, "112", "112");
		SavedLocationsPersistor.addId(app, "10", "10");

		// The user leaves the app (the last screen closes) and starts it again.
		driver.close();
		// The close must leave the app uninitialized, so that the later true proves the restart
		// initialized it again from the stored settings.
		assertFalse(app.getIsInitialized());
		// The field is replaced so that RunningApp.closeApp closes this second driver when the
		// test ends.
		driver = new ConsoleDriver();
		driver.start(new PrintStream(out, true));
		restarted("tap Skip");
		assertTrue(app.getIsInitialized());

		String near = restarted("menu locations_near");
		assertTrue(near, near.contains("== LocationsNearListActivity"));
		assertTrue(near, near.contains("Lake Merritt Boutique"));
		assertTrue(near, near.contains("Berkeley Bean Roasters"));
		assertFalse("the GPS fix in San Francisco is not used: " + near, near.contains("Hayes Valley Records"));

		// Exactly one saved offer id and one saved store id come back after the restart.
		assertEquals(Arrays.asList("112"), SavedOffersPersistor.getAllIds(app));
		assertEquals(Arrays.asList("10"), SavedLocationsPersistor.getAllIds(app));
		assertEquals("Lake Merritt, Oakland", LocationSettingsPersistor.restoreAddress(app));
		// The coupon book was loaded from the saved ids at the start.
		Offer saved = FavoriteOffersListManager.getInstance(app, null).getOfferList().get(0);
		assertEquals(112, saved.getId());

		// Searching by area instead: the East Bay's cities, whatever the radius.
		LocationSettingsPersistor.storeRadius(app, 1);
		LocationSettingsPersistor.storeArea(app, "East Bay");
		LocationSettingsPersistor.setUseArea(app, true);
		// reloadData fetches again with the area settings. The screen command then prints the near
		// list that is already open, without any further navigation.
		app.reloadData();
		near = restarted("screen");
		assertTrue(near, near.contains("Temescal Nail Studio"));
		assertTrue(near, near.contains("Berkeley Bean Roasters"));
		assertFalse(near, near.contains("Hayes Valley Records"));
	}
}
