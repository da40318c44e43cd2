/*
 * Builds the coupon book by hand instead of through the ListView. populateList groups offers into
 * an ordered map from section id to offers and feeds one flat OfferAdapter with them in the same
 * order. drawSections then walks the sections with a running position to take each section's rows
 * from that adapter. Every fold, tick or edit-mode change rebuilds all the views through
 * drawSections. Loading goes through FavoriteOffersListManager: reload asks it for the ids in
 * SavedOffersPersistor, and its listener calls populateList when the load ends, so the book is
 * always redrawn from the manager's list.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.adapters.SectionHeadersAdapter;
import com.zalsanix.milan.ui.objects.CustomAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The coupon book: the saved offers of FavoriteOffersListManager in sections by store or by
 * category (the choice is kept in the MilanApp.COUPON_BOOK_* preferences). A section header folds
 * its offers; edit mode selects offers and deletes them from SavedOffersPersistor.
 * The rows are drawn into lyList from SectionHeadersAdapter and one OfferAdapter over all offers
 * in section order.
 */
public class FavoriteOffersListActivity extends ListAndBannerActivity {
	private FavoriteOffersListManager favoritesManager;
	private SharedPreferences sortPref;
	private OfferAdapter offerAdapter;
	private SectionHeadersAdapter sectionAdapter;
	/**
	 * Insertion-ordered, so sections appear in the order their first offer arrives, and each
	 * section's offers keep the order they have in the flat adapter.
	 */
	private LinkedHashMap<Integer, ArrayList<Offer>> sectionOffers = new LinkedHashMap<Integer, ArrayList<Offer>>();
	private Button btnEdit;
	private CheckBox ckbSelectAll;
	private RelativeLayout lyEditControls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favoritesManager = FavoriteOffersListManager.getInstance(milanapp, null);
		sortPref = getSharedPreferences(MilanApp.COUPON_BOOK_SECTION_SORT, MODE_PRIVATE);

		tvHeaderText.setText(R.string.title_favorite_offers);
		setTitle(getString(R.string.title_favorite_offers));
		getWindow().setBackgroundDrawableResource(R.color.color_white);

		// The inherited ListView is hidden, and the rows go into lyList inside the scroll view.
		list.setVisibility(View.GONE);
		svList.setVisibility(View.VISIBLE);
		lyList.setVisibility(View.VISIBLE);

		findViewById(R.id.lySortBar).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_sort_store).setOnClickListener(onSortClick);
		findViewById(R.id.btn_sort_categories).setOnClickListener(onSortClick);

		lyEditControls = (RelativeLayout) findViewById(R.id.lyEditControls);
		ckbSelectAll = (CheckBox) findViewById(R.id.ckb_select_all);
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
		findViewById(R.id.btn_delete_selected).setOnClickListener(editControlClick);
		// The edit button keeps its state in the tag: "0" normal, "1" editing.
		btnEdit = (Button) findViewById(R.id.header_button_edit_offers);
		btnEdit.setOnClickListener(editControlClick);

		findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The manager keeps this listener, so reloads started from other screens redraw the book.
		favoritesManager.setLoadingListener(loadingFavoritesListener);
		// While a load runs, only the status bar shows; the listener set above calls populateList
		// when the load finishes.
		if (favoritesManager.isLoadingFavoriteOffers()) {
			showLoadingStatusBar(getString(R.string.warning_updating_list));
		} else {
			populateList();
		}
	}

	@Override
	protected void onDestroy() {
		favoritesManager.setLoadingListener(null);
		super.onDestroy();
	}

	private void reload() {
		Object[] ids = SavedOffersPersistor.getAllIds(milanapp).toArray();
		// All saved ids are requested as page 1, with a page size equal to their count, so the
		// whole book fits on one page; for example, 12 ids give page 1 and a page size of 12.
		favoritesManager.startLoadingFavoriteOffers(ids, 1, ids.length);
	}

	/**
	 * Groups the offers into sections (store or category) and redraws; edit mode ends.
	 */
	private void populateList() {
		hideLoadingStatusBar();
		// Cleared first, so that setEditMode(false) below only resets the buttons and does not
		// redraw the old rows.
		offerAdapter = null;
		setEditMode(false);
		sectionOffers.clear();
		if (!favoritesManager.getHasList()) {
			lyList.removeAllViews();
			findViewById(R.id.header_edit_container).setVisibility(View.GONE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
			showNoResutls(R.drawable.milan_no_coupons);
			return;
		}
		showNoResutls(-1);
		// A missing preference counts as sorting by store.
		boolean byStore = sortPref.getString(MilanApp.COUPON_BOOK_SECTION_SORT_TYPE, MilanApp.COUPON_BOOK_SORT_STORE)
				.contentEquals(MilanApp.COUPON_BOOK_SORT_STORE);

		sectionAdapter = new SectionHeadersAdapter(this, R.layout.milan_lib_ui_section_item, 0xFFDDDDDD, sectionChecked, null);
		for (Offer offer : favoritesManager.getOfferList()) {
			// By store, each offer gets a fresh section keyed by its location id. By category, an
			// offer without a category goes to the shared section -1, "Other".
			OfferCategory section = byStore ? null : offer.getOfferCategory();
			if (byStore) {
				section = new OfferCategory();
				section.set_category_id(offer.getLocation_id());
				section.set_category_name(offer.getLocation_name());
			} else if (section == null) {
				section = new OfferCategory();
				section.set_category_id(-1);
				section.set_category_name("Other");
			}
			// Sections are matched by id, not by object, so the first OfferCategory seen for an id
			// is the one shown. For example, offers at stores 5, 8 and 5 give sections 5 and 8,
			// holding two offers and one.
			if (!sectionOffers.containsKey(section.get_category_id())) {
				sectionOffers.put(section.get_category_id(), new ArrayList<Offer>());
				sectionAdapter.add(section);
				// Sections start unfolded.
				sectionAdapter.setSectionSelected(section, true);
			}
			sectionOffers.get(section.get_category_id()).add(offer);
		}
		// Flattened in section order, so section s owns the adapter rows that start at the sum of
		// the earlier section sizes; drawSections relies on this.
		ArrayList<Offer> sorted = new ArrayList<Offer>();
		for (ArrayList<Offer> offers : sectionOffers.values()) {
			sorted.addAll(offers);
		}
		// By store the rows show the expiry instead of the store name.
		offerAdapter = new OfferAdapter(this, R.layout.milan_lib_ui_list_item_offer, sorted, byStore, null);
		findViewById(R.id.header_edit_container).setVisibility(View.VISIBLE);
		findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		drawSections();
	}

	private void drawSections() {
		lyList.removeAllViews();
		// position is the first adapter row of the current section. It advances past folded
		// sections too, so later sections still find their own rows.
		int position = 0;
		for (int s = 0; s < sectionAdapter.getCount(); s++) {
			final OfferCategory section = sectionAdapter.getItem(s);
			// Header views are built afresh on every draw, and a click flips the section's fold
			// state and redraws everything.
			View header = sectionAdapter.getView(s, null, lyList);
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sectionAdapter.setSectionSelected(section, !sectionAdapter.isSectionSelected(section.get_category_id()));
					drawSections();
				}
			});
			lyList.addView(header);
			int count = sectionOffers.get(section.get_category_id()).size();
			if (sectionAdapter.isSectionSelected(section.get_category_id())) {
				for (int i = position; i < position + count; i++) {
					// Rows are inflated anew on every redraw, so selection state has to live in
					// the adapters, not in the views.
					final View row = offerAdapter.getView(i, null, lyList);
					final Offer offer = offerAdapter.getItem(i);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The edit controls' visibility serves as the edit-mode flag: outside
							// edit mode a tap opens the offer, and inside it the tap toggles the
							// row's checkbox.
							if (lyEditControls.getVisibility() == View.GONE) {
								openOffer(offer);
							} else {
								CheckBox ckbSelected = (CheckBox) row.findViewById(R.id.ckbSelected);
								ckbSelected.setChecked(!ckbSelected.isChecked());
							}
						}
					});
					lyList.addView(row);
				}
			}
			position += count;
		}
	}

	private void openOffer(Offer offer) {
		Intent intent = new Intent(this, OfferDetailsShowActivity.class);
		// The cast picks the Serializable overload of putExtra, so the whole offer travels in the
		// intent.
		intent.putExtra(OfferDetailsShowActivity.OFFER, (Serializable) offer);
		intent.putExtra(OfferDetailsShowActivity.FROM_COUPON_BOOK, true);
		intent.putExtra("trackerViewName", "Coupon Book Offer: " + offer.getHeadline());
		startActivity(intent);
	}

	private void setEditMode(boolean editing) {
		btnEdit.setTag(editing ? "1" : "0");
		btnEdit.setText(editing ? "X" : getString(R.string.edit));
		btnEdit.setTypeface(editing ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		lyEditControls.setVisibility(editing ? View.VISIBLE : View.GONE);
		// Entering or leaving edit mode unticks select-all without firing its listener, so no
		// offer selection changes here.
		checkSelectAll(false, false);
		// offerAdapter is null before the first populateList and during it, and then only the
		// buttons change.
		if (offerAdapter != null) {
			offerAdapter.setEditMode(editing);
			sectionAdapter.setEditMode(editing);
			findViewById(R.id.header_map_container).setVisibility(editing ? View.GONE : View.VISIBLE);
			drawSections();
		}
	}

	public void onClickMap(View v) {
		if (favoritesManager.getHasList()) {
			Intent intent = new Intent(this, LocationsMapActivity.class);
			// The map screen receives the offers as a Parcelable list under this key.
			intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", favoritesManager.getOfferList());
			String title = getString(R.string.title_favorite_offers);
			intent.putExtra("MapTitle", title);
			intent.putExtra("trackerViewName", title + " Map");
			startActivity(intent);
		}
	}

	/**
	 * Called by OfferAdapter when a row is ticked. With shouldUnselectAll false the select-all box
	 * only changes its own state; with true it also selects or clears every offer.
	 */
	public void checkSelectAll(boolean checked, boolean shouldUnselectAll) {
		if (!shouldUnselectAll) {
			// Detaching the listener lets the box change without selecting or clearing every
			// offer; the listener is always reattached afterwards.
			ckbSelectAll.setOnCheckedChangeListener(null);
		}
		ckbSelectAll.setChecked(checked);
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
	}

	View.OnClickListener onSortClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences.Editor edit = sortPref.edit();
			// Any button other than the store one selects sorting by category.
			edit.putString(MilanApp.COUPON_BOOK_SECTION_SORT_TYPE,
					v.getId() == R.id.btn_sort_store ? MilanApp.COUPON_BOOK_SORT_STORE : MilanApp.COUPON_BOOK_SORT_CATEGORY);
			edit.commit();
			// Regrouping also ends edit mode and drops any selection.
			populateList();
		}
	};

	View.OnClickListener editControlClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.header_button_edit_offers) {
				// Tag "0" turns editing on; any other tag turns it off.
				setEditMode(btnEdit.getTag().toString().contentEquals("0"));
			} else if (v.getId() == R.id.btn_delete_selected && offerAdapter != null && !offerAdapter.getSelectedOffers().isEmpty()) {
				showConfirmationDialog(getString(R.string.coupon_delete_confirmation_title),
						getString(R.string.coupon_delete_selected_confirmation_title), null, null,
						new DialogResponseListener() {
							@Override
							public void onDialogResponse(int responseCode) {
								if (responseCode == CustomAlertDialog.RESPONSE_POSITIVE) {
									// The selected ids are copied into a new list first, so the
									// loop reads a snapshot of the selection.
									for (String id : new ArrayList<String>(offerAdapter.getSelectedOffers())) {
										SavedOffersPersistor.removeId(milanapp, id);
									}
									setEditMode(false);
									// reload fetches the remaining ids again, and the book redraws
									// when the manager's listener fires.
									reload();
								}
							}
						});
			}
		}
	};

	CompoundButton.OnCheckedChangeListener selectAllChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (offerAdapter != null) {
				// Selects or clears every offer and every section header alike, then redraws so
				// the rows show it.
				offerAdapter.setAllOffersSelected(isChecked);
				for (OfferCategory section : sectionAdapter.getAllSectionItems()) {
					sectionAdapter.setSectionChecked(section, isChecked);
				}
				drawSections();
			}
		}
	};

	// A ticked section header selects or clears all of its offers.
	CompoundButton.OnCheckedChangeListener sectionChecked = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			OfferCategory section = (OfferCategory) buttonView.getTag();
			sectionAdapter.setSectionChecked(section, isChecked);
			for (Offer offer : sectionOffers.get(section.get_category_id())) {
				offerAdapter.setOfferSelected(String.valueOf(offer.getId()), isChecked);
			}
			// Select-all follows without firing its own listener: ticked only when every offer is
			// selected, e.g. 5 of 5, and unticked at 4 of 5.
			checkSelectAll(offerAdapter.getSelectedOffers().size() == offerAdapter.getCount(), false);
			drawSections();
		}
	};

	MilanTaskRunnerManager.LoadingDataListener loadingFavoritesListener = new MilanTaskRunnerManager.LoadingDataListener() {
		// May be called from the loader's worker thread, so it touches no views.
		@Override
		public void onProgressUpdate(String message) {
		}

		@Override
		public void onPreExecute() {
			showLoadingStatusBar(getString(R.string.warning_updating_list));
		}

		@Override
		public void onPostExecute() {
			// A finished load rebuilds the book from the manager's list, which also ends edit
			// mode.
			populateList();
		}
	};
}
