/*
 * Plays one media path at a time through an Android MediaPlayer and reports each state change to a
 * PlayerEngineListener. Because build() prepares the player asynchronously, play() only sets
 * playAfterPrepare, and the prepared callback calls play() again to start playback. During
 * playback, a Handler task reports the position every 100 ms. Errors either stop playback at once
 * or are counted within a one-second window. cleanUp() releases the player and clears the field,
 * so the next play() rebuilds it.
 */
package cn.symetix.gallavia.realtime.record;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;

import cn.symetix.gallavia.player.PlayerEngineListener;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ULog;

import java.io.IOException;

public class LocalMediaPlayer {
	protected static final String TAG = "PlayerEngineImpl";

	private String path;
	private int duration;
	private InternalMediaPlayer mCurrentMediaPlayer;
	private PlayerEngineListener mPlayerEngineListener;

	/**
	 * Reposts itself every 100 ms for as long as a listener is set and sends the position in
	 * milliseconds. It stops rescheduling only once the listener is null.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if (mPlayerEngineListener != null) {
				if (mCurrentMediaPlayer != null) {
					mPlayerEngineListener
							.onTrackProgress(mCurrentMediaPlayer
									.getCurrentPosition());
				}
				mHandler.postDelayed(this, 100);
			}
		}
	};

	// keep a count of consecutive fails in order to stop continuously trying
	// and failing
	private long mLastFailTime = 0;
	/**
	 * Counts error callbacks whose what is -1. The window starts at mLastFailTime, which is set by
	 * the first failure and is not moved by later failures.
	 */
	private long mTimesFailed = 0;
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	private static final long FAIL_TIME_FRAME = 1000; // within 1 sec

	/**
	 * The Handler binds to the Looper of the constructing thread, so this object must be created
	 * on a thread that has a Looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Pause the playing KTrack.
	 */
	public void pause() {

		if (mCurrentMediaPlayer != null) {
			// During preparation, clearing the flag cancels the start that onPrepared would run,
			// and no pause callback is sent.
			if (mCurrentMediaPlayer.preparing) {
				mCurrentMediaPlayer.playAfterPrepare = false;
			} else {
				if (mCurrentMediaPlayer.isPlaying()) {
					mCurrentMediaPlayer.pause();
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackPause();
					}
				} else {
					return;
				}
			}
		} else {
			return;
		}

	}
	
	public String getPath() {
		return this.path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi",
			"NewApi", "NewApi" })
	public void play() {
		String path = getPath();
		if (mPlayerEngineListener.onTrackStart() && path != null) {
			if (mCurrentMediaPlayer == null) {
				mCurrentMediaPlayer = build(path);
			}
			// A player left from a different path is stopped and released before a new one is
			// built.
			if (mCurrentMediaPlayer != null
					&& mCurrentMediaPlayer.playPath != path) {
				cleanUp();
				mCurrentMediaPlayer = build(path);
			}
			if (mCurrentMediaPlayer != null) {
				// A freshly built player is normally still preparing, so the first play() for a
				// path only sets playAfterPrepare. The prepared callback then calls play() again,
				// and that call reaches start().
				if (!mCurrentMediaPlayer.preparing) {
					if (!mCurrentMediaPlayer.isPlaying()) {
						KShareApplication.getInstance();

						// Removing the task first keeps a single progress chain queued when play()
						// runs repeatedly.
						mHandler.removeCallbacks(mUpdateTimeTask);
						mHandler.postDelayed(mUpdateTimeTask, 100);
						mCurrentMediaPlayer.start();
					}
				} else {
					mCurrentMediaPlayer.playAfterPrepare = true;
				}
			}
		}
	}

	public void skipTo(int index) {

	}
	
	public void stop() {
		cleanUp();
		if (mPlayerEngineListener != null) {
			mPlayerEngineListener.onTrackStop();
		}
		ULog.d("PlayerEngineImpl", "play stop");
	}
	
	@SuppressLint({ "NewApi", "NewApi" })
	private void cleanUp() {
		if (mCurrentMediaPlayer != null) {
			try {
				// MediaPlayer.stop() throws IllegalStateException in some states. The finally
				// block still releases the player and nulls the field.
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException ignored) {
			} finally {
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	private InternalMediaPlayer build(String path) {
		// duration stays 0 until a prepared callback with a pending start records it.
		duration = 0;
		InternalMediaPlayer mediaPlayer = null;
		// A null or empty path reports a stream error and calls stop(), which also releases any
		// current player, and the method returns null.
		if (path == null || path.length() == 0) {
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackStreamError();
			}
			stop();
		} else {
			try {
				mediaPlayer = new InternalMediaPlayer();

				mediaPlayer.setDataSource(path);
				mediaPlayer.playPath = path;
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
							}
						});

				final InternalMediaPlayer player = mediaPlayer;
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {

								// Duration is recorded and playback starts only if play() asked
								// for it during preparation. Otherwise the player stays prepared
								// but idle.
								player.preparing = false;
								if (player.playAfterPrepare) {
									player.playAfterPrepare = false;

									duration = mp.getDuration();

									mPlayerEngineListener.onTrackPlay();

									play();
								}
							}
						});

				mediaPlayer
						.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							public void onBufferingUpdate(MediaPlayer mp, int percent) {
								if (mPlayerEngineListener != null) {
									mPlayerEngineListener
											.onTrackBuffering(percent);
								}
							}
						});

				mediaPlayer
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								boolean handled = true;
								ULog.d("PlayerEngineImpl",
										"PlayerEngineImpl fail, what (" + what
												+ ") extra (" + extra + ")");

								// Unknown errors end playback at once. Any other code returns
								// false unless the abort below fires, and a false return makes
								// MediaPlayer call the empty completion listener.
								if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
									if (mPlayerEngineListener != null) {
										mPlayerEngineListener
												.onTrackStreamError();
									}
									stop();
								} else {
									// Example: failures at 0, 400 and 800 ms give counts 1, 2 and
									// 3. The third exceeds ACCEPTABLE_FAIL_NUMBER, so playback
									// stops and true is returned. A failure at 1200 ms would
									// instead reset the count to 1.
									if (what == -1) {
										long now = System.currentTimeMillis();
										if (now - mLastFailTime > FAIL_TIME_FRAME) {
											mTimesFailed = 1;
											mLastFailTime = now;
											ULog.d(
													"PlayerEngineImpl",
													"PlayerEngineImpl "
															+ mTimesFailed
															+ " fail within FAIL_TIME_FRAME");
										} else {
											mTimesFailed++;
											if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
												ULog.d(
														"PlayerEngineImpl",
														"PlayerEngineImpl too many fails, aborting playback");
												if (mPlayerEngineListener != null) {
													mPlayerEngineListener
															.onTrackStreamError();
												}
												stop();
												return handled;
											}
										}
									}
									handled = false;
								}

								return handled;
							}
						});

				ULog.d("PlayerEngineImpl", "Player [buffering] "
						+ mediaPlayer.playPath);
				// This is set before prepareAsync() so that play() and isPlaying() treat the
				// player as unusable until onPrepared clears the flag.
				mediaPlayer.preparing = true;
				mediaPlayer.prepareAsync();

				if (mPlayerEngineListener != null) {
					mPlayerEngineListener.onTrackChanged(null);
				}

				return mediaPlayer;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An exception from setup leads to a null return, and play() then starts nothing.
			mediaPlayer = null;
		}

		return mediaPlayer;
	}

	/**
	 * Carries the path the player was built for and the two flags that link play() with the
	 * prepared callback.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public String playPath;
		public boolean preparing = false;
		public boolean playAfterPrepare = false;
	}

	/**
	 * Returns true if a KTrack is currently playing. It will return false if a
	 * KTrack is not currently playing, or if it has not been started or has
	 * stopped.
	 */
	public boolean isPlaying() {
		if (mCurrentMediaPlayer == null || mCurrentMediaPlayer.preparing) {
			return false;
		}
		return mCurrentMediaPlayer.isPlaying();
	}

	public void setListener(PlayerEngineListener playerEngineListener) {
		this.mPlayerEngineListener = playerEngineListener;
	}

	public void forward(int time) {
		// The target is the current position plus time, in milliseconds.
		this.mCurrentMediaPlayer.seekTo(this.mCurrentMediaPlayer
				.getCurrentPosition() + time);
	}

	public void rewind(int time) {
		this.mCurrentMediaPlayer.seekTo(this.mCurrentMediaPlayer
				.getCurrentPosition() - time);
	}

	public void seekToPosition(int position) {
		if (this.mCurrentMediaPlayer != null) {
			this.mCurrentMediaPlayer.seekTo(position);
		}
	}

	public int getDuration() {
		return this.duration;
	}

}
