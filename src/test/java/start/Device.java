package start;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.garretra.kshare.KQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the start: the activity stack (every activity the app starts is built and
 * resumed, a finishing one is destroyed and hands its result to the one below), the app's services
 * (started ones get onStartCommand; bound ones are made by Robolectric's real bound services, the
 * same instance for both), and the passing of time on the main looper and the app's background
 * threads.
 */
class Device {

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	final ShadowPausedLooper main = (ShadowPausedLooper) ShadowLooper.shadowMainLooper();
	final PrintStream out;
	/** Draws the screen, as the display does after each frame of work (scrolls and animations go on). */
	Runnable frame;
	/** Set when the session ends before its input does. */
	String endNote;

	static class Shown {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		int requestCode;
		Activity caller;
		boolean resumed;
		boolean stopped;
	}

	final List<Shown> stack = new ArrayList<Shown>();
	private final Set<ServiceConnection> connections = Collections
			.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
	private int startId;
	private static final long FRAME = 20;
	private volatile Throwable crash;

	Device(PrintStream out) {
		this.out = out;
	}

	/** The process of the activity finished last. */
	private String lastProcess;

	private static String processOf(Activity a) {
		try {
			return a.getPackageManager().getActivityInfo(a.getComponentName(), 0).processName;
		} catch (Exception e) {
			return null;
		}
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
	}

	boolean ended() {
		return endNote != null;
	}

	/**
	 * What the phone has before the app starts: shared storage, mounted, with this machine's space,
	 * and the system's sticky network state, which a receiver gets when it registers.
	 */
	void boot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		long block = ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(storage, (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / block),
				(int) Math.min(Integer.MAX_VALUE, storage.getFreeSpace() / block),
				(int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / block));
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * The launcher's icon tapped again once the app has ended: a later start, with what the app
	 * saved (preferences, databases, files) kept.
	 */
	void relaunch() {
		ShadowProcess.clearKilledProcesses();
		// the old process's pending messages died with it
		android.os.MessageQueue queue = android.os.Looper.getMainLooper().getQueue();
		synchronized (queue) {
			try {
				Method clear = queue.getClass().getDeclaredMethod("removeAllMessagesLocked");
				clear.setAccessible(true);
				clear.invoke(queue);
				// and so did its next frame: the new process's frame clock has none scheduled
				Field scheduled = android.view.Choreographer.class.getDeclaredField("mFrameScheduled");
				scheduled.setAccessible(true);
				scheduled.set(android.view.Choreographer.getInstance(), false);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		stack.clear();
		endNote = null;
		launch();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity, as the home screen does. */
	void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
		}
		intent.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
		start(intent, -1);
	}

	private void start(Intent intent, int requestCode) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			cn = ri == null || ri.activityInfo == null ? null
					: new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
			out.println("(an activity outside the app was asked for: " + intent + ")");
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(cn.getClassName(), true, getClass().getClassLoader()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no class for " + cn, e);
		}
		Shown below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			pause(below);
		}
		Shown s = new Shown();
		s.intent = intent;
		s.requestCode = requestCode;
		s.caller = below == null ? null : below.activity;
		s.controller = Robolectric.buildActivity(cls, intent);
		s.activity = s.controller.get();
		stack.add(s);
		s.controller.setup();
		s.resumed = true;
		if (below != null) {
			stop(below);
		}
	}

	private static void pause(Shown s) {
		if (s.resumed) {
			s.controller.pause();
			s.resumed = false;
		}
	}

	private static void stop(Shown s) {
		pause(s);
		if (!s.stopped) {
			s.controller.stop();
			s.stopped = true;
		}
	}

	/** Activities started and finished, services started, bound and stopped; true if any. */
	private boolean follow() {
		boolean any = false;
		ShadowActivity.IntentForResult next;
		while (!ended() && (next = shadowApp.getNextStartedActivityForResult()) != null) {
			shadowApp.getNextStartedActivity();
			start(next.intent, next.requestCode);
			any = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Shown s = stack.get(i);
			if (s.activity.isFinishing() || s.activity.isDestroyed()) {
				finish(s);
				any = true;
				i = stack.size();
			}
		}
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			// a screen that runs in a process of its own (android:process) ends only that process
			if (lastProcess != null && !lastProcess.equals(app.getApplicationInfo().processName) && !stack.isEmpty()) {
				out.println("(" + lastProcess + " ended its process)");
				ShadowProcess.clearKilledProcesses();
				lastProcess = null;
				return true;
			}
			endNote = "(the app ended its process)";
			return any;
		}
		any |= followServices();
		if (stack.isEmpty()) {
			endNote = "(no activity is left: the app has closed)";
		}
		return any;
	}

	private void finish(Shown s) {
		boolean wasTop = s == stack.get(stack.size() - 1);
		stack.remove(s);
		lastProcess = processOf(s.activity);
		if (s.activity.isDestroyed()) {
			return;
		}
		pause(s);
		Shown below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (s.requestCode >= 0 && s.caller != null && !s.caller.isDestroyed()) {
			ShadowActivity done = shadowOf(s.activity);
			shadowOf(s.caller).receiveResult(s.intent, done.getResultCode(), done.getResultIntent());
		}
		if (wasTop && below != null && !below.activity.isFinishing()) {
			if (below.stopped) {
				below.controller.restart();
				below.stopped = false;
			}
			below.controller.resume();
			below.resumed = true;
		}
		stop(s);
		s.controller.destroy();
	}

	// --- services

	private boolean followServices() {
		Map<ComponentName, Object> records = boundServices();
		// a bindService also lands in the started list: as many of a service's entries as it has new
		// connections are binds, which Robolectric's real bound services carry out
		Map<String, Integer> binds = new HashMap<String, Integer>();
		Set<ServiceConnection> now = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
		for (Map.Entry<ComponentName, Object> e : records.entrySet()) {
			for (Object c : (Set<?>) get(e.getValue(), "connections")) {
				now.add((ServiceConnection) c);
				if (!connections.contains(c)) {
					String k = e.getKey().getClassName();
					binds.put(k, binds.containsKey(k) ? binds.get(k) + 1 : 1);
				}
			}
		}
		connections.clear();
		connections.addAll(now);
		boolean any = false;
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			any = true;
			ComponentName cn = serviceComponent(intent);
			if (cn == null) {
				out.println("(no service of the app answers " + intent + ")");
				continue;
			}
			Integer b = binds.get(cn.getClassName());
			if (b != null && b > 0) {
				binds.put(cn.getClassName(), b - 1);
				continue;
			}
			Object record = records.get(cn);
			Service service = record == null ? null : (Service) get(record, "service");
			if (service == null) {
				try {
					Class<? extends Service> cls = Class.forName(cn.getClassName(), true, getClass().getClassLoader())
							.asSubclass(Service.class);
					service = Robolectric.buildService(cls, intent).create().get();
					Constructor<?> k = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord")
							.getDeclaredConstructor(ComponentName.class);
					k.setAccessible(true);
					record = k.newInstance(cn);
					set(record, "service", service);
					records.put(cn, record);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			service.onStartCommand(intent, 0, ++startId);
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ComponentName cn = serviceComponent(intent);
			if (cn != null && records.get(cn) != null) {
				any |= stopService(records, cn);
			}
		}
		for (ComponentName cn : new ArrayList<ComponentName>(records.keySet())) {
			Service s = (Service) get(records.get(cn), "service");
			if (s != null && shadowOf(s).isStoppedBySelf()) {
				any |= stopService(records, cn);
			}
		}
		return any;
	}

	private static boolean stopService(Map<ComponentName, Object> records, ComponentName cn) {
		Object record = records.get(cn);
		if (!((Set<?>) get(record, "connections")).isEmpty()) {
			return false; // still bound: it goes when the last connection does
		}
		records.remove(cn);
		Service s = (Service) get(record, "service");
		if (s != null) {
			s.onDestroy();
		}
		return true;
	}

	private ComponentName serviceComponent(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			cn = ri == null || ri.serviceInfo == null ? null
					: new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		return cn != null && app.getPackageName().equals(cn.getPackageName()) ? cn : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<ComponentName, Object> boundServices() {
		Object instrumentation = Shadow.extract(ActivityThread.currentActivityThread().getInstrumentation());
		Object real = get(instrumentation, ShadowInstrumentation.class, "realBoundServices");
		return (Map<ComponentName, Object>) get(real, "records");
	}

	private static Object get(Object o, String name) {
		return get(o, o.getClass(), name);
	}

	private static Object get(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	// --- time

	/**
	 * Runs the main looper's due work, follows what it starts and waits for the app's background
	 * threads to post their results, bounded in real time. windowMs of fake time pass for delayed
	 * tasks, and up to two seconds more while animation frames follow each other.
	 */
	void settle(long windowMs) throws Exception {
		watchCrashes();
		long limit = SystemClock.uptimeMillis() + windowMs;
		long frames = limit + 2000;
		long realEnd = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
		long lastWork = System.nanoTime();
		while (!ended() && System.nanoTime() < realEnd) {
			boolean work = runDue(frames);
			work |= follow();
			long nextTask = main.getNextScheduledTaskTime().toMillis();
			long now = SystemClock.uptimeMillis();
			if (!work && nextTask > 0 && (nextTask <= limit || (nextTask <= frames && nextTask - now <= FRAME))) {
				ShadowSystemClock.advanceBy(Math.max(0, nextTask - now), TimeUnit.MILLISECONDS);
				work = true;
			}
			checkCrash();
			if (work) {
				if (frame != null) {
					frame.run();
				}
				lastWork = System.nanoTime();
				continue;
			}
			long quiet = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastWork);
			if ((quiet >= 300 && !busy()) || quiet >= 1500) {
				break;
			}
			Thread.sleep(20);
		}
		if (!ended() && SystemClock.uptimeMillis() < limit) {
			ShadowSystemClock.advanceBy(limit - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
			runDue(frames);
			follow();
			checkCrash();
		}
		if (frame != null && !ended()) {
			frame.run();
		}
	}

	/** Lets ms of time pass: the clock moves in steps, the background threads run between them. */
	void pass(long ms) throws Exception {
		long end = SystemClock.uptimeMillis() + ms;
		while (!ended() && SystemClock.uptimeMillis() < end) {
			ShadowSystemClock.advanceBy(Math.min(100, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
			runDue(end);
			follow();
			checkCrash();
			if (frame != null && !ended()) {
				frame.run();
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the main looper's due tasks one by one. Where tasks keep posting more (a loop that waits
	 * for time to pass), the clock moves a millisecond each hundred tasks, up to the given time.
	 */
	private boolean runDue(long until) {
		boolean any = false;
		// a killed process runs nothing more
		for (int n = 1; !main.isIdle() && !ShadowProcess.wasKilled(android.os.Process.myPid()); n++) {
			main.runOneTask();
			any = true;
			if (n % 100 == 0) {
				if (SystemClock.uptimeMillis() >= until) {
					break;
				}
				ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
			}
		}
		return any;
	}

	/** The app's request queue or AsyncTask pool still has work. */
	private static boolean busy() {
		ThreadPoolExecutor[] pools = { KQueue.defaultInstance(), (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR };
		for (ThreadPoolExecutor p : pools) {
			if (p.getActiveCount() > 0 || !p.getQueue().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** An exception in any of the app's threads ends the session (the app's own handler still runs). */
	private void watchCrashes() {
		final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof Recorder) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Recorder() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				if (crash == null) {
					crash = e;
				}
				if (current != null) {
					current.uncaughtException(t, e);
				}
			}
		});
	}

	private abstract static class Recorder implements Thread.UncaughtExceptionHandler {
	}

	private void checkCrash() {
		watchCrashes();
		if (crash != null) {
			throw new IllegalStateException("the app threw in a background thread", crash);
		}
	}
}
