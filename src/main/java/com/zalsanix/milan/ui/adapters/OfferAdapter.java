/*
 * Turns a list of Offer objects into list rows in one of two layouts, chosen by the constructor
 * used: a plain row (or a countdown row for timed offers), or a richer row with an image, an
 * expiration date and an add-to-list bar. getView dispatches to the matching builder, and each
 * builder inflates a fresh row and fills it from the offer. Selection is kept as a list of offer
 * id strings. It changes only while edit mode is on, and setEditMode redraws every row so
 * checkboxes appear or vanish. A background task can rewrite each timed offer's time-left text
 * once a second and ask the list to redraw.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class OfferAdapter extends ArrayAdapter<Offer> {
	private static final String LOG_KEY = "Offer Adapter";
	/**
	 * The caller's own list object, held by reference. Callers, the base adapter and this field
	 * all see the same contents.
	 */
	private ArrayList<Offer> offersList;
	/**
	 * Keyed by the raw image url from the offer, before any API prefix is added. Only the
	 * constructor that enables the richer rows creates it, and only those rows read it.
	 */
	private Hashtable<String, Drawable> cachedImages;
	private Activity activity;
	/**
	 * When true, rows hide the distance and show expiry or subheading text instead.
	 */
	private boolean isLocShowList = false;
	private boolean isEditing;
	/**
	 * Chooses which row builder getView calls. Only the second constructor sets it true.
	 */
	private boolean _use_super_offer_item;
	/**
	 * In the richer rows, true hides the add-to-list bar entirely.
	 */
	private boolean isFavorites;
	/**
	 * Ids are kept as String.valueOf(offer.getId()), so every lookup must use that same form.
	 */
	private ArrayList<String> selectedOffers;
	private AdapterTimeLeftCounter timeLeftCounter;
	/**
	 * When null, each row installs its own listener, which casts the activity to
	 * FavoriteOffersListActivity.
	 */
	private CompoundButton.OnCheckedChangeListener _checkedListener;
	/**
	 * Set on each row's add-to-list bar. The bar's tag holds the offer id string for this listener
	 * to read.
	 */
	private View.OnClickListener _addToListListener;

	/**
	 * Decides which branch getViewTypeCount takes.
	 */
	private boolean isOnlySection = false;

	/**
	 * Plain-row constructor. It creates no image cache and no add-to-list listener.
	 */
	public OfferAdapter(final Activity activity, final int textViewResourceId, ArrayList<Offer> objects, boolean isLocShow, CompoundButton.OnCheckedChangeListener checkedListener) {
		super(activity, textViewResourceId, objects);
		this.offersList = objects;
		this.activity = activity;
		this.isLocShowList = isLocShow;
		this.selectedOffers = new ArrayList<String>();
		this._checkedListener = checkedListener;
		this._use_super_offer_item=false;
	}
	/**
	 * Richer-row constructor. It is the only one that creates cachedImages, which those rows need.
	 */
	public OfferAdapter(final Activity activity, final int textViewResourceId, ArrayList<Offer> objects, boolean isLocShow,boolean isFavorites,  CompoundButton.OnCheckedChangeListener checkedListener, View.OnClickListener addToListListener) {
		super(activity, textViewResourceId, objects);
		this.offersList = objects;
		this.activity = activity;
		this.isLocShowList = isLocShow;
		selectedOffers = new ArrayList<String>();
		this._checkedListener = checkedListener;
		this._addToListListener = addToListListener;
		this.cachedImages = new Hashtable<String, Drawable>();
		this._use_super_offer_item=true;
		this.isFavorites=isFavorites;
	}
	/**
	 * The context goes to the base adapter, while the separate activity is used for inflation,
	 * resources and the app object.
	 */
	public OfferAdapter(final Context context, final int textViewResourceId, ArrayList<Offer> objects, Activity activity, boolean isLocShow) {
		super(context, textViewResourceId, objects);
		this.offersList = objects;
		this.activity = activity;
		this.isLocShowList = isLocShow;
		selectedOffers = new ArrayList<String>();
		this._use_super_offer_item=false;
	}

	public void setIsOnlySection(boolean isOnlySection) { this.isOnlySection = isOnlySection; }

	/**
	 * Clears and refills the same list object, so the reference held elsewhere stays valid.
	 * Passing the adapter's own list empties it, because clear runs before addAll. Unlike
	 * addAllOffers, it does not call notifyDataSetChanged.
	 */
	public void setAllOffers(ArrayList<Offer> offers) {
		this.offersList.clear();
		this.offersList.addAll(offers);
	}
	
	public void addAllOffers(ArrayList<Offer> offers) {
		this.offersList.addAll(offers);
		notifyDataSetChanged();
	}
	
	public void setEditMode(boolean isEditing) {
		this.isEditing = isEditing;
		notifyDataSetChanged();
	}
	
	/**
	 * Ignored unless edit mode is on. Adding an id already present does nothing. No redraw
	 * happens, because the checkbox that triggers this already shows the new state.
	 */
	public void setOfferSelected(String id, boolean selected) {
		if (this.isEditing) {
			if (selected) {
				if (!this.selectedOffers.contains(id))
					this.selectedOffers.add(id);
			}
			else {
				this.selectedOffers.remove(id);
			}
		}
	}
	
	/**
	 * Selecting adds every offer id not yet present. Deselecting clears only when the selected
	 * count equals the offer count. For example, with 5 offers and 3 selected, a deselect changes
	 * nothing.
	 */
	public void setAllOffersSelected(boolean selected) {
		if (isEditing) {
			if (selected) {
				for (Offer offer : offersList) {
					if (!this.selectedOffers.contains(String.valueOf(offer.getId()))) // no duplicates
						this.selectedOffers.add(String.valueOf(offer.getId()));
				}
			} else {
				if (this.selectedOffers.size() == this.offersList.size()) // all are checked, so clear it
					this.selectedOffers.clear();
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Offer> getAllOffers() {
		return this.offersList;
	}
	
	public ArrayList<String> getSelectedOffers() {
		return selectedOffers;
	}
	
	/**
	 * Each id is parsed with Integer.valueOf, so a non-numeric string throws
	 * NumberFormatException. Ids that match no offer are skipped. This method does not check edit
	 * mode or existing entries, so an id already selected is added again.
	 */
	public void setSelectedOffers(ArrayList<String> selectedIds) {
		for (String str_id : selectedIds) {
			for (Offer offer : this.offersList) {
				if (offer.getId() == Integer.valueOf(str_id)) {
					selectedOffers.add(str_id);
					Log.d("OfferAdapter.setSelectedOffers", String.format("Offer Selected: %s", str_id));
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Only an exact string match counts, so "7" matches but "07" does not.
	 */
	public boolean getIsOfferSelected(String id) {
		return this.selectedOffers.contains(id);
	}

	@Override
	public int getCount() {
		return offersList.size();
	}

	/**
	 * Returns null on an empty list instead of throwing. A bad index on a non-empty list still
	 * throws.
	 */
	@Override
	public Offer getItem(int i) {
		if (offersList == null || offersList.isEmpty()) return null;
		return offersList.get(i);
	}

	@Override
	public int getViewTypeCount() {
		int iReturn = 0;
		// In single-section mode, it reports the base adapter's own view type count.
		if (this.isOnlySection) {
			iReturn = super.getViewTypeCount();
			Log.i(LOG_KEY, String.format("getViewTypeCount(): isOnlySection=true, Return:%d", iReturn));
		}
		else
		{
			// Outside single-section mode, one view type is reported per offer, and at least one,
			// since a list view refuses fewer.
			iReturn = Math.max(offersList.size(), 1);
			Log.i(LOG_KEY, String.format("getViewTypeCount(): isOnlySection=false, Return:%d", iReturn));
		}
		return iReturn;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Both builders inflate a new row on every call, so the passed-in view is replaced. If the
	 * offer is null, the incoming view is returned unchanged.
	 */
	@Override
	public View getView(final int position, View view, final ViewGroup parent) {

		Offer offer = offersList.get(position);
		if (offer != null) {
			if (_use_super_offer_item)
				view=buildSuperOfferListItem(view, offer, parent);
			else
				view=buildOfferListItem(view, offer, parent);
		}
		return view;

	}

	/**
	 * The countdown layout is used only for timed offers outside edit mode. Everything else gets
	 * the checkbox layout. The timed flag must equal "true" exactly, case included.
	 */
	private View buildOfferListItem(View view, final Offer offer, ViewGroup parent) {
		final OfferViewHolder viewHolder;
		boolean isTimed = false;
		if (offer.getTimed() != null)
			isTimed = offer.getTimed().contentEquals("true");
		if (isTimed && !isEditing) {
			viewHolder = new OfferViewHolder();
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.milan_lib_ui_list_item_limited_time_offer, parent, false);
			viewHolder.toptext = (TextView) view.findViewById(R.id.toptext);
			viewHolder.bottomtext = (TextView) view.findViewById(R.id.bottomtext);
			viewHolder.distance = (TextView) view.findViewById(R.id.distance);
			viewHolder.timeleftvalue = (TextView) view.findViewById(R.id.timeleftvalue);
			view.setTag(viewHolder);
			// The time left is computed once, when the row is built. Fields use %d without
			// padding, so 1, 5 and 3 show as "1:5:3". A timed offer needs a non-null end date
			// here.
			Long[] time_left = DateTimeFormatterUtil.getTimeLeft(offer.getActive_end_date().getTimeInMillis());
			String formatted_time_left = String.format("%d:%d:%d", time_left[0], time_left[1], time_left[2]);
			viewHolder.timeleftvalue.setText(formatted_time_left);
		} else {
			viewHolder = new OfferViewHolder();
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.milan_lib_ui_list_item_offer, parent, false);
			if (isTimed)
				view.setBackgroundColor(0x55FF5555);
			viewHolder.checkBox = (CheckBox)view.findViewById(R.id.ckbSelected);
			viewHolder.toptext = (TextView) view.findViewById(R.id.toptext);
			viewHolder.bottomtext = (TextView) view.findViewById(R.id.bottomtext);
			viewHolder.distance = (TextView) view.findViewById(R.id.distance);
			view.setTag(viewHolder);
			if (isEditing) {
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				// The checked state is set before any listener is attached, so filling a fresh row
				// does not fire a selection change.
				viewHolder.checkBox.setChecked(getIsOfferSelected(String.valueOf(offer.getId())));
			} else {
				viewHolder.checkBox.setVisibility(View.GONE);
			}

			if (_checkedListener == null) {
				// Updates the selection, then tells the activity whether every offer is now
				// selected. Select-all is shown only when the counts match.
				viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						setOfferSelected(String.valueOf(offer.getId()), isChecked);
						if (selectedOffers.size() == offersList.size()) {
							((FavoriteOffersListActivity) activity).checkSelectAll(isChecked, true);
						} else {
							((FavoriteOffersListActivity) activity).checkSelectAll(false, false);
						}
					}
				});
			} else {
				viewHolder.checkBox.setOnCheckedChangeListener(_checkedListener);
			}
			// The tag lets a shared external listener find which offer the checkbox belongs to.
			viewHolder.checkBox.setTag(offer);
		}
		viewHolder.toptext.setText(offer.getHeadline());
		if (!isLocShowList) {
			viewHolder.bottomtext.setText(offer.getLocation_name());
			// Picks kilometres when the unit resource is exactly "km". Any other value uses miles.
			String unit = activity.getResources().getString(R.string.unit_small);
			float distance;
			if (unit.equals("km")) {
				distance = LocationUtil.getDistanceInKilometersToPoint(offer.getLocation_lat(), offer.getLocation_lng(), (MilanApp)activity.getApplication());
			} else {
				distance = LocationUtil.getDistanceInMilesToPoint(offer.getLocation_lat(), offer.getLocation_lng(), (MilanApp)activity.getApplication());
			}
			StringBuffer strBufferDistance = new StringBuffer();
			// Rounds to two decimals, so 3.14159 becomes "3.14 km". The decimal separator follows
			// the default locale.
			strBufferDistance.append(String.format("%.2f", distance));
			strBufferDistance.append(' ');
			strBufferDistance.append(unit);
			viewHolder.distance.setText(strBufferDistance.toString());
		} else {
			viewHolder.distance.setVisibility(View.GONE);
			// Expiration date, else subheading, else a placeholder
			if (offer.getActive_end_date() != null) {
				viewHolder.bottomtext.setText("EXP: " + offer.getActive_end_date_string());
			} else if (offer.getSubheading() != null && offer.getSubheading().length() > 0) {
				viewHolder.bottomtext.setText(offer.getSubheading());
			} else {
				viewHolder.bottomtext.setText("-----");
			}
		}
		return view;
	}

	/**
	 * Always inflates a new row. In edit mode the image is hidden and the checkbox shown.
	 * Otherwise the image is loaded from the cache, from the network or from the default drawable.
	 */
	private View buildSuperOfferListItem(View convertView, final Offer offer, ViewGroup parent) {
		final SuperOfferViewHolder viewHolder;
		viewHolder = new SuperOfferViewHolder();
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = vi.inflate(R.layout.milan_lib_ui_list_item_offer_super, parent, false);
		viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.ckbSelected);
		viewHolder.offer_image = (ImageView)convertView.findViewById(R.id.offer_image);
		viewHolder.pbLoader = (ProgressBar)convertView.findViewById(R.id.offer_img_loader);
		viewHolder.toptext = (TextView) convertView.findViewById(R.id.toptext);
		viewHolder.bottomtext = (TextView) convertView.findViewById(R.id.bottomtext);
		viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
		viewHolder.expiration_text = (TextView) convertView.findViewById(R.id.expiration_text);
		viewHolder.ly_bottom_offer_content = (RelativeLayout) convertView.findViewById(R.id.ly_bottom_offer_content);
		viewHolder.img_add_to_fav = (ImageView) convertView.findViewById(R.id.img_add_to_fav);
		viewHolder.lbl_add_to_fav = (TextView) convertView.findViewById(R.id.lbl_add_to_fav);

		convertView.setTag(viewHolder);
		if (isEditing) {
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setChecked(getIsOfferSelected(String.valueOf(offer.getId())));
			viewHolder.offer_image.setVisibility(View.GONE);
			if (_checkedListener == null) {
				viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						setOfferSelected(String.valueOf(offer.getId()), isChecked);
						if (selectedOffers.size() == offersList.size()) {
							((FavoriteOffersListActivity) activity).checkSelectAll(isChecked, true);
						} else {
							((FavoriteOffersListActivity) activity).checkSelectAll(false, false);
						}
					}
				});
			} else {
				viewHolder.checkBox.setOnCheckedChangeListener(_checkedListener);
			}
			viewHolder.checkBox.setTag(offer);
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.offer_image.setVisibility(View.VISIBLE);
			String img_src=offer.getImageurl();
			if (img_src!=null) {
				// A drawable cached by an earlier load of the same url is reused at once, without
				// a loader.
				if (cachedImages.containsKey(img_src)) {
					viewHolder.offer_image.setImageDrawable(cachedImages.get(img_src));
				}
				else {
					// An empty url shows the default image and starts no load.
					if (img_src==null || img_src.contentEquals("")) {
						viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
					}
					else {
						// Relative image paths are resolved against the API url
						if (img_src != null && !img_src.toLowerCase().contains("://")) {
							img_src = new StringBuilder(String.valueOf(MilanApp.getInstance().getApiUrl())).append(img_src).toString();
						}
						new ImageLoader().bind(viewHolder.offer_image, img_src, new ImageLoader.Callback() {
							@Override
							public void onImageLoaded(ImageView imageView, String url) {

								viewHolder.pbLoader.setVisibility(View.INVISIBLE);
								// Caches under the offer's original url, not the prefixed one, so
								// it matches the key checked before loading.
								cachedImages.put(offer.getImageurl(), imageView.getDrawable());
								imageView.setVisibility(View.VISIBLE);
								Animation animFadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
								imageView.startAnimation(animFadeIn);
							}
							@Override
							public void onImageError(ImageView imageView, String url, Throwable error) {
								viewHolder.pbLoader.setVisibility(View.INVISIBLE);
								imageView.setVisibility(View.VISIBLE);
								// A failed load falls back to the default image, and nothing is
								// cached. A later row for the same url tries again.
								imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
							}
						});
						// Until a callback runs, the image stays hidden behind a spinning loader,
						// with the default drawable already set.
						viewHolder.offer_image.setVisibility(View.INVISIBLE);
						viewHolder.pbLoader.setVisibility(View.VISIBLE);
						viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
					}
				}
			}
			else {
				viewHolder.offer_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
			}
		}
		viewHolder.toptext.setText(offer.getHeadline());
		if (!isLocShowList) {
			viewHolder.bottomtext.setText(offer.getSubheading());
			String unit = activity.getResources().getString(R.string.unit_small);
			float distance;
			if (unit.equals("km")) {
				distance = LocationUtil.getDistanceInKilometersToPoint(offer.getLocation_lat(), offer.getLocation_lng(), (MilanApp) activity.getApplication());
			} else {
				distance = LocationUtil.getDistanceInMilesToPoint(offer.getLocation_lat(), offer.getLocation_lng(), (MilanApp) activity.getApplication());
			}
			StringBuffer strBufferDistance = new StringBuffer();
			strBufferDistance.append(String.format("%.2f", distance));
			strBufferDistance.append(' ');
			strBufferDistance.append(unit);
			viewHolder.distance.setText(strBufferDistance.toString());
		} else {
			viewHolder.distance.setVisibility(View.GONE);
			viewHolder.bottomtext.setText(offer.getSubheading());
		}
		// The date is formatted in long style using the app's locale, not the device default.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp)activity.getApplication()).getAppLocale());
		Calendar cal = offer.getActive_end_date();
		if (cal!=null)
			viewHolder.expiration_text.setText(new StringBuilder(activity.getString(R.string.offer_show_expires_text)).append(": ").append(df.format(cal.getTime())).toString());
		else
			viewHolder.expiration_text.setText("-----");

		if (isFavorites)
		{
			viewHolder.ly_bottom_offer_content.setVisibility(View.GONE);
		}
		else {
			boolean has_id = false;
			String offer_id = String.valueOf(offer.getId());
			// Scans every saved id, comparing as strings against this offer's id. The loop does
			// not stop early, and any match sets has_id.
			Object[] lst=SavedOffersPersistor.getAllIds(MilanApp.getInstance()).toArray();
			for (Object s : lst) {
				if (String.valueOf(s).contentEquals(offer_id)) {
					has_id = true;
				}
			}
			// Both branches set the same click listener. Only the star icon and label differ
			// between saved and unsaved offers.
			if (!has_id) {
				viewHolder.ly_bottom_offer_content.setOnClickListener(_addToListListener);
				viewHolder.img_add_to_fav.setImageResource(R.drawable.jp_fav_star_icon);
				viewHolder.lbl_add_to_fav.setText(R.string.coupon_add_to_shopping_list);
			} else {
				viewHolder.ly_bottom_offer_content.setOnClickListener(_addToListListener);
				viewHolder.img_add_to_fav.setImageResource(R.drawable.jp_fav_star_icon_added);
				viewHolder.lbl_add_to_fav.setText(R.string.coupon_added_to_shopping_list);
			}
			// The selected state mirrors whether the offer is saved. The tag carries the id that
			// the add-to-list listener reads.
			viewHolder.ly_bottom_offer_content.setSelected(has_id);
			viewHolder.ly_bottom_offer_content.setTag(offer_id);
		}

		return convertView;
	}

	/**
	 * Holders are stored as row tags, but the builders do not read them back, since each call
	 * inflates anew.
	 */
	private static class OfferViewHolder {
		public CheckBox checkBox;
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public TextView timeleftvalue;
	}
	private static class SuperOfferViewHolder {
		public CheckBox checkBox;
		public ImageView offer_image;
		public ProgressBar pbLoader;
		public TextView toptext;
		public TextView expiration_text;
		public TextView bottomtext;
		public TextView distance;
		public RelativeLayout ly_bottom_offer_content;
		public ImageView img_add_to_fav;
		public TextView lbl_add_to_fav;
	}

	/**
	 * Loops about once a second, refreshing the time-left text of timed offers and triggering a
	 * redraw while the loop condition holds.
	 */
	private class AdapterTimeLeftCounter extends AsyncTask<Void, Void, Void> {
		boolean hasTimeLeft = false;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				do {
					if (!isCancelled()) {
						long nowTime = Calendar.getInstance().getTimeInMillis();
						// hasTimeLeft is overwritten for each timed offer, so it ends up
						// reflecting the last timed offer in list order. With an expired offer
						// followed by a future one it is true, and in the reverse order it is
						// false. A null timed flag throws NullPointerException, which the catch
						// below logs, and the task ends.
						for (int i = 0; i < offersList.size(); i++) {
							if (offersList.get(i).getTimed().contentEquals("true")) {
								hasTimeLeft = (offersList.get(i).getActive_end_date().getTimeInMillis() > nowTime);
							}
						}
						for (int i = 0; i < offersList.size(); i++) {
							if (offersList.get(i).getTimed().contentEquals("true")) {
								Offer offer = offersList.get(i);
								Long[] time_left = DateTimeFormatterUtil.getTimeLeft(offer.getActive_end_date().getTimeInMillis());
								// Zero-padded, so 1, 5 and 3 become "01:05:03". The text is stored
								// on the offer itself.
								String formatted_time_left = String.format("%02d:%02d:%02d", time_left[0], time_left[1], time_left[2]);
								offer.setTime_left(formatted_time_left);
							}
						}
						// Asks for onProgressUpdate, which runs on the UI thread and redraws the
						// list.
						publishProgress();
						Thread.sleep(1000);
					} else {
						// Cancellation forces the loop condition false, so the task returns.
						hasTimeLeft = false;
					}
				} while (hasTimeLeft == true);
			} catch (Exception e) {
				Log.e("TimeLeftCounter doInBackground", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread, where adapter change notifications are allowed.
			notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
			// Clears the flag, so the loop condition reads false.
			this.hasTimeLeft = false;
			System.gc();
			super.onCancelled();
		}

	}
}
