/*
 * Callbacks for one track's life: a start check that can veto, a track change, the start of play,
 * pause or stop, stream errors, and periodic progress, buffering and video-size reports.
 * PlayerService forwards each callback to the listener the application holds.
 */
package cn.symetix.gallavia.player;

import com.garretra.kshare.requestobjs.WeiBo;

/**
 * Callbacks a player engine sends while it plays the tracks of a playlist.
 */
public interface PlayerEngineListener {

	/**
	 * Called before a track starts; returning false cancels the start.
	 */
	public boolean onTrackStart();

	/**
	 * A new track was selected and its player is being prepared.
	 */
	public void onTrackChanged(WeiBo weibo);

	/**
	 * The prepared track began to play.
	 */
	public void onTrackPlay();

	public void onTrackPause();

	public void onTrackStop();

	/**
	 * The track could not be streamed.
	 */
	public void onTrackStreamError();

	/**
	 * Current play position in milliseconds, sent every 500 ms while playing.
	 */
	public void onTrackProgress(int millisecond);

	/**
	 * How much of the stream is buffered, in percent.
	 */
	public void onTrackBuffering(int percent);

	/**
	 * Reports the width and height of the current video track.
	 */
	public void onVideoSizeChange(int width, int height);
}
