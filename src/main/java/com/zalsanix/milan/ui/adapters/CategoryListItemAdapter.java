/*
 * Shows categories as list rows, each with a name and an icon. getCount, getItem and getView all
 * read categoryList, which setCategoryList can swap out while also clearing the drawable cache and
 * notifying the list. getView inflates a fresh row and picks a bundled icon for the ids -3, -2 and
 * -1. For any other id it starts an asynchronous download whose callbacks hide the spinner and
 * either fade the icon in or hide it on failure.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.ui.R;

import java.util.Hashtable;
import java.util.List;

public class CategoryListItemAdapter extends ArrayAdapter<Category> {

	/**
	 * The list the adapter reads from; after setCategoryList it may differ from the list given to
	 * the superclass.
	 */
	private List<Category> categoryList;
	private Activity activity;
	/**
	 * Icons keyed by the URL as stored on the category; getView looks here before starting a
	 * download.
	 */
	private Hashtable<String, Drawable> categoryImageCache;

	public CategoryListItemAdapter(Activity activity, int textViewResourceId,
			List<Category> categoryList) {
		super(activity, textViewResourceId, categoryList);
		this.categoryList = categoryList;
		this.activity = activity;
		categoryImageCache = new Hashtable<String, Drawable>();
	}

	/**
	 * Emptying the cache keeps icons held for the old list from showing on the new one; the notify
	 * call makes the list view redraw with the new count.
	 */
	public void setCategoryList(List<Category> categories) {
		categoryList = categories;
		categoryImageCache.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Unlike the other constructor, the context given to the superclass can differ from the
	 * activity used for inflation and resources.
	 */
	public CategoryListItemAdapter(Context context, int textViewResourceId,
			List<Category> categoryList, Activity activity) {
		super(context, textViewResourceId, categoryList);
		this.categoryList = categoryList;
		this.activity = activity;
		categoryImageCache = new Hashtable<String, Drawable>();
	}

	@Override
	public int getCount() {
		// Counted from the list shown, which setCategoryList replaces.
		return categoryList != null ? categoryList.size() : 0;
	}

	/**
	 * A null or empty list gives null instead of throwing; any other out-of-range index still
	 * throws from List.get.
	 */
	@Override
	public Category getItem(int i) {
		if (categoryList == null || categoryList.isEmpty()) {
			return null;
		} else {
			return categoryList.get(i);
		}
	}

	private static class ViewHolder {
		public ImageView categoryImage;
		public TextView categoryText;
		public ProgressBar categoryImageProgress;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		final ViewHolder holder;
		// A null entry still gets an inflated row, but its text and icon are left as the layout
		// defines them.
		final Category categoryItem = categoryList.get(position);

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.milan_lib_ui_list_item_category, parent,
					false);
		}
		holder = new ViewHolder();
		holder.categoryImage = (ImageView) v.findViewById(R.id.category_image);
		holder.categoryText = (TextView) v.findViewById(R.id.category_text);
		holder.categoryImageProgress = (ProgressBar) v
				.findViewById(R.id.pb_category_image);

		if (categoryItem != null) {

			holder.categoryText.setText(categoryItem.getName());

			// Negative ids select bundled icons with no download; every other id, zero or
			// positive, takes the URL path under default.
			switch (categoryList.get(position).getId()) {
			case -3:
				holder.categoryImage
						.setImageResource(R.drawable.milan_lib_ui_list_smal_buzz_bee);
				holder.categoryImage.setVisibility(View.VISIBLE);
				break;
			case -2:
				holder.categoryImage
						.setImageResource(R.drawable.milan_lib_ui_list_small_alarm_clock);
				holder.categoryImage.setVisibility(View.VISIBLE);
				break;
			// The name is swapped for a fixed label only when the app_name string equals one of
			// two exact names; the icon is set either way.
			case -1:
				if (this.getContext().getString(R.string.app_name)
						.contentEquals("旅マルシェ")
						|| this.getContext().getString(R.string.app_name)
								.contentEquals("Tabi Marche")) {
					holder.categoryText.setText("得するマルシェ10");
				}
				holder.categoryImage
						.setImageResource(R.drawable.milan_lib_ui_list_small_top_ten);
				holder.categoryImage.setVisibility(View.VISIBLE);
				break;
			default:
				final String url = categoryItem.getCategory_icon_url();
				
				// A null or empty URL hides the icon, and no spinner is shown.
				if (categoryItem.getCategory_icon_url() != null && categoryItem.getCategory_icon_url().length()>0) {
					if (categoryImageCache.containsKey(categoryItem
							.getCategory_icon_url())) {
						holder.categoryImage
								.setImageDrawable(categoryImageCache
										.get(categoryItem
												.getCategory_icon_url()));
					} else {
						// Relative icon paths are resolved against the API base URL
						String theUrl = url.toLowerCase().contains("://") ? url
								: MilanApp.getInstance().getApiUrl()
										+ categoryItem.getCategory_icon_url();
						// The callback captures this call's holder, so it updates only the views
						// of the row built here.
						new ImageLoader().bind(holder.categoryImage, theUrl, new ImageLoader.Callback() {

							@Override
							public void onImageLoaded(ImageView iv, String url) {
								ImageViewFadeInTask fadeTask = new ImageViewFadeInTask();
								fadeTask.execute(iv);
								holder.categoryImageProgress
										.setVisibility(View.GONE);
								// Sizes are in density-independent units, so at density 2.0 the
								// icon box is 70 by 70 pixels with 12-pixel side margins, and
								// FIT_XY stretches the image to fill it.
								float scale = activity.getResources()
										.getDisplayMetrics().density;
								android.widget.RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
										Math.round(35.0f * scale), Math.round(35.0f * scale));
								rl.setMargins(Math.round(6.0f * scale), 0, Math.round(6.0f * scale), 0);
								holder.categoryImage.setLayoutParams(rl);
								holder.categoryImage
										.setScaleType(ImageView.ScaleType.FIT_XY);
							}

							@Override
							public void onImageError(ImageView iv, String url,
									Throwable error) {
								// On failure the image view is hidden, leaving the row with only
								// its text.
								iv.setVisibility(View.GONE);
								holder.categoryImageProgress
										.setVisibility(View.GONE);

							}
						});
						// Alpha 0 keeps the icon invisible while the spinner runs; onImageLoaded
						// starts the fade that brings it back.
						holder.categoryImage.setAlpha(0);
						holder.categoryImageProgress.setVisibility(View.VISIBLE);
					}

				} else {
					holder.categoryImage.setVisibility(View.GONE);
				}

				break;
			}
		}

		// Every returned row plays the platform fade-in, including rows whose icon is still
		// downloading.
		v.startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));
		return v;
	}
}
