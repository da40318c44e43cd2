/*
 * Shows the locations of one category as a pull-to-refresh list, with paging for ordinary
 * categories and a single fetch for the local buzz category. onPostCreate picks the source. A list
 * passed in the intent is drawn straight from the cache. Otherwise ordinary categories load
 * through MilanTaskRunnerManager and its loadingLocationsListerner, while buzz loads through
 * BuzzListLoaderTask. Pages go into LocationsListsCacheManager under a "parentId~id" key, or into
 * LocationsListManager for buzz, and the returnRes runnable then builds or extends the adapter
 * from there. mPageNum, hasMore, isLoading, lastPageLoaded and locationsList are shared between
 * the listeners, the scroll listener and returnRes, and the task listeners are attached in
 * onResume and detached on back.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.CustomAlertDialog;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Relies on fields set up by ListAndBannerActivity, such as list, svBuzzInfo, bannerView, isBuzz
 * and milanapp. Loading starts only in onPostCreate, after onCreate has set currentCategory and
 * isBuzz.
 */
public class LocationsListActivity extends ListAndBannerActivity {
    /**
     * The launching intent must carry a Category under this key, since onCreate reads its extras
     * and name with no null check.
     */
    public static final String CATEGORY = "com.zalsanix.milan.api.pojo.Category"; // a category
    /**
     * This extra is optional. When present, onPostCreate skips loading and returnRes draws from
     * the cache or the buzz manager, and the list itself is what the map button hands on.
     */
    public static final String LOCATION_LIST = "com.talisman.milan.api.pojo.m_locs"; // array list
    private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
    private Category currentCategory;
    /**
     * The full set of locations handed to the map screen. After each page it is replaced by the
     * cache's list, and for buzz by the parsed list.
     */
    private ArrayList<Loc> locationsList;
    /**
     * The most recent page from the loader; returnRes appends it to the adapter for any page after
     * the first.
     */
    private ArrayList<Loc> lastPageLoaded;
    LocationsListsCacheManager locationsListsCacheManager;
    LocationsListManager localBuzzListManager;
    LocationLoader locationLoader;
    MilanTaskRunnerManager milanTaskManager;
    OfferBannersManager offerBannersManager;
    /**
     * The page count read back from the cache after each load, reset to 0 on refresh. returnRes
     * treats 1 as the first page and rebuilds the adapter rather than appending.
     */
    private int mPageNum = 0;
    /**
     * True only when the last page had at least 10 items; the scroll listener requests another
     * page only while it is set.
     */
    private boolean hasMore = false;
    /**
     * Stops the scroll listener from asking for the same page again while a request is still
     * running.
     */
    private boolean isLoading = false;
    /**
     * Stays null until the first render; returnRes uses null to pick its first-render branch.
     */
    private LocationsListAdapter locationAdapter = null;
    /**
     * A new task is created for each load because an AsyncTask instance can execute only once.
     */
    private AsyncTask<Void, Void, Void> getBuzzList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gets the shared managers here so that onPostCreate and the listeners can use them.
        super.onCreate(savedInstanceState);
        locationsListsCacheManager = LocationsListsCacheManager.getInstance();
        localBuzzListManager = LocationsListManager.getInstance();
        locationLoader = LocationLoader.getInstance(milanapp);
        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
        getWindow().setBackgroundDrawableResource(R.color.color_white);

        // currentCategory is read before any load is started, and every cache key and the header
        // title derive from it.
        currentCategory = getIntent().getExtras().getParcelable(CATEGORY);
        list.setVisibility(View.VISIBLE);
        svList.setVisibility(View.GONE);
        lyList.setVisibility(View.GONE);
        tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
        tvHeaderText.setText(currentCategory.getName());

        Button btnMap = (Button) findViewById(R.id.mapBttn);
        btnMap.setOnClickListener(OnButtonClickListener);

        findViewById(R.id.header_refresh_container).setVisibility(View.GONE);

        try {

            getWindow().setBackgroundDrawableResource(R.color.color_white);
            // A zero cache color hint stops ListView from drawing a dark fill while scrolling over
            // the white background.
            list.setCacheColorHint(0);
            list.setOnItemClickListener(OICL);
            list.setLockScrollWhileRefreshing(true);
            list.setShowLastUpdatedText(true);
            // Set a listener to be invoked when the list should be refreshed.
            list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            // A category load may already be running from an earlier screen, so its loading state
            // is shown at once.
            if (milanTaskManager.isLoadCategoriesRunning())
                showLoadingCategories();

        } catch (Exception ex) {
            TextView tv = new TextView(this);
            tv.setText(getString(R.string.error) + ": " + ex.getMessage());
            Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", ex);
            ex.printStackTrace();
        }
        // Buzz mode is chosen only when the category name matches the localized buzz title
        // exactly; contentEquals is case-sensitive.
        isBuzz = currentCategory.getName().contentEquals(getString(R.string.title_local_buzz));

        if (milanTaskManager.isLoadCategoriesRunning())
            showLoadingCategories();
    }

    /**
     * Chooses between drawing a list already supplied and starting a load. It runs after onCreate,
     * so currentCategory and isBuzz are already set.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isBuzz) {
            bannerView.setVisibility(View.GONE);
            RelativeLayout rlBuzz = (RelativeLayout) findViewById(R.id.rlBuzz);
            rlBuzz.setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.btnBuzzInfo)).setOnClickListener(OnButtonClickListener);
        }

        locationsList = getIntent().getExtras().getParcelableArrayList(LOCATION_LIST);
        if (locationsList != null) {
            // This is the cache key used throughout, for example parent id 3 and id 17 give
            // "3~17".
            String key = currentCategory.getParent_id() + "~" + currentCategory.getId();
            // For a cached list it records the view, restores the page count and assumes more
            // pages exist, so scrolling to the bottom fetches the next one.
            if (locationsListsCacheManager.containsKey(key)) {
                TrackUtil.GetInstance().recordLocationsViewed(locationsListsCacheManager.getLocationsList(key), String.valueOf(currentCategory.getId()), (MilanApp) getApplication());
                mPageNum = locationsListsCacheManager.getLocationListPageNumber(key);
                hasMore = true;

            }
            // This call is already on the main thread, so runOnUiThread runs returnRes at once.
            runOnUiThread(returnRes);
        } else {
            locationsList = new ArrayList<Loc>();
            if (isBuzz) {
                getBuzzList = new BuzzListLoaderTask();
                getBuzzList.execute();
            } else {
                // If a list load is already in flight, this screen only attaches its listener to
                // take that result instead of starting a second load.
                if (!milanTaskManager.isLoadingLocationsList()) {
                    milanTaskManager.startLoadLocationsList(loadingLocationsListerner, currentCategory, mPageNum);
                } else {
                    milanTaskManager.setLocationListListener(loadingLocationsListerner);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when the buzz info panel is hidden.
        if (svBuzzInfo.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            // Detaching both listeners keeps the manager from calling into this screen after it
            // finishes.
            milanTaskManager.removeLocationsListListener();
            milanTaskManager.removeCategoryListener();
        } else {
            // An open buzz info panel is closed as its info button closes it; the screen stays.
            findViewById(R.id.btnBuzzInfo).performClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns the location loader off while the screen is not in the foreground.
        locationLoader.enableLocationManager(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are attached again on every resume because onBackPressed and the empty-result
        // path detach them.
        milanTaskManager.setLocationListListener(loadingLocationsListerner);
        milanTaskManager.setCategoryListener(loadingCategoriesListener);
        if (milanTaskManager.isLoadingLocationsList())
            showLoadingCategories();
    }

    /**
     * Request code 1 with RESULT_OK reloads the list and passes RESULT_OK back to this screen's
     * caller.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 1: {
                if (resultCode == RESULT_OK) {
                    refresh();
                    setResult(RESULT_OK);
                }
                break;
            }

        }

    }

    @Override
    public void onClickMenu(View v) {
        openOptionsMenu();
    }

    /**
     * Shows a retry/cancel dialog for a failed load; both task listeners call it from their catch
     * blocks.
     */
    private void showAlertDialog(String title, String message) {
        showConfirmationDialog(getString(R.string.error), getString(R.string.warning_try_again_or_cancel_message), getString(R.string.menu_retry), getString(R.string.cancel), new DialogResponseListener() {

            @Override
            public void onDialogResponse(int responseCode) {
                // Retry reloads the list; cancel closes the screen.
                switch (responseCode) {
                    case CustomAlertDialog.RESPONSE_POSITIVE:
                        refresh();
                        break;

                    case CustomAlertDialog.RESPONSE_NEGATIVE:
                        finish();
                        break;
                }

            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Discards the cached list for this category and restarts from page 0. The scroll listener is
     * removed so that paging cannot fire during the reload, and returnRes attaches it again once
     * the first page draws.
     */
    private void refresh() {
        String key = currentCategory.getParent_id() + "~" + currentCategory.getId();
        locationsListsCacheManager.removeLocationList(key);
        mPageNum = 0;
        list.setOnScrollListener(null);
        list.scrollTo(0, 0);

        if (isBuzz) {
            // The buzz reload checks for a running category load, while ordinary lists check for a
            // running list load.
            if (!milanTaskManager.isLoadCategoriesRunning()) {
                getBuzzList = new BuzzListLoaderTask();
                getBuzzList.execute();
            } else {
                Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
            }
        } else {
            if (!milanTaskManager.isLoadingLocationsList()) {
                milanTaskManager.startLoadLocationsList(loadingLocationsListerner, currentCategory, mPageNum);
            } else {
                Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
            }
        }
        // The status bar is shown even when the reload was refused with a toast.
        showLoadingStatusBar(getString(R.string.warning_updating_list));

    }


    /**
     * Holds the views of one list row.
     */
    public static class ViewHolder {
        public ImageView image;
        public ImageView imgDivider;
        public TextView toptext;
        public TextView bottomtext;
        public TextView distance;
        public ProgressBar pbLoader;
        public ImageView ivDeal;
    }

    /**
     * Rebuilds or extends the adapter from the managers. The first render takes the cache, or the
     * buzz manager, or else shows a toast and closes. Later buzz renders rebuild from the manager.
     * Ordinary renders rebuild when mPageNum is 1 and append lastPageLoaded otherwise, so with
     * mPageNum 2 the second page is added below the first.
     */
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            hideLoadingStatusBar();
            findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            String key = currentCategory.getParent_id() + "~" + currentCategory.getId();
            // Resets the pull-to-refresh header once data arrives.
            list.onRefreshComplete();

            if (locationAdapter != null) {
                if (isBuzz) {
                    if (localBuzzListManager.getHasList()) {
                        // The old adapter is emptied before being replaced. The lists are cloned
                        // so the adapter never holds the cache's own ArrayList.
                        locationAdapter.clear();
                        locationAdapter.notifyDataSetChanged();
                        locationAdapter = new LocationsListAdapter(LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) localBuzzListManager.getLocationList().clone());
                        list.setAdapter(locationAdapter);
                    } else {
                        Toast.makeText(LocationsListActivity.this.getApplicationContext(), R.string.warning_location_list_no_items, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    if (mPageNum == 1) {
                        locationAdapter.clear();
                        locationAdapter.notifyDataSetChanged();
                        if (locationsListsCacheManager.containsKey(key)) {
                            // Only a first-page rebuild attaches the scroll listener, since
                            // refresh removed it.
                            locationAdapter = new LocationsListAdapter(LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) locationsListsCacheManager.getLocationsList(key).clone());
                            list.setAdapter(locationAdapter);
                            findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                            list.setOnScrollListener(onscroll);
                        } else {
                            Toast.makeText(LocationsListActivity.this.getApplicationContext(), R.string.warning_location_list_no_items, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        locationAdapter.addAllLocations(lastPageLoaded);
                    }

                }
                findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
            } else {
                if (locationsListsCacheManager.containsKey(key)) {
                    locationAdapter = new LocationsListAdapter(LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) locationsListsCacheManager.getLocationsList(key).clone());
                    list.setAdapter(locationAdapter);
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                    list.setOnScrollListener(onscroll);
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                } else if (isBuzz && localBuzzListManager.getHasList()) {
                    locationAdapter = new LocationsListAdapter(LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) localBuzzListManager.getLocationList().clone());
                    list.setAdapter(locationAdapter);
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(LocationsListActivity.this.getApplicationContext(), R.string.warning_location_list_no_items, Toast.LENGTH_LONG).show();
                    finish();
                }
            }

        }
    };

    /**
     * Opens the details screen for a tapped row. A row id of -1 marks a header or footer row,
     * which has no location behind it.
     */
    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (id != -1) {
                Loc clickedLocation = locationAdapter.getItem(position);
                if (clickedLocation != null) {
                    loadLocation(clickedLocation);
                }
            }
        }
    };

    /**
     * Loads the next page when the list reaches its end, for example first visible 20 plus 5
     * visible equals total 25. Buzz lists never page.
     */
    AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                if (!isBuzz) {
                    if (isLoading) {

                    } else {
                        if (!hasMore) {
                            // With no pages left, reaching the bottom only hides the status bar.
                            hideLoadingStatusBar();
                        } else {
                            isLoading = true;

                            // mPageNum is the last page loaded; the loader asks for the one after it.
                            milanTaskManager.startLoadLocationsList(loadingLocationsListerner, currentCategory, mPageNum);
                        }
                    }
                }
            }
        }
    };



    /**
     * Handles header buttons. The map button passes the current full list and a view name, and the
     * buzz info button toggles the info panel and swaps its icon to match.
     */
    View.OnClickListener OnButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.mapBttn) {
                Intent map = new Intent(LocationsListActivity.this, LocationsMapActivity.class);
                //tell the map what locations to display
                map.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locationsList);
                map.putExtra("trackerViewName", currentCategory.getName() + " Map");
                startActivity(map);
            } else if (i == R.id.btnBuzzInfo) {
                if (svBuzzInfo.getVisibility() == View.GONE) {
                    svBuzzInfo.setVisibility(View.VISIBLE);
                    ((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
                } else {
                    svBuzzInfo.setVisibility(View.GONE);
                    ((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
                }
            } else if (i == R.id.btnNextPage) {

            }
        }
    };

    /**
     * Swaps the info icon on press and release. Returning false leaves the event for the click
     * listener.
     */
    View.OnTouchListener OnButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);

                    break;
                default:
                    ((ImageButton) v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);

            }
            return false;
        }
    };

    /**
     * Records the click for tracking before opening the details screen with the Loc as an extra.
     */
    private void loadLocation(Loc clickedLoc) {
        TrackUtil.GetInstance().trackLocationClick(clickedLoc, String.valueOf(currentCategory.getId()), (MilanApp) getApplication());

        Intent locationIntent = new Intent(this, LocationShowActivity.class);
        locationIntent.putExtra("com.zalsanix.milan.api.pojos.Loc", clickedLoc);
        locationIntent.putExtra("trackerViewName", clickedLoc.getName());
        startActivity(locationIntent);
    }


    /**
     * Receives each page of an ordinary category. It hides the map and radius headers while
     * loading and restores them afterwards.
     */
    MilanTaskRunnerManager.LoadingLocationsListener loadingLocationsListerner = new MilanTaskRunnerManager.LoadingLocationsListener() {

        @Override
        public void onPreExecute() {
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
            findViewById(R.id.header_radius_container).setVisibility(View.GONE);
            showLoadingCategories();
        }

        // Merges the page into the cache, starting a timestamped set for a new key and appending
        // otherwise. It then sets hasMore from the page size: 10 items gives true, while 7, empty
        // or null gives false.
        @Override
        public void onPostExecute(ArrayList<Loc> locs) {
            try {

                String key = currentCategory.getParent_id() + "~" + currentCategory.getId();
                lastPageLoaded = locs;

                if (lastPageLoaded != null) {
                    if (lastPageLoaded.size() > 0) {
                        if (!locationsListsCacheManager.getInstance().containsKey(key)) {
                            locationsListsCacheManager.addLocationDataSet(key, lastPageLoaded, new Date());
                        } else {
                            locationsListsCacheManager.addMoreToSet(key, lastPageLoaded);
                        }
                        if (lastPageLoaded.size() < 10)
                            hasMore = false;
                        else
                            hasMore = true;
                    } else {
                        hasMore = false;
                    }
                } else {
                    hasMore = false;
                }

                // After the merge the cache is the source of truth for the full list and page
                // count.
                if (locationsListsCacheManager.getInstance().containsKey(key)) {
                    locationsList = locationsListsCacheManager.getLocationsList(key);
                    mPageNum = locationsListsCacheManager.getLocationListPageNumber(key);
                } else {
                    // No cached list even after a load means nothing was found, so listeners are
                    // detached before the screen closes.
                    milanTaskManager.removeCategoryListener();
                    milanTaskManager.removeLocationsListListener();
                    Toast.makeText(milanapp, R.string.warning_no_merchants_found, Toast.LENGTH_LONG).show();
                    finish();
                }
                dismissLoadingDialog();
                hideLoadingStatusBar();
                // An empty page leaves the current adapter as it is.
                if (lastPageLoaded != null && !lastPageLoaded.isEmpty())
                    runOnUiThread(returnRes);
                isLoading = false;
            } catch (Exception ex) {
                // Any failure while merging or drawing offers retry or cancel.
                showAlertDialog(getString(R.string.error), getString(R.string.warning_try_again_or_cancel_message));
            }
            // The headers come back whatever the outcome.
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
        }

    };

    /**
     * Follows the category load. It is used here only for buzz progress and completion.
     */
    MilanTaskRunnerManager.LoadingDataListener loadingCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {

        @Override
        public void onProgressUpdate(String progress) {
            // A message with the localized error prefix or a literal "Error:" counts as a failure
            // and stops the category load; any other text is shown as progress.
            if (progress.contains(getString(R.string.error) + ":") || progress.contains("Error:")) {
                Toast.makeText(LocationsListActivity.this, progress, Toast.LENGTH_LONG).show();
                milanTaskManager.cancelLoadCategories();

            } else {
                showLoadingStatusBar(progress);
            }

        }

        @Override
        public void onPreExecute() {
            // The status bar is shown only while the screen is not marked hidden.
            if (!isHidden) {
                showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
                isLoading = true;
            }
            if (isBuzz) {
                findViewById(R.id.header_map_container).setVisibility(View.GONE);
                findViewById(R.id.header_radius_container).setVisibility(View.GONE);
            }
        }

        @Override
        public void onPostExecute() {
            try {
                // Only buzz takes its list from here. It copies the manager's list into both
                // fields and draws it.
                if (isBuzz) {
                    locationsList = localBuzzListManager.getLocationList();
                    lastPageLoaded = localBuzzListManager.getLocationList();
                    localBuzzListManager.setLocationList(locationsList);
                    runOnUiThread(returnRes);
                    isLoading = false;
                    hideLoadingStatusBar();
                }
            } catch (Exception ex) {
                showAlertDialog(getString(R.string.error), getString(R.string.warning_try_again_or_cancel_message));
            }
        }

    };


    /**
     * Fetches the buzz list in one request off the main thread, parsing JSON or XML depending on
     * useJSON, and then draws it.
     */
    private class BuzzListLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
            findViewById(R.id.header_radius_container).setVisibility(View.GONE);
            showLoadingCategories();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Page 0 is requested because the buzz list is fetched in a single call.
                String url = UrlUtil.composeLocalBuzzUrl(milanapp, "Island", 0, milanapp.useJSON());
                if (milanapp.useJSON()) {
                    LocationsJSONParser jsonParser = new LocationsJSONParser(url, milanapp);
                    locationsList = jsonParser.parse();

                } else {
                    LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, milanapp);
                    locationsList = locationsXmlParser.parse(0);
                }
                // The manager is updated only when parsing succeeds, so after a failure returnRes
                // works from the manager's earlier state.
                localBuzzListManager.setLocationList(locationsList);
                // Buzz has no further pages.
                hasMore = false;
            } catch (Exception ex) {
                // Runs on a background thread, so the toast is handed to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LocationsListActivity.this, R.string.warning_list_display_error_message, Toast.LENGTH_LONG).show();
                    }
                });
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideLoadingStatusBar();
            // The buzz list counts as one page loaded.
            mPageNum = 1;
            runOnUiThread(returnRes);
            dismissLoadingDialog();
            findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
        }
    }

}
