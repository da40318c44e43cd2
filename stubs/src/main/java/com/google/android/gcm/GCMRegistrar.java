/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library (gcm.jar, not served
 * by any registry). There is no Google server: register() makes a registration id on the device,
 * stores it and hands it, as a REGISTRATION intent, to the app's GCM receiver (the receiver in the
 * manifest guarded by com.google.android.c2dm.permission.SEND), which starts the app's
 * GCMIntentService so its onRegistered runs.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";

	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// Only the API level is checked; the real one also throws without the Google Services
		// Framework.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		Log.v(TAG, "GCM receiver: " + findReceiverClassName(context));
	}

	public static void register(Context context, String... senderIds) {
		String regId = "device-" + UUID.randomUUID().toString();
		Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + java.util.Arrays.toString(senderIds) + " as " + regId);
		setRegistrationId(context, regId);

		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		try {
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(findReceiverClassName(context)).newInstance();
			// Called directly on this thread, so onReceive has run before register returns; the
			// real callback arrives later by broadcast.
			receiver.onReceive(context.getApplicationContext(), intent);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the GCM receiver", e);
		}
	}

	public static String getRegistrationId(Context context) {
		// No app-version check; the real library gives an empty id after an app update.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		// Never expires here; the real flag lapses after a set lifespan.
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The receiver declared in the manifest with the SEND permission, as the real library requires.
	 */
	private static String findReceiverClassName(Context context) {
		ActivityInfo[] receivers = null;
		try {
			receivers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + context.getPackageName());
		}
		if (receivers != null) {
			for (ActivityInfo receiver : receivers) {
				if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
					return receiver.name;
				}
			}
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
	}
}
