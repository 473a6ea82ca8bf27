/*
 * Plays short sound effects through one SoundPool, mainly from audio files on disk. A file is
 * identified by the MD5 of its path. Its first playSound call starts an asynchronous load and
 * marks it pending, and the load-complete listener plays it once loading succeeds. Later calls
 * play the cached sample directly. Three bundled raw sounds are also loaded at construction.
 */
package cn.symetix.gallavia.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.text.TextUtils;

import cn.symetix.gonghui.R;

import com.garretra.kshare.utils.MD5;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.util.HashMap;

/**
 * 播放音效
 *
 */
public class SoundUtil {
    private static final String TAG = "SoundUtil";

	/**
	 * value() indexes mSoundHits, and IntValue maps null to -1.
	 */
	public enum SoundType {
	    ZhangSheng(0), ShangMai(1), Kiss(2);
	    int mType = 0;
	    SoundType(int type) {
	        mType = type;
	    }
	    public static int IntValue(SoundType type) {
	        return type != null ? type.value() : -1;
	    }
	    public int value() {
	        return mType;
	    }
	};
	
	private SoundPool mSoundPool = null;
	/**
	 * Sample ids of the bundled sounds, in SoundType order 0, 1, 2.
	 */
	private int[] mSoundHits = new int[3];
	
	/**
	 * mSoundHitsMap maps a path hash to sample state. mSoundHitPerMap maps a sample id, as a
	 * string, back to that hash for the listener. mWillPlaySound holds the ids to play as soon as
	 * their load finishes.
	 */
	private HashMap<String, SoundHitObject> mSoundHitsMap;
	private HashMap<String, String> mSoundHitPerMap;
	private HashMap<String, String> mWillPlaySound;

	public SoundUtil(Context context) {
		initSound(context);
	}

	private void initSound(Context context) {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
			
			mSoundHitsMap.clear();
			mSoundHitsMap = null;
			
			mSoundHitPerMap.clear();
			mSoundHitPerMap = null;
		}
		
		mSoundHitPerMap = new HashMap<String, String>();
		mSoundHitsMap = new HashMap<String, SoundUtil.SoundHitObject>();
		// Up to 5 streams can sound at once, all on STREAM_MUSIC.
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		if (mSoundPool != null) {
			mSoundHits[0] = mSoundPool.load(context, R.raw.zhangsheng, 1);
			mSoundHits[1] = mSoundPool.load(context, R.raw.shangmai, 1);
			mSoundHits[2] = mSoundPool.load(context, R.raw.kiss, 1);
			mSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
						int status) {
					if (mSoundHitPerMap != null) {
						String key = mSoundHitPerMap.get(getSoundIdStr(sampleId));
						ULog.d(TAG, "onLoadComplete: " + key + "; id: " + sampleId + "; " + status);
						if (TextUtils.isEmpty(key) == false && mSoundHitsMap != null) {
							// Status 0 means success: the sample is marked loaded and, if
							// playSound queued it, played once at half volume and then dequeued.
							if (status == 0) {
								SoundHitObject obj = mSoundHitsMap.get(key);
								if (obj != null) {
									obj.setloaded(true);
									mSoundHitsMap.put(key, obj);
									if (mWillPlaySound != null && mWillPlaySound.containsKey(getSoundIdStr(sampleId))) {
										mSoundPool.play(sampleId, 0.5f, 0.5f, 0, 0, 1);
										
										mWillPlaySound.remove(getSoundIdStr(sampleId));
									}
								}
							} else {
								// load failed, forget this sound
								mSoundHitsMap.remove(key);
							}
						}
					}
				}});
		}
	}
	
	public void playSound(SoundType type) {
		if (type != null) {
			if (mSoundPool != null) {
				type.value();
			}
		}
	}
	
	public String getSoundIdStr(int id) {
		return id + "";
	}

	public void playSound(Context context, String path, SoundType type) {
		if (mSoundPool != null && mSoundHitsMap != null && mSoundHitPerMap != null) {
			File file = new File(path);
			// A missing file falls back to the typed effect.
			if (file == null || file.exists() == false) {
				playSound(type);
				return;
			}
			// The path hash is the cache key, so repeated calls with one path reuse one sample id.
			String key = MD5.md5sum(path);
			SoundHitObject obj = mSoundHitsMap.get(key);
			ULog.d(TAG, "file: " + file);
			// An entry that exists but is not loaded means a load is in flight; the call then does
			// nothing, so only the first request gets played.
			if (obj != null && obj.isloadedOk()) {
				// ready
				mSoundPool.play(obj.getSoundId(), 0.5f, 0.5f, 0, 0, 1);
			} else if (obj == null) {
				// not loaded yet: load it and play once loading completes
				if (mWillPlaySound == null) {
					mWillPlaySound = new HashMap<String, String>();
				}
				// Both lookup maps are filled as soon as load() returns the id, and the listener
				// later finds the entry through mSoundHitPerMap.
				int id = mSoundPool.load(path, 1);
				SoundHitObject preObj = new SoundHitObject(id);
				mSoundHitsMap.put(key, preObj);
				mSoundHitPerMap.put(getSoundIdStr(id), key);
				mWillPlaySound.put(getSoundIdStr(id), getSoundIdStr(id));
			}
		}
	}

	/**
	 * After release, every playSound call does nothing, since each one checks mSoundPool first.
	 */
	public void clean() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}
	
	/**
	 * Per-sample state: the pool id and whether its load succeeded.
	 */
	private class SoundHitObject {
		private int soundid;
		private boolean loaded;
		public SoundHitObject(int id) {
			soundid = id;
			loaded = false;
		}
		
		public int getSoundId() {
			return soundid;
		}
		
		public boolean isloadedOk() {
			return loaded;
		}
		
		public void setloaded(boolean load) {
			loaded = load;
		}
		
	}
}
