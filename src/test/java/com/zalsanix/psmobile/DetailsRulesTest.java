/*
 * Checks map pin rules and the dislike button. pinsOfMap opens an offer list's map and returns its
 * pin overlay, so tests can count the printed pins or add items of their own. The buttons of a
 * pin's dialog depend on the class of the item behind it. Dislike is measured as a drop in the
 * server's rating.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.MapView;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.ui.overlay.LocItemizedOverlay;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Rules the store/offer jobs rest on: pins of an offer list, pin dialogs by kind, dislike. */
public class DetailsRulesTest extends RunningApp {

	/**
	 * Opens the map of the list behind listButton and returns overlay 0 of the MapView cast to
	 * LocItemizedOverlay. The cast fails if another overlay comes first.
	 */
	private LocItemizedOverlay pinsOfMap(String listButton) throws Exception {
		does("tap Skip");
		does("tap " + listButton);
		String map = does("tap Map");
		assertTrue(map, map.contains("== LocationsMapActivity"));
		MapView mapView = (MapView) driver.current().findViewById(R.id.map_view);
		return (LocItemizedOverlay) mapView.getOverlays().get(0);
	}

	@Test
	public void offerListMapHasOnePinPerStore() throws Exception {
		// Top ranked: 10 offers of 8 stores (two each at Mission Street Tacos and Union Square Outfitters).
		pinsOfMap("Top Ranked Deals");
		List<String> pins = new ArrayList<String>();
		// Pins are read from the printed screen: every trimmed line starting with "pin: " is kept,
		// so two pins for the same store would appear as repeated lines.
		for (String line : screen().split("\n")) {
			if (line.trim().startsWith("pin: ")) {
				pins.add(line.trim());
			}
		}
		assertEquals(8, pins.size());
		// A set drops equal lines, so a size of 8 shows that no two pins share the same printed
		// line.
		assertEquals(8, new HashSet<String>(pins).size());
	}

	@Test
	public void pinDialogFollowsTheItemsKind() throws Exception {
		LocItemizedOverlay pins = pinsOfMap("Top Ranked Deals");
		GuideLocation guide = new GuideLocation();
		guide.set_name("Coit Tower Guide");
		guide.set_lat(37.80);
		guide.set_lng(-122.41);
		BasicLocation basic = new BasicLocation();
		basic.set_name("Parking Lot");
		basic.set_lat(37.70);
		basic.set_lng(-122.40);
		// Items added directly to the overlay are printed and can be tapped by name, just like the
		// pins from the server.
		pins.addOverlay(guide);
		pins.addOverlay(basic);

		// A plain location has no details screen: only Cancel and Get Directions.
		String basicDialog = does("tap Parking Lot");
		assertTrue(basicDialog, basicDialog.contains("Parking Lot") && basicDialog.contains("[Get Directions]") && !basicDialog.contains("[View Details]"));
		does("tap Cancel");

		// A guide location opens the guide's screen.
		does("tap Coit Tower Guide");
		String guideScreen = does("tap View Details");
		assertTrue(guideScreen, guideScreen.contains("== GuideLocationShowActivity") && guideScreen.contains("Coit Tower Guide"));
	}

	@Test
	public void dislikeLowersTheOffersRating() throws Exception {
		does("tap Skip");
		does("menu locations_near");
		does("tap Castro Day Spa");
		String offer = does("tap 30% Off First Massage");
		assertTrue(offer, offer.contains("== OfferDetailsShowActivity"));
		// The rating is read from the server before and after the tap, so only a decrease is
		// required, whatever the starting value.
		double before = server().ratingOf(109);
		does("tap offershow_button_dislike");
		assertTrue(server().ratingOf(109) < before);
	}
}
