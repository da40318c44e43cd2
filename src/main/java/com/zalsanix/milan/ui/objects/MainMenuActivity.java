/*
 * Routes header clicks and main-menu selections to screens. Most branches build an Intent that a
 * single startActivity call at the end launches. Branches that act directly return early instead.
 * Ids this class does not know go to the superclass.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.lists.SavedLocationsListActivity;
import com.zalsanix.milan.ui.activity.splash.StartupScreenActivity;

/**
 * Base of the screens with the header buttons and the main menu. Layouts call onClickHome,
 * onClickMenu and onClickMap through android:onClick; subclasses override them and handle their
 * own menu items before calling super.onOptionsItemSelected.
 */
public class MainMenuActivity extends MilanGoogleTrackingActivity {

	/**
	 * Opens the home screen, closing the screens above it.
	 */
	public void onClickHome(View v) {
		Intent intent = new Intent(this, milanapp.getHomeActivityClass());
		// With CLEAR_TOP, an existing home screen in the task is brought forward and the screens
		// above it are finished, instead of stacking a second home screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onClickMenu(View v) {
		// Shows the menu that onCreateOptionsMenu inflates, so the header button and the device
		// menu key give the same items.
		openOptionsMenu();
	}

	/**
	 * Screens with a map override this; the default does nothing so a header map button never
	 * crashes.
	 */
	public void onClickMap(View v) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.milan_lib_ui_main_menu, menu);
		// Returning true is what lets the menu be shown at all.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Stays null for the branches that do their own work and for unknown ids, which then fall
		// through to super.
		Intent intent = null;

		// Two menu ids share the home route, and it uses the same flag as onClickHome.
		if (id == R.id.menu_app_shopping || id == R.id.menu_app_home) {
			intent = new Intent(this, milanapp.getHomeActivityClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (id == R.id.menu_app_featured) {
			intent = new Intent(this, FeaturedOffersListActivity.class);
		} else if (id == R.id.menu_app_coupon_book) {
			intent = new Intent(this, FavoriteOffersListActivity.class);
		} else if (id == R.id.menu_app_saved_stores) {
			intent = new Intent(this, SavedLocationsListActivity.class);
		} else if (id == R.id.menu_app_offers_near) {
			intent = new Intent(this, OfferNearListActivity.class);
		} else if (id == R.id.menu_app_locations_near) {
			intent = new Intent(this, LocationsNearListActivity.class);
		} else if (id == R.id.menu_app_news_events) {
			intent = new Intent(this, OfferActivityListActivity.class);
		} else if (id == R.id.menu_app_guide) {
			intent = new Intent(this, GuideListActivity.class);
		} else if (id == R.id.menu_app_radius_select) {
			// Request code 1 is the location select result every screen checks.
			startActivityForResult(new Intent(this, milanapp.getLocationSelectClass()), 1);
			// Returns here because the location-select screen has already been launched for a
			// result. Without this return the final startActivity check would not run anyway,
			// since intent is still null.
			return true;
		} else if (id == R.id.menu_app_refresh) {
			milanapp.reloadData();
			// Nothing to open: the reload is started and the item is reported as handled.
			return true;
		} else if (id == R.id.menu_app_edit_promo_code) {
			intent = new Intent(this, StartupScreenActivity.class);
			// Opens the startup screen with its EDIT_PROMO_CODE extra set to true.
			intent.putExtra(StartupScreenActivity.EDIT_PROMO_CODE, true);
		} else if (id == R.id.menu_app_photo) {
			// The photo screen belongs to the app, which the library cannot import.
			intent = new Intent();
			// The class name is built from the running package. For example, package "a.b" gives
			// "a.b.APP_PhotoShare". If no such activity is declared, startActivity throws
			// ActivityNotFoundException.
			intent.setClassName(getPackageName(), getPackageName() + ".APP_PhotoShare");
		}

		if (intent != null) {
			startActivity(intent);
			return true;
		}
		// Only ids matched by none of the branches above reach the superclass.
		return super.onOptionsItemSelected(item);
	}
}
