/*
 * Receives each controller snapshot, or null when there is no lyric or playback is past the end.
 */
package com.garretra.kshare.lyric;

public interface LyricRender {

	public void rend(LyricData data);
}
