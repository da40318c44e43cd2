/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker of the Google Analytics v2 SDK
 * for Android (not served by any registry). Nothing is sent anywhere: the Tracker keeps the
 * tracked screen views in memory and logs them.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static EasyTracker instance;
	private static final Tracker tracker = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void setContext(Context context) {
		// Only logs; the real one loads its settings from the context's resources.
		Log.i(Tracker.TAG, "EasyTracker context set: " + context.getPackageName());
	}

	public static Tracker getTracker() {
		return tracker;
	}
}
