/*
 * Shows news and events from NewsEventsListManager, loaded in one go by MilanTaskRunnerManager.
 * There is no paging, so each load rebuilds the adapter from a copy of the full list. Tapping a
 * row inflates a detail view into lyList and shows it inside svList in place of the list.
 * onBackPressed swaps back to the list while svList is visible and leaves the screen only when it
 * is not. The list and the detail view share the inherited list, lyList and svList views, so
 * showDetails and onBackPressed switch their visibility in pairs.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.OfferActivitiesAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * News and events of NewsEventsListManager. A row shows its details
 * (milan_lib_ui_layout_offer_activity_show) in place of the list; back returns to the list.
 */
public class OfferActivityListActivity extends ListAndBannerActivity {
	private NewsEventsListManager newsEventsManager;
	private MilanTaskRunnerManager milanTaskManager;
	private OfferActivitiesAdapter newsEventsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		newsEventsManager = NewsEventsListManager.getInstance();
		milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);

		tvHeaderText.setText(R.string.title_news_events);
		setTitle(getString(R.string.title_news_events));
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		findViewById(R.id.header_map_container).setVisibility(View.GONE);

		getWindow().setBackgroundDrawableResource(R.color.color_white);
		list.setCacheColorHint(0);
		list.setOnItemClickListener(OICL);
		list.setLockScrollWhileRefreshing(true);
		list.setShowLastUpdatedText(true);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				load();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load started elsewhere has no listener to report here, so it is started again.
		if (milanTaskManager.isLoadingNewsEvents() || !newsEventsManager.getHasList()) {
			load();
		} else if (newsEventsAdapter == null) {
			// The manager holds rows but this instance has no adapter yet, so the rows are shown
			// without a new load.
			runOnUiThread(returnRes);
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the details shows the list again.
		if (svList.getVisibility() == View.VISIBLE) {
			svList.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		list.setAdapter(null);
		super.onDestroy();
	}

	private void load() {
		// Every load reports to loadingListener, whose onPostExecute runs returnRes.
		milanTaskManager.startloadingNewsEvents(loadingListener);
	}

	private void showDetails(NewsEvent newsEvent) {
		// lyList is given as the parent for layout params but the view is not attached yet; it is
		// added only after the old details are removed.
		View details = getLayoutInflater().inflate(R.layout.milan_lib_ui_layout_offer_activity_show, lyList, false);
		((TextView) details.findViewById(R.id.tv_news_event_title)).setText(newsEvent.get_headline());
		// Dates are formatted at medium length for both date and time, in the app's locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, milanapp.getAppLocale());
		// A missing date is shown as four dashes instead of being passed to format.
		String start = newsEvent.get_active_start_date() != null ? df.format(newsEvent.get_active_start_date()) : "----";
		String end = newsEvent.get_active_end_date() != null ? df.format(newsEvent.get_active_end_date()) : "----";
		((TextView) details.findViewById(R.id.tv_table_value_start_time)).setText(start);
		((TextView) details.findViewById(R.id.tv_table_value_end_time)).setText(end);
		((TextView) details.findViewById(R.id.tv_news_event_description)).setText(newsEvent.get_details());
		String url = newsEvent.get_image_url();
		ImageView image = (ImageView) details.findViewById(R.id.img_news_event_image);
		if (url != null && url.length() > 0) {
			// A URL without "://" is taken as relative to the API, so a value such as /img/a.jpg
			// becomes getApiUrl() followed by /img/a.jpg.
			if (!url.toLowerCase().contains("://"))
				url = milanapp.getApiUrl() + url;
			new ImageLoader().bind(image, url, new ImageLoader.Callback() {
				@Override
				public void onImageLoaded(ImageView imageView, String url) {
				}

				@Override
				public void onImageError(ImageView imageView, String url, Throwable error) {
					// An image that fails to load is hidden instead of leaving an empty frame.
					imageView.setVisibility(View.GONE);
				}
			});
		} else {
			image.setVisibility(View.GONE);
		}
		// The old details are removed first, so lyList never holds more than one detail view.
		lyList.removeAllViews();
		lyList.addView(details);
		list.setVisibility(View.GONE);
		lyList.setVisibility(View.VISIBLE);
		svList.setVisibility(View.VISIBLE);
		// Scrolls back to the top so a newly opened item does not start at the last item's scroll
		// position.
		svList.scrollTo(0, 0);
	}

	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			hideLoadingStatusBar();
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			list.onRefreshComplete();
			// Any held list is shown in full through a new adapter over a shallow clone; there is
			// no check on its size here.
			if (newsEventsManager.getHasList()) {
				showNoResutls(-1);
				newsEventsAdapter = new OfferActivitiesAdapter(OfferActivityListActivity.this, R.layout.milan_lib_ui_list_item_news_event,
						(ArrayList<NewsEvent>) newsEventsManager.getNewsEventsList().clone());
				list.setAdapter(newsEventsAdapter);
			} else {
				newsEventsAdapter = null;
				list.setAdapter(null);
				showNoResutls(R.drawable.milan_no_feed);
			}
		}
	};

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows with id -1 are ignored; any other row opens its details.
			if (id != -1) {
				showDetails(newsEventsAdapter.getItem(position));
			}
		}
	};

	MilanTaskRunnerManager.LoadingDataListener loadingListener = new MilanTaskRunnerManager.LoadingDataListener() {
		@Override
		public void onProgressUpdate(String message) {
		}

		@Override
		public void onPreExecute() {
			showLoadingCategories();
		}

		@Override
		public void onPostExecute() {
			runOnUiThread(returnRes);
		}
	};
}
