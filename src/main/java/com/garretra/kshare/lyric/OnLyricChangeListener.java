/*
 * A single-method callback; implementers must accept null.
 */
package com.garretra.kshare.lyric;

/**
 * Told by LyricManager each time a new lyric is set; null when there is none to show.
 */
public interface OnLyricChangeListener {

	public void onLyricChangge(Lyric lyric);
}
