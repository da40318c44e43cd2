/*
 * Checks push registration and offers opened from a push. After Skip, the server must hold the
 * device's registration id under its UUID. The driver's push command shows a notification, and
 * tapping it loads that offer's details from the server.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.api.utils.DeviceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Push registration and an offer opened from a push notification. */
public class PushTest extends RunningApp {

	@Test
	public void deviceRegistersItsTokenWithTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		does("tap Skip");
		String token = server().notificationToken(DeviceUtil.getUUID(app));
		// The token the server stored for this device's UUID must equal the one GCMRegistrar holds
		// locally, and it must not be empty.
		assertEquals(GCMRegistrar.getRegistrationId(app), token);
		assertTrue(token.length() > 0);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void pushForAnOfferOpensItsDetailsFromTheServer() throws Exception {
		does("tap Skip");
		// push takes an offer id and a title; the notification appears under the app's name with
		// that title.
		String home = does("push 108 Vinyl deal");
		assertTrue(home, home.contains("notification: PSMobile / Vinyl deal"));
		String offer = does("tap Vinyl deal");
		assertTrue(offer, offer.contains("== OfferDetailsShowActivity"));
		assertTrue(offer, offer.contains("$5 Off Vinyl") && offer.contains("VINYL5"));
	}
}
