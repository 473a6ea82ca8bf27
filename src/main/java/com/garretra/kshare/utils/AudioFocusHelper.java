/*
 * Requests and releases the music stream's audio focus and turns the platform's focus-change codes
 * into two calls on a MusicFocusable. The helper itself is the listener it registers, so
 * requestFocus and abandonFocus must go through the same instance. Changes then arrive through
 * onAudioFocusChange until focus is abandoned.
 */
package com.garretra.kshare.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for the music stream's focus and passes its changes on to a MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager mAudioManager;
	private final MusicFocusable mFocusable;

	public AudioFocusHelper(Context context, MusicFocusable focusable) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/** True when the focus was granted. */
	@SuppressWarnings("deprecation")
	public boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/** True when the focus was given up. */
	@SuppressWarnings("deprecation")
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// With no focusable, focus is still requested and held, but changes are dropped.
		if (mFocusable == null) {
			return;
		}
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			mFocusable.onGainedAudioFocus();
			break;
		// Full and transient losses both pass false; only the may-duck loss passes true.
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			mFocusable.onLostAudioFocus(false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			mFocusable.onLostAudioFocus(true);
			break;
		default:
			break;
		}
	}
}
