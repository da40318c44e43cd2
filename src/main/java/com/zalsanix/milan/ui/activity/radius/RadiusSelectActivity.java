/*
 * Keeps the radius, fixedAddress and its coordinates in fields and writes them to storage only
 * through save. onCreate seeds the fields from LocationSettingsPersistor and wires the controls.
 * The radius row opens a MilanSelectDialog, GPS clears the address, Set address runs a
 * GeocodeTask, and OK either saves or looks the address up first and then saves. GeocodeTask works
 * on a background thread and writes the match back into the fields on the UI thread.
 */
package com.zalsanix.milan.ui.activity.radius;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.radius.RadiusValues;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Picks the search radius and the location searches start from: the device's GPS or a typed
 * address found with the Geocoder. OK stores both, reloads the data and returns RESULT_OK; cancel
 * returns without changes.
 */
public class RadiusSelectActivity extends MilanGoogleTrackingActivity {
	private TextView			txtRadius;
	private TextView			tvLocationText;
	private EditText			etAddress;
	private MilanSelectDialog	radiusDialog;

	private int					radius;
	/**
	 * The fixed location chosen; null means the GPS location is used.
	 */
	private String				fixedAddress;
	/**
	 * Coordinates of fixedAddress; they are ignored while fixedAddress is null.
	 */
	private double				fixedLat;
	private double				fixedLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_radius_select_layout);

		txtRadius = (TextView) findViewById(R.id.txt_radius);
		tvLocationText = (TextView) findViewById(R.id.tv_radius_select_text);
		etAddress = (EditText) findViewById(R.id.radius_select_address_et);

		radius = LocationSettingsPersistor.restoreRadius(this);
		// With no stored fixed location the fields keep their defaults and the screen starts on
		// GPS.
		if (LocationSettingsPersistor.hasFixedLocation(this)) {
			fixedAddress = LocationSettingsPersistor.restoreAddress(this);
			fixedLat = LocationSettingsPersistor.restoreLatitude(this);
			fixedLng = LocationSettingsPersistor.restoreLongitude(this);
			etAddress.setText(fixedAddress);
		}
		showRadius();
		showLocation();

		txtRadius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRadiusDialog();
			}
		});
		findViewById(R.id.btnGPS).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the screen changes here; the stored fixed location is cleared when OK calls
				// save. The old coordinates stay in the fields, but save does not use them while
				// fixedAddress is null.
				fixedAddress = null;
				etAddress.setText("");
				showLocation();
			}
		});
		findViewById(R.id.radius_select_button_setaddress).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typed = etAddress.getText().toString().trim();
				if (typed.length() > 0) {
					// Looks the address up without saving, so the match is shown before OK is
					// pressed.
					new GeocodeTask(false).execute(typed);
				}
			}
		});
		findViewById(R.id.radius_select_button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typed = etAddress.getText().toString().trim();
				if (typed.length() == 0) {
					fixedAddress = null;
					save();
				} else if (!typed.equals(fixedAddress)) {
					// A typed address not looked up yet is looked up first.
					new GeocodeTask(true).execute(typed);
				} else {
					// The field equals the last match, which onPostExecute wrote back into the
					// field, so no second lookup is needed.
					save();
				}
			}
		});
		findViewById(R.id.radius_select_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showRadius() {
		// getRadiusHashMap maps a radius value to its index among the UI labels. A radius not in
		// the map gives null and falls through to the plain number: 7 becomes "7 " followed by the
		// units string.
		Integer index = RadiusValues.getRadiusHashMap().get(radius);
		try {
			if (index != null) {
				txtRadius.setText(RadiusValues.getRadiusValuesForUi(this)[index]);
				return;
			}
		} catch (ClassNotFoundException e) {
			Log.e("Radius Select", e.getMessage());
		}
		txtRadius.setText(radius + " " + getString(R.string.units));
	}

	private void showLocation() {
		tvLocationText.setText(fixedAddress == null ? getString(R.string.select_location_gps_label) : fixedAddress);
	}

	private void showRadiusDialog() {
		try {
			Integer index = RadiusValues.getRadiusHashMap().get(radius);
			// The current radius goes in as its index, or as -1 when it is not one of
			// RADIUS_VALUES.
			radiusDialog = new MilanSelectDialog(this, RadiusValues.RADIUS_VALUES, RadiusValues.getRadiusValuesForUi(this), index == null ? -1 : index, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped position indexes RADIUS_VALUES, so its order must match the
					// labels from getRadiusValuesForUi.
					radius = RadiusValues.RADIUS_VALUES[position];
					showRadius();
					radiusDialog.dismiss();
				}
			}, getString(R.string.menu_search_radius));
			radiusDialog.show();
		} catch (ClassNotFoundException e) {
			Log.e("Radius Select", e.getMessage());
		}
	}

	/**
	 * Stores the radius and the location, points the LocationLoader at them, reloads the data and
	 * returns RESULT_OK.
	 */
	private void save() {
		LocationLoader locationLoader = LocationLoader.getInstance(milanapp);
		LocationSettingsPersistor.storeRadius(this, radius);
		if (fixedAddress == null) {
			LocationSettingsPersistor.clearFixedLocation(this);
			locationLoader.setFixedLocation(null);
			// For GPS the location manager is switched back on and a fresh fix is forced.
			locationLoader.enableLocationManager(true);
			locationLoader.setShouldForceUpdate(true);
		} else {
			LocationSettingsPersistor.storeFixedLocation(this, fixedAddress, fixedLat, fixedLng);
			locationLoader.setFixedLocation(fixedAddress);
			locationLoader.setFixedLat(fixedLat);
			locationLoader.setFixedLng(fixedLng);
		}
		// Data is reloaded before returning, so the caller works with the new settings.
		milanapp.reloadData();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Looks up the typed address; the first match becomes the fixed location. With saveAfter the
	 * settings are saved when a match is found.
	 */
	private class GeocodeTask extends AsyncTask<String, Void, Address> {
		private boolean	saveAfter;
		private String	typed;

		GeocodeTask(boolean saveAfter) {
			this.saveAfter = saveAfter;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog("", getString(R.string.progress_text_please_wait), null);
		}

		@Override
		protected Address doInBackground(String... params) {
			// Kept for onPostExecute, which falls back to it when the match has no address line.
			typed = params[0];
			final List<Address> found = new ArrayList<Address>();
			try {
				Geocoder geocoder = new Geocoder(RadiusSelectActivity.this);
				// From API 33 the lookup reports through a listener, and the latch makes this
				// background thread wait for it for up to 30 seconds. After a timeout or an error,
				// found stays empty and the result is null.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					final CountDownLatch done = new CountDownLatch(1);
					geocoder.getFromLocationName(typed, 1, new Geocoder.GeocodeListener() {
						@Override
						public void onGeocode(List<Address> addresses) {
							found.addAll(addresses);
							done.countDown();
						}

						@Override
						public void onError(String errorMessage) {
							Log.e("Radius Select (Geocode)", String.valueOf(errorMessage));
							done.countDown();
						}
					});
					done.await(30, TimeUnit.SECONDS);
				} else {
					// Before API 33 the blocking call is used. It may return null, which counts as
					// no match.
					List<Address> addresses = geocoder.getFromLocationName(typed, 1);
					if (addresses != null) {
						found.addAll(addresses);
					}
				}
			} catch (Exception e) {
				// Any failure, such as no geocoding service, is logged and also ends as no match.
				Log.e("Radius Select (Geocode)", String.valueOf(e.getMessage()));
			}
			return found.isEmpty() ? null : found.get(0);
		}

		@Override
		protected void onPostExecute(Address address) {
			super.onPostExecute(address);
			dismissLoadingDialog();
			if (address == null) {
				// No match leaves every field as it was, and with saveAfter nothing is saved.
				showAlert(getString(R.string.error), getString(R.string.warning_error_getting_coordinates), null);
				return;
			}
			// getMaxAddressLineIndex is -1 when the match has no address lines.
			fixedAddress = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : typed;
			fixedLat = address.getLatitude();
			fixedLng = address.getLongitude();
			etAddress.setText(fixedAddress);
			showLocation();
			if (saveAfter) {
				save();
			}
		}
	}
}
