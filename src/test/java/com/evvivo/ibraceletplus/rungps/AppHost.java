package com.evvivo.ibraceletplus.rungps;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowEnvironment;

import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import band.FakeBand;
import media.MediaProvider;
import server.AppServer;

/**
 * Android's part of running the app under Robolectric, for the start and the tests: Robolectric records the
 * activities and services the app starts; this launches them, keeps the activity stack (finish, results),
 * runs the services, and lets time pass on the main looper while the network threads work.
 */
public class AppHost {

	public static FakeBand band;
	/**
	 * Kept in step with launched: index k of both is the same screen, so finish(k) can hand the
	 * starting intent back to the screen below.
	 */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private static final List<Intent> launched = new ArrayList<Intent>();
	/**
	 * Keyed by class name with one controller per class, as the system keeps one instance; a
	 * second start only calls onStartCommand again.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** Intents the app started for other apps (share, settings, camera...). */
	public static final List<Intent> outside = new ArrayList<Intent>();

	/** Starts the server, band and media provider stand-ins and a fresh app database; call at the start of each test. */
	public static void start() {
		// the last test's requests end before its database goes
		settle();
		stack.clear();
		launched.clear();
		// the services of the test before end: KeepAliveService's watchdog thread would reach into this one
		for (ServiceController<? extends Service> c : services.values()) {
			try {
				c.destroy();
			} catch (RuntimeException e) {
				// it belonged to the last test's app
			}
		}
		services.clear();
		outside.clear();
		AppServer.start();
		AppServer.reset();
		// the app's flags kept in statics, as a new process starts them (the last test's screens never ended)
		CameraActivity.CameraActivityIsShow = false;
		SysUtils.isNeedUpdateFw = true;
		// a phone's shared storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IBraceletplusSQLiteHelper.db = null;
		new IBraceletplusSQLiteHelper(app(), "rungps.db", null, 14);
		band = FakeBand.install(app());
		// the phone's media provider, which the camera's start path asks for a content Uri
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** The app on a new phone: every screen and service ends, the app's database and preferences are wiped; the server and the band keep theirs. */
	public static void reinstall() {
		closeAll();
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		services.clear();
		// The open handle is closed and dropped before the file is deleted, so the next helper
		// opens a new file.
		IBraceletplusSQLiteHelper.db.close();
		IBraceletplusSQLiteHelper.db = null;
		app().deleteDatabase("rungps.db");
		new IBraceletplusSQLiteHelper(app(), "rungps.db", null, 14);
		for (String f : new java.io.File(app().getDataDir(), "shared_prefs").list()) {
			// The preferences are cleared rather than their files deleted, because the app's
			// context caches SharedPreferences by name and would keep the old values; commit
			// writes before the next step.
			app().getSharedPreferences(f.replace(".xml", ""), 0).edit().clear().commit();
		}
	}

	/** Every screen of the app finishes, as when the user leaves it. */
	public static void closeAll() {
		// Only pump takes finishing screens off the stack, so each finish needs a pump or the loop
		// never ends.
		while (!stack.isEmpty()) {
			top().finish();
			pump();
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity as the system does for the intent, then runs until the app is idle. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		// The current top is paused and stopped first; finish() restarts and resumes it when the
		// new screen ends.
		pauseTop();
		push(intent);
		pump();
		return (T) top();
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app(), cls));
	}

	/** The activity on top of the stack. */
	public static Activity top() {
		// Null on an empty stack, where back() and screenText() then throw.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The screens on the stack, bottom first, as " (over A > B)", or "" for one screen. */
	public static String stackNames() {
		StringBuilder sb = new StringBuilder();
		// The top is left out, so zero or one screen gives ""; for Main, Settings, Alarm it gives
		// " (over Main > Settings)".
		for (int k = 0; k < stack.size() - 1; k++) {
			sb.append(k == 0 ? " (over " : " > ").append(stack.get(k).get().getClass().getSimpleName());
		}
		return sb.length() == 0 ? "" : sb.append(")").toString();
	}

	/** Presses Back on the top activity. */
	public static void back() {
		top().onBackPressed();
		pump();
	}

	/** Lets ms of app time pass, in small steps of both clocks so that network threads keep up. */
	public static void run(long ms) {
		// The clock moves in whole 50 ms steps, so run(120) moves it 150 ms (t = 0, 50, 100); ms
		// <= 0 only pumps once.
		for (long t = 0; t < ms; t += 50) {
			pump();
			try {
				// The real pause gives background threads CPU time before settle looks at them.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			// on a slow machine too, the requests in flight end before the app's clock goes on
			settle();
			idleFor(50);
		}
		pump();
	}

	/** Waits (up to 10 s) while a thread of the app or of the server stand-in runs, e.g. a request in flight. */
	private static void settle() {
		try {
			// The 10 s cap keeps a thread that never leaves RUNNABLE from hanging the test; after
			// it the test goes on with that thread still running.
			for (long end = System.currentTimeMillis() + 10000; busy() && System.currentTimeMillis() < end; ) {
				Thread.sleep(2);
			}
		} catch (InterruptedException e) {
			// Sleep cleared the interrupt flag; it is set again for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/** Classes of the app, its library stand-ins that start threads, and the server stand-in. */
	private static final Pattern OURS = Pattern.compile("(com\\.evvivo|com\\.cyrovan|com\\.github\\.yoojia|server)\\..*");

	/** A thread of the app or of the server stand-in is running (not sleeping or waiting). */
	private static boolean busy() {
		// A thread blocked in a socket read also reports RUNNABLE, so a request waiting for its
		// reply counts as busy.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// The test thread is always runnable and runs our frames, so it must not count.
			if (e.getKey() != Thread.currentThread() && e.getKey().getState() == Thread.State.RUNNABLE) {
				for (StackTraceElement f : e.getValue()) {
					// Any frame counts, so a library thread called from our code is seen too.
					if (OURS.matcher(f.getClassName()).matches()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The looper's idleFor, but a task that posts itself again at once (an animation step, e.g. a pull-to-refresh
	 * scroll) sees the clock go on by a frame now and then, as on a device, where the looper's own idle would run
	 * it forever at one instant.
	 */
	private static void idleFor(long ms) {
		long end = SystemClock.uptimeMillis() + ms, next;
		// A zero time means nothing is scheduled; tasks due after end wait for the next step.
		while ((next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()) != 0 && next <= end) {
			advanceTo(next);
			idle();
		}
		// The clock always reaches end, even with nothing scheduled, so each run step moves uptime
		// by exactly ms.
		advanceTo(end);
		idle();
	}

	private static void idle() {
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		// A task that reposts itself with no delay keeps isIdle false forever; every 100 tasks at
		// one instant the clock moves 16 ms, about one frame, so its animation can end.
		for (int n = 1; !l.isIdle(); n++) {
			l.runOneTask();
			if (n % 100 == 0) {
				advanceTo(SystemClock.uptimeMillis() + 16);
			}
		}
	}

	private static void advanceTo(long uptime) {
		// The clock only moves forward; a past target is ignored.
		if (uptime > SystemClock.uptimeMillis()) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
		}
	}

	/** Runs what is due on the main looper, and starts, stops and finishes what the app asked for. */
	public static void pump() {
		ShadowApplication sa = shadowOf(app());
		// At most 50 rounds, so screens or services that keep starting each other cannot loop
		// forever; the 50th round returns with work left.
		for (int round = 0; round < 50; round++) {
			idle();
			boolean acted = false;
			Intent i;
			// Stops are handled before starts, so a service stopped and started in one round ends
			// up running, on a new instance.
			while ((i = sa.getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
				// A stop for a service never started here is only consumed.
				if (c != null) {
					c.destroy();
				}
				acted = true;
			}
			while ((i = sa.getNextStartedService()) != null) {
				startService(i);
				acted = true;
			}
			while ((i = sa.getNextStartedActivity()) != null) {
				// An implicit intent (no component) or another package's screen is recorded, not
				// launched.
				if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app().getPackageName())) {
					outside.add(i);
				} else {
					pauseTop();
					push(i);
				}
				acted = true;
			}
			// Walked from the top down, so removing index k does not shift indexes still to be
			// visited.
			for (int k = stack.size() - 1; k >= 0; k--) {
				ActivityController<? extends Activity> c = stack.get(k);
				if (c.get().isFinishing() || c.get().isDestroyed()) {
					finish(k);
					acted = true;
				}
			}
			if (!acted) {
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent i) {
		String name = i.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			try {
				// Created once per class; the class must load from the test classpath, and a
				// failure surfaces as IllegalStateException.
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, c);
		}
		// as the system calls it, without the controller's own idle, which would run a task that posts itself again
		// (a pull-to-refresh header scrolling back) forever at one instant; pump's idle lets the clock go on
		c.get().onStartCommand(i, 0, 1);
	}

	/** The running service of the class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		// Null before the first start and after a stop handled by pump.
		return c == null ? null : (T) c.get();
	}

	@SuppressWarnings("unchecked")
	private static void push(Intent i) {
		try {
			// The intent must name its component; launch(Intent) with an implicit intent throws
			// here.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i);
			// Added to both lists before setup, so a screen that finishes or starts another in
			// onCreate is already on the stack for pump to handle.
			stack.add(c);
			launched.add(i);
			c.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void pauseTop() {
		// A finishing top is left alone; finish(k) pauses, stops and destroys it.
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
	}

	private static void finish(int k) {
		ActivityController<? extends Activity> c = stack.remove(k);
		Intent started = launched.remove(k);
		Activity a = c.get();
		// A screen already destroyed is not taken through its lifecycle again.
		if (!a.isDestroyed()) {
			c.pause().stop().destroy();
		}
		// After the removal, k == stack.size() only when the top ended; only then does the screen
		// below get the result and resume. A screen ending in the middle returns nothing.
		if (k == stack.size() && k > 0) {
			ActivityController<? extends Activity> below = stack.get(k - 1);
			// The result goes back even when the screen never set one, as the system does.
			shadowOf(below.get()).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			below.restart().resume();
		}
	}

	/** The texts the top screen shows, in layout order. */
	public static String screenText() {
		StringBuilder sb = new StringBuilder();
		texts(top().getWindow().getDecorView(), sb);
		return sb.toString().trim();
	}

	/** The texts of a view tree (e.g. a dialog's window), in layout order. */
	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString().trim();
	}

	private static void texts(View v, StringBuilder sb) {
		// A hidden or gone view hides its whole subtree, since each level checks its own
		// visibility.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				// Buttons and edit fields are TextViews and are included; newlines become spaces.
				// A screen with "Steps" and "15000" gives "Steps | 15000 |", because trim keeps
				// the last bar.
				sb.append(t.toString().replace('\n', ' ')).append(" | ");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	/** A component name of this app, for intents built in tests. */
	public static ComponentName component(Class<?> cls) {
		return new ComponentName(app(), cls);
	}
}
