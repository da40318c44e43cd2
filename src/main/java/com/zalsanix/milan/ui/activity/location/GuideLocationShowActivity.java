/*
 * Shows one guide location, passed in the intent under GUIDE_LOCATION, and makes its address,
 * phone and website rows tappable actions. showRow hides any row whose value is null or blank.
 * onRowClick dispatches on the tapped row's id to a map-directions URI, the phone dialer, or
 * WebSiteViewerActivity.
 */
package com.zalsanix.milan.ui.activity.location;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.net.URISyntaxException;

/**
 * One guide location: name, address (tap for directions), phone (tap to dial), website (tap to
 * open) and description. Rows without a value are hidden.
 */
public class GuideLocationShowActivity extends MainMenuActivity {
	/**
	 * Intent extra key of the Parcelable GuideLocation to show.
	 */
	public static final String GUIDE_LOCATION = "com.zalsanix.milan.api.pojo.GuideLocation";
	private GuideLocation guideLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_guide_location_show);
		// The location is kept in a field because onRowClick reads it again on every tap.
		guideLocation = getIntent().getParcelableExtra(GUIDE_LOCATION);

		((TextView) findViewById(R.id.tvGuideTitle)).setText(guideLocation.get_name());
		setTitle(guideLocation.get_name());
		showRow(R.id.rl_row_address, R.id.tv_table_value_address, guideLocation.get_address1() + "\n"
				+ guideLocation.get_city() + ", " + guideLocation.get_state() + " " + guideLocation.get_zip());
		showRow(R.id.rl_row_phone, R.id.tv_table_value_phone, guideLocation.get_phone());
		showRow(R.id.rl_row_website, R.id.tv_table_value_website, guideLocation.get_url());
		((TextView) findViewById(R.id.tv_guide_description)).setText(guideLocation.get_description());

		// Listeners are set on every row, but a row hidden by showRow cannot be tapped.
		findViewById(R.id.rl_row_address).setOnClickListener(onRowClick);
		findViewById(R.id.rl_row_phone).setOnClickListener(onRowClick);
		findViewById(R.id.rl_row_website).setOnClickListener(onRowClick);
	}

	private void showRow(int rowId, int valueId, String value) {
		// trim makes a value of only spaces count as empty.
		if (value == null || value.trim().length() == 0) {
			findViewById(rowId).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(valueId)).setText(value);
		}
	}

	View.OnClickListener onRowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.rl_row_address) {
				try {
					// Directions are built from latitude and longitude, not from the address text;
					// a URISyntaxException is only logged, so the tap then does nothing.
					Uri directionsUri = UrlUtil.composeMapDirectionsUrl(milanapp, guideLocation.get_lat(), guideLocation.get_lng());
					startActivity(new Intent(Intent.ACTION_VIEW, directionsUri));
				} catch (URISyntaxException e) {
					Log.e("Guide Location Show", e.getMessage());
				}
			} else if (id == R.id.rl_row_phone) {
				// The phone number is trimmed before going into the tel: URI; ACTION_DIAL opens
				// the dialer with the number but does not place the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + guideLocation.get_phone().trim())));
			} else if (id == R.id.rl_row_website) {
				Intent intent = new Intent(GuideLocationShowActivity.this, WebSiteViewerActivity.class);
				// The URL is passed on unchanged under WebSiteViewerActivity's URL key.
				intent.putExtra(WebSiteViewerActivity.URL, guideLocation.get_url());
				intent.putExtra("trackerViewName", "Guide Website: " + guideLocation.get_url());
				startActivity(intent);
			}
		}
	};
}
