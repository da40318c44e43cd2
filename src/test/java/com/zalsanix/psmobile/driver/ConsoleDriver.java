/*
 * Drives the app from the console under Robolectric. main records the command-line options as
 * system properties and runs DriverMain through JUnit. DriverMain calls drive, which calls start
 * once and then step for each input line. The driver keeps its own activity stack and list of live
 * services, because nothing else launches activities or runs services here. After every command,
 * settle idles the main looper and calls updateStack and runServices until the app is quiet, and
 * printScreen then prints the top activity, its dialogs, notifications, the latest toast and the
 * options menu.
 */
package com.zalsanix.psmobile.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.zalsanix.milan.ui.activity.splash.StartupScreenActivity;
import com.zalsanix.stubserver.ApiServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

/**
 * Console driver of the app. Started by main (see README): starts the API stand-in on
 * 127.0.0.1:8089, runs the app under Robolectric (DriverMain), gives the device a GPS fix
 * (--lat/--lng; --offline starts it with no network), launches the launcher activity and prints
 * the visible screen after each step. Commands, one a line on standard input: tap TEXT|ID, type ID
 * TEXT, menu ID|TITLE, back, scroll, push OFFER_ID MESSAGE, reply ok [URI]|cancel, network on|off,
 * screen, quit. As the device it runs the services the app starts, shows its notifications, the
 * pins of its maps and the page of its web views, and prints what it asks of other apps.
 */
public class ConsoleDriver {
	static final int		API_PORT		= 8089;
	static final double		DEFAULT_LAT		= 37.7793;
	static final double		DEFAULT_LNG		= -122.4193;
	/** Longest wait for the app to settle after a step. */
	static final long		SETTLE_MAX_MS	= 30000;

	public static void main(String[] args) throws Exception {
		// The loop stops one short of the end so that ++i always has a value to read. A --lat or
		// --lng given as the last argument has no value and is ignored.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--lat")) {
				System.setProperty("psmobile.lat", args[++i]);
			} else if (args[i].equals("--lng")) {
				System.setProperty("psmobile.lng", args[++i]);
			}
		}
		// --offline takes no value, so it is matched anywhere in the arguments rather than inside
		// the pair loop.
		if (Arrays.asList(args).contains("--offline")) {
			System.setProperty("psmobile.offline", "true");
		}
		System.setProperty("psmobile.driver", "true");
		startApiServer();
		// The options only reach the driver as system properties, so they must be set before this
		// run starts.
		Result result = new JUnitCore().run(DriverMain.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when the JUnit run had no failures. Each failure's trace has
		// already gone to standard error.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The API stand-in this driver started, null when something else serves its port. */
	public static ApiServer server;

	/** Starts the API stand-in unless something already serves its port. */
	static void startApiServer() throws Exception {
		// A connection accepted within 300 ms means the port is already served, and server stays
		// null. start calls this again after main has, and this probe keeps the second call from
		// starting a second server.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", API_PORT), 300);
			return;
		} catch (Exception notRunning) {
		}
		// Reached only when the connect attempt threw, which means nothing listens on the port.
		server = ApiServer.start(API_PORT);
	}

	/** One activity of the driver's task stack. */
	private static class Entry {
		ActivityController<? extends Activity>	controller;
		Activity								activity;
		/**
		 * The code passed when the activity was launched, and -1 for the launcher activity. It is
		 * non-negative only when the caller expects a result, and only then does updateStack
		 * deliver one when the activity finishes.
		 */
		int										requestCode;
	}

	/**
	 * Ordered from bottom to top, so the last element is the visible screen. An empty stack means
	 * the app has closed.
	 */
	private final List<Entry>	stack		= new ArrayList<Entry>();
	/** The services the app started that have not stopped yet. */
	private final List<ServiceController<? extends Service>>	services	= new ArrayList<ServiceController<? extends Service>>();
	/**
	 * Counts every service start across all services and supplies the start id, so the first start
	 * gets 1.
	 */
	private int					serviceStarts;
	/** The screen that waits for another app's result, and its request code. */
	private Entry				waiting;
	private int					waitingRequestCode;
	private Application			app;
	private PrintStream			out;
	/**
	 * The toast count seen at the last print, so each new toast is printed only once.
	 */
	private int					toastCount;

	/** Runs on the Robolectric main thread until quit or end of input. */
	public void drive(InputStream in, PrintStream out) throws Exception {
		// start sets out and app, which every other method uses, so it must run before the first
		// step.
		start(out);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.equalsIgnoreCase("quit")) {
				break;
			}
			// Blank lines are skipped without settling. Every other line is echoed with "> "
			// before its output.
			if (line.length() > 0) {
				out.println("> " + line);
				step(line);
			}
		}
		// The open activities are left to Robolectric's teardown (which ends the app).
		out.println("bye");
	}

	/** Starts the API stand-in, gives the device its GPS fix and launches the launcher activity. */
	public void start(PrintStream out) throws Exception {
		this.out = out;
		// This starts the server only when main has not already done so, for example when drive is
		// called from elsewhere.
		startApiServer();
		app = RuntimeEnvironment.getApplication();
		// The permissions are granted before launch so that the app's first location request
		// succeeds.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

		// The device's GPS fix.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// A malformed --lat or --lng value makes parseDouble throw here, before any screen is
		// launched.
		fix.setLatitude(Double.parseDouble(System.getProperty("psmobile.lat", String.valueOf(DEFAULT_LAT))));
		fix.setLongitude(Double.parseDouble(System.getProperty("psmobile.lng", String.valueOf(DEFAULT_LNG))));
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known location is set before launch so that an activity reading it during setup
		// gets the fix.
		locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Going offline before launch means the first screen already sees no active network.
		if (Boolean.getBoolean("psmobile.offline")) {
			network(false);
		}

		launch(new Intent(app, StartupScreenActivity.class), -1);
		// simulateLocation runs after launch so that listeners the launcher registered during
		// setup receive the fix as well.
		locationManager.simulateLocation(fix);
		settle();
		printScreen();
	}

	/** Runs one command, waits for the app to settle and prints the screen. */
	public void step(String line) throws Exception {
		// The line is split only once, so the argument keeps its inner spaces. For example, "type
		// note hello there" gives command "type" and arg "note hello there", and type then splits
		// that into id "note" and text "hello there".
		String[] parts = line.trim().split("\\s+", 2);
		String command = parts[0].toLowerCase(Locale.US);
		String arg = parts.length > 1 ? parts[1].trim() : "";
		try {
			if (command.equals("tap")) {
				tap(arg);
			} else if (command.equals("type")) {
				String[] idText = arg.split("\\s+", 2);
				type(idText[0], idText.length > 1 ? idText[1] : "");
			} else if (command.equals("menu")) {
				menu(arg);
			} else if (command.equals("back")) {
				back();
			} else if (command.equals("scroll")) {
				scroll();
			} else if (command.equals("push")) {
				String[] idMessage = arg.split("\\s+", 2);
				push(idMessage[0], idMessage.length > 1 ? idMessage[1] : "");
			} else if (command.equals("reply") && arg.matches("(ok|cancel)\\b.*")) {
				String[] answerUri = arg.split("\\s+", 2);
				reply(answerUri[0].equals("ok"), answerUri.length > 1 ? answerUri[1] : "");
			} else if (command.equals("network") && (arg.equals("on") || arg.equals("off"))) {
				network(arg.equals("on"));
			} else if (!command.equals("screen")) {
				out.println("? commands: tap <text|id>, type <id> <text>, menu <id|title>, back, scroll, push <offer id> <message>,"
						+ " reply ok [uri] | reply cancel, network on|off, screen, quit");
				return;
			}
		} catch (Exception e) {
			out.println("! " + e);
			e.printStackTrace(out);
		}
		settle();
		printScreen();
	}

	/** The activity on top of the driver's stack, null once the app has closed. */
	public Activity current() {
		return top() == null ? null : top().activity;
	}

	/** Closes every open activity, as a user leaving the app does. */
	public void close() throws Exception {
		// Entries are removed from the stack before they are destroyed, so updateStack never sees
		// them finishing and delivers no results.
		while (!stack.isEmpty()) {
			Entry e = stack.remove(stack.size() - 1);
			e.activity.finish();
			destroy(e);
		}
		settle();
	}

	// ---------------------------------------------------------------- activity stack

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private void launch(Intent intent, int requestCode) throws Exception {
		// Only activities named by class are launched. An intent without a component fails here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		List<Entry> cleared = new ArrayList<Entry>();
		// With CLEAR_TOP, the first entry of the same class and every entry above it are
		// collected. For example, launching A onto [A, B, C] collects A, B and C. After the new A
		// is set up, all three are finished and destroyed, leaving only the new A.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).activity.getClass() == cls) {
					cleared.addAll(stack.subList(i, stack.size()));
					break;
				}
			}
		}
		// The old top is paused before the new activity starts, following the platform's lifecycle
		// order.
		Entry previous = top();
		if (previous != null) {
			previous.controller.pause();
		}
		Entry e = new Entry();
		e.controller = Robolectric.buildActivity(cls, intent);
		e.activity = e.controller.get();
		e.requestCode = requestCode;
		stack.add(e);
		// The entry is pushed before setup, so anything that reads top() during setup already
		// finds the new activity.
		e.controller.setup();
		// A cleared previous top is not stopped here, because destroy below stops it.
		if (previous != null && !cleared.contains(previous)) {
			previous.controller.stop();
		}
		for (Entry c : cleared) {
			stack.remove(c);
			c.activity.finish();
			destroy(c);
		}
	}

	private void destroy(Entry e) {
		try {
			if (e == null || e.activity.isDestroyed()) {
				return;
			}
			// The whole pause, stop and destroy chain runs from whatever state the activity is in.
			// If the chain throws partway, destroy alone is tried once more, and a failure there
			// is ignored.
			e.controller.pause().stop().destroy();
		} catch (Exception ex) {
			try {
				e.controller.destroy();
			} catch (Exception ignored) {
			}
		}
	}

	/** Starts the activities the app asked for and closes the finished ones. */
	private boolean updateStack() throws Exception {
		boolean changed = false;
		Entry top = top();
		if (top != null) {
			ShadowActivity.IntentForResult started;
			// top() is read again on each pass, so after a launch the next intents are taken from
			// the newly launched activity. This chains starts made during setup.
			while ((started = shadowOf(top().activity).getNextStartedActivityForResult()) != null) {
				// An intent with no component, or one for another package, is only printed,
				// because no other app runs here.
				if (started.intent.getComponent() == null || !started.intent.getComponent().getPackageName().equals(app.getPackageName())) {
					printIntent(started.intent);
					// Only a non-negative request code makes the calling screen wait for a reply.
					// A later request replaces an earlier one.
					if (started.requestCode >= 0) {
						waiting = top();
						waitingRequestCode = started.requestCode;
						out.println("  (waits for a reply: reply ok [uri] | reply cancel)");
					}
					continue;
				}
				launch(started.intent, started.requestCode);
				changed = true;
			}
		}
		// The stack is walked from the top down, so several activities that finish together close
		// in order. Each new top is found again as the last element.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (!e.activity.isFinishing()) {
				continue;
			}
			// Only the top's closing brings the caller back. A finishing entry lower in the stack
			// is just destroyed.
			boolean wasTop = (i == stack.size() - 1);
			stack.remove(i);
			changed = true;
			if (wasTop) {
				e.controller.pause();
				Entry caller = top();
				if (caller != null) {
					// The result code and data are taken from the finished activity's shadow and
					// delivered before restart and resume, matching the order on a device.
					if (e.requestCode >= 0) {
						ShadowActivity shadow = shadowOf(e.activity);
						shadowOf(caller.activity).callOnActivityResult(e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
					}
					caller.controller.restart();
					caller.controller.resume();
				}
			}
			destroy(e);
		}
		return changed;
	}

	/**
	 * Idles the main looper and waits for the background tasks until the app is quiet for a
	 * while (or SETTLE_MAX_MS passed).
	 */
	private void settle() throws Exception {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + SETTLE_MAX_MS;
		int quiet = 0;
		long lastChange = System.currentTimeMillis();
		// A task that runs on (such as an offer's countdown) keeps the pool busy: three seconds
		// with nothing else happening count as settled.
		while (quiet < 6 && System.currentTimeMillis() < end && System.currentTimeMillis() - lastChange < 3000) {
			// Each round advances the main looper by 50 ms of virtual time, so posted and delayed
			// messages run.
			mainLooper.idleFor(Duration.ofMillis(50));
			// The non-short-circuit | makes runServices run even when the stack changed in the
			// same round.
			boolean changed = updateStack() | runServices();
			// A live service, an active or queued AsyncTask, or pending looper work keeps the app
			// busy.
			boolean busy = !services.isEmpty() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !mainLooper.isIdle();
			// Six rounds in a row that are neither changed nor busy end the wait, which takes at
			// least 300 ms of real sleep. A running task holds quiet at 0, so the wait then ends
			// through the 3-second rule or the SETTLE_MAX_MS cap.
			quiet = (changed || busy) ? 0 : quiet + 1;
			if (changed || !mainLooper.isIdle()) {
				lastChange = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
		// Runs whatever messages are due before the screen is printed.
		mainLooper.idle();
	}

	/**
	 * Runs each service the app started, as the device does, and ends those that stopped
	 * themselves. True when a service started or ended.
	 */
	private boolean runServices() throws Exception {
		boolean changed = false;
		Intent start;
		// Every service start the app queued is drained. Each one gets a new controller, so the
		// same service started twice runs as two instances.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> service = Robolectric.buildService(cls, start);
			service.create().startCommand(0, ++serviceStarts);
			services.add(service);
			changed = true;
		}
		// The list is walked backwards so that removing an element does not skip the next one.
		for (int i = services.size() - 1; i >= 0; i--) {
			if (shadowOf(services.get(i).get()).isStoppedBySelf()) {
				services.remove(i).destroy();
				changed = true;
			}
		}
		return changed;
	}

	// ---------------------------------------------------------------- commands

	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Showing dialogs come first, newest first, and the activity's window comes last. find,
		// type and scroll therefore prefer a dialog over the screen behind it.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				roots.add(dialogs.get(i).getWindow().getDecorView());
			}
		}
		if (top() != null) {
			roots.add(top().activity.getWindow().getDecorView());
		}
		return roots;
	}

	private void tap(String target) throws Exception {
		// The exact pass (id name, or the whole label ignoring case) is tried before the substring
		// pass. "Buy" therefore picks a view labelled "Buy" before one labelled "Buy now".
		View view = find(target, true);
		if (view == null) {
			view = find(target, false);
		}
		// A target that no visible view matches is tried as a map pin and then as a notification.
		if (view == null) {
			if (!tapPin(target) && !tapNotification(target)) {
				out.println("! nothing visible matches \"" + target + "\"");
			}
			return;
		}
		// A row of a list (not a clickable part inside it) is an item click.
		View child = view;
		// Climbing from the match towards the list, child is always the ancestor just below p.
		// clickablePart records whether the match, or a clickable ancestor below the row, would
		// take the click. The row itself does not count, because its parent is the AdapterView.
		boolean clickablePart = view.isClickable();
		for (ViewParent p = view.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				// For example, in a row holding the text "Pizza" and the button "Buy", tapping
				// "Pizza" clicks the list item at the row's position, while tapping "Buy" falls
				// through to the button's own click. A match that is the row itself is always an
				// item click.
				if (!(clickablePart && view != child)) {
					int position = list.getPositionForView(child);
					list.performItemClick(child, position, list.getAdapter().getItemId(position));
					return;
				}
				break;
			}
			clickablePart |= ((View) p).isClickable() && !(p.getParent() instanceof AdapterView);
		}
		// Outside lists, the click goes to the nearest clickable ancestor, as a touch on a label
		// inside a clickable layout would.
		View clickable = view;
		while (!clickable.isClickable() && clickable.getParent() instanceof View) {
			clickable = (View) clickable.getParent();
		}
		if (clickable.isClickable()) {
			clickable.performClick();
		} else if (!tapPin(target)) {
			out.println("! \"" + target + "\" is not clickable");
		}
	}

	/** Taps the map pin of that title through its overlay, as a finger on the map does. */
	private boolean tapPin(String title) {
		// Only the top activity's first visible MapView is searched. Without one, the loop runs
		// over an empty list.
		MapView map = top() == null ? null : (MapView) first(top().activity.getWindow().getDecorView(), v -> v instanceof MapView);
		for (Overlay overlay : map == null ? new ArrayList<Overlay>() : map.getOverlays()) {
			ItemizedOverlay<?> pins = (ItemizedOverlay<?>) overlay;
			for (int i = 0; i < pins.size(); i++) {
				// The first pin whose title equals the target, ignoring case, gets the tap at its
				// own point. The overlay's onTap result becomes the answer.
				if (pins.getItem(i).getTitle().equalsIgnoreCase(title)) {
					return pins.onTap(pins.getItem(i).getPoint(), map);
				}
			}
		}
		return false;
	}

	/** Opens the notification showing that text, and clears it when it cancels itself. */
	private boolean tapNotification(String text) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : nm.getActiveNotifications()) {
			Notification n = posted.getNotification();
			// The text or the title must equal the target, ignoring case. Substrings do not match.
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).equalsIgnoreCase(text)
					|| String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).equalsIgnoreCase(text)) {
				// An auto-cancel notification is removed before its intent is sent, as the status
				// bar does.
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
					nm.cancel(posted.getTag(), posted.getId());
				}
				// If the pending intent has been cancelled, send throws, and step prints the
				// exception.
				n.contentIntent.send();
				return true;
			}
		}
		return false;
	}

	/** Scrolls the screen's list to its last row. */
	private void scroll() {
		for (View root : roots()) {
			AbsListView list = (AbsListView) first(root, v -> v instanceof AbsListView);
			if (list != null) {
				// Only the first list found is scrolled, searching dialogs before the activity.
				list.setSelection(list.getCount() - 1);
				return;
			}
		}
		out.println("! no list to scroll");
	}

	/** Delivers a GCM message naming an offer to the app's GCM receiver, as the GCM service does. */
	private void push(String offerId, String message) throws Exception {
		// The category and package limit the broadcast to this app's own receivers.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
		push.putExtra("message", message);
		push.putExtra("offer_id", offerId);
		// Each matching receiver declared in the manifest is created through its no-argument
		// constructor and called directly on this thread. Whatever it starts is picked up by the
		// following settle.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(push, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, push);
		}
	}

	/** Answers the intent another app was started with for a result, as that app does. */
	private void reply(boolean ok, String uri) {
		// The waiting screen must still be open. If it has closed, the reply is refused.
		if (waiting == null || !stack.contains(waiting)) {
			out.println("! no other app waits for a reply");
			return;
		}
		Entry caller = waiting;
		// waiting is cleared before delivery, so a second reply reports that nothing waits.
		waiting = null;
		// A result intent is built only when a URI was given. Otherwise the data is null.
		Intent data = uri.length() > 0 ? new Intent().setData(Uri.parse(uri)) : null;
		shadowOf(caller.activity).callOnActivityResult(waitingRequestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	/** Switches the device's network. */
	private void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Off clears the active network info to null. On installs a connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private void type(String idName, String text) {
		for (View root : roots()) {
			// Only an exact id name matches, and the first visible match is used, dialogs first.
			View v = first(root, view -> idName.equals(idName(view)));
			// EditText is a TextView, so fields match here. setText replaces the whole text and
			// sends no key events.
			if (v instanceof TextView) {
				((TextView) v).setText(text);
				return;
			}
		}
		out.println("! no visible text field with id " + idName);
	}

	private void menu(String name) {
		Entry top = top();
		if (top == null) {
			return;
		}
		Resources res = app.getResources();
		// getIdentifier returns 0 when no such resource exists, so each later step runs only when
		// the earlier ones failed. For example, "menu help" tries id "help", then "menu_app_help",
		// then an item titled "Help".
		int id = res.getIdentifier(name, "id", app.getPackageName());
		if (id == 0) {
			id = res.getIdentifier("menu_app_" + name, "id", app.getPackageName());
		}
		if (id == 0) {
			// The loop does not stop at a match, so when several titles match, the last one is
			// used.
			for (MenuItem item : menuItems(top.activity)) {
				if (String.valueOf(item.getTitle()).equalsIgnoreCase(name)) {
					id = item.getItemId();
				}
			}
		}
		if (id == 0) {
			out.println("! no menu item " + name);
			return;
		}
		shadowOf(top.activity).clickMenuItem(id);
	}

	private void back() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d.isShowing()) {
				// A down event followed by an up event mirrors a key press. Only the newest
				// showing dialog receives them.
				d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				return;
			}
		}
		Entry top = top();
		if (top != null) {
			top.activity.onBackPressed();
			// The task's root activity is moved to the back instead of finishing: the app closes.
			if (!top.activity.isFinishing() && shadowOf(top.activity).isTaskMovedToBack()) {
				top.activity.finish();
			}
		}
	}

	// ---------------------------------------------------------------- finding views

	private View find(String target, boolean exact) {
		// Roots are searched in roots() order, and the first root with a match wins.
		for (View root : roots()) {
			View v = findIn(root, target, exact);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private View findIn(View v, String target, boolean exact) {
		// A hidden or gone view is skipped along with its whole subtree, so only what the user
		// could see is matched.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The id name is checked before the label, and only in the exact pass.
		if (exact && target.equals(idName(v))) {
			return v;
		}
		String text = label(v);
		if (text != null && (exact ? text.equalsIgnoreCase(target) : text.toLowerCase(Locale.US).contains(target.toLowerCase(Locale.US)))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findIn(g.getChildAt(i), target, exact);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first visible view of the tree that matches. */
	private View first(View v, Predicate<View> match) {
		// Same pre-order, depth-first walk as findIn, with a caller-supplied test.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (match.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = first(g.getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String idName(View v) {
		// A resource id carries its package in the top byte. An id whose top byte is 0, such as
		// one made at runtime, has no entry name, so none is looked up.
		if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) {
			return null;
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** The text a user sees on a view: its text, else its content description. */
	private String label(View v) {
		// An empty text falls through to the content description check, which applies only to
		// images.
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				return t.toString();
			}
		}
		if (v instanceof ImageView && v.getContentDescription() != null) {
			return v.getContentDescription().toString();
		}
		return null;
	}

	// ---------------------------------------------------------------- printing

	private void printScreen() {
		Entry top = top();
		if (top == null) {
			out.println("== (no screen: the app has closed)");
			return;
		}
		// The top activity's simple class name heads each printout.
		out.println("== " + top.activity.getClass().getSimpleName());
		dump(top.activity.getWindow().getDecorView(), "  ");
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Dialogs are printed in the order they were shown, below the activity.
		for (Dialog d : dialogs) {
			if (d.isShowing()) {
				out.println("  -- dialog --");
				dump(d.getWindow().getDecorView(), "    ");
			}
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : nm.getActiveNotifications()) {
			Notification n = posted.getNotification();
			out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Only the latest toast is printed. If several appeared during one step, the earlier ones
		// are not shown.
		if (ShadowToast.shownToastCount() > toastCount) {
			toastCount = ShadowToast.shownToastCount();
			out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// The menu is rebuilt on every print from onCreateOptionsMenu and onPrepareOptionsMenu, so
		// it reflects the activity's current state. Visible items are joined with " | ".
		StringBuilder menu = new StringBuilder();
		for (MenuItem item : menuItems(top.activity)) {
			if (item.isVisible()) {
				menu.append(menu.length() == 0 ? "" : " | ").append(item.getTitle()).append(" (").append(app.getResources().getResourceEntryName(item.getItemId())).append(')');
			}
		}
		if (menu.length() > 0) {
			out.println("  menu: " + menu);
		}
	}

	/** What an intent for another app carries: action, data, type, target and the mail's parts. */
	private void printIntent(Intent intent) {
		StringBuilder sb = new StringBuilder("  intent for another app:");
		// Each part is appended only when the intent carries it. A bare intent prints just the
		// heading.
		sb.append(intent.getAction() != null ? " act=" + intent.getAction() : "");
		sb.append(intent.getData() != null ? " dat=" + intent.getData() : "");
		sb.append(intent.getType() != null ? " typ=" + intent.getType() : "");
		sb.append(intent.getComponent() != null ? " cmp=" + intent.getComponent().flattenToShortString() : "");
		String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
		sb.append(to != null ? "\n    to: " + String.join(", ", to) : "");
		sb.append(intent.hasExtra(Intent.EXTRA_SUBJECT) ? "\n    subject: " + intent.getStringExtra(Intent.EXTRA_SUBJECT) : "");
		// Line breaks in the text are followed by extra indentation so the body stays under its
		// heading.
		sb.append(intent.hasExtra(Intent.EXTRA_TEXT) ? "\n    text: " + String.valueOf(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)).replace("\n", "\n      ") : "");
		sb.append(intent.hasExtra(Intent.EXTRA_STREAM) ? "\n    stream: " + intent.getParcelableExtra(Intent.EXTRA_STREAM) : "");
		out.println(sb);
	}

	private List<MenuItem> menuItems(Activity activity) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		try {
			// Any exception while building the menu leaves the list empty. Items are collected
			// only when onCreateOptionsMenu returns true.
			RoboMenu menu = new RoboMenu(activity);
			if (activity.onCreateOptionsMenu(menu)) {
				activity.onPrepareOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++) {
					items.add(menu.getItem(i));
				}
			}
		} catch (Exception e) {
			// No menu on this screen.
		}
		return items;
	}

	private void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Lists are printed as a summary and are not walked like other groups, so rows the adapter
		// has not laid out never appear.
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			// Headers are subtracted from the row count. For example, 1 header and an adapter
			// count of 11 prints "(10 rows)".
			int headers = (list instanceof ListView) ? ((ListView) list).getHeaderViewsCount() : 0;
			int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
			out.println(indent + "list" + (idName(v) != null ? " " + idName(v) : "") + " (" + Math.max(0, count - headers) + " rows)");
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				StringBuilder sb = new StringBuilder();
				rowText(row, sb);
				// Child positions are shifted by the first visible position minus the headers.
				// With 1 header and first visible position 0, child 0 prints as "header" and child
				// 1 as "row 0".
				int position = list.getFirstVisiblePosition() + i - headers;
				out.println(indent + "  " + (position < 0 ? "header" : "row " + position) + ": " + sb);
			}
			return;
		}
		// Pins are printed before the map's own description and children. Unlike a list, the walk
		// then continues into the map.
		if (v instanceof MapView) {
			for (Overlay overlay : ((MapView) v).getOverlays()) {
				ItemizedOverlay<?> pins = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < pins.size(); i++) {
					OverlayItem pin = pins.getItem(i);
					out.println(indent + "pin: " + pin.getTitle() + " / " + pin.getSnippet());
				}
			}
		}
		String line = describe(v);
		if (line != null) {
			out.println(indent + line);
		}
		// Children keep the same indent, so a screen prints as a flat list of lines in tree order.
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent);
			}
		}
	}

	/**
	 * Collects the description of every visible view in a row, pre-order, joined with " | ", so
	 * each row prints as one line.
	 */
	private void rowText(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = describe(v);
		if (line != null) {
			sb.append(sb.length() == 0 ? "" : " | ").append(line);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				rowText(g.getChildAt(i), sb);
			}
		}
	}

	/**
	 * The order of the checks matters: EditText must come before TextView and CompoundButton
	 * before Button, because each is a subclass of the type tested after it.
	 */
	private String describe(View v) {
		String id = idName(v);
		if (v instanceof WebView) {
			return "page: " + shadowOf((WebView) v).getLastLoadedUrl();
		}
		if (v instanceof EditText) {
			EditText et = (EditText) v;
			// A field shows its text in quotes, or its hint in parentheses when empty. The id
			// appears as "null" when the view has no resource name.
			String text = et.getText().length() > 0 ? "\"" + et.getText() + "\"" : "(" + (et.getHint() == null ? "" : et.getHint()) + ")";
			return "<" + id + "> " + text;
		}
		if (v instanceof CompoundButton) {
			return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) v).getText();
		}
		if (v instanceof Button) {
			CharSequence t = ((Button) v).getText();
			// A button with no text falls back to its id name, and " (disabled)" is appended when
			// it is not enabled.
			return "[" + (t.length() > 0 ? t : id) + "]" + (v.isEnabled() ? "" : " (disabled)");
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			return t.length() > 0 ? t.toString().replace('\n', ' ') : null;
		}
		// An image is listed only when it is clickable or described. An image with neither a
		// description nor an id name prints nothing.
		if (v instanceof ImageView && (v.isClickable() || v.getContentDescription() != null)) {
			String name = v.getContentDescription() != null ? v.getContentDescription().toString() : id;
			return name == null ? null : "[" + name + "]";
		}
		return null;
	}
}
