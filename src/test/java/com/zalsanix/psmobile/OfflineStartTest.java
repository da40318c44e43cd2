/*
 * Starts the app with the offline system property set, so the launch finds no network, and checks
 * the retry dialog. Retry keeps the dialog while offline. After the driver's "network on" command,
 * the next Retry reaches the promo code screen. Exit closes the app.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A start without network shows the retry dialog. */
public class OfflineStartTest extends RunningApp {

	/** As the start command's --offline option. */
	@Override
	protected void beforeLaunch() {
		// Set here, before RunningApp creates the driver, so the launch itself already sees it.
		System.setProperty("psmobile.offline", "true");
	}

	@After
	public void online() {
		// System properties are JVM-wide, so clearing this one keeps later test classes online.
		System.clearProperty("psmobile.offline");
	}

	@Test
	public void offlineStartAsksToRetryAndGoesOnOnceOnline() throws Exception {
		String start = screen();
		assertTrue(start, start.contains("-- dialog --") && start.contains("[Retry]"));
		String still = does("tap Retry");
		// While still offline, Retry brings the dialog back rather than the promo code field.
		assertTrue(still, still.contains("-- dialog --") && !still.contains("<txt_promo_code>"));
		does("network on");
		String promo = does("tap Retry");
		assertTrue(promo, promo.contains("<txt_promo_code>") && !promo.contains("-- dialog --"));
		assertTrue(does("tap Skip").contains("[FOOD & DRINK]"));
	}

	@Test
	public void exitFromTheOfflineDialogClosesTheApp() throws Exception {
		String closed = does("tap Exit");
		assertTrue(closed, closed.contains("(no screen: the app has closed)"));
	}
}
