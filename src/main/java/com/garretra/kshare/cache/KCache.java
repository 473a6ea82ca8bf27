/*
 * Fronts one or more ICache layers through a lazily created singleton that starts with only the
 * file-system cache. A policy gates writes and lookups: the default NeverUseCache makes them
 * no-ops, and both other policies enable them alike. Lookups try layers in array order, return the
 * first hit and pass the configured maximum age to each.
 */
package com.garretra.kshare.cache;

import com.garretra.kshare.utils.ULog;

public class KCache {
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000; callers can pass it to setTime.
	 */
	public static final long DEFAULT_UPDATE_TIME = 1000 * 60 * 60 * 24;
	private static KCache cache = null;
	// 默认使用缓存 文件缓存
	private ICache[] caches = null;
	// 缓存时间
	private long time = -1;
	private static final String TAG = "KCache";

	public static KCache getInstance() {
		if (cache == null) {
			cache = new KCache();
			ICache[] caches = new ICache[] { FSCache.getInstance() };
			cache.setCacheAgent(caches);
		}
		return cache;
	}

	public static enum CachePolicy {
		Cache_Policy_NeverUseCache,
		Cache_Policy_AlwaysUseCache,
		Cache_Policy_TimeCache
	}

	public static interface ICache {
		public void putCache(String key, byte[] value);

		public byte[] getCache(String key);

		public String getCacheUrl(String key);

		public void reset();

		public byte[] getCache(String key, long time);
	}

	public void setCacheAgent(ICache[] ics) {
		caches = ics;
	}
	
	private CachePolicy mPolicy = CachePolicy.Cache_Policy_NeverUseCache;

	public void setCachePolicy(CachePolicy policy) {
		this.mPolicy = policy;
	}

	public void putCache(String key, byte[] value) {
		if (mPolicy == CachePolicy.Cache_Policy_NeverUseCache) {
			return;
		}
		ULog.d(TAG, "putCache");
		for (int i = 0; i < caches.length; i++) {
			caches[i].putCache(key, value);
		}
	}

	public byte[] getCache(String key) {
		if (mPolicy == CachePolicy.Cache_Policy_NeverUseCache) {
			return null;
		}
		for (int i = 0; i < caches.length; i++) {
			byte[] cache = caches[i].getCache(key, this.time);
			if (cache != null) {
				ULog.d(TAG, "Cache hit in " + caches[i].getClass());
				return cache;
			}
		}
		ULog.d(TAG, "Cache miss");
		return null;
	}

	public String getCacheUrl(String key) {

		if (mPolicy == CachePolicy.Cache_Policy_NeverUseCache) {
			return null;
		}
		for (int i = 0; i < caches.length; i++) {
			String cacheurl = caches[i].getCacheUrl(key);
			if (cacheurl != null) {
				ULog.d(TAG, "Cache hit in " + caches[i].getClass() + " for url: " + cacheurl);
				return cacheurl;
			}
		}
		ULog.d(TAG, "Cache miss");
		return null;
	}

	/**
	 * Clears every layer regardless of policy.
	 */
	public void reset() {
		for (int i = 0; i < caches.length; i++) {
			caches[i].reset();
		}
	}

	/**
	 * Maximum entry age in milliseconds handed to each layer's getCache; the initial -1 turns the
	 * age check off.
	 */
	public void setTime(long time) {
		this.time = time;
	}
}
