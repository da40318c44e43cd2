/*
 * Binds saved locations to list rows, each showing the name, an address laid out by the configured
 * locale, a distance from LocationUtil, an icon and a deal marker. In edit mode the row shows a
 * checkbox instead of the icon, and selected location IDs are kept as strings in
 * selectedLocations, which setLocationSelected and setAllLocationsSelected change only while
 * editing. Icons come from ImageLoader and are cached per adapter under their raw icon string, so
 * later rows with the same icon skip the loader. Every change to the list, the mode or the
 * selection ends in notifyDataSetChanged, so getView redraws the rows from this shared state.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.SavedLocationsListActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class LocationsListAdapter extends ArrayAdapter<Loc> {

	private List<Loc> locList;
	private Activity activity;
	private boolean isEditing;
	/**
	 * Drawables loaded for this adapter, keyed by the icon string exactly as the location returns
	 * it, before any API URL prefix is added.
	 */
	private Hashtable<String, Drawable> cachedImages;
	/**
	 * Selected location IDs in string form; a location appears at most once because additions
	 * check contains first.
	 */
	private ArrayList<String> selectedLocations;
	/**
	 * Optional listener for every row checkbox; when null, getView installs its own listener,
	 * which updates the selection and calls back into the activity.
	 */
	private CompoundButton.OnCheckedChangeListener _checkedListener;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param textViewResourceId
	 * @param locList
	 */
	public LocationsListAdapter(Activity activity, int textViewResourceId, List<Loc> locList) {
		super(activity, textViewResourceId, locList);
		// The same list is handed to super, so the clear and addAll in setAllLocations and
		// addAllLocations change the data the base adapter reads as well.
		this.locList = locList;
		this.activity = activity;
		cachedImages = new Hashtable<String, Drawable>();
		selectedLocations = new ArrayList<String>();
	}
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param textViewResourceId
	 * @param locList
	 * @param checkedListener
	 */
	public LocationsListAdapter(Activity activity, int textViewResourceId, List<Loc> locList, CompoundButton.OnCheckedChangeListener checkedListener) {
		super(activity, textViewResourceId, locList);
		this.locList = locList;
		this.activity = activity;
		cachedImages = new Hashtable<String, Drawable>();
		_checkedListener = checkedListener;
		selectedLocations = new ArrayList<String>();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	public Loc getItem(int position) {
		if (locList.size() < position) {
			return locList.get(position);
		} else {
			return super.getItem(position);
		}
	}
	
	public void setEditMode(boolean isEdit) {
		// Redraws the rows so they switch between checkbox and icon for the new mode.
		this.isEditing = isEdit;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Sets a location as seleceted.
	 * 
	 * @param locId
	 *            The ID of the location.
	 */
	public void setLocationSelected(String locId, boolean add) {
		// Outside edit mode the call is ignored and nothing is redrawn.
		if (isEditing) {
			if (add) {
				if (!selectedLocations.contains(locId)) {
					selectedLocations.add(locId);
				}
			} else {
				selectedLocations.remove(locId);
			}
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Sets all locations as seleceted.
	 * 
	 */
	public void setAllLocationsSelected(boolean add) {
		// Selecting adds each location's ID once; deselecting clears only when every location is
		// selected, so with 5 of 5 selected all are removed, but with 3 of 5 nothing changes.
		if (isEditing) {
			if (add) {
				for (Loc loc : locList) {
					if (!selectedLocations.contains(String.valueOf(loc.getId()))) {
						selectedLocations.add(String.valueOf(loc.getId()));
					}
				}
			} else {
				if (selectedLocations.size() == locList.size()) {
					selectedLocations.clear();
				}
			}
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Resets the list and adds all the given locations.
	 * 
	 * @param locations
	 */
	public void setAllLocations(ArrayList<Loc> locations) {
		// Replaces the contents in place rather than the list reference, keeping this list and the
		// base adapter on the same object.
		locList.clear();
		locList.addAll(locations);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Adds all the given locations.
	 * 
	 * @param locations
	 */
	public void addAllLocations(ArrayList<Loc> locations) {
		locList.addAll(locations);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's own list, not a copy, so callers see later selection changes and their
	 * edits change the selection.
	 */
	public ArrayList<String> getSelectedLocations() {
		return selectedLocations;
	}

	public boolean getIsLocationSelected(String locId) {
		return selectedLocations.contains(locId);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		View view = converView;
		// The location is read from locList by position, not through getItem.
		final Loc loc = locList.get(position);
		if (null == view) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.milan_lib_ui_list_item_location, parent, false);
		}
		// A new holder is filled on every call and is never stored on the view, so each bind looks
		// the child views up again.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.ckbSelected = (CheckBox) view.findViewById(R.id.ckbSelected);
		viewHolder.toptext = (TextView) view.findViewById(R.id.toptext);
		viewHolder.bottomtext = (TextView) view.findViewById(R.id.bottomtext);
		viewHolder.distance = (TextView) view.findViewById(R.id.distance);
		viewHolder.image = (ImageView) view.findViewById(R.id.icon);
		viewHolder.ivDeal = (ImageView) view.findViewById(R.id.ivDeal);
		viewHolder.imgDivider = (ImageView) view.findViewById(R.id.imgDivider);
		viewHolder.pbLoader = (ProgressBar) view.findViewById(R.id.pbLoader);
		
		if (loc != null) {
            float distanceInMiles = 0;
            
            if (isEditing) {
				viewHolder.ckbSelected.setVisibility(View.VISIBLE);
				viewHolder.image.setVisibility(View.INVISIBLE);
				viewHolder.pbLoader.setVisibility(View.INVISIBLE);
				// The listener is detached before setChecked so restoring the stored state on a
				// reused row does not fire a selection change for this location.
				viewHolder.ckbSelected.setOnCheckedChangeListener(null);
				viewHolder.ckbSelected.setChecked(getIsLocationSelected(String
						.valueOf(loc.getId())));
			} else {
				viewHolder.ckbSelected.setVisibility(View.GONE);
				viewHolder.image.setVisibility(View.VISIBLE);
	    	}
            
			viewHolder.toptext.setText(loc.getName());
			String secondLine = "";
			// Only the "en" and "ja" values of configurable_locale produce an address; for any
			// other value the second line stays empty.
			if (activity.getString(R.string.configurable_locale).contentEquals("en")) {
				secondLine = loc.getAddress1() + "\n" + loc.getCity() + ", "
						+ loc.getState() + " " + loc.getZip();
			} else if (activity.getString(R.string.configurable_locale).contentEquals("ja")) {
				secondLine = loc.getState() + " " + loc.getCity() + loc.getAddress1();
			}
			viewHolder.bottomtext.setText(secondLine);
			
			// For "ja" the distance is in kilometres, otherwise in miles, while the label always
			// uses unit_small.
			if (activity.getString(R.string.configurable_locale).contentEquals("ja")) {
				distanceInMiles = LocationUtil.getDistanceInKilometersToPoint(loc.getLat(), loc.getLng(), (MilanApp)activity.getApplication());
			} else {
				distanceInMiles = LocationUtil.getDistanceInMilesToPoint(loc.getLat(), loc.getLng(), (MilanApp)activity.getApplication());
			}
			
			// Two decimals are kept: a distance of 3.14159 reads "3.14" followed by a space and
			// the unit text.
			viewHolder.distance.setText(new StringBuilder(String.format("%.2f", distanceInMiles)).append(" ").append(activity.getString(R.string.unit_small)).toString());

            String _url = loc.getIcon();

            if (null != _url) {

                // On a cache hit the drawable is set directly, with no loader, and the spinner of a
                // load still pending for the row's previous location is hidden.
                if (cachedImages.containsKey(_url)) {
                    viewHolder.image.setImageDrawable(cachedImages.get(_url));
                    viewHolder.pbLoader.setVisibility(View.INVISIBLE);
                } else {

                    // An empty icon string is treated like a missing icon and gets the default
                    // drawable without a load.
                    if (_url != null && !_url.contentEquals("")) {

                        // relative icon paths are resolved against the API URL
                        if (!_url.toLowerCase().contains("://"))
                            _url = MilanApp.getInstance().getApiUrl() + loc.getIcon();

                        // The callback uses the holder as captured here to reach the row's
                        // progress bar and checkbox.
                        final ViewHolder finalViewHolder = viewHolder;

                        // The load runs through ImageLoader's callback; the visibility changes
                        // below it show the spinner in place of the image until onImageLoaded or
                        // onImageError runs.
                        new ImageLoader().bind(viewHolder.image, _url, new ImageLoader.Callback() {

                            @Override
                            public void onImageLoaded(ImageView imageView, String imageUrl) {

                                // The drawable is cached under the raw icon string, the same key
                                // the cache lookup uses, so a relative icon prefixed with the API
                                // URL still hits the cache.
                                cachedImages.put(loc.getIcon(), imageView.getDrawable());
                                // A row rebound meanwhile to another location, shown without a load,
                                // got this icon too: the rows are drawn again for what they show.
                                if (finalViewHolder.ckbSelected.getTag() != loc) {
                                    notifyDataSetChanged();
                                    return;
                                }

                                // In edit mode the image stays hidden behind the checkbox, so only
                                // the cache and redraw take place.
                                if (!isEditing) {
                                    imageView.setVisibility(View.VISIBLE);
                                    imageView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                                    finalViewHolder.pbLoader.setVisibility(View.INVISIBLE);
                                }

                            }

                            @Override
                            public void onImageError(ImageView imageView, String imageUrl, Throwable error) {
                                // The checkbox tag, set to the row's location at the end of
                                // getView, tells whether the row still shows this location; if
                                // not, the error is dropped so another location's row keeps its
                                // image.
                                if (finalViewHolder.ckbSelected.getTag() != loc)
                                    return;
                                if (!isEditing) {
                                    finalViewHolder.pbLoader.setVisibility(View.INVISIBLE);
                                    imageView.setVisibility(View.VISIBLE);
                                }
                                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                            }
                        });

                        // The spinner is shown only outside edit mode, where the icon would be
                        // visible.
                        if (!isEditing) {
                            viewHolder.image.setVisibility(View.INVISIBLE);
                            viewHolder.pbLoader.setVisibility(View.VISIBLE);
                        }

                        // The default drawable fills the image until the load finishes, so a
                        // reused row does not keep its previous location's icon.
                        viewHolder.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    } else {
                        viewHolder.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    }

                }
            } else {
                viewHolder.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
            }
			
			// Without a supplied listener the row listener casts the activity to
			// SavedLocationsListActivity, so this adapter then needs that activity.
			if (_checkedListener == null) {
				viewHolder.ckbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					/* (non-Javadoc)
					 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
					 */
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setLocationSelected(String.valueOf(loc.getId()), isChecked);
						
						// When the selection covers the whole list, for example 4 of 4,
						// checkSelectAll gets (isChecked, true); any other count gives (false,
						// false).
						if (selectedLocations.size() == locList.size()) {
							((SavedLocationsListActivity)activity).checkSelectAll(isChecked, true);
						} else {
							((SavedLocationsListActivity)activity).checkSelectAll(false, false);
						}
					}
					
				});
			} else {
				viewHolder.ckbSelected.setOnCheckedChangeListener(_checkedListener);
			}
			
			// Tagging the checkbox with the bound location is what the image callbacks compare
			// against to detect a row rebound to another location.
			viewHolder.ckbSelected.setTag(loc);
			
	        ArrayList <Offer> offers = loc.getOffers();
	        // The deal marker shows for any location with at least one offer; getOffers must not
	        // return null here.
	        if (!offers.isEmpty()) {
	        	viewHolder.ivDeal.setVisibility(View.VISIBLE);
	        } else {
	        	viewHolder.ivDeal.setVisibility(View.GONE);
	        }
	        viewHolder.imgDivider.setVisibility(View.GONE);
		}

        // Every bind, new or reused, fades the row in.
        view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));

		return view;
	}
	
	/**
	 * The view holder class for the list item.
	 */
	private static class ViewHolder {
		public CheckBox ckbSelected;
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public ImageView image;
		public ImageView ivDeal;
		public ImageView imgDivider;
		public ProgressBar pbLoader;
	}

}
