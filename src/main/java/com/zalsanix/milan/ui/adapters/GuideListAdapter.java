/*
 * Shows guide locations as list rows with a name, address, distance and icon. setAllGuides and
 * addAllGuides change guideList in place rather than replacing it. getView inflates a row and
 * fills in its text, giving the distance in miles or kilometres depending on the locale string. It
 * takes the icon from a URL-keyed cache or downloads it behind a spinner, with a default image
 * shown until the callback runs. Icons that download successfully are stored in the cache under
 * their URL.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class GuideListAdapter extends ArrayAdapter<GuideLocation> {
	
	/**
	 * The same list object passed to the constructor, changed in place by setAllGuides and
	 * addAllGuides.
	 */
	private ArrayList<GuideLocation> guideList;
	/**
	 * Icon drawables keyed by the location's raw icon URL, before any base URL is prepended; only
	 * onImageLoaded fills it.
	 */
	private Hashtable<String,Drawable> cachedImages;
	private Activity _activity;
	
	public GuideListAdapter(Activity activity, int textViewResourceId,
			ArrayList<GuideLocation> objects) {
		super(activity, textViewResourceId, objects);
		this.guideList = objects;
		_activity = activity;
		cachedImages = new Hashtable<String,Drawable>();
	}
	
	/**
	 * Set the entire list of guides by replacing the existing list
	 */
	public void setAllGuides(ArrayList<GuideLocation> guideLocations) {
		// Because the list is cleared first, passing the adapter's own list leaves it empty, since
		// addAll then has nothing to copy.
		guideList.clear();
		guideList.addAll(guideLocations);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Add a list of GuideLocations to the existing list.
	 */
	public void addAllGuides(ArrayList<GuideLocation> guideLocations) {
		// Entries are not checked for duplicates, so a location passed twice gives two rows.
		guideList.addAll(guideLocations);
		this.notifyDataSetChanged();
	}
	
	@Override
	public GuideLocation getItem(int position) {
		// A null or empty list defers to ArrayAdapter's own lookup.
		return guideList != null && guideList.size() > 0 ? guideList.get(position) : super.getItem(position);
	}

	private static class ViewHolder {
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public ImageView image;
		public ImageView ivDeal;
		public ImageView imgDivider;
		public ProgressBar pbLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View item = null;
		final GuideLocation gl = guideList.get(position);

		if (item == null) {
			LayoutInflater layoutInflater = (LayoutInflater) _activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			item = layoutInflater.inflate(
					R.layout.milan_lib_ui_list_item_location, null);
		}

		if (gl != null) {
			
			ViewHolder holder = new ViewHolder();

			holder.toptext = (TextView) item.findViewById(R.id.toptext);
			holder.bottomtext = (TextView) item.findViewById(R.id.bottomtext);
			holder.distance = (TextView) item.findViewById(R.id.distance);
			holder.image = (ImageView) item.findViewById(R.id.icon);
			holder.ivDeal = (ImageView) item.findViewById(R.id.ivDeal);
			holder.imgDivider = (ImageView) item.findViewById(R.id.imgDivider);
			holder.pbLoader = (ProgressBar) item.findViewById(R.id.pbLoader);
			// Both the holder and the location are stored as keyed tags on the row, so code
			// holding the row can reach them.
			item.setTag(R.integer.VIEW_OBJECT, holder);
			item.setTag(R.integer.LOC_OBJECT, gl);
			
			holder.toptext.setText(gl.get_name());
			// The parts are joined as they are, so a null field appears as the text "null".
			String address = gl.get_address1() + "\n" + gl.get_city() + ", "
					+ gl.get_state() + " " + gl.get_zip();

				holder.bottomtext.setText(address);

			float dist;
			// Miles are used only when the locale resource is exactly "EN"; any other value,
			// including "en", gives kilometres.
			if (_activity.getString(R.string.locale).contentEquals("EN")) {
				dist = LocationUtil.getDistanceInMilesToPoint(
						gl.get_lat(), gl.get_lng(),
						(MilanApp) _activity.getApplication());
			} else {
				dist = LocationUtil.getDistanceInKilometersToPoint(
						gl.get_lat(), gl.get_lng(),
						(MilanApp) _activity.getApplication());
			}
				// Formatted to two decimals, e.g. 3.14159 becomes "3.14" followed by the unit
				// label.
				holder.distance.setText(String.format("%.2f", dist) + " " + _activity.getString(R.string.unit_small));

				final String url = gl.get_icon_url();
				
				// A null or empty URL shows the default image with no download and no spinner.
				if (url != null && !url.contentEquals("")) {
					if (cachedImages.containsKey(url)) {
						holder.image.setImageDrawable(cachedImages.get(url));
					} else {
						String theUrl = url.toLowerCase().contains("://") ? url
								: MilanApp.getInstance().getApiUrl()
										+ gl.get_icon_url();
						new ImageLoader().bind(holder.image, theUrl, new ImageLoader.Callback() {

							@Override
							public void onImageLoaded(ImageView iv, String url) {
								// Stored under the same raw URL the lookup above uses, so later
								// rows with this URL skip the download.
								cachedImages.put(gl.get_icon_url(), iv.getDrawable());
								iv.setVisibility(View.VISIBLE);
								iv
								.startAnimation(AnimationUtils
										.loadAnimation(_activity,
												android.R.anim.fade_in));
								((View) iv.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
							}

							@Override
							public void onImageError(ImageView iv, String url,
									Throwable error) {
								// On failure nothing is cached, so the download is tried again the
								// next time a row for this location is built.
								iv.setVisibility(View.VISIBLE);
								((View) iv.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
								iv
								.setImageDrawable(_activity.getResources()
										.getDrawable(
												R.drawable.milan_lib_ui_location_default_small));

							}
						});
						
						// INVISIBLE keeps the icon's space in the row while the spinner shows.
						holder.image.setVisibility(View.INVISIBLE);
						holder.pbLoader.setVisibility(View.VISIBLE);
						// In the case that there is a loading delay we may display the default image while waiting for the server response.
						holder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
					}
					
				} else {
					holder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));	
				}
				
				// Deal and divider images are hidden on every guide row built here.
				holder.ivDeal.setVisibility(TextView.GONE);
				holder.imgDivider.setVisibility(ImageView.GONE);
		}
		item.startAnimation(AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in));
		return item;
	}
}
