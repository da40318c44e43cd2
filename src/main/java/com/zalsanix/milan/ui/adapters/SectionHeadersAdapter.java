/*
 * Turns a list of offer categories into section header rows for a list view. The adapter keeps its
 * own header list beside the base adapter's storage, plus two id lists: selected ids, drawn with a
 * minus icon, and checked ids, which tick the edit-mode checkbox. Count, item lookup and row
 * building read only the own list, so setAll fills it without touching the base storage, while add
 * and remove update both. Each row's checkbox and store button carry their category as tag and
 * pass events to listeners the caller supplies.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;

public class SectionHeadersAdapter extends ArrayAdapter<OfferCategory> {
	private final static String LOG_KEY = "Section Headers Adapter";
	private Activity _activity;
	private int _hexBorderColor;
	private ArrayList<OfferCategory> headers = new ArrayList<OfferCategory>();
	private ArrayList<Integer> selectedSections = new ArrayList<Integer>(); // Items being shown
	/**
	 * Ids whose checkbox is ticked, kept apart from selectedSections; only setAllSectionsChecked
	 * changes both lists together.
	 */
	private ArrayList<Integer> checkedSections = new ArrayList<Integer>();
	private CompoundButton.OnCheckedChangeListener _checkedListener;
	private View.OnClickListener _onSectionButtonClick;
	private boolean isEditing;

	public SectionHeadersAdapter(Activity activity, int textViewResourceId, int borderColor, CompoundButton.OnCheckedChangeListener valueChecked, View.OnClickListener onSectionButtonClick) {
		super(activity, textViewResourceId);
		_activity = activity;
		_hexBorderColor = borderColor;
		_checkedListener = valueChecked;
		_onSectionButtonClick = onSectionButtonClick;
	}

	public void setEditMode(boolean is_editing) {
		isEditing = is_editing;
	}

	@Override
	public void add(OfferCategory object) {
		super.add(object);
		headers.add(object);
	}

	/**
	 * Replaces only the own list and triggers no redraw; selected and checked ids stay, even for
	 * categories no longer present.
	 */
	public void setAll(ArrayList<OfferCategory> _header_items) {
		headers.clear();
		headers.addAll(_header_items);
	}

	/**
	 * Returns the live list, so changes made by the caller alter what the rows show.
	 */
	public ArrayList<OfferCategory> getAllSectionItems() {
		return headers;
	}

	/**
	 * Linear search with a null-tolerant compare; returns the first category whose id equals
	 * cat_id, or null if none matches.
	 */
	public OfferCategory getSectionItem(Integer cat_id) {
		OfferCategory oc = null;
		for (OfferCategory offerCategory : headers) {
			Integer categoryId = offerCategory.get_category_id();
			if (categoryId == null ? cat_id == null : categoryId.equals(cat_id)) {
				oc = offerCategory;
				break;
			}
		}
		return oc;
	}

	public void setSectionItemName(OfferCategory o_c) {
		// o_c must be in the list by equals, otherwise indexOf gives -1 and get throws; only the
		// name is copied onto the stored entry.
		headers.get(headers.indexOf(o_c)).set_category_name(o_c.get_category_name());
	}

	public void setSectionSelected(OfferCategory offerCategory, Boolean is_selected) {
		if (is_selected) {
			// The contains check keeps each id at most once, so one removal clears it fully.
			if (!selectedSections.contains(offerCategory.get_category_id()))
				selectedSections.add(offerCategory.get_category_id());
		} else {
			// The id is boxed so remove(Object) drops the entry equal to the id, not an index.
			selectedSections.remove(Integer.valueOf(offerCategory.get_category_id()));
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike setSectionSelected, no redraw is requested here.
	 */
	public void setSectionChecked(OfferCategory offerCategory, Boolean is_checked) {
		if (is_checked) {
			if (!checkedSections.contains(offerCategory.get_category_id()))
				checkedSections.add(offerCategory.get_category_id());
		} else {
			checkedSections.remove(Integer.valueOf(offerCategory.get_category_id()));
		}
	}

	/**
	 * Ticking all also expands all, and clearing all collapses all; one redraw follows the whole
	 * loop.
	 */
	public void setAllSectionsChecked(Boolean is_checked) {
		for (OfferCategory offerCategory : headers) {
			setSectionChecked(offerCategory, is_checked);
			if (is_checked) {
				if (!selectedSections.contains(offerCategory.get_category_id()))
					selectedSections.add(offerCategory.get_category_id());
			} else {
				selectedSections.remove(Integer.valueOf(offerCategory.get_category_id()));
			}
		}
		notifyDataSetChanged();
	}


	/**
	 * Compares by equals against the boxed ids, so any Integer with the same value matches.
	 */
	public Boolean isSectionSelected(Integer v) {
		return selectedSections.contains(v);
	}

	/**
	 * Live list, not a copy.
	 */
	public ArrayList<Integer> getSectionsChecked() {
		return checkedSections;
	}

	/**
	 * Result follows header order, not the order in which sections were checked.
	 */
	public ArrayList<OfferCategory> getSectionItemsChecked() {
		ArrayList<OfferCategory> returnheaders = new ArrayList<OfferCategory>();
		for (OfferCategory offerCategory : headers) {
			if (checkedSections.contains(offerCategory.get_category_id()))
				returnheaders.add(offerCategory);
		}
		return returnheaders;
	}

	public ArrayList<Integer> getSectionsSelected() {
		return selectedSections;
	}

	@Override
	public void remove(OfferCategory object) {
		// Dropping the id from both lists means a category added again later starts unchecked and
		// collapsed.
		super.remove(object);
		headers.remove(object);
		checkedSections.remove(Integer.valueOf(object.get_category_id()));
		selectedSections.remove(Integer.valueOf(object.get_category_id()));
	}

	@Override
	public int getCount() {
		return headers.size();
	}

	@Override
	public OfferCategory getItem(int location) {
		// Gives null for an empty list, but an out-of-range index on a non-empty list still
		// throws.
		return headers != null && !headers.isEmpty() ? headers.get(location) : null;
	}

	@Override
	public int getViewTypeCount() {

		Log.i(LOG_KEY, "getViewTypeCount(): Return:" + headers.size());
		// At least one, since a list view refuses fewer, also before any header is added.
		return Math.max(headers.size(), 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and ignores the recycled convertView, so no stale state or
		// listener carries over.
		SectionViewHolder viewHolder = new SectionViewHolder();
		OfferCategory offerCategory = headers.get(position);
		if (offerCategory != null) {
			LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.milan_lib_ui_section_item, parent, false);
			convertView.setBackgroundColor(_hexBorderColor);
			viewHolder.txt_header = ((TextView) convertView.findViewById(R.id.txt_header));
			viewHolder.cbx_selection = ((CheckBox) convertView.findViewById(R.id.cbx_selection));

			viewHolder.iv_expand = ((ImageView) convertView.findViewById(R.id.iv_expand));
			viewHolder.btn_open_store_offers = ((ImageButton) convertView.findViewById(R.id.btn_open_store_offers));
			viewHolder.txt_header.setText(offerCategory.get_category_name());

			viewHolder.txt_header.setShadowLayer(5f, 0, 0, Color.TRANSPARENT);

			if (isEditing) {
				viewHolder.cbx_selection.setVisibility(View.VISIBLE);
				viewHolder.btn_open_store_offers.setVisibility(View.GONE);
				viewHolder.cbx_selection.setFocusable(false);

			} else {
				viewHolder.cbx_selection.setVisibility(View.GONE);
				// The store button is shown only for a non-empty category type; otherwise it keeps
				// the layout's own visibility.
				if (!offerCategory.get_category_type().contentEquals("")) {
					viewHolder.btn_open_store_offers.setVisibility(View.VISIBLE);
					viewHolder.btn_open_store_offers.setFocusable(false);
				}
			}
			// The ticked state is set before the listener is attached, so setting it does not fire
			// the caller's listener.
			if (checkedSections.contains(offerCategory.get_category_id()))
				viewHolder.cbx_selection.setChecked(true);
			else {
				viewHolder.cbx_selection.setChecked(false);
			}

			/* Listener for check-view */
			viewHolder.cbx_selection.setOnCheckedChangeListener(_checkedListener);
			// The tag lets the shared listener tell which category a checkbox event came from.
			viewHolder.cbx_selection.setTag(offerCategory);
			viewHolder.btn_open_store_offers.setOnClickListener(_onSectionButtonClick);
			viewHolder.btn_open_store_offers.setTag(offerCategory);

			// A selected id shows the minus icon and any other the plus icon.
			if (selectedSections.contains(offerCategory.get_category_id())) {
				viewHolder.iv_expand.setImageResource(R.drawable.draw_round_minus_button);
			} else {
				viewHolder.iv_expand.setImageResource(R.drawable.draw_round_plus_button);
			}
			// A lone placeholder "Other" section is hidden
			if (headers.size() == 1 && offerCategory.get_category_name().contains("Other") && offerCategory.get_category_id() == -1) {
				convertView.setVisibility(View.INVISIBLE);
				viewHolder.iv_expand.setVisibility(View.GONE);
				viewHolder.txt_header.setVisibility(View.GONE);
				viewHolder.cbx_selection.setVisibility(View.GONE);
				viewHolder.btn_open_store_offers.setVisibility(View.GONE);
				// Wrap-content params take the place of the inflated layout params.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		Log.i(LOG_KEY, "Generated Section:" + offerCategory.get_category_name());
		return convertView;
	}

	/**
	 * Groups the row's views for a single getView call; it is not stored on the row as a tag.
	 */
	private static class SectionViewHolder {
		public TextView txt_header;
		public CheckBox cbx_selection;
		public ImageView iv_expand;
		public ImageButton btn_open_store_offers;

	}
}
