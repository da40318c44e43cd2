/*
 * Reports one screen view to Google Analytics through EasyTracker each time the activity starts.
 * The view name is taken from trackerViewName when one is set, either from the TRACKER_NAME intent
 * extra read in onCreate or from setTrackerName. Otherwise the name comes from a fixed table keyed
 * on the exact runtime class. Because the name is read at every onStart, a setTrackerName call
 * affects the next start and every start after it.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Intent;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.LimitedTimeOfferListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.radius.LocationSelectActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.notifications.MilanNotificationsRootActivity;

public
class MilanGoogleTrackingActivity extends MilanNotificationsRootActivity {
	/**
	 * Null unless set by the extra or by setTrackerName; while it is null, onStart falls back to
	 * the class-based lookup.
	 */
	private String				trackerViewName;

	/**
	 * Intent extra key whose string value becomes the tracked view name.
	 */
	public static final String	TRACKER_NAME	= "trackerViewName";

	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent startIntent = getIntent();
		Bundle extras = startIntent.getExtras();
		// An intent without extras or without this key leaves the name null.
		if (extras != null) {
			if (extras.containsKey(TRACKER_NAME)) {
				trackerViewName = extras.getString(TRACKER_NAME);
			}
		}

	}

	@Override
	protected
	void onStart() {
		super.onStart();

		if (trackerViewName == null) {

			// Classes are compared with ==, so only these exact classes match; a subclass of one
			// of them, or any other screen, reports no view at all.
			if (getClass() == CategoryListActivity.class) {
				EasyTracker.getTracker().trackView("Categories");
			} else if (getClass() == FavoriteOffersListActivity.class) {
				EasyTracker.getTracker().trackView("Favorite Offers");
			} else if (getClass() == FeaturedOffersListActivity.class) {
				EasyTracker.getTracker().trackView("Featured Offers");
			} else if (getClass() == GuideListActivity.class) {
				EasyTracker.getTracker().trackView("Guide");
			} else if (getClass() == LimitedTimeOfferListActivity.class) {
				EasyTracker.getTracker().trackView("Time Limited Offers");
			} else if (getClass() == LocationsListActivity.class) {
				EasyTracker.getTracker().trackView("Merchant List");
			} else if (getClass() == LocationsNearListActivity.class) {
				EasyTracker.getTracker().trackView("Merchants Near");
			} else if (getClass() == OfferActivityListActivity.class) {
				EasyTracker.getTracker().trackView("News & Events");
			} else if (getClass() == OfferListActivity.class) {
				EasyTracker.getTracker().trackView("Top 10 Offers Screen");
			} else if (getClass() == OfferNearListActivity.class) {
				EasyTracker.getTracker().trackView("Offers Near");
			} else if (getClass() == LocationSelectActivity.class) {
				EasyTracker.getTracker().trackView("Preset Location Select Screen");
			} else if (getClass() == RadiusSelectActivity.class) {
				EasyTracker.getTracker().trackView("Radius & Location Select Screen");
			}

		} else {
			// An explicit name takes priority over the class table, even for the classes listed
			// above.
			EasyTracker.getTracker().trackView(trackerViewName);
		}

	}

	@Override
	protected
	void onStop() {
		super.onStop();
	}

	@Override
	protected
	void onDestroy() {
		super.onDestroy();
	}

	public
	void setTrackerName(String trackerName) {
		trackerViewName = trackerName;
	}
}
