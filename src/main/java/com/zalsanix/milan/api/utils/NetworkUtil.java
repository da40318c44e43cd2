/*
 * Connectivity check that asks the platform ConnectivityManager about the active network alone.
 */
package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * True when the device has an active network that is connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, for example in airplane mode, the result is null, which counts
		// as offline.
		return netInfo != null && netInfo.isConnected();
	}
}
