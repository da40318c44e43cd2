/*
 * Handles the push-messaging callbacks that GCMBaseIntentService dispatches. Registration and
 * unregistration report the id through ServerUtilities, using the API URL, user name, password and
 * campaign id read from MilanApp, and record the outcome with GCMRegistrar. Each message goes
 * first to CommonUtilities.displayMessage and is then posted as a tappable notification built from
 * its extras. Errors are only logged.
 */
package com.google.android.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;

/**
 * The service GCMBroadcastReceiverExtended names: registers and unregisters the device with the
 * Milan server, and turns a push message into a notification that opens the offer it names.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Id of the single notification channel that every message is posted to on Android 8.0 and
	 * later.
	 */
	private static final String CHANNEL_ID = "offers";

	public GCMIntentService() {
		super();
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(CommonUtilities.TAG, "Device registered: regId = " + registrationId);
		// The cast holds only while the manifest names MilanApp as the application class.
		MilanApp milanapp = (MilanApp) getApplication();
		// The registered-on-server flag is set only when ServerUtilities.register returns true, so
		// a failed report leaves it unchanged.
		if (ServerUtilities.register(context, registrationId, milanapp.getApiUrl(), milanapp.getMilanUserName(),
				milanapp.getMilanPassword(), milanapp.getCampaignId())) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(CommonUtilities.TAG, "Device unregistered");
		MilanApp milanapp = (MilanApp) getApplication();
		// The unregister result is ignored: the flag is cleared whether or not the server call
		// succeeds.
		ServerUtilities.unregister(context, registrationId, milanapp.getApiUrl(), milanapp.getMilanUserName(),
				milanapp.getMilanPassword(), milanapp.getCampaignId());
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// All three extras may be absent, in which case getStringExtra returns null.
		String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
		String offerId = intent.getStringExtra(OfferDetailsShowActivity.OFFER_ID);
		String offerLocationId = intent.getStringExtra(OfferDetailsShowActivity.OFFER_LOCATION_ID);
		Log.i(CommonUtilities.TAG, "Received message: " + message + " offer " + offerId);
		CommonUtilities.displayMessage(context, message);

		// A message naming no offer just opens the app.
		Intent notificationIntent;
		// With an offer id the tap opens OfferDetailsShowActivity; the location id is forwarded
		// only when the message carries one.
		if (offerId != null) {
			notificationIntent = new Intent(context, OfferDetailsShowActivity.class);
			notificationIntent.putExtra(OfferDetailsShowActivity.OFFER_ID, offerId);
			if (offerLocationId != null)
				notificationIntent.putExtra(OfferDetailsShowActivity.OFFER_LOCATION_ID, offerLocationId);
		} else {
			notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		// The activity is started from a notification rather than from a running activity, so it
		// needs a new task.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// A new id for each message, so one notification's extras do not replace another's.
		int notificationId = (int) System.currentTimeMillis();
		// The request code is the same per-message id, so each PendingIntent is distinct and keeps
		// its own extras. FLAG_UPDATE_CURRENT refreshes the extras if an identical one already
		// exists.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist only from API 26, and builders from then on need a channel id. Older
		// builders take none.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Offers", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The app's own icon and label serve as the small icon and title. Auto-cancel removes the
		// notification once it is tapped.
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		notificationManager.notify(notificationId, builder.build());
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(CommonUtilities.TAG, "Received error: " + errorId);
	}
}
