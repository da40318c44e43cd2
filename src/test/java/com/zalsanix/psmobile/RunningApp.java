/*
 * Base of the tests. It starts the app through a new ConsoleDriver before each test and closes it
 * afterwards, capturing everything the driver prints in one buffer. Subclasses run commands with
 * does, which clears the buffer, steps the driver and returns only that command's output.
 * beforeLaunch is the hook for device state that must exist before the launcher activity starts.
 * After the close, the managers' static instances are cleared by reflection, so nothing carries
 * over into the next test in the same JVM.
 */
package com.zalsanix.psmobile;

import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.GCMPromoOffersManager;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.psmobile.driver.ConsoleDriver;
import com.zalsanix.psmobile.driver.DriverMain;
import com.zalsanix.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/**
 * Base of the job tests: the app started as the README's start command starts it (API stand-in on
 * 127.0.0.1:8089, GPS fix, launcher activity), driven with the console driver's commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w400dp-h1400dp", shadows = { DriverMain.HostGeocoder.class })
public abstract class RunningApp {

	// Protected so that a test can replace it with a new driver; closeApp then closes whichever
	// driver is current.
	protected ConsoleDriver driver;
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();

	@Before
	public void startApp() throws Exception {
		// Runs first, so that subclass state is in place before the driver launches the app.
		beforeLaunch();
		driver = new ConsoleDriver();
		driver.start(new PrintStream(screen, true));
	}

	/** Runs before the launcher activity starts: the device's state at launch. */
	protected void beforeLaunch() throws Exception {
	}

	@After
	public void closeApp() throws Exception {
		driver.close();
		// A device has one app per process; here the next test makes a new app in the same JVM,
		// so the singletons that MilanApp.deconstructInstances leaves in place are dropped.
		for (Class<?> c : new Class<?>[] { FavoriteOffersListManager.class, SavedLocationsListManager.class,
				GCMPromoOffersManager.class, PresetLocationsListManager.class }) {
			// Each listed class must declare a static field named instance; getDeclaredField
			// throws otherwise, which fails the teardown.
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			// A null receiver sets the static field, so the next getInstance call must build a new
			// manager.
			instance.set(null, null);
		}
	}

	/** Runs one driver command and returns the screen it leaves. */
	protected String does(String command) throws Exception {
		// Clears the buffer first, so the result holds only this command's output and not earlier
		// screens.
		screen.reset();
		driver.step(command);
		return screen.toString();
	}

	/** The screen as it is now. */
	protected String screen() throws Exception {
		return does("screen");
	}

	protected ApiServer server() {
		// The server is a static field of ConsoleDriver, so every driver in the JVM shares it.
		return ConsoleDriver.server;
	}
}
