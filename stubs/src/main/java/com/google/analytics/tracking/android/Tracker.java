/*
 * Stand-in for com.google.analytics.tracking.android.Tracker of the Google Analytics v2 SDK for
 * Android (not served by any registry). Keeps every tracked screen view in memory, in order, and
 * logs it; getTrackedViews() lets a test read (and clear) them.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	static final String TAG = "EasyTracker";

	private final List<String> trackedViews = new ArrayList<String>();

	Tracker() {
	}

	public void trackView(String appScreen) {
		Log.i(TAG, "trackView: " + appScreen);
		trackedViews.add(appScreen);
	}

	public List<String> getTrackedViews() {
		return trackedViews;
	}
}
