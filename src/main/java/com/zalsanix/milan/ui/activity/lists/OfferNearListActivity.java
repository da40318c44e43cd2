/*
 * Shows a paged list of offers near the device, with optional keyword search, pull to refresh, a
 * map view and a toggle that saves offers to favorites. Loading is done by the shared
 * OffersNearListManager, which calls loadOffersListener; its post-execute step posts returnRes to
 * the UI thread, and returnRes builds or extends the OfferAdapter from the manager's list. Each
 * finished page then starts a background lookup of store locations for all loaded offers, whose
 * results tapped rows read from OfferLocationCacheManager. Reaching the end of the list asks for
 * the next page, ten offers at a time, while refresh clears the manager's list first.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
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

public class OfferNearListActivity extends ListAndBannerActivity {
    final private String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
    /**
     * Read from a string resource in onCreate; when set, adapters are built with the add-to-list
     * click handler and list dividers are removed.
     */
    boolean _use_supermarket_offer_list_item;
    /**
     * Kept so a single-location lookup can cancel the bulk location load before it runs.
     */
    MilanOfferLocationTask loadOfferLocationsTask;
    LocationLoader locationLoader;
    OfferAdapter offerAdapter;
    int lastScrollY = 0;
    private OffersNearListManager offersListManager;
    /**
     * The offer from the last tapped row whose id is not -1.
     */
    private Offer mClickedOffer;
    /////////////////////////////////////////
    // begin listeners

    public OfferNearListActivity() {
        super();
    }

    /////////////////////////////////////////

    private Runnable returnRes = new Runnable() {

        // Saves the first visible row and its pixel offset first and restores them at the end, so
        // rebuilding the adapter does not jump the list back to the top.
        public void run() {
            hideLoadingStatusBar();
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            int index = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            if (OfferNearListActivity.this.offerAdapter != null) {
                // On page 1 the old rows are dropped and a new adapter is built from a cloned copy
                // of the manager's full list; on later pages only the last loaded page is appended
                // to the existing adapter.
                if ( offersListManager.getPageNum()==1 ) {
                    OfferNearListActivity.this.offerAdapter.clear();
                    OfferNearListActivity.this.offerAdapter.notifyDataSetChanged();
                    // -1 is passed when there are offers and a drawable when there are none.
                    if ( offersListManager.getHasList() ) {
                        OfferNearListActivity.this.showNoResutls(-1);
                        if ( OfferNearListActivity.this._use_supermarket_offer_list_item ) {
                            OfferNearListActivity.this.offerAdapter = new OfferAdapter(
                                    OfferNearListActivity.this, R.layout.milan_lib_ui_list_item_offer,
                                    (ArrayList<Offer>) offersListManager.getOfferList().clone(), false, false,null,
                                    OfferNearListActivity.this._onAddToListClick);
                        }
                        else {
                            OfferNearListActivity.this.offerAdapter = new OfferAdapter(
                                OfferNearListActivity.this, R.layout.milan_lib_ui_list_item_offer,
                                (ArrayList<Offer>) offersListManager.getOfferList().clone(),false,null );
                        }
                        OfferNearListActivity.this.list.setAdapter(OfferNearListActivity.this.offerAdapter);
                    }
                    else {
                        showNoResutls(R.drawable.milan_no_offers);
                    }
                }
                else {
                    OfferNearListActivity.this.offerAdapter.addAllOffers(offersListManager.getLastPageLoaded());
                }
                OfferNearListActivity.this.findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                // Runs after every page, so locations are requested again for the whole list,
                // earlier pages included.
                startLoadingOfferLocations();
            }
            else
            if ( offersListManager.getHasList() ) {
                OfferNearListActivity.this.showNoResutls(-1);
                if ( OfferNearListActivity.this._use_supermarket_offer_list_item ) {
                    OfferNearListActivity.this.offerAdapter = new OfferAdapter(
                            OfferNearListActivity.this, R.layout.milan_lib_ui_list_item_offer,
                            (ArrayList<Offer>) offersListManager.getOfferList().clone(), false, false, null,
                            OfferNearListActivity.this._onAddToListClick);
                }
                else {
                    OfferNearListActivity.this.offerAdapter = new OfferAdapter(
                        OfferNearListActivity.this, R.layout.milan_lib_ui_list_item_offer,
                        (ArrayList<Offer>) offersListManager.getOfferList().clone(), false, null );
                }
                OfferNearListActivity.this.list.setAdapter(OfferNearListActivity.this.offerAdapter);
                OfferNearListActivity.this.list.setOnScrollListener(onscroll);
                OfferNearListActivity.this.findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                startLoadingOfferLocations();
            }
            else {
                showNoResutls(R.drawable.milan_no_offers);
            }
            list.setSelectionFromTop(index, top);
        }
    };

    AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last row is on screen, for example first 15 + 5 visible == 20 total,
            // and not while a load is running, so repeated scroll events start only one load.
            if (firstVisibleItem + visibleItemCount == totalItemCount && !offersListManager.isLoadingOffersNear()) {
                // With no more pages the status bar is just hidden and nothing loads.
                if ( !offersListManager.getHasMore() ) {
                    hideLoadingStatusBar();
                }
                else {
                    lastScrollY = view.getScrollY();
                    loadNextPage();
                }
            }
        }
    };

    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows with id -1 are ignored.
            if ( id != -1L ) {
                OfferNearListActivity.this.mClickedOffer = offerAdapter.getItem(position);
                // A cached location opens the location screen right away; otherwise its location
                // and category ids are passed to LoadOfferLocationTask for a lookup first.
                if ( offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id()) ) {
                    Intent i = new Intent(OfferNearListActivity.this, LocationShowActivity.class);
                    i.putExtra("com.zalsanix.milan.api.pojos.Loc",
                            offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));
                    i.putExtra("trackerViewName", mClickedOffer.getLocation_name());
                    startActivity(i);
                }
                else {
                    (new LoadOfferLocationTask()).execute( new Integer[] {
                            mClickedOffer.getLocation_id(), mClickedOffer.getCategory_id()
                    } );
                }
            }
        }
    };

    private View.OnClickListener _onAddToListClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The offer id comes from the view's tag and is compared as a string against every
            // saved id, so the click toggles: unsaved ids are added, saved ones removed.
            boolean has_id = false;
            String offer_id = String.valueOf(v.getTag());
            for (Object o : SavedOffersPersistor.getAllIds(milanapp).toArray())
                if (String.valueOf(o).contentEquals(offer_id))
                    has_id = true;
            if (!has_id) {
                // The id is stored as both key and value.
                SavedOffersPersistor.addId(milanapp, offer_id, offer_id);

                Object[] ids = SavedOffersPersistor.getAllIds(milanapp).toArray();
                // After the change the favorites are reloaded from page 1 with a page size equal
                // to the number of saved ids, so all of them come back in one page.
                FavoriteOffersListManager.getInstance(null, null).startLoadingFavoriteOffers(ids, 1, ids.length);
                // Redraws rows so their saved state reflects the change.
                OfferNearListActivity.this.offerAdapter.notifyDataSetChanged();
            }
            else {
                SavedOffersPersistor.removeId(milanapp, offer_id);
                Object[] ids = SavedOffersPersistor.getAllIds(milanapp).toArray();
                FavoriteOffersListManager.getInstance(milanapp, null).startLoadingFavoriteOffers(ids, 1, ids.length);
                Toast.makeText(getApplicationContext(), R.string.coupon_removed_offer, Toast.LENGTH_SHORT).show();
                OfferNearListActivity.this.offerAdapter.notifyDataSetChanged();
            }
        }
    };

    MilanTaskRunnerManager.LoadingDataListener loadOffersListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onProgressUpdate(String s) { }
        @Override
        public void onPreExecute() {
            // Header radius and map controls stay hidden while a load runs; returnRes shows them
            // again.
            showLoadingCategories();
            findViewById(R.id.header_radius_container).setVisibility(View.GONE);
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
        }
        @Override
        public void onPostExecute() {
            // Ends the pull-to-refresh animation before the list is rebuilt on the UI thread.
            list.onRefreshComplete();
            OfferNearListActivity.this.runOnUiThread(returnRes);
        }
    };

    // end listeners
    /////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // These managers are shared instances, so a list or load started earlier survives this
        // activity being recreated.
        this.offerLocationCacheManager = OfferLocationCacheManager.getInstance();
        this.offersListManager = OffersNearListManager.getInstance(milanapp);
        this.locationLoader = LocationLoader.getInstance(milanapp);
        // Location updates are switched on here and off again in onDestroy.
        locationLoader.enableLocationManager(true);
        // The feature flag is a string resource that counts as on only when it equals "true".
        _use_supermarket_offer_list_item = getString(R.string.use_supermarket_offer_list_item).contentEquals("true");
        tvHeaderText.setText(R.string.title_offers_near);
        this.setTitle(getString(R.string.title_offers_near));
        findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
        if (getString(R.string.enable_search_offers_keyword).contentEquals("true")) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            lySearchBar.setVisibility(View.VISIBLE);
            txtSearch.clearFocus();
            lySearchBar.requestFocus();
            // The search button saves the keyword in preferences before refreshing, so it is
            // restored into the field on the next launch and sent with every later page load.
            btnSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                    SharedPreferences.Editor edit = searchPref.edit();
                    edit.putString("milan_search_keyword", txtSearch.getText().toString());
                    edit.commit();
                    refresh();
                }
            });
            txtSearch.setText(searchPref.getString("milan_search_keyword", ""));
            txtSearch.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Enter only hides the keyboard and reports the key as handled; it does not
                    // start a search.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        // Failures while setting up the list are logged so the screen still opens.
        try {
            this.getWindow().setBackgroundDrawableResource(R.color.color_white);
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setOnItemClickListener(OICL);
            // Scrolling is locked while a pull-to-refresh runs, and a pull calls refresh, which
            // clears the list.
            list.setLockScrollWhileRefreshing(true);
            list.setShowLastUpdatedText(true);
            list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
            if ( _use_supermarket_offer_list_item ) {
                list.setDividerHeight(0);
            }
        }
        catch (Exception e) {
            TextView tv = new TextView(this);
            tv.setText( getString( R.string.error ) +": "+ e.getMessage() );
            Log.e(MY_DEBUG_TAG, "LoadingOffersNearError", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Detaches the listener so a load still running does not call back into a screen being
        // left; onResume reattaches it.
        offersListManager.setLoadingListener(null);
        super.onBackPressed();
    }

    @Override
    protected void showLoadingCategories() {
        super.showLoadingCategories();
        // Also hides the map and radius controls, which would act on a list that is being
        // replaced.
        findViewById(R.id.header_map_container).setVisibility(View.GONE);
        findViewById(R.id.header_radius_container).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a load is still running, the listener is reattached because it may have been cleared
        // on back. If no list exists, a fresh load starts. Otherwise the cached list is drawn
        // without loading when this screen has no adapter yet; rows already shown are kept.
        if ( offersListManager.isLoadingOffersNear() ) {
            offersListManager.setLoadingListener(loadOffersListener);
            showLoadingCategories();
        }
        else
        if ( !offersListManager.getHasList() ) {
            showLoadingCategories();
            // Clears any partial state before the first page is requested.
            offersListManager.destroyList();
            offersListManager.startLoadingOffersNear(loadOffersListener, 10);
        }
        else if ( offerAdapter == null ) {
            this.runOnUiThread(returnRes);
        }
    }

    @Override
   protected void onPause() {
        super.onPause();
        // Sets the inherited hidden flag when the screen leaves the foreground.
        isHidden = true;
    }

    @Override
    public void onDestroy() {
        locationLoader.enableLocationManager(false);
        // Detaches the adapter before the base class tears the activity down.
        list.setAdapter(null);
        super.onDestroy();
    }

    private void refresh() {
        // Clears the cached list before reloading. loadNextPage keeps it, so new results add to
        // what is shown. While a load runs, the list is kept and only the wait message shows.
        lastScrollY = 0;
        // Page size is 10; when the search bar is shown, the typed keyword goes with the request.
        if (!offersListManager.isLoadingOffersNear()) {
            offersListManager.destroyList();
            if (lySearchBar.getVisibility() == View.VISIBLE)
                offersListManager.startLoadingOffersNear(loadOffersListener, 10, txtSearch.getText().toString());
            else
                offersListManager.startLoadingOffersNear(loadOffersListener, 10);
        }
        else {
            // Shown instead of starting a second load while one is in progress.
            Toast.makeText(
                    OfferNearListActivity.this,
                    getString(R.string.progress_text_please_wait) +", "+ getString(R.string.warning_updating_list),
                    Toast.LENGTH_LONG).show();
        }
    }
    private void loadNextPage() {
        // Unlike refresh, the manager's list is kept so the manager adds the next page after it;
        // the scroll listener already checks the loading flag, so this check covers other callers.
        if (!offersListManager.isLoadingOffersNear()) {
            if (lySearchBar.getVisibility() == View.VISIBLE)
                offersListManager.startLoadingOffersNear(loadOffersListener, 10, txtSearch.getText().toString());
            else
                offersListManager.startLoadingOffersNear(loadOffersListener, 10);
        }
        else {
            Toast.makeText(
                    OfferNearListActivity.this,
                    getString(R.string.progress_text_please_wait) +", "+ getString(R.string.warning_updating_list),
                    Toast.LENGTH_LONG).show();
        }
    }
    private void startLoadingOfferLocations() {
        // A new task is created on each call over the manager's full offer list, and its reference
        // replaces the previous one.
        loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance( (MilanApp) getApplication(), null );
        loadOfferLocationsTask.execute(offersListManager.getOfferList().toArray());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The offers-near menu entry acts as a full refresh.
        if ( item.getItemId() == R.id.menu_app_offers_near ) {
            refresh();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with an OK result clears the cached location lists and passes OK on
        // to the caller of this screen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            LocationsListsCacheManager.getInstance().removeAll();
            setResult(Activity.RESULT_OK);
        }
    }

    public void onClickMap(View v) {
        try {
            // Does nothing while the list is empty; otherwise the manager's whole list goes to the
            // map screen, and any exception is shown in an alert.
            if (!offersListManager.getOfferList().isEmpty()) {
                Intent intent = new Intent(this, LocationsMapActivity.class);
                intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", offersListManager.getOfferList());
                intent.putExtra("MapTitle", getString(R.string.title_offers_near));
                this.startActivity(intent);
            }
        } catch (Exception e) {
            showAlert(getString(R.string.error), e.getMessage(), null);
        }
    }

    /**
     * Looks up one tapped offer's location, pausing the bulk location load while it runs.
     */
    private class LoadOfferLocationTask extends LoadLocationTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OfferNearListActivity.this.showNoResutls(-1);
            // Cancels the bulk lookup so it does not compete with this single request.
            if ( OfferNearListActivity.this.loadOfferLocationsTask != null )
                OfferNearListActivity.this.loadOfferLocationsTask.cancelLoading();
        }

        @Override
        protected Loc doInBackground(Integer... params) {
            // Delegates the lookup with the location and category ids given by the click handler.
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Loc l) {
            super.onPostExecute(l);
            // Restarts the bulk location load that onPreExecute cancelled, over every offer in the
            // list.
            startLoadingOfferLocations();
        }
    }

}
