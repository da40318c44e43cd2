/*
 * Builds the store screen from the Loc in the LOC extra and sends each tap to another screen or to
 * the saved stores. onCreate fills the text rows through showText and joined, starts the photo
 * load, and wires one shared click listener for the phone row and the map, web site and save
 * buttons. The offer list has its own item listener. The saved state lives in
 * SavedLocationsPersistor: isSaved reads it, saveStore writes it, and onResume reads it again so
 * the save button shows changes made on other screens.
 */
package com.zalsanix.milan.ui.activity.location;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivitySuper;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.CustomAlertDialog;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One store: name, address, phone (tap to call), payment types, photo and its offers. An offer tap
 * opens the offer screen the app is set up for; the buttons open the store on the map, its web site,
 * and save the store to the saved stores (kept on the server too).
 */
public class LocationShowActivity extends MainMenuActivity {
	/**
	 * Intent extra key of the Parcelable Loc to show.
	 */
	public static final String LOC = "com.zalsanix.milan.api.pojos.Loc";

	/**
	 * The store shown. onCreate reads it from the intent before any view or handler uses it.
	 */
	private Loc loc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_location_show);
		loc = getIntent().getParcelableExtra(LOC);

		((TextView) findViewById(R.id.titleBarTitle)).setText(loc.getName());
		((TextView) findViewById(R.id.locshow_name)).setText(loc.getName());
		showText(R.id.locshow_address1, loc.getAddress1());
		// With the configurable_locale string "ja" the line is state then city, with no zip.
		// Otherwise it is city, comma, state, then zip. For "Austin", "TX", "78701" the second
		// form gives "Austin, TX 78701". With no state it gives "Austin 78701", and with all three
		// empty it gives "", so showText hides the row.
		if (getString(R.string.configurable_locale).contentEquals("ja"))
			showText(R.id.locshow_citystatezip, joined(loc.getState(), " ", loc.getCity()));
		else
			showText(R.id.locshow_citystatezip, joined(joined(loc.getCity(), ", ", loc.getState()), " ", loc.getZip()));
		// dial() uses the same formatted number, trimmed.
		showText(R.id.locshow_phonenumber, loc.getFormatted_phone_number());
		showText(R.id.locshow_paymenttypes, loc.getPayment_types());

		loadPhoto();

		// An adapter over an empty list reports no view type, which ListView refuses; a store
		// without offers hides the list instead.
		ListView offerList = (ListView) findViewById(R.id.locshow_offerlistview);
		ArrayList<Offer> offers = loc.getOffers();
		if (offers != null && offers.size() > 0) {
			offerList.setAdapter(new OfferAdapter(this, R.layout.milan_lib_ui_list_item_offer, offers, true, null));
			offerList.setOnItemClickListener(offerClickListener);
		} else {
			offerList.setVisibility(View.GONE);
		}

		// The web site button shows only for a store with a url.
		if (loc.getUrl() == null || loc.getUrl().trim().length() == 0)
			findViewById(R.id.locshow_button_website).setVisibility(View.GONE);

		findViewById(R.id.locshow_phonenumber).setOnClickListener(buttonClickListener);
		findViewById(R.id.locshow_button_mapit).setOnClickListener(buttonClickListener);
		findViewById(R.id.locshow_button_website).setOnClickListener(buttonClickListener);
		// All four views share buttonClickListener, which tells them apart by view id.
		findViewById(R.id.header_button_add_location).setOnClickListener(buttonClickListener);
	}

	@Override
	protected void onResume() {
		// Runs after onCreate and again on every return to the screen, so a store saved or removed
		// elsewhere updates the save button's selected state.
		super.onResume();
		((Button) findViewById(R.id.header_button_add_location)).setSelected(isSaved());
	}

	private boolean isSaved() {
		// Saved ids are kept as strings, so the numeric id is turned into a String before the
		// lookup.
		return SavedLocationsPersistor.getAllIds(milanapp).contains(String.valueOf(loc.getId()));
	}

	/**
	 * Adds the separator only when both parts are non-empty. A null or empty part leaves the other
	 * part as it is, and two empty parts give "" rather than null. For example, joined("", ", ",
	 * "TX") is "TX".
	 */
	private static String joined(String first, String separator, String second) {
		if (first == null || first.length() == 0)
			return second == null ? "" : second;
		if (second == null || second.length() == 0)
			return first;
		return first + separator + second;
	}

	/**
	 * Empty values hide their view.
	 */
	private void showText(int viewId, String value) {
		TextView textView = (TextView) findViewById(viewId);
		// Blank means null or only whitespace. Such a row is hidden rather than shown empty, so
		// the layout closes up.
		if (value == null || value.trim().length() == 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(value);
		}
	}

	/**
	 * Relative photo urls are prefixed with the API url, as the offer screens do. Without a photo,
	 * or when it fails to load, the photo view is hidden.
	 */
	private void loadPhoto() {
		final ImageView photoView = (ImageView) findViewById(R.id.locshow_photo);
		final View pbLoader = findViewById(R.id.pbLoader);
		String photoUrl = loc.getPhoto();
		// A url containing "missing.png" is handled like no photo, so no request is made for it.
		if (photoUrl == null || photoUrl.length() == 0 || photoUrl.contains("missing.png")) {
			photoView.setVisibility(View.GONE);
			return;
		}
		// Urls with a scheme are used as they are. Anything else, such as a path, is appended to
		// milanapp.getApiUrl().
		if (!photoUrl.toLowerCase().contains("://"))
			photoUrl = milanapp.getApiUrl() + photoUrl;
		// The loader stays visible until one of the two callbacks hides it.
		pbLoader.setVisibility(View.VISIBLE);
		new ImageLoader().bind(photoView, photoUrl, new ImageLoader.Callback() {
			@Override
			public void onImageLoaded(ImageView view, String url) {
				pbLoader.setVisibility(View.GONE);
			}

			@Override
			public void onImageError(ImageView view, String url, Throwable error) {
				pbLoader.setVisibility(View.GONE);
				// On failure the photo view is hidden too, so no empty frame remains.
				view.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The offer screen follows the app's settings: the supermarket screen when the app uses
	 * supermarket list items, the older screen for offer_details_version "1", else the details
	 * screen (which picks its own layout).
	 */
	private void openOffer(Offer offer) {
		// The click is tracked before the screen is chosen, so every opened offer is counted.
		TrackUtil.GetInstance().trackOfferClick(offer, milanapp);

		Class<?> offerScreen;
		// The supermarket setting takes priority. The offer_details_version string decides only
		// when that setting is off.
		if (milanapp.getUsesSuperMarketListItems())
			offerScreen = OfferShowActivitySuper.class;
		else if (getString(R.string.offer_details_version).contentEquals("1"))
			offerScreen = OfferShowActivity.class;
		else
			offerScreen = OfferDetailsShowActivity.class;

		Intent intent = new Intent(this, offerScreen);
		// Offer is both Parcelable and Serializable; the offer screens read it with getSerializable.
		intent.putExtra(OfferDetailsShowActivity.OFFER, (Serializable) offer);
		// The headline goes along as the screen name, under the same key the map screen reads for
		// tracking.
		intent.putExtra("trackerViewName", offer.getHeadline());
		startActivity(intent);
	}

	private void dial() {
		String message = getString(R.string.about_to_dial) + " " + loc.getFormatted_phone_number();
		// Dialling waits for a yes in the confirmation dialog. Any other response code does
		// nothing.
		showConfirmationDialog(loc.getName(), message, getString(R.string.yes), getString(R.string.no), new DialogResponseListener() {
			@Override
			public void onDialogResponse(int responseCode) {
				if (responseCode == CustomAlertDialog.RESPONSE_POSITIVE) {
					TrackUtil.GetInstance().trackPhoneNumberClick(loc, String.valueOf(loc.getCategoryId()), milanapp);
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call. The click is tracked only after a yes.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + loc.getFormatted_phone_number().trim())));
				}
			}
		});
	}

	/**
	 * Saves the store locally, then sends the whole saved list to the server. A saved store stays
	 * saved; removing is done in the saved stores list.
	 */
	private void saveStore(Button button) {
		// Tapping save on a store that is already saved only shows a toast. Nothing is written and
		// the server is not contacted.
		if (isSaved()) {
			Toast.makeText(getApplicationContext(), R.string.saved_store_already_has_location, Toast.LENGTH_SHORT).show();
			return;
		}
		String str_id = String.valueOf(loc.getId());
		// The local save comes first, so the list sent to the server next already contains this
		// store.
		SavedLocationsPersistor.addId(milanapp, str_id, str_id);
		SavedLocationsListManager.getInstance(milanapp).updateSavedLocationsToServer();
		// Marks the button at once rather than waiting for the next onResume.
		button.setSelected(true);
		Toast.makeText(getApplicationContext(), R.string.saved_store_added, Toast.LENGTH_SHORT).show();
	}

	AdapterView.OnItemClickListener offerClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter's item at the tapped position is the Offer. A null item is ignored.
			Offer offer = (Offer) parent.getItemAtPosition(position);
			if (offer != null)
				openOffer(offer);
		}
	};

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.locshow_phonenumber) {
				dial();
			} else if (id == R.id.locshow_button_mapit) {
				// The map screen gets a one-element list, so it pins only this store and, with one
				// pin, uses its fixed zoom.
				Intent intent = new Intent(LocationShowActivity.this, LocationsMapActivity.class);
				ArrayList<Loc> m_locs = new ArrayList<Loc>();
				m_locs.add(loc);
				intent.putParcelableArrayListExtra(LocationsMapActivity.LOCS, m_locs);
				intent.putExtra(LocationsMapActivity.MAP_TITLE, loc.getName());
				// The tracking name comes from the store name. A store "Main St" gives "Main St
				// Map Screen".
				intent.putExtra("trackerViewName", loc.getName() + " Map Screen");
				startActivity(intent);
			} else if (id == R.id.locshow_button_website) {
				Intent intent = new Intent(LocationShowActivity.this, WebSiteViewerActivity.class);
				// onCreate hides this button when the url is blank, so this branch runs only with
				// a non-blank url.
				intent.putExtra(WebSiteViewerActivity.URL, loc.getUrl());
				intent.putExtra("trackerViewName", loc.getName() + " Website");
				startActivity(intent);
			} else if (id == R.id.header_button_add_location) {
				saveStore((Button) v);
			}
		}
	};
}
