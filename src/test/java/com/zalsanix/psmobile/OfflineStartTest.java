package com.zalsanix.psmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;


/** Issue 8: a start without network shows the retry dialog. */
public class OfflineStartTest extends RunningApp {

	@Override
	protected void beforeLaunch() {
		setOnline(false);
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void offlineStartAsksToRetryAndGoesOnOnceOnline() throws Exception {
		String start = screen();
		assertTrue(start, start.contains("-- dialog --") && start.contains("[Retry]"));
		String still = does("tap Retry");
		assertTrue(still, still.contains("-- dialog --") && !still.contains("<txt_promo_code>"));
		setOnline(true);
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
