package com.garretra.kshare.utils;

/**
 * Told by AudioFocusHelper when this player gains or loses the audio focus.
 */
public interface MusicFocusable {

	/** The focus is back: play at full volume. */
	public void onGainedAudioFocus();

	/**
	 * The focus is lost. With canDuck the player may go on at a low volume, otherwise it must
	 * pause.
	 */
	public void onLostAudioFocus(boolean canDuck);
}
