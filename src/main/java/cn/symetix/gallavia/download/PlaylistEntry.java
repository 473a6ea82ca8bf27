package cn.symetix.gallavia.download;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;

/**
 * One work waiting for or going through a download: the WeiBo and the song file it plays.
 */
public class PlaylistEntry {

	private final WeiBo mWeiBo;

	public PlaylistEntry(WeiBo weibo) {
		mWeiBo = weibo;
	}

	public WeiBo getWeiBo() {
		return mWeiBo;
	}

	/**
	 * The song to fetch; its uid names the file and its baseURL is where it is read from.
	 */
	public Song getFanchangSong() {
		return mWeiBo.getFanchangSong();
	}
}
