/*
 * Keeps a process-wide set of keys for live activities, and the count is the size of that set.
 * Adding the same activity twice counts it once, and removing an unknown key changes nothing.
 */
package com.zalsanix.milan.api.utils;

import android.app.Activity;

import java.util.HashSet;

/**
 * Counts the live screens. MilanBaseActivity adds each one in onCreate and removes it in
 * onDestroy; when the count falls to 0 the app tears its instances down.
 */
public class ActivityStackCounter {
	private static ActivityStackCounter instance = null;
	private final HashSet<String> activityKeys = new HashSet<String>();

	public static ActivityStackCounter getInstance() {
		if (instance == null) {
			instance = new ActivityStackCounter();
		}
		return instance;
	}

	private ActivityStackCounter() {

	}

	/**
	 * Adds the activity and returns its key (class name and identity), to be passed back to
	 * decrementCount.
	 */
	public synchronized String incrementCount(Activity activity) {
		// Uses the identity hash, not equals or hashCode, so two live instances of the same
		// activity class get different keys.
		String key = activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
		activityKeys.add(key);
		return key;
	}

	public synchronized void decrementCount(String key) {
		activityKeys.remove(key);
	}

	public synchronized int getStackCount() {
		return activityKeys.size();
	}
}
