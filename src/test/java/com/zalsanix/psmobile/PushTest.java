package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.CommonUtilities;
import com.google.android.gcm.GCMBroadcastReceiverExtended;
import com.google.android.gcm.GCMIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.ui.activity.offer.OfferDetailsShowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/** Issue 13: push registration and an offer opened from a push notification. */
public class PushTest extends RunningApp {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the GCM service start the app asked for (the stand-in receiver's startService). */
	private void runStartedGcmService() {
		Intent start = shadowOf(app).getNextStartedService();
		assertNotNull("no GCM service start", start);
		assertEquals(GCMIntentService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, start).create().startCommand(0, 1);
	}

	/** IntentService works on its own thread: waits for it. */
	private static <T> T await(Callable<T> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		T value;
		while ((value = done.call()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return value;
	}

	@Test
	public void deviceRegistersItsTokenWithTheServer() throws Exception {
		does("tap Skip");
		runStartedGcmService();
		String token = await(() -> server().notificationToken(DeviceUtil.getUUID(app)));
		assertEquals(GCMRegistrar.getRegistrationId(app), token);
		assertTrue(token.length() > 0);
		assertTrue(await(() -> GCMRegistrar.isRegisteredOnServer(app) ? true : null));
	}

	@Test
	public void pushForAnOfferOpensItsDetailsFromTheServer() throws Exception {
		does("tap Skip");
		shadowOf(app).clearStartedServices();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra(CommonUtilities.EXTRA_MESSAGE, "Vinyl deal");
		push.putExtra(OfferDetailsShowActivity.OFFER_ID, "108");
		new GCMBroadcastReceiverExtended().onReceive(app, push);
		runStartedGcmService();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = await(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications());
		Notification notification = shown.get(0);
		assertEquals("Vinyl deal", shadowOf(notification).getContentText());

		notification.contentIntent.send();
		String offer = screen();
		assertTrue(offer, offer.contains("== OfferDetailsShowActivity"));
		assertTrue(offer, offer.contains("$5 Off Vinyl") && offer.contains("VINYL5"));
	}
}
