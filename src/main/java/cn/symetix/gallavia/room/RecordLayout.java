/*
 * Contract for a song-recording view: it takes interrupt and finish listeners from BaseSongStudio,
 * switches songs, starts recording and stops.
 */
package cn.symetix.gallavia.room;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.songstudio.BaseSongStudio;

public interface RecordLayout {
	public void setOnInterruptListener(BaseSongStudio.OnInterruptListener mOnInterruptListener);
	public void setOnFinishListener(BaseSongStudio.OnFinishListener onFinishListener);
	public void changeSong(Song mSong);
	public void record();
	public void onStop();
}
