/*
 * Lists the stores near the user, held by LocationsNearListManager, which runs the loads itself
 * and tracks the page count, whether more pages exist, and which listener to report to. refresh
 * clears the manager's list and starts over. Scrolling to the last row asks for the next page
 * while getHasMore is true and no load is running. Each load ends in returnRes on the UI thread.
 * For the first page, returnRes builds a new adapter from a copy of the full list; after that it
 * appends only the last page's rows. The map button hands the manager's whole list to
 * LocationsMapActivity.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The stores near the user, loaded a page of 10 at a time by LocationsNearListManager as the list
 * is scrolled to its end. A row opens the store.
 */
public class LocationsNearListActivity extends ListAndBannerActivity {
	private LocationsNearListManager locationsNearManager;
	private LocationsListAdapter locationsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationsNearManager = LocationsNearListManager.getInstance(milanapp);

		tvHeaderText.setText(R.string.title_locations_near);
		setTitle(getString(R.string.title_locations_near));
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);

		getWindow().setBackgroundDrawableResource(R.color.color_white);
		list.setCacheColorHint(0);
		list.setOnItemClickListener(OICL);
		list.setLockScrollWhileRefreshing(true);
		list.setShowLastUpdatedText(true);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load already running reports here; with no list a first page is loaded; rows already
		// shown are kept.
		if (locationsNearManager.isLoadingLocations()) {
			// The running load is pointed at this screen's listener, so its end reaches this
			// screen's returnRes.
			locationsNearManager.setLoadingListener(loadingListener);
			showLoadingCategories();
		} else if (!locationsNearManager.getHasList()) {
			// refresh clears whatever the manager holds before loading again.
			refresh();
		} else if (locationsAdapter == null) {
			runOnUiThread(returnRes);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the listener so that a load still running no longer reports to this screen.
		locationsNearManager.setLoadingListener(null);
		list.setAdapter(null);
		super.onDestroy();
	}

	private void refresh() {
		// destroyList comes first, so the next load starts the list over instead of appending to
		// it.
		locationsNearManager.destroyList();
		locationsNearManager.startLoadingLocationsNear(loadingListener, 10);
	}

	public void onClickMap(View v) {
		// The map uses the manager's full list, so it includes every page loaded so far.
		if (locationsNearManager.getHasList()) {
			Intent intent = new Intent(this, LocationsMapActivity.class);
			intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locationsNearManager.getLocationList());
			String title = getString(R.string.title_locations_near);
			intent.putExtra("MapTitle", title);
			intent.putExtra("trackerViewName", title + " Map");
			startActivity(intent);
		}
	}

	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			hideLoadingStatusBar();
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			list.onRefreshComplete();
			if (!locationsNearManager.getHasList()) {
				locationsAdapter = null;
				list.setAdapter(null);
				// The map button was made visible above and is hidden here, so it shows only when
				// there are stores.
				findViewById(R.id.header_map_container).setVisibility(View.GONE);
				showNoResutls(R.drawable.milan_no_stores);
			} else if (locationsAdapter == null || locationsNearManager.getPageNum() <= 1) {
				showNoResutls(-1);
				locationsAdapter = new LocationsListAdapter(LocationsNearListActivity.this, R.layout.milan_lib_ui_list_item_location,
						(ArrayList<Loc>) locationsNearManager.getLocationList().clone());
				list.setAdapter(locationsAdapter);
				list.setOnScrollListener(onscroll);
			} else {
				// Later pages are appended to the rows already shown.
				locationsAdapter.addAllLocations(locationsNearManager.getLastPageLoadedList());
			}
		}
	};

	AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The last row is on screen: the next page is asked for once, if there is one.
			if (firstVisibleItem + visibleItemCount == totalItemCount && locationsNearManager.getHasMore()
					&& !locationsNearManager.isLoadingLocations()) {
				// This is the same call as refresh but without destroyList, so the manager
				// continues from the pages it already holds.
				locationsNearManager.startLoadingLocationsNear(loadingListener, 10);
			}
		}
	};

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (id != -1) {
				Loc loc = locationsAdapter.getItem(position);
				// -4 is the category id the stores-near feed is filed under.
				TrackUtil.GetInstance().trackLocationClick(loc, "-4", milanapp);
				Intent intent = new Intent(LocationsNearListActivity.this, LocationShowActivity.class);
				intent.putExtra("com.zalsanix.milan.api.pojos.Loc", loc);
				intent.putExtra("trackerViewName", loc.getName());
				startActivity(intent);
			}
		}
	};

	MilanTaskRunnerManager.LoadingDataListener loadingListener = new MilanTaskRunnerManager.LoadingDataListener() {
		// The loader reports errors from its worker thread, so this touches no views.
		@Override
		public void onProgressUpdate(String message) {
		}

		@Override
		public void onPreExecute() {
			showLoadingCategories();
			// The map stays hidden during a load; returnRes shows it again only if a list remains.
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute() {
			// returnRes touches views, so it goes through runOnUiThread, which runs it at once
			// when already on the UI thread.
			runOnUiThread(returnRes);
		}
	};
}
