/*
 * Runs the app under Robolectric as a phone would, for a test session. Every started intent
 * becomes an activity on a stack of Shown records, and a few requests to other apps (gallery,
 * camera, crop) get answers. Started services get onStartCommand, and a service is stopped once it
 * is unbound. Surfaces and the media store and player are also provided. boot prepares the phone
 * and launch or relaunch opens the app. settle and pass then move the fake clock, running the main
 * looper's tasks and calling follow after each step, so that starts, finishes and services are
 * carried out in order. checkCrash rethrows the first exception from any thread, and the session
 * ends once endNote is set.
 */
package start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.garretra.kshare.KQueue;

import standin.Placeholders;
import standin.nativeshadow.Wav;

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
	/**
	 * The main looper in paused mode: runDue takes its tasks one at a time, and settle reads the
	 * time of its next task.
	 */
	final ShadowPausedLooper main = (ShadowPausedLooper) ShadowLooper.shadowMainLooper();
	final PrintStream out;
	/** Draws the screen, as the display does after each frame of work (scrolls and animations go on). */
	Runnable frame;
	/** Set when the session ends before its input does. */
	String endNote;

	/**
	 * One activity on the stack. resumed and stopped keep each lifecycle call from running twice;
	 * caller and requestCode tell finish where a result goes, and -1 means none.
	 */
	static class Shown {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		int requestCode;
		Activity caller;
		boolean resumed;
		boolean stopped;
	}

	/**
	 * Bottom first: the last element is the top that top() returns and that a new start pauses.
	 */
	final List<Shown> stack = new ArrayList<Shown>();
	/**
	 * The service connections seen by the previous followServices, compared by identity; a
	 * connection missing from this set counts as a new bind.
	 */
	private final Set<ServiceConnection> connections = Collections
			.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
	/**
	 * Shared by all services and only ever raised, so each onStartCommand gets a number no earlier
	 * start had.
	 */
	private int startId;
	/** The last startId each started service was given. */
	private final Map<Service, Integer> lastStart = new IdentityHashMap<Service, Integer>();
	/** Services asked to stop (stopService, or stopSelf with the last startId): they go once unbound. */
	private final Set<ComponentName> stopping = new HashSet<ComponentName>();
	/**
	 * The widest gap, in ms of fake time, that settle jumps to reach a task lying past its window.
	 * Back-to-back frames therefore go on, while a task delayed further is not reached.
	 */
	private static final long FRAME = 20;
	/**
	 * Written by the handler on whatever thread threw and read by checkCrash on the test's thread,
	 * hence volatile; only the first exception is kept.
	 */
	private volatile Throwable crash;

	Device(PrintStream out) {
		this.out = out;
	}

	/** The process of the activity finished last. */
	private String lastProcess;

	private static String processOf(Activity a) {
		try {
			// Null when the activity's info cannot be read; follow then treats the finished
			// activity as not running in a process of its own.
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
	 * and two songs in it, listed by the media store; the system's sticky network state, which a
	 * receiver gets when it registers; a media player that plays what a path or address holds.
	 */
	void boot() {
		// Storage must read as mounted before the app checks it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		long block = ShadowStatFs.BLOCK_SIZE;
		// StatFs counts are ints, so each block count from this machine's disk is capped at
		// Integer.MAX_VALUE.
		ShadowStatFs.registerStats(storage, (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / block),
				(int) Math.min(Integer.MAX_VALUE, storage.getFreeSpace() / block),
				(int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / block));
		// the phone is on Wi-Fi
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		// mTypeName is set directly so that code reading the network's type name sees WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Sticky, so a receiver registered later for connectivity still receives this state at
		// once.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// two songs the owner copied to the phone, in the folder the app imports from; the media
		// scanner lists the audio files of the shared storage in the MediaStore
		File local = new File(storage, "kshare/local");
		local.mkdirs();
		String[][] songs = { { "夏夜.mp3", "6" }, { "回声.mp3", "5" } };
		for (String[] song : songs) {
			// Each file holds WAV data whatever its extension, which is the only format mediaInfo
			// can time.
			write(new File(local, song[0]), Placeholders.wav(Integer.parseInt(song[1]), song[0]).data);
		}
		// Created under the media authority, so the app's MediaStore queries and scanFile calls
		// reach MediaStoreProvider.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// dataSource is read by reflection to get the path or address the player was
				// given.
				String where = ReflectionHelpers.getField(source, "dataSource");
				ShadowMediaPlayer.MediaInfo info = mediaInfo(where);
				// Any source the player opens thereby becomes known to MediaMetadataRetriever as
				// well, with the same duration.
				retrievable(source, where, info.duration);
				return info;
			}
		});
	}

	/**
	 * What the phone's MediaMetadataRetriever tells of a file in its storage that plays (the app's
	 * takes): its duration, and at any time from its start a frame, the picture that the phone's
	 * camera takes (the stand-ins keep a take's sound, not its frames), as for a video it recorded;
	 * at or past the end that is the last frame, the closest one, as a phone's retriever gives.
	 */
	private static void retrievable(DataSource source, String where, final int duration) {
		// Nothing is registered for a source that does not play (duration 0 or less) or is fetched
		// over HTTP.
		if (duration <= 0 || where.matches("(?i)https?://.*")) {
			return;
		}
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
		final Bitmap frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0xFFBF7F3F);
		// The shadow's static frames map is filled directly. The anonymous map answers every
		// non-negative time with the same frame and a negative one with null, so no entry per time
		// is needed.
		Map<DataSource, Map<Long, Bitmap>> frames = ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "frames");
		frames.put(source, new HashMap<Long, Bitmap>() {
			@Override
			public Bitmap get(Object timeUs) {
				return (Long) timeUs >= 0 ? frame : null;
			}
		});
	}

	private static void write(File f, byte[] data) {
		try {
			FileOutputStream o = new FileOutputStream(f);
			try {
				o.write(data);
			} finally {
				o.close();
			}
		} catch (IOException e) {
			// IOException is wrapped unchecked, so boot and answerOutside need not declare it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What the media player finds at a path or address: a WAV (the stand-ins' audio) plays as long
	 * as its header says; anything else, or nothing there, fails as on a phone (onError at once).
	 */
	static ShadowMediaPlayer.MediaInfo mediaInfo(String where) {
		File file = null;
		boolean fetched = where.matches("(?i)https?://.*");
		try {
			if (fetched) {
				file = File.createTempFile("media", ".bin");
				InputStream in = new URL(where).openStream();
				try {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			} else {
				file = new File(where.startsWith("file://") ? Uri.parse(where).getPath() : where);
			}
			RandomAccessFile f = new RandomAccessFile(file, "r");
			try {
				Wav wav = Wav.open(f);
				if (wav != null) {
					// The duration in ms is frames * 1000 / rate: 44100 frames at 22050 Hz give
					// 2000. Multiplying before dividing keeps the milliseconds.
					return new ShadowMediaPlayer.MediaInfo((int) (wav.frames() * 1000 / wav.rate), 100);
				}
			} finally {
				f.close();
			}
		} catch (IOException e) {
			// nothing to play there
		} finally {
			if (fetched && file != null) {
				file.delete();
			}
		}
		// Duration 0 here also makes retrievable register nothing for this source.
		ShadowMediaPlayer.MediaInfo none = new ShadowMediaPlayer.MediaInfo(0, 100);
		none.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		return none;
	}

	/**
	 * The phone's media store (authority "media"), as far as the app reads it: the audio files of
	 * the shared storage, indexed when asked, as the media scanner keeps them; and a file scanned on
	 * its own (MediaStore.scanFile, as the system does for a camera request's file:// output), which
	 * gets a row that names the file.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Lowercase extensions, dot included, that index accepts; other files stay out of the
		 * audio table.
		 */
		private static final String[] AUDIO = { ".mp3", ".wav", ".m4a", ".aac", ".ogg", ".amr" };
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// An in-memory database, so the store starts empty each time the provider is created.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
					+ " title TEXT, artist TEXT, album TEXT, duration INTEGER, _size INTEGER, mime_type TEXT)");
			// files holds only paths handed to scan_file; UNIQUE on _data keeps one row, and so
			// one id, per path.
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE)");
			return true;
		}

		/** The scanner's call for one file ("scan_file", the path): the address of the file's row. */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			if (!"scan_file".equals(method)) {
				return null;
			}
			ContentValues v = new ContentValues();
			v.put("_data", path);
			// CONFLICT_IGNORE keeps the existing row when a path is scanned again, so a file
			// always maps to the same content URI.
			db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_IGNORE);
			Cursor c = db.query("files", new String[] { "_id" }, "_data = ?", new String[] { path }, null, null, null);
			Bundle out = new Bundle();
			if (c.moveToFirst()) {
				// The URI ends in the row's id, which the file branch of query reads back as the
				// last path segment.
				out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", c.getLong(0)));
			}
			c.close();
			return out;
		}

		/** The scanner's pass: rows for new audio files, none for removed ones. */
		private void scan() {
			// Rows whose file is gone are deleted, and the rest form the known set that the walk
			// skips.
			Cursor c = db.query("audio", new String[] { "_data" }, null, null, null, null, null);
			Set<String> known = new HashSet<String>();
			while (c.moveToNext()) {
				if (new File(c.getString(0)).isFile()) {
					known.add(c.getString(0));
				} else {
					db.delete("audio", "_data = ?", new String[] { c.getString(0) });
				}
			}
			c.close();
			List<File> dirs = new ArrayList<File>();
			dirs.add(Environment.getExternalStorageDirectory());
			// dirs grows while it is walked by index, giving a breadth-first walk of all shared
			// storage. listFiles may give null, which is read as an empty folder.
			for (int i = 0; i < dirs.size(); i++) {
				File[] files = dirs.get(i).listFiles();
				for (File f : files == null ? new File[0] : files) {
					if (f.isDirectory()) {
						dirs.add(f);
					} else if (!known.contains(f.getPath())) {
						index(f);
					}
				}
			}
		}

		private void index(File f) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			// The extension, taken from the last dot and lowercased, must be in AUDIO, and a name
			// with no dot is skipped. For kshare/local/回声.mp3 the row gets title 回声, album local
			// and mime type audio/mp3.
			if (dot < 0 || !Arrays.asList(AUDIO).contains(name.substring(dot).toLowerCase())) {
				return;
			}
			// The duration comes from reading the file as a WAV, so audio in any other format is
			// indexed with duration 0.
			ShadowMediaPlayer.MediaInfo info = mediaInfo(f.getPath());
			ContentValues v = new ContentValues();
			v.put("_data", f.getPath());
			v.put("_display_name", name);
			v.put("title", name.substring(0, dot));
			v.put("artist", MediaStore.UNKNOWN_STRING);
			v.put("album", f.getParentFile().getName());
			v.put("duration", info.duration);
			v.put("_size", f.length());
			v.put("mime_type", "audio/" + name.substring(dot + 1).toLowerCase());
			db.insert("audio", null, v);
		}

		/** The audio table (a row's own address, .../media/ID, is not asked for by the app). */
		private static boolean isAudio(Uri uri) {
			// Any URI with an audio path segment means the whole table; a row's id is never read.
			return uri.getPathSegments().contains("audio");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A files URI is answered by taking its last segment as the _id, ignoring selection
			// and order; any other URI that is not audio gets null.
			if (uri.getPathSegments().contains("file")) {
				return db.query("files", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
			} else if (!isAudio(uri)) {
				return null;
			}
			// Each audio query rescans first, so files added or removed since the last query show
			// up without a separate scan.
			scan();
			return db.query("audio", projection, selection, args, null, null, order);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			if (!isAudio(uri)) {
				return 0;
			}
			// Rescanning first lets the selection match files added since the last query.
			scan();
			// the files go with their rows
			Cursor c = db.query("audio", new String[] { "_data" }, selection, args, null, null, null);
			while (c.moveToNext()) {
				new File(c.getString(0)).delete();
			}
			c.close();
			return db.delete("audio", selection, args);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * The launcher's icon tapped again once the app has ended: a later start, with what the app
	 * saved (preferences, databases, files) kept.
	 */
	void relaunch() {
		// While the kill record stands, runDue runs nothing and follow ends the session, so it is
		// cleared first.
		ShadowProcess.clearKilledProcesses();
		// the old process's pending messages died with it
		android.os.MessageQueue queue = android.os.Looper.getMainLooper().getQueue();
		// The queue's own monitor is held, as MessageQueue holds it around its Locked methods.
		synchronized (queue) {
			try {
				Method clear = queue.getClass().getDeclaredMethod("removeAllMessagesLocked");
				clear.setAccessible(true);
				clear.invoke(queue);
				// and so did its next frame: the new process's frame clock has none scheduled
				Field scheduled = android.view.Choreographer.class.getDeclaredField("mFrameScheduled");
				scheduled.setAccessible(true);
				// Left true, Choreographer would take later frame requests as already pending and
				// post none, so the relaunched screens would never draw.
				scheduled.set(android.view.Choreographer.getInstance(), false);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		// The old Shown records are dropped without destroy calls, and endNote is cleared so that
		// settle and pass run again.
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
		// The first match is taken; naming the class explicitly lets start skip resolution.
		intent.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
		// -1 means the launcher expects no result, so finish delivers none.
		start(intent, -1);
	}

	private void start(Intent intent, int requestCode) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			cn = ri == null || ri.activityInfo == null ? null
					: new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		// An intent that resolves to nothing, or to another package, goes to answerOutside. If
		// that has no answer, the request is only printed and nothing starts.
		if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
			if (!answerOutside(intent, requestCode)) {
				out.println("(an activity outside the app was asked for: " + intent + ")");
			}
			return;
		}
		Class<? extends Activity> cls;
		try {
			// Loaded with this class's loader; a class that is not an Activity fails in
			// asSubclass.
			cls = Class.forName(cn.getClassName(), true, getClass().getClassLoader()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no class for " + cn, e);
		}
		// The order is the phone's: the top is paused, the new activity is created and resumed,
		// and only then is the old top stopped.
		Shown below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			pause(below);
		}
		Shown s = new Shown();
		s.intent = intent;
		s.requestCode = requestCode;
		s.caller = below == null ? null : below.activity;
		// Built from a parcelled copy, so the new activity never shares extra objects with the
		// screen that started it.
		s.controller = Robolectric.buildActivity(cls, parcelled(intent));
		s.activity = s.controller.get();
		// Pushed before setup, so during its creation the new activity already counts as the top.
		stack.add(s);
		s.controller.setup();
		s.resumed = true;
		if (below != null) {
			stop(below);
		}
	}

	/**
	 * What the phone's own apps answer a screen that asks them for a result: the gallery hands back
	 * its one picture (ACTION_PICK on the images), the camera takes a picture into EXTRA_OUTPUT, the
	 * crop copies the picture it is given into EXTRA_OUTPUT. False for anything else.
	 */
	private boolean answerOutside(Intent intent, int requestCode) {
		Shown caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		String action = String.valueOf(intent.getAction());
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent result = null;
		String what;
		try {
			// A request with no screen to answer, or with a requestCode below 0 (a start that
			// wants no result), gets no answer.
			if (caller == null || requestCode < 0) {
				return false;
			} else if (action.equals(Intent.ACTION_PICK) && intent.getData() != null
					&& intent.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
				// The gallery's picture is written only the first time, so later picks return the
				// same file.
				File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.png");
				if (!picture.isFile()) {
					picture.getParentFile().mkdirs();
					write(picture, Placeholders.png(0x3F7FBF, 480, 480));
				}
				result = new Intent().setData(Uri.fromFile(picture));
				what = "gallery gave " + picture.getName();
			} else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) && output != null) {
				// the system hands the app's file:// output on as the media store's row of the file
				Cursor row = app.getContentResolver().query(output, new String[] { "_data" }, null, null, null);
				row.moveToFirst();
				write(new File(row.getString(0)), Placeholders.png(0xBF7F3F, 480, 640));
				row.close();
				what = "camera took a picture";
			} else if (action.equals("com.android.camera.action.CROP") && output != null && "file".equals(output.getScheme())
					&& intent.getData() != null) {
				InputStream in = app.getContentResolver().openInputStream(intent.getData());
				try {
					Files.copy(in, new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
				result = new Intent().setData(output);
				what = "crop saved the picture";
			} else {
				return false;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.println("(the phone's " + what + ")");
		// The caller is paused, receives RESULT_OK for the intent it sent, and resumes, as when
		// another app's screen closes over it.
		pause(caller);
		shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_OK, result);
		caller.controller.resume();
		caller.resumed = true;
		return true;
	}

	/**
	 * The intent as the system hands it on to another component: parcelled and read back, so its
	 * extras are copies, made by their own Parcelable or Serializable code.
	 */
	private Intent parcelled(Intent intent) {
		Parcel p = Parcel.obtain();
		try {
			intent.writeToParcel(p, 0);
			// Rewinds to the start before reading back. The extras class loader lets the app's own
			// Parcelable and Serializable classes be found when the extras are unpacked, and the
			// parcel is recycled even if reading fails.
			p.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(p);
			copy.setExtrasClassLoader(getClass().getClassLoader());
			return copy;
		} finally {
			p.recycle();
		}
	}

	private static void pause(Shown s) {
		if (s.resumed) {
			s.controller.pause();
			s.resumed = false;
		}
	}

	private void stop(Shown s) {
		pause(s);
		if (!s.stopped) {
			// Surfaces are taken away before onStop, while the activity's views are still in
			// place.
			hideSurfaces(s.activity.getWindow().getDecorView());
			s.controller.stop();
			s.stopped = true;
		}
	}

	/** Activities started and finished, services started, bound and stopped; true if any. */
	private boolean follow() {
		boolean any = false;
		ShadowActivity.IntentForResult next;
		// Starts made during another start's creation are taken in the same loop, until the
		// session ends or none are left.
		while (!ended() && (next = shadowApp.getNextStartedActivityForResult()) != null) {
			// The same start also sits in the plain started list; taking it there too keeps the
			// two lists in step.
			shadowApp.getNextStartedActivity();
			start(next.intent, next.requestCode);
			any = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Shown s = stack.get(i);
			if (s.activity.isFinishing() || s.activity.isDestroyed()) {
				finish(s);
				any = true;
				// The scan restarts from the new top, because finishing one activity resumes the
				// one below, which may itself be finishing; the loop's i-- turns size() into the
				// top index.
				i = stack.size();
			}
		}
		// Once the process was killed, services are not followed; the last finished activity's
		// process decides whether only a screen's own process ended.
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
			// With the stack empty the session ends, as when the last screen of an app closes.
			endNote = "(no activity is left: the app has closed)";
		}
		return any;
	}

	private void finish(Shown s) {
		// Read before the removal: only a finishing top hands the screen back to the one below.
		boolean wasTop = s == stack.get(stack.size() - 1);
		stack.remove(s);
		lastProcess = processOf(s.activity);
		// An activity that is already destroyed only leaves the stack; pausing, results and
		// resuming are skipped.
		if (s.activity.isDestroyed()) {
			return;
		}
		// what the screen posted before it finished (a broadcast's delivery) runs before the screen
		// below resumes, as on a phone, even where its process then ends
		runDue(SystemClock.uptimeMillis());
		pause(s);
		Shown below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// A result goes back only for a start with requestCode >= 0 to a caller not destroyed,
		// with a parcelled copy of the result intent.
		if (s.requestCode >= 0 && s.caller != null && !s.caller.isDestroyed()) {
			ShadowActivity done = shadowOf(s.activity);
			shadowOf(s.caller).receiveResult(s.intent, done.getResultCode(),
					done.getResultIntent() == null ? null : parcelled(done.getResultIntent()));
		}
		// A below activity that is itself finishing is not resumed; the scan in follow finishes it
		// next.
		if (wasTop && below != null && !below.activity.isFinishing()) {
			if (below.stopped) {
				below.controller.restart();
				below.stopped = false;
			}
			below.controller.resume();
			below.resumed = true;
		}
		// The finished activity is stopped and destroyed only after the one below has resumed, the
		// order Android uses.
		stop(s);
		s.controller.destroy();
	}

	// --- the display's surfaces

	/** The surface views shown and the callbacks told that their surface exists. */
	private final Map<SurfaceView, Set<SurfaceHolder.Callback>> surfaces = new IdentityHashMap<SurfaceView, Set<SurfaceHolder.Callback>>();

	private static void surfaceViews(View v, List<SurfaceView> found) {
		// An invisible view hides its whole subtree, so its children are not looked at.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// a GLSurfaceView's surface would start its EGL thread: there is no GPU here
		if (v instanceof SurfaceView && !(v instanceof GLSurfaceView)) {
			found.add((SurfaceView) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			surfaceViews(((ViewGroup) v).getChildAt(i), found);
		}
	}

	/**
	 * The display's part for surface views, after each frame: one shown in the given windows gets
	 * its surface (surfaceCreated, then surfaceChanged with its size), one no longer shown loses it
	 * (surfaceDestroyed). OpenGL views are left out.
	 */
	void showSurfaces(List<View> windows) {
		List<SurfaceView> shown = new ArrayList<SurfaceView>();
		for (View root : windows) {
			surfaceViews(root, shown);
		}
		for (SurfaceView v : new ArrayList<SurfaceView>(surfaces.keySet())) {
			// A view loses its surface when it is no longer in the windows or is no longer shown
			// through its parents.
			if (!shown.contains(v) || !v.isShown()) {
				destroySurface(v);
			}
		}
		for (SurfaceView v : shown) {
			// A view not yet laid out (width 0) waits for a later frame, since surfaceChanged
			// needs its size.
			if (!v.isShown() || v.getWidth() == 0) {
				continue;
			}
			Set<SurfaceHolder.Callback> told = surfaces.get(v);
			if (told == null) {
				told = Collections.newSetFromMap(new IdentityHashMap<SurfaceHolder.Callback, Boolean>());
				surfaces.put(v, told);
			}
			// The callbacks are copied because one may add or remove callbacks. told remembers
			// each callback by identity, so one added after the surface exists still gets
			// surfaceCreated and surfaceChanged, and none gets them twice.
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
				if (told.add(c)) {
					c.surfaceCreated(v.getHolder());
					c.surfaceChanged(v.getHolder(), PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
				}
			}
		}
	}

	/** A window that goes out of sight (its activity stops) takes its surfaces with it. */
	private void hideSurfaces(View root) {
		List<SurfaceView> views = new ArrayList<SurfaceView>();
		surfaceViews(root, views);
		for (SurfaceView v : views) {
			destroySurface(v);
		}
	}

	private void destroySurface(SurfaceView v) {
		// Removing the entry lets the view get a new surface if it is shown again; a view that was
		// never told gets no call.
		Set<SurfaceHolder.Callback> told = surfaces.remove(v);
		for (SurfaceHolder.Callback c : told == null ? Collections.<SurfaceHolder.Callback> emptySet() : told) {
			c.surfaceDestroyed(v.getHolder());
		}
	}

	// --- services

	private boolean followServices() {
		// The live records map of Robolectric's bound services: entries put or removed here change
		// what Robolectric itself sees.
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
					// For example, a service bound once and started once in the same step has two
					// started entries and one new connection: one entry is skipped as the bind,
					// and the other reaches onStartCommand.
					binds.put(k, binds.containsKey(k) ? binds.get(k) + 1 : 1);
				}
			}
		}
		// The current connections replace the remembered set, so each connection counts as new
		// only once.
		connections.clear();
		connections.addAll(now);
		boolean any = false;
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			any = true;
			// Parcelled so that onStartCommand gets copies of the extras, as it does from the
			// system.
			intent = parcelled(intent);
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
			// A service a bind already made is reused, so bound and started clients share one
			// instance.
			Service service = record == null ? null : (Service) get(record, "service");
			if (service == null) {
				try {
					Class<? extends Service> cls = Class.forName(cn.getClassName(), true, getClass().getClassLoader())
							.asSubclass(Service.class);
					service = Robolectric.buildService(cls, intent).create().get();
					// Without a record, one is made by reflection to hold the new service, so a
					// later bindService finds this same instance.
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
			// A new start cancels a pending stop.
			stopping.remove(cn);
			// startId is raised first, so ids begin at 1 and lastStart holds the last one given.
			service.onStartCommand(intent, 0, ++startId);
			lastStart.put(service, startId);
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ComponentName cn = serviceComponent(intent);
			// A stopService for a service without a record has nothing to stop and is dropped.
			if (cn != null && records.get(cn) != null) {
				stopping.add(cn);
			}
		}
		for (ComponentName cn : new ArrayList<ComponentName>(records.keySet())) {
			Service s = (Service) get(records.get(cn), "service");
			ShadowService ss = s == null ? null : shadowOf(s);
			if (ss != null && ss.isStoppedBySelf()) {
				// stopSelf() stops it; stopSelf(startId) only when no later start has come since
				int id = Math.max(ss.getStopSelfId(), ss.getStopSelfResultId());
				ReflectionHelpers.setField(ss, "selfStopped", false);
				ReflectionHelpers.setField(ss, "stopSelfId", 0);
				ReflectionHelpers.setField(ss, "stopSelfResultId", 0);
				Integer last = lastStart.get(s);
				if (id <= 0 || last == null || id == last) {
					stopping.add(cn);
				}
			}
		}
		// stopping outlasts the call: a service that is still bound stays in it and is tried again
		// at each follow, and one whose record has gone is dropped.
		for (ComponentName cn : new ArrayList<ComponentName>(stopping)) {
			if (records.get(cn) == null) {
				stopping.remove(cn);
			} else if (stopService(records, cn)) {
				stopping.remove(cn);
				any = true;
			}
		}
		return any;
	}

	private boolean stopService(Map<ComponentName, Object> records, ComponentName cn) {
		Object record = records.get(cn);
		if (!((Set<?>) get(record, "connections")).isEmpty()) {
			return false; // still bound: it goes when the last connection does
		}
		// The record goes before onDestroy runs, so any later start builds a fresh service.
		records.remove(cn);
		Service s = (Service) get(record, "service");
		if (s != null) {
			lastStart.remove(s);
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
		// A component of another package counts as none, so followServices prints the intent and
		// starts nothing.
		return cn != null && app.getPackageName().equals(cn.getPackageName()) ? cn : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<ComponentName, Object> boundServices() {
		Object instrumentation = Shadow.extract(ActivityThread.currentActivityThread().getInstrumentation());
		// Read through ShadowInstrumentation explicitly, since get(o, name) looks only at fields
		// declared by the object's own runtime class.
		Object real = get(instrumentation, ShadowInstrumentation.class, "realBoundServices");
		return (Map<ComponentName, Object>) get(real, "records");
	}

	private static Object get(Object o, String name) {
		// Looks only at the runtime class's own declared fields, not inherited ones, and turns a
		// missing field into an IllegalStateException.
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
		// Example: with the clock at 0 and a window of 1000, delayed tasks up to 1000 are reached
		// by jumping the clock, and frames may carry it on until 3000. A real-time cap of 8 s
		// bounds the whole loop.
		long limit = SystemClock.uptimeMillis() + windowMs;
		long frames = limit + 2000;
		long realEnd = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
		long lastWork = System.nanoTime();
		while (!ended() && System.nanoTime() < realEnd) {
			boolean work = runDue(frames);
			work |= follow();
			long nextTask = main.getNextScheduledTaskTime().toMillis();
			long now = SystemClock.uptimeMillis();
			// With no work done, the clock jumps to the next task if that task is inside the
			// window, or if it is past the window but before frames and at most FRAME ms away.
			// With the clock at 1200, a task at 1215 is reached but one at 1500 is not.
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
			// The loop ends after 300 ms of real time without work once the app's pools are idle,
			// or after 1500 ms whatever the pools are doing.
			if ((quiet >= 300 && !busy()) || quiet >= 1500) {
				break;
			}
			Thread.sleep(20);
		}
		// The clock is moved to the window's end, so the full windowMs passes even when the app
		// fell quiet early.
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

	/**
	 * Lets ms of time pass: the clock moves in steps, the background threads run between them. The
	 * clock runs no faster than real time, as on a phone, so the app's real-time work (a take's
	 * audio output, its threads' waits) keeps up with it.
	 */
	void pass(long ms) throws Exception {
		// The clock moves in steps of at most 100 ms, with the main looper's due tasks, follow and
		// a frame after each step.
		long start = SystemClock.uptimeMillis(), end = start + ms, realStart = System.nanoTime();
		while (!ended() && SystemClock.uptimeMillis() < end) {
			ShadowSystemClock.advanceBy(Math.min(100, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
			runDue(SystemClock.uptimeMillis());
			follow();
			checkCrash();
			if (frame != null && !ended()) {
				frame.run();
			}
			// ahead is fake time run minus real time spent. After 300 fake ms in 120 real ms the
			// thread sleeps 180 ms, and never less than 10 ms, so background threads get to run.
			long ahead = SystemClock.uptimeMillis() - start - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - realStart);
			Thread.sleep(Math.max(10, ahead));
		}
	}

	/**
	 * Runs the main looper's due tasks one by one. Where tasks keep posting more (a loop that waits
	 * for time to pass), the clock moves a millisecond each hundred tasks, up to the given time. A
	 * task that moves the clock past it (a frame asked for: Robolectric's vsync moves the clock a
	 * frame) ends the run, so a screen that redraws all the time does not carry the clock on.
	 */
	private boolean runDue(long until) {
		boolean any = false;
		// a killed process runs nothing more
		for (int n = 1; !main.isIdle() && SystemClock.uptimeMillis() <= until
				&& !ShadowProcess.wasKilled(android.os.Process.myPid()); n++) {
			main.runOneTask();
			any = true;
			// Every hundred tasks the clock moves 1 ms, so a task that keeps reposting itself for
			// a later time still lets time pass; this stops at until.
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
		// Counts as busy if either pool has a thread running a task or a task waiting in its
		// queue.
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
		// Installed only once: the Recorder marker shows that the handler in place is already this
		// one, so handlers are not wrapped twice.
		if (current instanceof Recorder) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Recorder() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				if (crash == null) {
					crash = e;
				}
				// The handler that was in place before still runs after the crash is recorded.
				if (current != null) {
					current.uncaughtException(t, e);
				}
			}
		});
	}

	private abstract static class Recorder implements Thread.UncaughtExceptionHandler {
	}

	private void checkCrash() {
		// Installed again here in case the app replaced the default handler since the last check.
		watchCrashes();
		if (crash != null) {
			throw new IllegalStateException("the app threw in a background thread", crash);
		}
	}
}
