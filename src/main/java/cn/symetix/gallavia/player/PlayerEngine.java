/*
 * Describes the playback engine that PlayerService creates and that the application calls
 * directly. A caller opens a Playlist, drives it with play, pause, next, prev and skipTo, moves
 * through a track with forward, rewind and seekToPosition, and hears back through the listener set
 * by setListener. The playback mode is the Playlist's enum, and the doc of setPlaybackMode's
 * sibling Playlist says it decides how next and prev move.
 */
package cn.symetix.gallavia.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/**
 * Plays the tracks of a Playlist and reports to one PlayerEngineListener.
 */
public interface PlayerEngine {

	/**
	 * Hands the engine a playlist; an empty one leaves it with none.
	 */
	public void openPlaylist(Playlist playlist);

	/**
	 * PlayerService treats a null return as "no playlist open yet".
	 */
	public Playlist getPlaylist();

	/**
	 * Goes back to the playlist opened before the current one and plays it.
	 */
	public void prevList();

	/**
	 * Plays the playlist's selected track.
	 */
	public void play();

	public void pause();

	public void stop();

	public void next();

	public void prev();

	/**
	 * Selects the track at the given position and plays it.
	 */
	public void skipTo(int index);

	public boolean isPlaying();

	public boolean isPausing();

	public void setListener(PlayerEngineListener playerEngineListener);

	/**
	 * The mode is one of NORMAL, REPEAT and SHUFFLE, which Playlist uses when it moves the
	 * selection.
	 */
	public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode);

	public Playlist.PlaylistPlaybackMode getPlaybackMode();

	/**
	 * Moves the play position on by the given milliseconds.
	 */
	public void forward(int milliseconds);

	/**
	 * Moves the play position back by the given milliseconds.
	 */
	public void rewind(int milliseconds);

	/**
	 * Takes an absolute position in milliseconds, unlike forward and rewind, which move relative
	 * to the current one.
	 */
	public void seekToPosition(int milliseconds);

	/**
	 * Length of the current track in milliseconds, 0 while unknown.
	 */
	public int getDuration();

	/**
	 * Surface a video track is drawn on; null detaches it.
	 */
	public void setPlayerSurfaceHolder(SurfaceHolder surfaceHolder);

	/**
	 * The MediaPlayer of the current track, or null.
	 */
	public MediaPlayer getMyCurrentMedia();
}
