/*
 * Shows the shared top-ranked offer list in a pull-to-refresh list, with loading driven by a
 * shared task-runner manager. On each resume the activity registers its listeners and then does
 * one of three things: it attaches to a load that is already running, it starts a new load when
 * the manager has an empty list, or it shows the stored list at once. Each finished load posts
 * returnRes to the UI thread. returnRes rebuilds the adapter from a copy of the manager's list,
 * keeps the scroll position and then starts loading locations for all offers. Tapping an offer
 * opens its location, and the map button sends the whole list to a map screen.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class OfferListActivity
    extends ListAndBannerActivity
{
	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
    /**
     * Holds the latest bulk location task so that a tap on an uncached offer can cancel it before
     * starting a lookup for one location.
     */
    MilanOfferLocationTask loadOfferLocationsTask;
	LocationLoader locationLoader;
    MilanTaskRunnerManager milanTaskManager;
	/**
	 * Set in onCreate from a string resource. It picks which adapter constructor returnRes uses
	 * and removes the list dividers.
	 */
	boolean _use_supermarket_offer_list_item;
	OfferAdapter offerAdapter;
	private Offer mClickedOffer;
	/**
	 * Shared singleton whose list feeds the adapter, the map screen and the bulk location load.
	 */
	private OfferListManager top10OffersListManager;

	public OfferListActivity()
	{
		super();
	}

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        this.top10OffersListManager = OfferListManager.getInstance();
		locationLoader = LocationLoader.getInstance(milanapp);
        this.milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
		
		// Location updates are switched on only when no fixed location is set. onDestroy switches
		// them off again.
		if (locationLoader.getFixedLocation() == null)
		{
			locationLoader.enableLocationManager(true);
		}
		// contentEquals is case-sensitive, so only the exact text "true" turns this on; "TRUE"
		// gives false.
		_use_supermarket_offer_list_item = this.getString(R.string.use_supermarket_offer_list_item).contentEquals("true") ? true : false;
		tvHeaderText.setText(R.string.title_top_ranked_deals);
		setTitle(this.getString(R.string.title_top_ranked_deals));

		this.findViewById(R.id.header_refresh_container).setVisibility(View.GONE);

		try
		{
			getWindow().setBackgroundDrawableResource(R.color.color_white);
			list.setCacheColorHint(0);
            list.setOnItemClickListener(this.OICL);
			// A pull on the list calls refresh, which starts a load only when no other load is
			// running.
			list.setLockScrollWhileRefreshing(true);
			list.setShowLastUpdatedText(true);
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					OfferListActivity.this.refresh();
				}
			});
			if (this._use_supermarket_offer_list_item)
			{
				list.setDividerHeight(0);
			}
			// When categories are already loading at creation, the map and radius headers stay
			// hidden until returnRes shows them.
			if (milanTaskManager.isLoadCategoriesRunning())
			{
				showLoadingCategories();
				this.findViewById(R.id.header_radius_container).setVisibility(View.GONE);
				this.findViewById(R.id.header_map_container).setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{

			TextView tv = new TextView(OfferListActivity.this);
			tv.setText(this.getString(R.string.error) + ": " + ex.getMessage());
			// Any failure while setting up the list is logged with MY_DEBUG_TAG instead of ending
			// the activity.
			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Both listeners are removed first so the shared manager stops calling back into this
	 * activity. When categories have been updated, finish() is used instead of the default back
	 * handling.
	 */
	public void onBackPressed()
	{
        this.milanTaskManager.removeCategoryListener();
        this.milanTaskManager.removeTopTenOffersListener();
        if(!this.milanTaskManager.hasCategoriesUpdated()) {
            super.onBackPressed();
        } else {
            this.finish();
        }
	}

    @Override
	protected void onResume()
	{
		super.onResume();
        // Registered again on every resume because onBackPressed removes it.
        this.milanTaskManager.setCategoryListener(this.loadCategoriesListener);
        // A load already in progress is reattached to loadOffersListener rather than started
        // again.
        if(this.milanTaskManager.isLoadingTopTenOffers()) {
            this.milanTaskManager.setTopTenOffersListener(this.loadOffersListener);
            showLoadingCategories();
            this.findViewById(R.id.header_map_container).setVisibility(View.GONE);
            this.findViewById(R.id.header_radius_container).setVisibility(View.GONE);
        } else if(this.top10OffersListManager.getHasList() && this.top10OffersListManager.getOfferList().size() <  1) {
            showLoadingCategories();
            milanTaskManager.startLoadTopTenOffers(this.loadOffersListener, 0);
        } else {
			this.findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
		// Nothing is loading for offers, so the stored list is shown directly.
		OfferListActivity.this.runOnUiThread(this.returnRes);
			if((milanTaskManager.isLoadCategoriesRunning()) || milanTaskManager.isLoadingTopTenOffers()) {
					showLoadingCategories();
			}
        }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isHidden = true;
	}

	@Override
	public void onDestroy()
	{
		// Undoes the enabling done in onCreate, and detaches the adapter before the superclass
		// tears down.
		locationLoader.enableLocationManager(false);
		list.setAdapter(null);
		super.onDestroy();
	}

	private void refresh()
	{
        // If categories or offers are still loading, the user gets a "please wait" toast and no
        // new load is started.
        if((!this.milanTaskManager.isLoadCategoriesRunning()) && (!this.milanTaskManager.isLoadingTopTenOffers())) {
            this.milanTaskManager.startLoadTopTenOffers(this.loadOffersListener, 0);
        }
        else {
            Toast.makeText(this, this.getString(R.string.progress_text_please_wait) + ", " + this.getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
        }
	}
	
	private void startLoadingOfferLocations()
	{
		// Each call creates a new task from the manager's current offers. The reference is kept so
		// OICL can cancel it.
		this.loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance(this.milanapp, null);
		loadOfferLocationsTask.execute(this.top10OffersListManager.getOfferList().toArray());
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A RESULT_OK for request code 1 is passed on to this activity's own caller.
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				this.setResult(RESULT_OK);
			}
		}
	}

	public void onClickMap(View v)
	{
		try
		{
			// An empty list does nothing. Any exception is shown as an alert with its message.
			if (!OfferListManager.getInstance().getOfferList().isEmpty())
			{
				Intent intent = new Intent(this, LocationsMapActivity.class);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", OfferListManager.getInstance().getOfferList());
				String title = this.getString(R.string.title_top_ranked_deals);
				intent.putExtra("MapTitle", title);
				// With a title of "Top Deals", the tracker name becomes "Top Deals Map".
				intent.putExtra("trackerViewName", title + " Map");
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			showAlert(this.getString(R.string.error), e.getMessage(), null);
		}
	}
	
    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows with id -1 are ignored. The row id, cast to int, is used as the adapter index,
			// not the position.
			if(id != -1)
			{
				mClickedOffer = offerAdapter.getItem((int)id);
				if(mClickedOffer!=null)
				{
					// A cached location opens at once. Otherwise the bulk task is cancelled and a
					// single lookup runs with the location id and category id; that lookup
					// restarts the bulk load when it finishes.
					if(offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id()))
					{
					Intent intent = new Intent(OfferListActivity.this, LocationShowActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));
					intent.putExtra("trackerViewName", mClickedOffer.getLocation_name());
					startActivity(intent);
					}
					else
					{
						if(loadOfferLocationsTask != null)
						{
						loadOfferLocationsTask.cancelLoading();
						}
						new LoadOfferLocationTask().execute(new Integer[] { mClickedOffer.getLocation_id(), mClickedOffer.getCategory_id() });
						
					}
					
				
				}
			}
			}
	};
	
	// Toggles the tapped offer in the saved offers list
	private View.OnClickListener _onAddToListClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The view's tag holds the offer id. It is compared as a string against each saved id.
			String offer_id = String.valueOf(v.getTag());

			boolean has_id = false;
			Object[] savedOffers = SavedOffersPersistor.getAllIds(milanapp).toArray();
			
			// Scans every saved id without stopping early, so a match anywhere sets has_id.
			for (Object id : savedOffers)
			{
				if(String.valueOf(id).contentEquals(offer_id))
				{
					has_id  = true;
				}
			}
			
			// Adds the id if it is missing, otherwise removes it. In both cases the favorites
			// reload with the full updated id list. Only removal shows a toast.
			if (!has_id) {
				SavedOffersPersistor.addId(milanapp, offer_id, offer_id);
				savedOffers = SavedOffersPersistor.getAllIds(milanapp).toArray();
				FavoriteOffersListManager.getInstance(null, null).startLoadingFavoriteOffers(savedOffers, 1, savedOffers.length);
				offerAdapter.notifyDataSetChanged();
			} else {
				SavedOffersPersistor.removeId(milanapp, offer_id);
				savedOffers = SavedOffersPersistor.getAllIds(milanapp).toArray();
				FavoriteOffersListManager.getInstance(milanapp, null).startLoadingFavoriteOffers(savedOffers, 1, savedOffers.length);
				Toast.makeText(getApplicationContext(), R.string.coupon_removed_offer, Toast.LENGTH_SHORT).show();
				offerAdapter.notifyDataSetChanged();
			}
		}
	};

    /**
     * Rebuilds the list from the manager and keeps the scroll position. For example, if item 5 is
     * first visible with its top at -20 px, the list returns to item 5 at -20 px after the
     * rebuild.
     */
    private Runnable returnRes = new Runnable()
    {
        @Override
        public void run() {
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
        	findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
            hideLoadingStatusBar();
            int index = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            int  top = (v == null) ? 0 : v.getTop();
            // The old adapter is emptied before a new one is built.
            if(offerAdapter != null) {
                offerAdapter.clear();
                offerAdapter.notifyDataSetChanged();
            }
            // -1 is passed when offers exist and a drawable when there are none. Both branches end
            // the pull-to-refresh state.
            if(OfferListActivity.this.top10OffersListManager.getHasList() && OfferListActivity.this.top10OffersListManager.getOfferList().size() > 0) {
                OfferListActivity.this.showNoResutls(-1);
                if(_use_supermarket_offer_list_item)
                {
                // ArrayList.clone gives a shallow copy, so later changes to the manager's list do
                // not change the rows shown. Only this constructor gets the add-to-list click
                // handler.
                offerAdapter = new OfferAdapter(OfferListActivity.this, R.layout.milan_lib_ui_list_item_offer,
                                                (ArrayList)OfferListActivity.this.top10OffersListManager.getOfferList().clone(), false, false, null, _onAddToListClick);
                }
                else
                {
                offerAdapter = new OfferAdapter(OfferListActivity.this, R.layout.milan_lib_ui_list_item_offer,
                        (ArrayList)OfferListActivity.this.top10OffersListManager.getOfferList().clone(), false, null);
                }
                OfferListActivity.this.list.setAdapter(offerAdapter);
                findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                list.onRefreshComplete();
                // Location loading starts only after the adapter is in place.
                startLoadingOfferLocations();
            } else {
                OfferListActivity.this.showNoResutls(R.drawable.milan_no_offers);
                list.onRefreshComplete();
            }
            list.setSelectionFromTop(index,top);
        }
    };

    private MilanTaskRunnerManager.LoadingDataListener loadCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onProgressUpdate(String message) {
            // A message containing "Error:" or the localized error text followed by ":" counts as
            // a failure: it shows an alert and cancels the category load. Any other message is
            // shown as status and hides the map header.
            if((!message.contains("Error:")) && (!message.contains(OfferListActivity.this.getString(R.string.error)+":"))) {
                OfferListActivity.this.showLoadingStatusBar(message);
                OfferListActivity.this.findViewById(R.id.header_map_container).setVisibility(View.GONE);
            } else {
                OfferListActivity.this.showAlert(OfferListActivity.this.getString(R.string.error), message, null);
                OfferListActivity.this.milanTaskManager.cancelLoadCategories();
            }
        }

        @Override
        public void onPreExecute() {
            OfferListActivity.this.showLoadingCategories();
            ((ProgressBar)OfferListActivity.this.findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute() {
            OfferListActivity.this.hideLoadingStatusBar();
            // Posted to the UI thread because the list and adapter must be changed there.
            OfferListActivity.this.runOnUiThread(returnRes);
        }
    };

    private MilanTaskRunnerManager.LoadingDataListener loadOffersListener = new MilanTaskRunnerManager.LoadingDataListener() {
        // Progress messages from the offers load are ignored.
        @Override
        public void onProgressUpdate(String message) {
        }

        @Override
        public void onPreExecute() {
            OfferListActivity.this.showLoadingCategories();
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
        	findViewById(R.id.header_radius_container).setVisibility(View.GONE);
        }
        @Override
        public void onPostExecute() {
            // Same ending as the category load: the status bar is hidden and the list is rebuilt.
            OfferListActivity.this.hideLoadingStatusBar();
            OfferListActivity.this.runOnUiThread(returnRes);
        }
    };

    /**
     * Uses the inherited lookup for one location. Once its result is handled, it restarts the bulk
     * location load that OICL cancelled.
     */
    private class LoadOfferLocationTask extends LoadLocationTask
	{
    	

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			 OfferListActivity.this.showNoResutls(-1);
		}
		
		@Override
		protected Loc doInBackground(Integer... params) {
			return super.doInBackground(params);
		}
		@Override
		protected void onPostExecute(Loc loc) {
			super.onPostExecute(loc);
			 startLoadingOfferLocations();
		}
	}

}
