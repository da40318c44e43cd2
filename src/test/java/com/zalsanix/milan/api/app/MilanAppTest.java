/*
 * Checks MilanApp against a running host app: settings read by resource name, tearing down and
 * rebuilding the shared managers when the last screen closes, releasing destroyed screens, and a
 * pull-down loader in a host whose package differs from its R classes. The tests rely on the
 * RunningApp harness's driver, does, screen and server helpers.
 */
package com.zalsanix.milan.api.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.widget.LinearLayout;

import com.zalsanix.milan.api.animations.RetractPullDownView;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.psmobile.R;
import com.zalsanix.psmobile.RunningApp;
import com.zalsanix.psmobile.ui.extened.PSCategorySelectListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MilanAppTest extends RunningApp {

	@Test
	public void theAppReadsItsSettingsByNameFromTheHostsStrings() throws Exception {
		MilanApp app = MilanApp.getInstance();
		// Each value is read from the host's string resources under a fixed name, so a host
		// changes its server, campaign or flags without changing library code.
		assertEquals("http://127.0.0.1:8089", app.getApiUrl());
		assertTrue(app.useJSON());
		assertEquals("1", app.getCampaignId());
		assertEquals("psmobile", app.getMilanUserName());
		assertTrue(app.getLoadingForGuide() && app.getLoadingOffersNear() && app.getUsesOfferCategories());
		assertFalse(app.getUsesSuperMarketListItems());
		assertEquals(Locale.ENGLISH, app.getAppLocale());
		assertEquals(PSCategorySelectListActivity.class, app.getHomeActivityClass());

		// A name the host lacks gives 0 (MilanApp's getString then throws and keeps the default).
		assertEquals(R.string.use_json, ResourceUtils.getResourceByName(R.string.class, "use_json"));
		// Both an unknown name and a null class give 0 rather than throwing, which is the value
		// MilanApp's getString treats as missing.
		assertEquals(0, ResourceUtils.getResourceByName(R.string.class, "no_such_setting"));
		assertEquals(0, ResourceUtils.getResourceByName(null, "use_json"));
	}

	@Test
	public void theLastScreenClosingTearsTheManagersDownAndANewScreenBuildsThemAgain() throws Exception {
		MilanApp app = MilanApp.getInstance();
		// The harness step runs before the managers are fetched, so the assertions below see them
		// initialised.
		does("tap Skip");
		// The shadowed location service lets the test see which listeners are registered for GPS
		// updates.
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		CategoryListManager categories = CategoryListManager.getInstance();
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
		LocationLoader location = LocationLoader.getInstance(app);
		OfferLocationCacheManager cache = OfferLocationCacheManager.getInstance();
		assertTrue(app.getIsInitialized());
		assertTrue(categories.getHasList());
		assertTrue(gps.getLocationUpdateListeners().contains(location));

		// Closing the driver closes the last open screen, which is what triggers the teardown
		// checked below.
		driver.close();
		assertFalse(app.getIsInitialized());
		assertFalse("the GPS updates stop", gps.getLocationUpdateListeners().contains(location));
		// assertNotSame shows that getInstance builds a fresh manager after teardown instead of
		// returning the stale one.
		assertNotSame(categories, CategoryListManager.getInstance());
		assertFalse(CategoryListManager.getInstance().getHasList());
		assertNotSame(runner, MilanTaskRunnerManager.getInstance(app));
		assertNotSame(cache, OfferLocationCacheManager.getInstance());

		// Opening a screen again initialises the app again.
		driver.start(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
		assertTrue(app.getIsInitialized());
		assertTrue(gps.getLocationUpdateListeners().contains(LocationLoader.getInstance(app)));
	}

	@Test
	public void aScreenRegisteredAsActiveIsFreedOnceDestroyed() throws Exception {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		MilanApp.getInstance().addActiveActivity(screen.get());
		// Only a weak reference to the destroyed activity is kept, so the registration in MilanApp
		// is the only thing that could still hold it.
		WeakReference<Activity> closed = new WeakReference<Activity>(screen.destroy().get());
		screen = null;
		// System.gc is only a hint, so the loop retries up to 20 times with 10 ms pauses, about
		// 200 ms, before asserting.
		for (int i = 0; i < 20 && closed.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(closed.get());
	}

	@Test
	public void aPullDownLoaderEndsQuietlyInAHostWhoseRClassesLieUnderAnotherPackage() throws Exception {
		// e.g. an application id that differs from the package its R classes are generated in
		Application host = new Application() {
			@Override
			public String getPackageName() {
				return "com.zalsanix.psmobile.free";
			}
		};
		new RetractPullDownView(host).execute(new LinearLayout(MilanApp.getInstance()));
		// The test passes as long as this step completes without an exception; there is no
		// assertion.
		screen();
	}
}
