/*
 * Shows the saved locations held by SavedLocationsListManager in a pull-to-refresh list. From the
 * list the user can open one location, show all of them on a map, or switch to an edit mode to
 * select and delete several. The manager reports to loadingDataListener, which onResume and
 * refresh register. When a fetch (UPDATE_FROM_SERVER) ends, populateList copies the manager's list
 * into the adapter and rewrites the persisted ids. A delete removes ids through
 * SavedLocationsPersistor and then calls updateSavedLocationsToServer; when that ends, refresh
 * starts a new fetch, so the list is redrawn along the same path.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.CustomAlertDialog;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class SavedLocationsListActivity extends ListAndBannerActivity {
    private final String MY_DEBUG_TAG = SavedLocationsListActivity.class.getSimpleName();
    private Button btnEdit;
    private LocationsListAdapter locationsAdapter;
    private Button btnDeleteSelected;
    private CheckBox ckbSelectAll;
    private RelativeLayout lyEditControls;
    private SavedLocationsListManager savedLocationsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_favorite_offers));
        // The manager comes from getInstance, so its list and loading state carry across separate
        // creations of this activity.
        savedLocationsManager = SavedLocationsListManager.getInstance(milanapp);
        lyEditControls = (RelativeLayout) findViewById(R.id.lyEditControls);
        ckbSelectAll = (CheckBox) findViewById(R.id.ckb_select_all);
        ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
        btnDeleteSelected = (Button) findViewById(R.id.btn_delete_selected);
        btnDeleteSelected.setOnClickListener(editControlClick);
        btnEdit = (Button) findViewById(R.id.header_button_edit_offers);
        // The tag holds the edit state: "0" is normal mode and "1" is edit mode; editControlClick
        // reads it to decide which way to switch.
        btnEdit.setTag("0");
        btnEdit.setOnClickListener(editControlClick);

        // Any exception while setting up the window or list is logged and shown in a long toast,
        // and the activity stays open.
        try {
            getWindow().setBackgroundDrawableResource(R.color.color_white);
            //Views
            list.setCacheColorHint(0);
            list.setOnItemClickListener(OICL);
            list.setLockScrollWhileRefreshing(true);
            list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        } catch (Exception ex) {

            TextView tv = new TextView(this);
            tv.setText("Error: " + ex.getMessage());
            Log.e(MY_DEBUG_TAG, "Saved Locations Activity Create", ex);
            ex.printStackTrace();

            Toast.makeText(getApplicationContext(), "Exception in OfferList - " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When the manager already holds a list, it is shown at once without waiting for a fetch.
        if (savedLocationsManager.getHasList()) {
            populateList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on each resume, so a load that is already running reports its
        // progress and result to this instance.
        savedLocationsManager.setLoadingListener(loadingDataListener);
        // There are three cases: a load in progress shows the loading view; no list held starts a
        // fetch; a held list does nothing here because onPostCreate already filled it.
        if (savedLocationsManager.isLoadingLocations()) {
            showLoadingCategories();
        } else if (!savedLocationsManager.getHasList()) {
            savedLocationsManager.updateSavedLocationsFromServer();

        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the listener stops the manager's callbacks from touching this activity after it
        // closes.
        savedLocationsManager.setLoadingListener(null);
        if (!MilanTaskRunnerManager.getInstance(milanapp).hasCategoriesUpdated()) {
            super.onBackPressed();
        } else {
            //finish this activity
            finish();
        }
    }

    private void refresh() {
        // A fetch starts only when none is running; otherwise the user gets a wait toast, so this
        // path never starts two loads at once. The banner is refreshed in both cases.
        if (!savedLocationsManager.isLoadingLocations()) {
            savedLocationsManager.setLoadingListener(loadingDataListener);
            savedLocationsManager.updateSavedLocationsFromServer();
        } else {
            Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
        }
        refreshBanner();
    }

    private void populateList() {
        ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);

        //Clear cache in other threads
        MilanLocationCacheCleaner locationCleaner = new MilanLocationCacheCleaner(false);
        locationCleaner.execute();

        // These lines save the scroll position: the adapter index of the first visible row and the
        // pixel offset of its top. For example, row 12 scrolled 30px above the edge gives index 12
        // and top -30.
        int index = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        // The offset is 0 when the list has no child views yet, as on the first fill.
        int top = (v == null) ? 0 : v.getTop();

        if (savedLocationsManager.getHasList()) {
            ArrayList<Loc> savedLocations = savedLocationsManager.getLocationList();
            if (locationsAdapter != null) {
                // The adapter gets a shallow clone, so clear() on the adapter in onPreExecute
                // empties only the copy and never the manager's list.
                locationsAdapter.setAllLocations((ArrayList<Loc>) savedLocations.clone());
            } else {
                locationsAdapter = new LocationsListAdapter(this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) savedLocations.clone());
                list.setAdapter(locationsAdapter);
            }


            findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
            findViewById(R.id.header_edit_container).setVisibility(View.VISIBLE);

            //Reset the saved ids
            SavedLocationsPersistor.removeAllIds(milanapp);
            ArrayList<String> ids = new ArrayList<String>();
            for (Loc loc : savedLocations) {
                ids.add(String.valueOf(loc.getId()));
            }
            SavedLocationsPersistor.addIds(milanapp, ids);

            // Restoring the saved position after the data changes keeps the list from jumping back
            // to the top, e.g. setSelectionFromTop(12, -30).
            list.setSelectionFromTop(index, top);
        } else {
            // With no list held, the empty view is shown instead of rows.
            showNoResutls(R.drawable.milan_no_stores);
        }
    }

    View.OnClickListener editControlClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.header_button_edit_offers) {
                // Entering edit mode hides the banner and the refresh and map headers and shows
                // the delete controls. Leaving it restores them and turns the adapter's edit mode
                // off.
                if (btnEdit.getTag().toString().contentEquals("0")) {
                    btnEdit.setTag("1");
                    btnEdit.setText("X");//TODO: get from resources
                    btnEdit.setTypeface(Typeface.DEFAULT_BOLD);
                    lyEditControls.setVisibility(View.VISIBLE);
                    bannerView.setVisibility(View.GONE);
                    findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
                    findViewById(R.id.header_map_container).setVisibility(View.GONE);
                    locationsAdapter.setEditMode(true);
                } else {
                    btnEdit.setTag("0");
                    btnEdit.setText("");//TODO: get from resources
                    lyEditControls.setVisibility(View.GONE);
                    refreshBanner();
                    findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                    locationsAdapter.setEditMode(false);
                }
            } else if (viewId == R.id.btn_delete_selected) {
                showDeleteConfirmation(v.getId());
            }
        }
    };
    CompoundButton.OnCheckedChangeListener selectAllChanged = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggling select-all marks every row. checkSelectAll can change this box without
            // reaching here by detaching the listener first.
            locationsAdapter.setAllLocationsSelected(isChecked);
        }
    };


    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Loc location = locationsAdapter.getItem(position);
            if (location != null) {
                // The visibility of the edit controls tells the modes apart. When they are hidden,
                // a tap opens the location; when shown, the tap toggles the row's selection.
                if (lyEditControls.getVisibility() == View.GONE) {
                    loadLocation(location);
                } else {
                    CheckBox ckbSelected = (CheckBox) view.findViewById(R.id.ckbSelected);
                    //toggle the checkbox
                    locationsAdapter.setLocationSelected(String.valueOf(locationsAdapter.getItem(position).getId()), !ckbSelected.isChecked());
                }
            }
        }
    };


    private void loadLocation(Loc loc) {
        TrackUtil.GetInstance().trackLocationClick(loc, "-5", (MilanApp) getApplication());
        Intent intent = new Intent(this, LocationShowActivity.class);
        intent.putExtra("com.zalsanix.milan.api.pojos.Loc", loc);
        // The tracker name is built from the location's name, first address line and city.
        intent.putExtra("trackerViewName", " Viewed Saved Store: " + loc.getName() + ", At: " + loc.getAddress1() + ", " + loc.getCity());
        startActivity(intent);
    }

    public void onClickMap(View v) {
        try {
            // An empty list opens nothing. Any exception from reading the list or starting the map
            // is shown as a short toast.
            if (!savedLocationsManager.getLocationList().isEmpty()) {
                Intent intent = new Intent(this, LocationsMapActivity.class);
                intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs",
                        savedLocationsManager.getLocationList());
                String title = getString(R.string.title_saved_stores);
                intent.putExtra("MapTitle", title);
                intent.putExtra("trackerViewName", title + " Map");
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When shouldUnselectAll is false, the listener is detached so setChecked only changes the box
     * and leaves the rows as they are. When it is true, the change reaches selectAllChanged and is
     * applied to every row. For example, (false, false) unticks the box and keeps the current
     * selection. The listener is attached again in both cases.
     */
    public void checkSelectAll(boolean checked, boolean shouldUnselectAll) {
        if (!shouldUnselectAll) {
            ckbSelectAll.setOnCheckedChangeListener(null);
        }
        ckbSelectAll.setChecked(checked);
        ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
    }

    private void showDeleteConfirmation(final int buttonID) {
        showConfirmationDialog(getString(R.string.saved_store_delete_confirmation_title),
                getString(R.string.saved_store_delete_selected_confirmation_title),
                null,
                null,
                new DialogResponseListener() {

                    @Override
                    public void onDialogResponse(int responseCode) {
                        switch (responseCode) {
                            // Only the positive response deletes; any other code leaves the selection
                            // and edit mode unchanged.
                            case CustomAlertDialog.RESPONSE_POSITIVE:
                                // The selected ids are copied before edit mode is turned off.
                                ArrayList<String> locIds = new ArrayList<String>(locationsAdapter.getSelectedLocations());
                                // The ids are removed from local storage first.
                                // updateSavedLocationsToServer then clears the adapter in
                                // onPreExecute, and its onPostExecute calls refresh, which fetches
                                // and fills the list again.
                                SavedLocationsPersistor.removeIds(milanapp, locIds);

                                btnEdit.setText("");
                                btnEdit.setTag("0");
                                lyEditControls.setVisibility(View.GONE);
                                locationsAdapter.setEditMode(false);
                                savedLocationsManager.updateSavedLocationsToServer();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter before the base teardown drops the list's hold on the adapter and
        // its rows.
        list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The header text is always title_saved_stores, while the window title takes the value
        // passed in.
        tvHeaderText.setText(R.string.title_saved_stores);
    }

    SavedLocationsListManager.LoadingSavedLocationsListener loadingDataListener = new SavedLocationsListManager.LoadingSavedLocationsListener() {

        @Override
        public void onProgressUpdate(String status) {
            showLoadingStatusBar(status);
        }

        @Override
        public void onPreExecute(int what) {
            switch (what) {
                case SavedLocationsListManager.UPDATE_TO_SERVER:
                    // The adapter is null when the list has never been filled.
                    if (locationsAdapter != null) {
                        locationsAdapter.clear();
                    }
                    showLoadingStatusBar(getString(R.string.warning_updating_to_server));
                    break;
                case SavedLocationsListManager.UPDATE_FROM_SERVER:
                    showLoadingStatusBar(getString(R.string.warning_updating_list));
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onPostExecute(int what) {
            switch (what) {
                case SavedLocationsListManager.UPDATE_TO_SERVER:
                    // After the upload ends, refresh fetches again, and that fetch's
                    // UPDATE_FROM_SERVER result hides the status bar. If a load is still running,
                    // refresh shows a toast instead.
                    refresh();
                    break;
                case SavedLocationsListManager.UPDATE_FROM_SERVER:
                    // The order here is: stop the status bar, end the pull indicator, then fill
                    // the list from the manager.
                    hideLoadingStatusBar();
                    list.onRefreshComplete();
                    populateList();
                    break;
                default:
                    break;

            }
        }
    };
}
