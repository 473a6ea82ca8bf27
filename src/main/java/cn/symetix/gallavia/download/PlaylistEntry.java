/*
 * Carries the single Song that one download refers to, exposed only through a getter.
 */
package cn.symetix.gallavia.download;

import com.garretra.kshare.requestobjs.Song;

/**
 * One work waiting for or going through a download: the song file it plays.
 */
public class PlaylistEntry {

	private Song mFanchangSong;

	/**
	 * The song to fetch; its uid names the file and its baseURL is where it is read from.
	 */
	public Song getFanchangSong() {
		return mFanchangSong;
	}
}
