/*
 * Implements the cache interface with no storage: puts and resets do nothing and every lookup
 * returns null, so it always misses.
 */
package com.garretra.kshare.cache;

/**
 * 存储器的缓存实现(目前没有实现)
 * 
 */
public class MemCache implements KCache.ICache {

	public MemCache() {

	}
	
	@Override
	public void putCache(String key, byte[] value) {
		
	}

	@Override
	public byte[] getCache(String key) {
		return null;
	}

	@Override
	public void reset() {

	}

	@Override
	public byte[] getCache(String key, long time) {
		return null;
	}

	@Override
	public String getCacheUrl(String key) {
		return null;
	}

}
