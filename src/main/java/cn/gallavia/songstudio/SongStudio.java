/*
 * Wraps a native audio engine loaded from the ffmpeg_jni library. The Java methods hand playback,
 * recording, seeking, volume, effect and save requests straight to native code. The constructor
 * calls init() and then starts a background thread that repeatedly calls pollStatus(). That thread
 * passes each non-negative status code to the registered listener and stops at the first negative
 * code. finalize() waits for that thread to end before calling dealloc().
 */
package cn.gallavia.songstudio;

import com.garretra.kshare.utils.ULog;

public class SongStudio implements Runnable{

	public interface SongStudioStatusChangeListener {
		public void onStatusChanged(int status);
	}
	
	public static final int songBus      = 0;
	public static final int recordBus	 = 1;
	/**
	 * Holds the last code returned by pollStatus(), written by the polling thread; the
	 * SongStudioStatus_* constants name the expected values.
	 */
	public int status;

	public static final int EFFECT_NOEFFECT = -1;
	public static final int EFFECT_SMALL_ROOM = 0;
	public static final int EFFECT_BIG_ROOM = 1;
	public static final int EFFECT_SMALL_HALL = 2;
	public static final int EFFECT_MUSIC_HALL = 3;
	
	public static final int SongStudioStatus_Inited = 0;
	public static final int SongStudioStatus_Attached = 1;
	public static final int SongStudioStatus_Playing = 2;
	public static final int SongStudioStatus_Recording = 3;
	public static final int SongStudioStatus_Paused = 4;
	public static final int SongStudioStatus_Stopped = 5;
	public static final int SongStudioStatus_Seeking = 6;
	public static final int SongStudioStatus_Saving = 7;
	public static final int SongStudioStatus_Saved = 8;
	
	private static final String TAG = "SongStudio";
    
    static {
        // Runs once when the class loads, so the library is present before any native method is
        // called.
        System.loadLibrary("ffmpeg_jni");
    }
    
	public static native boolean isRealTime();
	
	public native void init();

	public native void dealloc();

	public native void play();

	public native void record(String url, int duration, int effect);

	public native void pause();

	public native void stop();

	public native void setVolume(int bus, float left);

	public native void seek(float pos);

	public native void save(String path);

	public native long playedTime();

	public native long duration();

	public native int pollStatus();

	public native void adjust(long adjustPTS);
	
	public native void retry();
	
	public native void setEffectParam(int effect);
	
	public native void setTempDir(String songDir);
	
	public native void attachURL(String url);

	public native void enableEffect(boolean flag);
	
	public SongStudio() {
		ULog.d(TAG, "SongStudio init");
		// init() must come before the thread starts, because run() calls pollStatus() right away.
		init();
		ULog.d(TAG, "SongStudio init later");
		mThread.start();
	}

	protected void finalize() {
		try {
			// join() returns only once run() has seen a negative status, so dealloc() never runs
			// while the loop may still call pollStatus().
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		dealloc();
	}
	
	/**
	 * Field initializers run before the constructor body, so this thread already exists when the
	 * constructor calls start().
	 */
	Thread mThread = new Thread(this);

	SongStudioStatusChangeListener listener = null;

	public void setStatusChangeListener(SongStudioStatusChangeListener listener) {
		this.listener = listener;
	}

	// Polls the native status until it reports a negative value
	public void run() {
		while (true) {
			status = pollStatus();
			ULog.d(TAG, "get status " + status);
			// A negative code ends the loop without reaching the listener.
			if (status < 0)
				break;
			// The callback runs on the polling thread, not on the thread that set the listener.
			if (listener != null)
				listener.onStatusChanged(status);
		}
	}
}
