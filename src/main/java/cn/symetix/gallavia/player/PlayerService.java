/*
 * A started service that creates the real engine in onCreate, points its callbacks at a forwarding
 * listener and gives the engine to KShareApplication. Start intents are handled in onStartCommand.
 * "stop" stops the engine and ends the service, "bind_listener" reattaches the forwarder, and
 * every other action first opens the application's playlist if the engine has none, then runs
 * play, next or prev. onDestroy stops playback and clears the application's engine reference only
 * if it is still this one. Binding is not supported.
 */
package cn.symetix.gallavia.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ULog;

/**
 * Holds the real player engine. KShareApplication's facade starts it with an action ("play",
 * "next", "prev", "stop", "bind_listener") while it has no engine yet; on creation the service
 * hands its engine to the application, which then calls it directly.
 */
public class PlayerService extends Service {

	public static final String TAG = "PlayerService";

	/**
	 * These action strings must match what the application's facade puts in its start intents.
	 */
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_PREV = "prev";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_BIND_LISTENER = "bind_listener";

	/**
	 * Created in onCreate, which Android runs before any onStartCommand or onDestroy, so those
	 * methods use it without a null check.
	 */
	private PlayerEngine mPlayerEngine;

	/**
	 * Forwards every engine callback to the listener the application holds at that moment, so a
	 * screen that attaches or detaches its listener needs no new binding. With no listener a start
	 * is allowed.
	 */
	private PlayerEngineListener mLocalListener = new PlayerEngineListener() {

		// The listener is looked up on every callback and never cached, so a listener swapped in
		// the application takes effect at the next event.
		private PlayerEngineListener target() {
			KShareApplication app = KShareApplication.getInstance();
			return app != null ? app.fetchPlayerEngineListener() : null;
		}

		@Override
		public boolean onTrackStart() {
			PlayerEngineListener l = target();
			return l == null || l.onTrackStart();
		}

		@Override
		public void onTrackChanged(WeiBo weibo) {
			PlayerEngineListener l = target();
			if (l != null) {
				l.onTrackChanged(weibo);
			}
		}

		@Override
		public void onTrackPlay() {
			PlayerEngineListener l = target();
			if (l != null) {
				l.onTrackPlay();
			}
		}

		@Override
		public void onTrackPause() {
			PlayerEngineListener l = target();
			if (l != null) {
				l.onTrackPause();
			}
		}

		@Override
		public void onTrackStop() {
			PlayerEngineListener l = target();
			if (l != null) {
				l.onTrackStop();
			}
		}

		@Override
		public void onTrackStreamError() {
			PlayerEngineListener l = target();
			if (l != null) {
				l.onTrackStreamError();
			}
		}

		@Override
		public void onTrackProgress(int millisecond) {
			PlayerEngineListener l = target();
			if (l != null) {
				l.onTrackProgress(millisecond);
			}
		}

		@Override
		public void onTrackBuffering(int percent) {
			PlayerEngineListener l = target();
			if (l != null) {
				l.onTrackBuffering(percent);
			}
		}

		@Override
		public void onVideoSizeChange(int width, int height) {
			PlayerEngineListener l = target();
			if (l != null) {
				l.onVideoSizeChange(width, height);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The listener and surface are given to the engine before the application gets it, so its
		// first calls already report and draw.
		mPlayerEngine = new PlayerEngineImpl();
		mPlayerEngine.setListener(mLocalListener);
		KShareApplication app = KShareApplication.getInstance();
		if (app != null) {
			mPlayerEngine.setPlayerSurfaceHolder(app.mSurfaceHolder);
			app.setConcretePlayerEngine(mPlayerEngine);
		}
		ULog.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent without an action starts nothing.
		String action = intent != null ? intent.getAction() : null;
		ULog.d(TAG, "action: " + action);
		if (action == null) {
			return START_NOT_STICKY;
		}
		if (ACTION_STOP.equals(action)) {
			mPlayerEngine.stop();
			// Only stops when no later start is pending, so "stop" followed by "play" keeps the
			// service.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		if (ACTION_BIND_LISTENER.equals(action)) {
			mPlayerEngine.setListener(mLocalListener);
			return START_NOT_STICKY;
		}
		// play, next and prev all need a playlist. An unknown action also opens one and then does
		// nothing more.
		openPlaylistIfNone();
		if (ACTION_PLAY.equals(action)) {
			mPlayerEngine.play();
		} else if (ACTION_NEXT.equals(action)) {
			mPlayerEngine.next();
		} else if (ACTION_PREV.equals(action)) {
			mPlayerEngine.prev();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Opens the application's playlist when the engine holds none yet.
	 */
	private void openPlaylistIfNone() {
		KShareApplication app = KShareApplication.getInstance();
		if (mPlayerEngine.getPlaylist() == null && app != null) {
			Playlist playlist = app.getPlaylist();
			if (playlist != null) {
				mPlayerEngine.openPlaylist(playlist);
			}
		}
	}

	@Override
	public void onDestroy() {
		mPlayerEngine.stop();
		KShareApplication app = KShareApplication.getInstance();
		// The comparison keeps a later service's engine from being cleared by this one's teardown.
		if (app != null && app.mServicePlayerEngine == mPlayerEngine) {
			app.setConcretePlayerEngine(null);
		}
		ULog.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients reach the engine through the application's reference, not a
		// binder.
		return null;
	}
}
