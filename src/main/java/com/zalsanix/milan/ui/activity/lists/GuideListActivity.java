/*
 * Shows the guide locations held by the shared GuideLocationsListManager in a pull-to-refresh
 * list, loaded through MilanTaskRunnerManager a page at a time. Every load goes through loadPage
 * with loadingListener: on resume, on pull, and on scrolling to the end. That listener's
 * onPostExecute runs returnRes, which reads the manager's state after the load. With no list,
 * returnRes clears the adapter. With no adapter or page 1 or less, it builds a new adapter from a
 * copy of the full list. Otherwise it appends only the last page loaded. The scroll listener is
 * attached only when an adapter is built, so paging cannot start before rows are shown.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.GuideLocationShowActivity;
import com.zalsanix.milan.ui.adapters.GuideListAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The guide locations of GuideLocationsListManager, a page at a time as the list is scrolled to
 * its end. A row opens the guide location.
 */
public class GuideListActivity extends ListAndBannerActivity {
	private GuideLocationsListManager guideManager;
	private MilanTaskRunnerManager milanTaskManager;
	private GuideListAdapter guideAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// list, tvHeaderText and milanapp are inherited from ListAndBannerActivity and are used
		// here only after super.onCreate.
		super.onCreate(savedInstanceState);
		guideManager = GuideLocationsListManager.getInstance();
		milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);

		tvHeaderText.setText(R.string.title_guide);
		setTitle(getString(R.string.title_guide));
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		findViewById(R.id.header_map_container).setVisibility(View.GONE);

		getWindow().setBackgroundDrawableResource(R.color.color_white);
		// A cache color hint of 0 is transparent, so scrolling rows are drawn over the white
		// window background set just above.
		list.setCacheColorHint(0);
		list.setOnItemClickListener(OICL);
		list.setLockScrollWhileRefreshing(true);
		list.setShowLastUpdatedText(true);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling reloads from the first page; when the manager then reports page 1 or
				// less, returnRes replaces the adapter instead of appending.
				loadPage(0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load started elsewhere has no listener to report here, so it is started again.
		if (milanTaskManager.isLoadingGuideLocations()) {
			loadPage(0);
		} else if (!guideManager.getHasList()) {
			loadPage(0);
		} else if (guideAdapter == null) {
			runOnUiThread(returnRes);
		}
	}

	@Override
	protected void onDestroy() {
		list.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * lastPage is the last page loaded: 0 loads the first page again.
	 */
	private void loadPage(int lastPage) {
		// The same listener is passed on every call, so each load ends in this screen's returnRes.
		milanTaskManager.startloadingGuideLocations(loadingListener, lastPage);
	}

	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			hideLoadingStatusBar();
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			list.onRefreshComplete();
			if (!guideManager.getHasList()) {
				// Dropping the adapter makes the next non-empty result build a new one instead of
				// appending.
				guideAdapter = null;
				list.setAdapter(null);
				showNoResutls(R.drawable.milan_no_stores);
			} else if (guideAdapter == null || guideManager.getPageNum() <= 1) {
				showNoResutls(-1);
				guideAdapter = new GuideListAdapter(GuideListActivity.this, R.layout.milan_lib_ui_list_item_location,
						(ArrayList<GuideLocation>) guideManager.getGuideLocationsList().clone());
				list.setAdapter(guideAdapter);
				list.setOnScrollListener(onscroll);
			} else {
				// Only the rows of the page just loaded are added after those already shown.
				guideAdapter.addAllGuides(guideManager.getLastUpdatedGuideLocationsList());
			}
		}
	};

	AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// A full last page (10) means more may follow; the next one is asked for once.
			if (firstVisibleItem + visibleItemCount == totalItemCount && !milanTaskManager.isLoadingGuideLocations()
					&& guideManager.getLastUpdatedGuideLocationsList() != null
					&& guideManager.getLastUpdatedGuideLocationsList().size() >= 10) {
				// getPageNum() is passed as the last page loaded, so with two pages held the
				// loader is asked for the one after page 2.
				loadPage(guideManager.getPageNum());
			}
		}
	};

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows with id -1 are ignored; any other row is looked up by position in the adapter.
			if (id != -1) {
				GuideLocation guideLocation = guideAdapter.getItem(position);
				Intent intent = new Intent(GuideListActivity.this, GuideLocationShowActivity.class);
				intent.putExtra(GuideLocationShowActivity.GUIDE_LOCATION, guideLocation);
				intent.putExtra("trackerViewName", "Guide: " + guideLocation.get_name());
				startActivity(intent);
			}
		}
	};

	MilanTaskRunnerManager.LoadingDataListener loadingListener = new MilanTaskRunnerManager.LoadingDataListener() {
		@Override
		public void onProgressUpdate(String message) {
		}

		@Override
		public void onPreExecute() {
			// The loading bar shown here is hidden again by returnRes when the load ends.
			showLoadingCategories();
		}

		@Override
		public void onPostExecute() {
			// returnRes touches views, so it goes through runOnUiThread, which runs it at once
			// when already on the UI thread.
			runOnUiThread(returnRes);
		}
	};
}
