/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the GCM client library (gcm.jar,
 * not served by any registry): hands every GCM intent (REGISTRATION, RECEIVE) to the intent
 * service named by getGCMIntentServiceClassName.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String className = getGCMIntentServiceClassName(context);
		Log.v("GCMBroadcastReceiver", "GCM intent " + intent.getAction() + " to " + className);
		// Sets no result code, unlike the real receiver, which sets RESULT_OK.
		GCMBaseIntentService.runIntentInService(context, intent, className);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
