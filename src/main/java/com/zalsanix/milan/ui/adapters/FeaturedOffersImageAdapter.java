/*
 * Holds campaign pictures for a gallery-style widget and answers count and item lookups from the
 * list given at construction. The border background is read from the LocationGallery style
 * attribute. loadImage downloads a picture into an image view behind a spinner and fades it in.
 * When the view tagged "0" loads a picture that has no cached image, it tells a registered
 * listener, and a failed download is retried once.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.pojo.CampaignPicture;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;

public class FeaturedOffersImageAdapter extends BaseAdapter {
	private Activity _activity;
	private ArrayList<CampaignPicture> _offerList;
	private int mGalleryItemBackground;
	private ImageView image;
	/**
	 * Sized to the list given to the constructor; resetList does not resize it.
	 */
	private boolean[] flags;
	private LayoutInflater mInflater;
	private boolean _useBorder;
	private boolean _hasLoadedFirstImage;
	private boolean _fill_canvas;

	public FeaturedOffersImageAdapter(Activity activity,
			ArrayList<CampaignPicture> offerList, boolean useBorder,
			boolean fill_canvas) {
		super();
		_activity = activity;
		_offerList = offerList;
		// Reads the gallery item background from the theme, or 0 when the theme has none; recycle
		// releases the array, so it must come after the read.
		TypedArray attr = _activity
				.obtainStyledAttributes(R.styleable.LocationGallery);
		mGalleryItemBackground = attr.getResourceId(R.styleable.LocationGallery_android_galleryItemBackground, 0);
		attr.recycle();

		flags = new boolean[offerList.size()];
		mInflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		_useBorder = useBorder;
		_fill_canvas = fill_canvas;
	}

	public interface LoadedFirstItemImage {
		void loadedFirstImage();
	}

	private LoadedFirstItemImage _listener;

	public void setFirstImageLoadedListener(LoadedFirstItemImage listener) {
		_listener = listener;
	}

	/**
	 * Only notifies observers; the list reference is unchanged.
	 */
	public void resetList() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _offerList != null ? _offerList.size() : 0;
	}

	@Override
	public CampaignPicture getItem(int position) {
		// A null list gives null; an index outside the list throws.
		return _offerList != null ? _offerList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * The download is bound to the given image view. The spinner shows and that view is hidden until
	 * a callback runs.
	 */
	private void loadImage(ImageView iv, final CampaignPicture picItem,
			final ProgressBar pb) {
		new ImageLoader().bind(iv, picItem.getPhoto_url(),
				new ImageLoader.Callback() {
					// Belongs to this one callback, and the retry passes the same callback, so the
					// count carries over and a second failure does not retry again.
					int attempt = 0;

					@Override
					public void onImageLoaded(ImageView iv, String url) {
						pb.setVisibility(View.GONE);
						iv.setVisibility(View.VISIBLE);
						if (iv != null) {
							iv.setAlpha(0);
							ImageViewFadeInTask fadeTask = new ImageViewFadeInTask();
							fadeTask.execute(iv);
							if (picItem.get_cached_image() == null) {
								// The view must carry a tag; the listener runs only when that tag
								// reads back as the text "0".
								if (iv.getTag().toString().contentEquals("0")) {
									if (_listener != null) {
										_hasLoadedFirstImage = true;
										_listener.loadedFirstImage();
									}
								}
							}
						}

					}

					@Override
					public void onImageError(ImageView iv, String url,
							Throwable error) {
						pb.setVisibility(View.GONE);
						iv.setVisibility(View.VISIBLE);
						// Retry the download once, with this callback so its count holds
						if (attempt < 1) {
							attempt++;
							new ImageLoader().bind(iv, url, this);
							// While the second attempt runs, the spinner shows again and the view
							// is hidden; if that attempt also fails, the view stays visible and
							// the spinner stays gone.
							pb.setVisibility(View.VISIBLE);
							iv.setVisibility(View.GONE);
						}
					}
				});
		pb.setVisibility(View.VISIBLE);
		iv.setVisibility(View.GONE);
	}
}
