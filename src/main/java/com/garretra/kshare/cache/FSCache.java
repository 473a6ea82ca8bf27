/*
 * Stores cache entries as files in one directory, chosen in the constructor from the external
 * storage status returned by CommonUtil.getSDCardStatus: a fixed folder on external storage, a
 * caller-given root, or the fallback path when storage is unavailable. If no directory can be
 * chosen, mIsEnable goes false and the methods that check it do nothing. When storage reports low
 * space, a background thread trims the oldest files through removeOverCache. Each key maps to a
 * file path under the directory, and the timed getCache judges freshness from the file's
 * modification time.
 */
package com.garretra.kshare.cache;

import android.os.Environment;
import android.os.StatFs;

import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 文件系统的缓存实现
 */
public class FSCache implements KCache.ICache {
	public static final String TAG = "FileCache";
	public static final int SD_CARD_NOT_AVAILABLE = 0;
	public static final int SD_CARD_AVAILABLE = 1;
	public final static int SD_CARD_SPACE_NOT_ENOUGH = 2;
	public static final long CACHE_SIZE = 10;
	/**
	 * Cleared only when storage is unavailable and no fallback path was set.
	 */
	private boolean mIsEnable = true;
	private File mImgCacheDir = null;
	public static final int MB = 1024 * 1024;
	public static final String gCachePath = "kshare/cache";
	/**
	 * Read by the constructors, so it must be set through setCacheDir before the singleton is
	 * first created via getInstance.
	 */
	private static String gImmergencyPath = null;

	public static FSCache getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The holder class loads on the first getInstance call, so the instance and its directory
	 * choice are fixed at that moment.
	 */
	private static class SingletonHolder {
		private static FSCache instance = new FSCache();
	}

	public static void setCacheDir(String gDir, String immergencyPath) {
		gImmergencyPath = immergencyPath;
	}

	public FSCache() {
		int SD_CARD_STATUS = CommonUtil.getSDCardStatus();
		switch (SD_CARD_STATUS) {
		case SD_CARD_NOT_AVAILABLE: // SD card not ready
			if (gImmergencyPath != null) {
				mImgCacheDir = new File(gImmergencyPath);
			} else {
				mIsEnable = false;
			}
			break;
		case SD_CARD_AVAILABLE:
			mImgCacheDir = new File(Environment.getExternalStorageDirectory(), gCachePath);
			if (!mImgCacheDir.exists())
				mImgCacheDir.mkdirs();
			break;
		// Low space still keeps the cache enabled on the same folder; trimming runs on a new
		// thread so construction does not wait for listing and deleting files.
		case SD_CARD_SPACE_NOT_ENOUGH:
			mImgCacheDir = new File(Environment.getExternalStorageDirectory(), gCachePath);
			if (!mImgCacheDir.exists()) {
				ULog.d(TAG, "sd卡空间不足");
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						removeOverCache(Environment.getExternalStorageDirectory().getPath(), gCachePath);
					}
				}).start();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Same status handling as the no-argument constructor, but rootPath is used directly as the
	 * cache directory and is the directory trimmed on low space.
	 */
	public FSCache(final String rootPath) {
		int SD_CARD_STATUS = CommonUtil.getSDCardStatus();
		switch (SD_CARD_STATUS) {
		case SD_CARD_NOT_AVAILABLE: // SD card not ready
			if (gImmergencyPath != null) {
				mImgCacheDir = new File(gImmergencyPath);
			} else {
				mIsEnable = false;
			}
			break;
		case SD_CARD_AVAILABLE:
			mImgCacheDir = new File(rootPath);
			if (!mImgCacheDir.exists())
				mImgCacheDir.mkdirs();
			break;
		case SD_CARD_SPACE_NOT_ENOUGH:
			mImgCacheDir = new File(rootPath);
			if (!mImgCacheDir.exists()) {
				ULog.d(TAG, "sd卡空间不足");
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						removeOverCache(rootPath, "");
					}
				}).start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 计算sdcard上的剩余空间(MB)
	 */
	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Widening to long before multiplying keeps blocks times block size from overflowing int;
		// e.g. 2000 blocks of 4096 bytes give 8,192,000 bytes, which integer division by MB
		// truncates to 7.
		int sdFreeMB = (int) ((long) stat.getAvailableBlocks() * stat.getBlockSize() / MB);
		return sdFreeMB;
	}

	/**
	 * 修剪专辑封面文件缓存<br/>
	 * 如果不足，删除最旧那40%的文件
	 */
	private void removeOverCache(String file, String parent) {
		try {
			File dir = null;
			// An empty or null parent means file is the directory itself, as the rootPath
			// constructor passes it.
			if (parent == null || "".equals(parent)) {
				dir = new File(file);
			} else
				dir = new File(file, parent);
			int i = 0;
			File[] files = dir.listFiles();
			if (files != null) {
				// 如果总内存已满，删除
				long dirSize = 0;
				for (i = 0; i < files.length; i++) {
					// Sums only the direct entries' lengths; contents of nested directories are
					// not counted.
					dirSize += files[i].length();
				}
				// Both sides are whole megabytes after truncation, so the folder must reach 11 MB
				// to exceed the 10 MB limit; e.g. 10.9 MB gives 10.
				if (dirSize / MB > CACHE_SIZE || freeSpaceOnSd() < CACHE_SIZE) {
					// About 40% plus one: 10 files give (int)5.0 = 5, 1 file gives (int)1.4 = 1;
					// with no files but low free space the result is 1, which the clamp below cuts
					// to 0.
					int removeFactor = (int) (0.4 * files.length + 1);
					// Ascending lastModified order puts the oldest files first, so the loop below
					// deletes the oldest.
					Arrays.sort(files, new FileLastModifSort());
					System.out.println("Clear some album covers cache files ");
					if (removeFactor > files.length) {
						removeFactor = files.length;
					}
					for (i = 0; i < removeFactor; i++) {
						files[i].delete();
						ULog.i(TAG, "android_cache/image/" + files[i].getName() + "is delete");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void putCache(String key, byte[] value) {
		if (!mIsEnable)
			return;
		// Keys may contain separators; missing parent folders are created so nested keys can be
		// written.
		File f = new File(mImgCacheDir, key);
		try {
			File parent = f.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(f);
			fos.getChannel();
			fos.write(value);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			// Removes a partly written file so later reads do not return truncated data.
			f.delete();
			e.printStackTrace();
		}
	}

	/**
	 * 文件时间排序，当删除文件夹时做较旧的优先删除<br/>
	 * 当前使用的是 FileLastModifSort, lastModified升序<br/>
	 */
	class FileLastModifSort implements Comparator<File> {
		/**
		 * Returns -1 when file1 is older, giving oldest-first order when sorting.
		 */
		public int compare(File file1, File file2) {
			if (file1.lastModified() > file2.lastModified()) {
				return 1;
			} else if (file1.lastModified() == file2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	@Override
	public byte[] getCache(String key) {
		if (!mIsEnable)
			return null;
		FileInputStream fis = null;
		byte[] b = null;
		File f = new File(mImgCacheDir, key);
		// A missing file yields null, which KCache treats as a miss and moves to the next layer.
		if (f.exists()) {
			try {
				fis = new FileInputStream(f);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			}
			// The buffer is sized from the file length, and the entry is read with one read call
			// into it.
			b = new byte[(int) f.length()];
			try {
				fis.read(b);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	@Override
	public String getCacheUrl(String key) {
		String cacheurl = null;
		if (!mIsEnable)
			return null;
		File f = new File(mImgCacheDir, key);
		if (f.exists()) {
			cacheurl = f.getPath();
		}
		return cacheurl;
	}

	@Override
	public void reset() {
		if (!mIsEnable)
			return;
		// Deletes only direct entries; File.delete fails on non-empty subdirectories, so folders
		// holding nested keys may remain.
		File[] files = mImgCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	@Override
	public byte[] getCache(String key, long time) {
		byte[] bs = null;
		File file = new File(mImgCacheDir, key);
		if (file.exists()) {
			// Age is now minus modification time in milliseconds; with time = 86,400,000 (one day)
			// a file written 25 hours ago is stale and null is returned, while -1 skips the age
			// check.
			if (time == -1 || System.currentTimeMillis() - file.lastModified() < time) { // 当传过来的值为－1时，不更新
				bs = getCache(key);
			}
		}
		return bs;
	}
}
