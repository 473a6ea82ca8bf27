/*
 * Builds the app's folder paths under the external storage root, creates them, reports whether
 * external storage can take the cache, and offers small conversions and a text check. Every folder
 * getter goes through dir, which rebuilds the path from the storage root on each call, so
 * initKsharePath has to run before files are written into those folders. getSDCardStatus answers
 * with FSCache's codes. dipToPixel falls back to system resources when no application instance
 * exists.
 */
package com.garretra.kshare.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.cache.FSCache;

import java.io.File;

/**
 * The app's folders on external storage and a few small helpers.
 * Layout under the storage root: kshare/ (root, no trailing separator from getKshareRootPath),
 * and inside it songs/, record/, lyric/, message/, local/ and cache/image/. The folder getters
 * end with a separator, so callers append a file name directly.
 */
public class CommonUtil {

	private static final String TAG = "CommonUtil";

	private static final String ROOT = "kshare";
	private static final String SONGS = "songs";
	private static final String RECORD = "record";
	private static final String LYRIC = "lyric";
	private static final String MESSAGE = "message";
	private static final String LOCAL = "local";
	private static final String IMAGE_CACHE = "cache" + File.separator + "image";

	/**
	 * e.g. "/sdcard/kshare", the same folder as Session.getRoot().
	 */
	public static String getKshareRootPath() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + ROOT;
	}

	/**
	 * Every folder getter uses this helper; IMAGE_CACHE already holds a separator, so it gives two
	 * levels, cache/image/.
	 */
	private static String dir(String name) {
		return getKshareRootPath() + File.separator + name + File.separator;
	}

	/** 下载的歌曲与请求缓存 (pg.json, robj.json). */
	public static String getSongsDir() {
		return dir(SONGS);
	}

	/** 录制合成后的作品. */
	public static String getRecordSongDir() {
		return dir(RECORD);
	}

	/** 歌词文件. */
	public static String getSongLyricPath() {
		return dir(LYRIC);
	}

	/** 消息与礼物的声音等附件. */
	public static String getMessageDir() {
		return dir(MESSAGE);
	}

	/** 本地导入的伴奏. */
	public static String getLocalSongDir() {
		return dir(LOCAL);
	}

	/** 图片磁盘缓存, the folder ImageUtil's loader configurations write to. */
	public static String getImageCacheDir() {
		return dir(IMAGE_CACHE);
	}

	/**
	 * 创建目录: makes the root and every folder above; folders that exist are left alone.
	 */
	public static void initKsharePath() {
		// mkdirs also makes missing parents, so each entry stands on its own whatever order the
		// list has.
		String[] dirs = { getKshareRootPath(), getSongsDir(), getRecordSongDir(), getSongLyricPath(),
				getMessageDir(), getLocalSongDir(), getImageCacheDir() };
		for (String path : dirs) {
			File file = new File(path);
			// A failure is only logged, and the loop goes on with the remaining folders.
			if (!file.exists() && !file.mkdirs()) {
				ULog.d(TAG, "cannot create " + path);
			}
		}
	}

	/**
	 * SD卡状态, with FSCache's codes: SD_CARD_NOT_AVAILABLE (0) when not mounted writable,
	 * SD_CARD_SPACE_NOT_ENOUGH (2) when less than FSCache.CACHE_SIZE MB is free, else
	 * SD_CARD_AVAILABLE (1).
	 */
	public static int getSDCardStatus() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return FSCache.SD_CARD_NOT_AVAILABLE;
		}
		try {
			// StatFs throws IllegalArgumentException for a path it cannot stat, and that counts as
			// no card.
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long free = stat.getAvailableBytes();
			if (free < FSCache.CACHE_SIZE * FSCache.MB) {
				return FSCache.SD_CARD_SPACE_NOT_ENOUGH;
			}
		} catch (IllegalArgumentException e) {
			return FSCache.SD_CARD_NOT_AVAILABLE;
		}
		return FSCache.SD_CARD_AVAILABLE;
	}

	/**
	 * dip to pixels on this screen, rounded: 10 dip at density 1.5 gives 15.
	 */
	public static int dipToPixel(int dip) {
		// When no application object exists, system resources give the density of the default
		// display.
		Resources res = KShareApplication.getInstance() != null ? KShareApplication.getInstance()
				.getResources() : Resources.getSystem();
		float density = res.getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds halves up for positive values: 3 dip at density 1.5 is
		// 4.5, which gives 5.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * True for null, "", blank text and the text "null".
	 */
	public static boolean stringIsNull(String str) {
		// isEmpty handles null first, so trim never runs on null; the blank test and the "null"
		// test both use the trimmed text, so "  NULL " also counts.
		return TextUtils.isEmpty(str) || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
	}

	/**
	 * 结束当前进程: ends the process the caller runs in (a screen or service that runs in its
	 * own process frees its native engines this way).
	 */
	public static void killProcess(Context context) {
		ULog.d(TAG, "killProcess " + (context != null ? context.getClass().getName() : ""));
		// Nothing after this call runs; the context is used only for the log line.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
