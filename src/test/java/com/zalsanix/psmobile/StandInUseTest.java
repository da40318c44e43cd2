/*
 * Checks two things the app does alongside its screens: screen views recorded through EasyTracker,
 * and pictures fetched from the server into store list rows.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;

import java.util.List;

/** The stand-ins as the app uses them (screen-view analytics, pictures in lists). */
public class StandInUseTest extends RunningApp {

	@Test
	public void openedScreenIsTrackedByName() throws Exception {
		does("tap Skip");
		does("menu locations_near");
		List<String> views = EasyTracker.getTracker().getTrackedViews();
		// The same list reference is checked again after the next tap, and its newest entry must
		// then be the opened store's name.
		assertEquals("Merchants Near", views.get(views.size() - 1));
		does("tap Market Street Diner");
		assertEquals("Market Street Diner", views.get(views.size() - 1));
	}

	@Test
	public void storeListRowShowsTheStoresPictureFromTheServer() throws Exception {
		does("tap Skip");
		int before = server().requestCount("/images/store.png");
		does("menu locations_near");
		// Opening the list must fetch the store picture from the server at least once more.
		assertTrue(server().requestCount("/images/store.png") > before);
		ListView list = (ListView) driver.current().findViewById(android.R.id.list);
		// getChildAt counts header views as well, so the first store row sits at the header count.
		View row = list.getChildAt(list.getHeaderViewsCount());
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// The server's 64x64 picture, not the 48x48 placeholder the adapter shows meanwhile.
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}
}
