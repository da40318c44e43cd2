/*
 * Covers the launch and home screen: category groups from the server, the refresh button, the
 * radius and address screen reached from the header, and the promo code screen. Reloads are
 * checked by comparing the categories request count before and after an action: a rise means the
 * home reloaded, and an equal count means it did not. Radius and fixed location are read back
 * through LocationSettingsPersistor, with the current activity as the context.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.PromoProvider;

import org.junit.Test;

/** The start, the home screen, its location/radius and the promo code. */
public class StartTest extends RunningApp {

	/**
	 * Path whose request count shows each reload of the home screen.
	 */
	private static final String CATEGORIES = "/api/brand/categories.json";

	@Test
	public void launchShowsHomeWithTheServersCategories() throws Exception {
		String home = does("tap Skip");
		assertTrue(home, home.contains("== PSCategorySelectListActivity"));
		assertTrue(home, home.contains("[FOOD & DRINK]"));
		assertTrue(home, home.contains("[TOP RANKED DEALS]"));
	}

	@Test
	public void categoryGroupsOpenAndLeadBackToTheRoot() throws Exception {
		does("tap Skip");
		String food = does("tap FOOD & DRINK");
		assertTrue(food, food.contains("[RESTAURANTS]") && food.contains("[CAFES & BAKERIES]"));
		assertFalse(food, food.contains("[SHOPPING]"));
		// At a group the header button is a back arrow; at the root it opens the location select.
		String root = does("tap header_button_home");
		assertTrue(root, root.contains("== PSCategorySelectListActivity") && root.contains("[SHOPPING]"));
		String shopping = does("tap SHOPPING");
		assertTrue(shopping, shopping.contains("[CLOTHING]") && !shopping.contains("[RESTAURANTS]"));
		root = does("back");
		assertTrue(root, root.contains("== PSCategorySelectListActivity") && root.contains("[FOOD & DRINK]"));
	}

	@Test
	public void refreshReloadsTheCategoriesAtTheRoot() throws Exception {
		does("tap Skip");
		does("tap SERVICES");
		int before = server().requestCount(CATEGORIES);
		String home = does("tap header_button_refresh");
		// Refresh from inside a group returns to the root and fetches the categories again.
		assertTrue(server().requestCount(CATEGORIES) > before);
		assertTrue(home, home.contains("[FOOD & DRINK]") && home.contains("[TIME LIMITED OFFERS]"));
	}

	@Test
	public void aTypedLocationAndRadiusReloadTheHome() throws Exception {
		does("tap Skip");
		assertTrue(does("tap header_button_home").contains("== RadiusSelectActivity"));
		does("tap 10 miles");
		// Tapping the current 10 miles choice and then 1 miles sets the radius to 1.
		does("tap 1 miles");
		does("type radius_select_address_et Berkeley");
		int before = server().requestCount(CATEGORIES);
		// OK stores the typed address and the radius, then reloads the home, so the request count
		// rises.
		String home = does("tap OK");
		assertTrue(home, home.contains("== PSCategorySelectListActivity") && home.contains("[FOOD & DRINK]"));
		assertTrue(server().requestCount(CATEGORIES) > before);
		assertEquals(1, LocationSettingsPersistor.restoreRadius(driver.current()));
		String near = does("menu offers_near");
		// With a 1 mile radius around the typed place, only one store is near.
		assertTrue(near, near.contains("list list (1 rows)") && near.contains("Berkeley Bean Roasters"));

		// Back to the GPS fix in San Francisco.
		does("menu radius_select");
		does("tap Use GPS");
		does("tap OK");
		near = does("menu offers_near");
		// Use GPS drops the typed address, so the near list follows the device's fix again.
		assertTrue(near, near.contains("Market Street Diner") && !near.contains("Berkeley Bean Roasters"));
	}

	@Test
	public void anUnknownAddressAlertsAndCancelKeepsTheSettings() throws Exception {
		does("tap Skip");
		does("tap header_button_home");
		does("type radius_select_address_et Nowhere Land");
		String alert = does("tap Set Address");
		// The unknown address keeps the radius screen open with an alert dialog; back dismisses
		// it.
		assertTrue(alert, alert.contains("== RadiusSelectActivity") && alert.contains("-- dialog --"));
		does("back");
		does("tap 10 miles");
		does("tap 50 miles");
		int before = server().requestCount(CATEGORIES);
		String home = does("tap Cancel");
		assertTrue(home, home.contains("== PSCategorySelectListActivity"));
		// Cancel discards the 50 miles choice: no reload, the radius is still 10, and no fixed
		// location is stored.
		assertEquals(before, server().requestCount(CATEGORIES));
		assertEquals(10, LocationSettingsPersistor.restoreRadius(driver.current()));
		assertFalse(LocationSettingsPersistor.hasFixedLocation(driver.current()));
	}

	@Test
	public void aPromoCodeIsEnteredAndChangedFromTheMenu() throws Exception {
		// The promo code field is on the launch screen, so this test taps no Skip.
		does("type txt_promo_code SUMMER");
		String home = does("tap Submit");
		assertTrue(home, home.contains("== PSCategorySelectListActivity"));
		assertTrue(PromoProvider.getInstance().hasPromo());
		// A known code sets the promo with the id checked here; the unknown code afterwards clears
		// it.
		assertEquals("7", PromoProvider.getInstance().getId());

		assertTrue(does("menu edit_promo_code").contains("<txt_promo_code>"));
		does("type txt_promo_code NOSUCHCODE");
		home = does("tap Submit");
		assertTrue(home, home.contains("== PSCategorySelectListActivity"));
		assertFalse(PromoProvider.getInstance().hasPromo());
	}
}
