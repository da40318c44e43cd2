/*
 * Shows the time-limited offers held by LimitedTimeOfferListManager and rebuilds the whole adapter
 * from a copy of that list each time a load ends or the screen resumes. onResume registers
 * loadOffersListener with MilanTaskRunnerManager so that a running load reports here, and
 * onDestroy removes it again. While the screen is resumed, a Handler ticks once a second and
 * redraws the rows so their countdowns move; onPause stops it. Tapping an offer opens its store
 * from offerLocationCacheManager. When the store is not cached, LoadLocationTask is started to
 * fetch it first.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The time-limited offers held by LimitedTimeOfferListManager (filled with the categories), with
 * their countdown rows. Pull to refresh reloads them through MilanLimitedOffersLoader; a row opens
 * the offer's store.
 */
public class LimitedTimeOfferListActivity extends ListAndBannerActivity {
	private MilanTaskRunnerManager milanTaskManager;
	private LimitedTimeOfferListManager limitedOffersManager;
	private OfferAdapter offerAdapter;
	private Handler timeLeftHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		limitedOffersManager = LimitedTimeOfferListManager.getInstance();
		milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);

		tvHeaderText.setText(R.string.title_time_limited_offers);
		setTitle(getString(R.string.title_time_limited_offers));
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
		// A load already running reports to this screen; otherwise the held list is shown.
		milanTaskManager.setLimitedOffersListener(loadOffersListener);
		if (milanTaskManager.isLoadingLimitedOffers()) {
			showLoadingCategories();
		} else {
			// With no load running, the held list is drawn again on every resume, so the rows
			// always match the manager.
			runOnUiThread(returnRes);
		}
		// The first tick comes one second after resume; from then on each tick schedules the next
		// one.
		timeLeftHandler.postDelayed(timeLeftTick, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Without this removal the tick would keep posting itself while the screen is not shown.
		timeLeftHandler.removeCallbacks(timeLeftTick);
	}

	@Override
	protected void onDestroy() {
		// Undoes the setLimitedOffersListener of onResume before the screen goes away.
		milanTaskManager.removeLimitedOffersListener();
		list.setAdapter(null);
		super.onDestroy();
	}

	private void refresh() {
		// A pull during a running load only shows a toast; the pulled header closes when that
		// load's returnRes calls onRefreshComplete.
		if (!milanTaskManager.isLoadingLimitedOffers()) {
			// 0 is the last page loaded, so the loader asks for page 1.
			milanTaskManager.startLoadLimitedOffers(loadOffersListener, 0);
		} else {
			Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
		}
	}

	public void onClickMap(View v) {
		// The map opens only while rows are shown, and it gets the offers from the adapter, which
		// is the copy last drawn.
		if (offerAdapter != null) {
			Intent intent = new Intent(this, LocationsMapActivity.class);
			intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", offerAdapter.getAllOffers());
			String title = getString(R.string.title_time_limited_offers);
			intent.putExtra("MapTitle", title);
			intent.putExtra("trackerViewName", title + " Map");
			startActivity(intent);
		}
	}

	// Redraws the rows once a second, so the time left of each offer counts down.
	private Runnable timeLeftTick = new Runnable() {
		@Override
		public void run() {
			if (offerAdapter != null)
				offerAdapter.notifyDataSetChanged();
			// The tick is rescheduled even while offerAdapter is null, so the countdown starts as
			// soon as a list is shown.
			timeLeftHandler.postDelayed(this, 1000);
		}
	};

	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			hideLoadingStatusBar();
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			list.onRefreshComplete();
			// This branch needs both a held list and at least one offer; an empty list goes to the
			// no-offers branch.
			if (limitedOffersManager.getHasList() && limitedOffersManager.getLimitedTimeOfferList().size() > 0) {
				showNoResutls(-1);
				offerAdapter = new OfferAdapter(LimitedTimeOfferListActivity.this, R.layout.milan_lib_ui_list_item_offer,
						(ArrayList<Offer>) limitedOffersManager.getLimitedTimeOfferList().clone(), false, null);
				list.setAdapter(offerAdapter);
			} else {
				offerAdapter = null;
				list.setAdapter(null);
				// The map button was made visible above and is hidden again here, so it shows only
				// when there are offers to map.
				findViewById(R.id.header_map_container).setVisibility(View.GONE);
				showNoResutls(R.drawable.milan_no_offers);
			}
		}
	};

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows with id -1 are ignored.
			if (id != -1) {
				Offer offer = offerAdapter.getItem(position);
				// A cached store opens directly; otherwise it is loaded first.
				if (offerLocationCacheManager.getOfferLocations().containsKey(offer.getLocation_id())) {
					Intent intent = new Intent(LimitedTimeOfferListActivity.this, LocationShowActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(offer.getLocation_id()));
					intent.putExtra("trackerViewName", offer.getLocation_name());
					startActivity(intent);
				} else {
					// The store id and category id are passed to LoadLocationTask in that order.
					new LoadLocationTask().execute(new Integer[]{offer.getLocation_id(), offer.getCategory_id()});
				}
			}
		}
	};

	private MilanTaskRunnerManager.LoadingDataListener loadOffersListener = new MilanTaskRunnerManager.LoadingDataListener() {
		@Override
		public void onProgressUpdate(String message) {
		}

		@Override
		public void onPreExecute() {
			showLoadingCategories();
			// The map stays hidden during a load; returnRes shows it again only if offers remain.
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute() {
			runOnUiThread(returnRes);
		}
	};
}
