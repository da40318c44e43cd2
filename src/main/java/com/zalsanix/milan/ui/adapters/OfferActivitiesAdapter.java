/*
 * Binds news events to list rows showing the headline, start and end dates, a distance to the
 * event's first location and an image. Dates are formatted with a medium date-time format built
 * from the app's locale, falling back to "----" when formatting throws IllegalArgumentException.
 * Images are loaded with ImageLoader and cached per adapter under the raw image URL string, and
 * setAllOfferActivities and addAllOfferActivities change the list in place and redraw.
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
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class OfferActivitiesAdapter extends ArrayAdapter<NewsEvent> {

	private Activity _activity;
	private ArrayList<NewsEvent> offerActivityList;
	/**
	 * Loaded drawables keyed by the image URL as the event returns it, before any API URL prefix
	 * is added.
	 */
	private Hashtable<String, Drawable> cachedImages;
	/**
	 * Built once in the constructor with the app locale, so a locale change takes effect only for
	 * a new adapter.
	 */
	private DateFormat df;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param offerActivities
	 * @param activity
	 */
	public OfferActivitiesAdapter(Context context, int textViewResourceId, ArrayList<NewsEvent> offerActivities, Activity activity) {
		super(context, textViewResourceId, offerActivities);
		offerActivityList = offerActivities;
		_activity = activity;
		cachedImages = new Hashtable<String, Drawable>();
		df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ((MilanApp)_activity.getApplication()).getAppLocale());
	}
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param textViewResourceId
	 * @param offerActivities
	 */
	public OfferActivitiesAdapter(Activity activity, int textViewResourceId, ArrayList<NewsEvent> offerActivities) {
		super(activity, textViewResourceId, offerActivities);
		offerActivityList = offerActivities;
		_activity = activity;
		cachedImages = new Hashtable<String, Drawable>();
		df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ((MilanApp)_activity.getApplication()).getAppLocale());
	}
	
	/**
	 * Resets the list and adds all the given news events.
	 * 
	 * @param newsEvents
	 */
	public void setAllOfferActivities(ArrayList<NewsEvent> newsEvents) {
		// The list is the one handed to super, so replacing its contents in place keeps this
		// adapter and the base adapter on the same data.
		offerActivityList.clear();
		offerActivityList.addAll(newsEvents);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Adds all the given news events.
	 * 
	 * @param newsEvents
	 */
	public void addAllOfferActivities(ArrayList<NewsEvent> newsEvents) {
		offerActivityList.addAll(newsEvents);
		this.notifyDataSetChanged();
	}
	
	public NewsEvent getItem(int position) {
		if (offerActivityList != null && offerActivityList.size() < position) {
			return offerActivityList.get(position);
		} else {
			return super.getItem(position);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View converView, ViewGroup parent) {
        View v = null;

        // The event comes straight from the list by position, not through getItem.
        final NewsEvent ne = offerActivityList.get(position);

        if (null == v) {
            LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the row is laid out from the list's defaults rather than
            // its parent's layout params.
            v = inflater.inflate(R.layout.milan_lib_ui_list_item_news_event, null);
        }

        if (ne != null) {

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.toptext = (TextView) v.findViewById(R.id.toptext);
            viewHolder.bottomtext = (TextView) v.findViewById(R.id.bottomtext);
            viewHolder.distance = (TextView) v.findViewById(R.id.distance);
            viewHolder.image = (ImageView) v.findViewById(R.id.icon);
            viewHolder.ivDeal = (ImageView) v.findViewById(R.id.ivDeal);
            viewHolder.imgDivider = (ImageView) v.findViewById(R.id.imgDivider);
            viewHolder.pbLoader = (ProgressBar) v.findViewById(R.id.pbLoader);

            // The holder and the event are stored on the row under two resource-ID keys so code
            // holding the view can find both.
            v.setTag(R.integer.VIEW_OBJECT, viewHolder);
            v.setTag(R.integer.LOC_OBJECT, ne);

            viewHolder.toptext.setText(ne.get_headline());

            // Stays 0 when the event has no first location, and the row then reads "0.00".
            float distanceInMiles = 0;
            if (null != ne.get_locations() && !ne.get_locations().isEmpty() && ne.get_locations().get(0) != null) {

                BasicLocation el = ne.get_locations().get(0);

                // Only the exact value "EN" of the locale string gives miles; any other value
                // gives kilometres.
                if (_activity.getString(R.string.locale).contentEquals("EN")) {
                    distanceInMiles = LocationUtil.getDistanceInMilesToPoint(el.get_lat(), el.get_lng(), (MilanApp) _activity.getApplication());
                } else {
                    distanceInMiles = LocationUtil.getDistanceInKilometersToPoint(el.get_lat(), el.get_lng(), (MilanApp) _activity.getApplication());
                }
            }

            // Each date keeps the "----" placeholder when df.format throws
            // IllegalArgumentException, so one bad date leaves the other intact.
            String date_start = "----";
            try {
                date_start = df.format(ne.get_active_start_date());
            } catch (IllegalArgumentException e) {
            }

            String date_end = "----";
            try {
                date_end = df.format(ne.get_active_end_date());
            } catch (IllegalArgumentException e) {
            }

            // The second line reads "<starts>: <date>" then a line break and "<ends>: <date>",
            // both labels from string resources.
            viewHolder.bottomtext.setText(_activity.getString(R.string.starts) + ": " + (date_start) + "\n" + _activity.getString(R.string.ends) + ": " + (date_end));

            viewHolder.distance.setText(new StringBuilder(String.format("%.2f", distanceInMiles)).append(" ").append(_activity.getString(R.string.unit_small)).toString());

            String _url = ne.get_image_url();

            if (null != _url) {

                // On a cache hit the drawable is set directly and no load or spinner is started.
                if (cachedImages.containsKey(_url)) {
                    viewHolder.image.setImageDrawable(cachedImages.get(_url));
                } else {

                    if (_url != null && !_url.contentEquals("")) {

                        // relative image paths are resolved against the API URL
                        if (!_url.toLowerCase().contains("://"))
                            _url = MilanApp.getInstance().getApiUrl() + ne.get_image_url();

                        // Both callbacks find the progress bar as a sibling through the image's
                        // parent view rather than through the holder.
                        new ImageLoader().bind(viewHolder.image, _url, new ImageLoader.Callback() {

                            @Override
                            public void onImageLoaded(ImageView imageView, String imageUrl) {
                                // The drawable is cached under the raw image URL, matching the key
                                // used for the cache lookup above.
                                cachedImages.put(ne.get_image_url(), imageView.getDrawable());
                                imageView.setVisibility(View.VISIBLE);
                                imageView.startAnimation(AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in));

                                ((View) imageView.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onImageError(ImageView imageView, String imageUrl, Throwable error) {
                                imageView.setVisibility(View.VISIBLE);
                                ((View) imageView.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
                                imageView.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                            }
                        });

                        // The image is hidden behind the spinner until a callback makes it
                        // visible, and the default drawable fills it in the meantime.
                        viewHolder.image.setVisibility(View.INVISIBLE);
                        viewHolder.pbLoader.setVisibility(View.VISIBLE);
                        viewHolder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    } else {
                        viewHolder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    }

                }
            } else {
                viewHolder.image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
            }

            // News rows never show the deal marker or the divider.
            viewHolder.ivDeal.setVisibility(View.GONE);
            viewHolder.imgDivider.setVisibility(View.GONE);
        }

        // Every row is faded in when bound.
        v.startAnimation(AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in));

        return v;
    }
	
	/**
	 * The view holder class for the list item.
	 */
	private static class ViewHolder {

		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public ImageView image;
		public ImageView ivDeal;
		public ImageView imgDivider;
		public ProgressBar pbLoader;
	}
}
