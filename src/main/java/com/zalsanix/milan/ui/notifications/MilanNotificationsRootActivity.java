/*
 * Two jobs share the activity lifecycle. onCreate starts GCM registration at most once per
 * application object, guarded by the static registrationStartedBy. registerForPush either asks GCM
 * for a new id or sends an existing id to the server. onStart and onStop register and unregister
 * the toast receiver in pairs.
 */
package com.zalsanix.milan.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.CommonUtilities;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.ServerUtilities;
import com.zalsanix.milan.ui.objects.MilanBaseActivity;

/**
 * Base of every Milan screen for push: the first screen of the process registers the device for
 * GCM when a sender id is set, and a visible screen toasts the messages CommonUtilities.displayMessage
 * broadcasts.
 */
public class MilanNotificationsRootActivity extends MilanBaseActivity {

	/** The application (one a process) whose first screen started the registration. */
	private static Object registrationStartedBy;

	private final BroadcastReceiver handleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
			Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String senderId = milanapp.getGcmSenderID();
		// Compared by identity: the first screen created in a process with a non-empty sender id
		// starts registration, and later screens skip it.
		if (registrationStartedBy != getApplication() && senderId != null && senderId.length() > 0) {
			registrationStartedBy = getApplication();
			registerForPush(senderId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only started screens listen, so a message is toasted once, not once per screen on the stack.
		IntentFilter filter = new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a flag is given. RECEIVER_NOT_EXPORTED lets only this app's broadcasts
			// reach the receiver.
			registerReceiver(handleMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(handleMessageReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onStart, because unregistering a receiver that is not registered throws.
		unregisterReceiver(handleMessageReceiver);
	}

	private void registerForPush(String senderId) {
		try {
			// These throw when the device or the manifest can't use GCM. Push is then skipped for
			// the rest of the process, since registrationStartedBy is already set.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		} catch (Exception e) {
			Log.e(CommonUtilities.TAG, "Push notifications unavailable: " + e.getMessage());
			return;
		}

		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means the device has no GCM registration yet.
		if (regId.length() == 0) {
			// GCMIntentService.onRegistered registers the new id with the server.
			GCMRegistrar.register(this, senderId);
		} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			// The settings are read on the UI thread and captured for the background task.
			final Context context = getApplicationContext();
			final String host = milanapp.getApiUrl();
			final String userName = milanapp.getMilanUserName();
			final String password = milanapp.getMilanPassword();
			final String campaign = milanapp.getCampaignId();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (ServerUtilities.register(context, regId, host, userName, password, campaign)) {
						// The flag is set only when the server accepts the id, so a failed attempt
						// is tried again the next time the process starts.
						GCMRegistrar.setRegisteredOnServer(context, true);
					}
					return null;
				}
			}.execute();
		}
	}
}
