/*
 * Robolectric tests of KCache over two FSCache agents, first and second, on mounted external
 * storage. They check that nothing is cached until a policy is set, that writes go to every agent
 * while reads and paths come from the first agent that has the key, and that a time limit drops
 * old entries. Agent order is set in setUp and decides which hit a read returns.
 */
package com.garretra.kshare.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.os.Environment;

@RunWith(RobolectricTestRunner.class)
public class KCacheTest {
	private File root;
	private FSCache first;
	private FSCache second;
	private KCache cache;

	@Before
	public void setUp() {
		// a mounted card with room: 1000 free blocks of 64 KiB
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 1000);
		root = new File(Environment.getExternalStorageDirectory(), "cachetest");
		first = new FSCache(new File(root, "a").getPath());
		second = new FSCache(new File(root, "b").getPath());
		cache = new KCache();
		cache.setCacheAgent(new KCache.ICache[] { first, second });
	}

	@Test
	public void nothingIsCachedUntilAPolicyIsSet() {
		// Before any setCachePolicy, putCache writes nothing, so the first agent still misses.
		cache.putCache("k", new byte[] { 1 });
		assertNull(first.getCache("k"));
		cache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
		cache.putCache("k", new byte[] { 1, 2 });
		// The bytes written under AlwaysUseCache are still on disk, yet with NeverUseCache both
		// the data read and the path lookup give null.
		cache.setCachePolicy(KCache.CachePolicy.Cache_Policy_NeverUseCache);
		assertNull(cache.getCache("k"));
		assertNull(cache.getCacheUrl("k"));
	}

	@Test
	public void putWritesEveryCacheAndGetTakesTheFirstHit() {
		cache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
		cache.putCache("dir/song.json", new byte[] { 7, 8 });
		// A single putCache reaches the second agent as well as the first.
		assertArrayEquals(new byte[] { 7, 8 }, second.getCache("dir/song.json"));
		second.putCache("dir/song.json", new byte[] { 9 });
		// The second agent is changed directly, yet the cache still returns the first agent's
		// bytes and path, because the agents are asked in order.
		assertArrayEquals(new byte[] { 7, 8 }, cache.getCache("dir/song.json"));
		assertEquals(new File(root, "a/dir/song.json").getPath(), cache.getCacheUrl("dir/song.json"));
		// reset empties the first agent, so an entry put between two resets is gone.
		first.reset();
		first.putCache("x", new byte[] { 1 });
		first.reset();
		assertNull(first.getCache("x"));
		assertNull(cache.getCache("missing"));
	}

	@Test
	public void timedCacheDropsEntriesOlderThanItsTime() {
		cache.setCachePolicy(KCache.CachePolicy.Cache_Policy_TimeCache);
		cache.putCache("old", new byte[] { 3 });
		// Both agents' copies are backdated by twice DEFAULT_UPDATE_TIME, making them older than
		// any limit up to that time.
		new File(root, "a/old").setLastModified(System.currentTimeMillis() - 2 * KCache.DEFAULT_UPDATE_TIME);
		new File(root, "b/old").setLastModified(System.currentTimeMillis() - 2 * KCache.DEFAULT_UPDATE_TIME);
		assertArrayEquals("-1 keeps every entry", new byte[] { 3 }, cache.getCache("old"));
		// With the limit set to DEFAULT_UPDATE_TIME, the backdated entry reads as missing, while a
		// fresh put still reads back.
		cache.setTime(KCache.DEFAULT_UPDATE_TIME);
		assertNull(cache.getCache("old"));
		cache.putCache("new", new byte[] { 4 });
		assertArrayEquals(new byte[] { 4 }, cache.getCache("new"));
	}
}
