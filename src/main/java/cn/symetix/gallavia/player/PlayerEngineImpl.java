/*
 * Plays the selected track of a playlist through one MediaPlayer subclass. The player is built
 * lazily and replaced whenever the selected track's path changes. play() and pause() post their
 * work to the handler with a 100 ms delay. play() builds a player that prepares asynchronously,
 * and while it prepares, play() only sets playAfterPrepare so that onPrepared calls play() again
 * to start. Progress, buffering, video size, track changes and errors go to the single
 * PlayerEngineListener, and stop() or a path change releases the player through cleanUp().
 */
package cn.symetix.gallavia.player;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.IOException;

/**
 * Lazy media player implementation. Currently wraps a MediaPlayer.
 */
public class PlayerEngineImpl implements PlayerEngine {
	protected static final String TAG = "PlayerEngineImpl";
	private InternalMediaPlayer mCurrentMediaPlayer;
	private Playlist mPlaylist = null;
	private Playlist prevPlaylist = null;
	private PlayerEngineListener mPlayerEngineListener;
	/**
	 * onError counts -1 errors inside a window of this many milliseconds, and aborts playback once
	 * the count inside one window exceeds ACCEPTABLE_FAIL_NUMBER.
	 */
	private static final long FAIL_TIME_FRAME = 1000;
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	private static final long TIME_UPDATE = 500;
	private SurfaceHolder mSurfaceHolder;
	private int duration;

	/**
	 * Reposts itself every TIME_UPDATE ms only while a listener is set. play() removes any pending
	 * copy before posting, so only one loop is queued.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (mPlayerEngineListener != null) {
					if (null != mCurrentMediaPlayer) {
						mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer.getCurrentPosition());
					}
					mHandler.postDelayed(this, TIME_UPDATE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Start time of the current failure window and the number of -1 errors counted in it; only
	 * onError updates them.
	 */
	private long mLastFailTime = 0;
	private long mTimesFailed = 0;
	private Handler mHandler = new Handler();

	@Override
	public void next() {
		if (mPlaylist != null) {
			mPlaylist.selectNext();
			play();
			ULog.d(TAG, "play next");
		}
	}

	@Override
	public void openPlaylist(Playlist playlist) {
		if (!playlist.isEmpty()) {
			prevPlaylist = mPlaylist;
			mPlaylist = playlist;
		} else {
			mPlaylist = null;
		}
	}

	/**
	 * Uses the same 100 ms delay as play(), so a pause issued after a play is applied after it. A
	 * preparing player cannot be paused, so clearing playAfterPrepare keeps onPrepared from
	 * starting it.
	 */
	@Override
	public void pause() {
		try {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCurrentMediaPlayer != null) {
							if (!mCurrentMediaPlayer.preparing) {
								if (mCurrentMediaPlayer.isPlaying()) {
									mCurrentMediaPlayer.pause();
									if (mPlayerEngineListener != null) {
										mPlayerEngineListener.onTrackPause();
									}
								}
							} else {
								mCurrentMediaPlayer.playAfterPrepare = false;
							}
						}
					} catch (Exception e) {
					}
				}
			}, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isPausing() {
		boolean isPaused = false;
		try {
			if (mCurrentMediaPlayer != null) {
				if (!mCurrentMediaPlayer.preparing) {
					final String path = getPlayPath(mPlaylist.getSelectedTrack());
					if (path != null && path.equals(mCurrentMediaPlayer.playPath)) {
						isPaused = !mCurrentMediaPlayer.isPlaying();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPaused;
	}

	/**
	 * The listener can veto through onTrackStart(). A new player is built when the selected path
	 * differs from playPath, because a MediaPlayer keeps one data source. A prepared, idle player
	 * is started with a fresh progress loop; a preparing one is flagged so that onPrepared repeats
	 * this call, which then takes the start branch.
	 */
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	@Override
	public void play() {
		try {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mPlaylist != null) {
						String path = getPlayPath(mPlaylist.getSelectedTrack());
						ULog.d(TAG, "player path: " + path);
						if (mPlayerEngineListener.onTrackStart() && !TextUtils.isEmpty(path) && null != mPlaylist) {
							if (mCurrentMediaPlayer == null) {
								mCurrentMediaPlayer = build(path);
							}
							// Requested song path changed, so we have to build
							// new instance of MediaPlayer
							if (mCurrentMediaPlayer != null && path != null && !path.equals(mCurrentMediaPlayer.playPath)) {
								cleanUp();
								mCurrentMediaPlayer = build(path);
							}
							if (mCurrentMediaPlayer != null) {
								if (!mCurrentMediaPlayer.preparing) {
									if (!mCurrentMediaPlayer.isPlaying()) {
										KShareApplication application = KShareApplication.getInstance();

										mHandler.removeCallbacks(mUpdateTimeTask);
										// Start updating the progress
										mHandler.postDelayed(mUpdateTimeTask, TIME_UPDATE);
										mCurrentMediaPlayer.start();
									}
								} else {
									mCurrentMediaPlayer.playAfterPrepare = true;
								}
							}
						}
					}
				}
			}, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void prev() {
		if (mPlaylist != null) {
			mPlaylist.selectPrev();
			play();
		}
	}

	@Override
	public void skipTo(int index) {
		mPlaylist.select(index);
		play();
	}

	@Override
	public void stop() {
		cleanUp();
		if (mPlayerEngineListener != null) {
			mPlayerEngineListener.onTrackStop();
		}
		ULog.d(TAG, "play stop");

	}

	/**
	 * The finally block runs even after the early return in the catch, so the player is always
	 * reset, released and set to null, and the next play() must build a new one.
	 */
	@SuppressLint({ "NewApi", "NewApi" })
	private void cleanUp() {
		if (mCurrentMediaPlayer != null) {
			try {
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException e) {
				return;
			} finally {
				mCurrentMediaPlayer.reset();
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	/**
	 * Returns the baseURL of the item's fanchang song, or null for a null item. path starts as
	 * null, so the emptiness test always passes.
	 */
	private String getPlayPath(WeiBo aWeiBo) {
		String path = null;
		if (aWeiBo != null) {
			final Song song = aWeiBo.getFanchangSong();
			if (TextUtils.isEmpty(path) || !new File(path).exists()) {
				path = song.baseURL;
			}
		}
		return path;
	}

	/**
	 * Resets the cached duration, attaches the listeners, marks the player as preparing, starts
	 * prepareAsync and announces the selected track. Any exception during setup returns null,
	 * which play() treats as nothing to start. An empty path instead reports a stream error and
	 * stops the current player.
	 */
	private InternalMediaPlayer build(String path) {
		InternalMediaPlayer player = null;
		duration = 0;
		if (player == null) {
			player = new InternalMediaPlayer();
		}

		if (path != null && path.length() != 0) {
			try {
				player.setDataSource(path);

				player.playPath = path;
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mPlayerEngineListener.onTrackStop();
					}
				});

				// A final reference is needed inside the listener to reach the subclass fields,
				// because player is reassigned in the catch blocks.
				final InternalMediaPlayer player_tmp = player;
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						player_tmp.preparing = false;
						ULog.d(TAG, "onPrepared");
						if (player_tmp.playAfterPrepare) {
							player_tmp.playAfterPrepare = false;
							duration = mp.getDuration();
							mPlayerEngineListener.onTrackPlay();
							play();
						}
					}
				});
				player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						ULog.d(TAG, "onBuffering: " + percent);
						if (mPlayerEngineListener != null) {

							mPlayerEngineListener.onTrackBuffering(percent);

						}
					}
				});
				player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onVideoSizeChange(width, height);
						}
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning true marks the error as handled; returning false lets
						// MediaPlayer go on to call the completion listener, which reports
						// onTrackStop.
						boolean status = true;
						ULog.d(TAG, "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
						if (what == 1) {
							if (mPlayerEngineListener != null) {
								mPlayerEngineListener.onTrackStreamError();
							}
							stop();
						} else if (what == -1) {
							// Example: errors at 0, 400 and 800 ms give counts 1, 2 and 3, and the
							// third exceeds 2 and stops playback. An error 1200 ms after the
							// window start resets the count to 1.
							long currTime = System.currentTimeMillis();
							if (currTime - mLastFailTime > FAIL_TIME_FRAME) {
								mLastFailTime = currTime;
								mTimesFailed = 1;
								status = false;
								ULog.d(TAG, "PlayerEngineImpl " + mTimesFailed + " fail within FAIL_TIME_FRAME");
							} else {
								mTimesFailed++;
								if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
									ULog.d(TAG, "PlayerEngineImpl too many fails, aborting playback");
									status = true;
									if (mPlayerEngineListener != null) {
										mPlayerEngineListener.onTrackStreamError();
									}
									stop();
								} else {
									status = false;
								}
							}
						} else {
							status = false;
						}
						return status;
					}
				});
				ULog.d(TAG, "Player [buffering] " + player.playPath);
				// Set before prepareAsync so that play(), pause(), isPlaying() and
				// seekToPosition() treat the player as unusable until onPrepared clears it.
				player.preparing = true;
				player.prepareAsync();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (null != mSurfaceHolder) {
					player.setDisplay(mSurfaceHolder);
				}
				if (null != mPlayerEngineListener) {
					mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				player = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				player = null;
			} catch (IOException e) {
				e.printStackTrace();
				player = null;
			} catch (Exception e) {
				e.printStackTrace();
				player = null;
			}
		} else {
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackStreamError();
			}
			stop();
			player = null;
		}

		return player;
	}

	@Override
	public Playlist getPlaylist() {
		return mPlaylist;
	}

	@Override
	public boolean isPlaying() {
		boolean isPlaying = false;
		try {
			if (null != mCurrentMediaPlayer) {
				if (!mCurrentMediaPlayer.preparing) {
					isPlaying = mCurrentMediaPlayer.isPlaying();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPlaying;
	}

	@Override
	public void setListener(PlayerEngineListener listener) {
		mPlayerEngineListener = listener;
	}

	@Override
	public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
		mPlaylist.setPlaylistPlaybackMode(aMode);
	}

	@Override
	public Playlist.PlaylistPlaybackMode getPlaybackMode() {
		return mPlaylist.getPlaylistPlaybackMode();
	}

	@Override
	public void forward(int aProgress) {
		try {

			// The offset is added to the current position in milliseconds without clamping; a null
			// player or an illegal state is caught and only logged.
			mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() + aProgress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void rewind(int aProgress) {
		try {
			mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() - aProgress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void prevList() {
		if (null == prevPlaylist) {
			return;
		}
		openPlaylist(prevPlaylist);
		play();
	}

	@Override
	public void seekToPosition(int position) {
		try {
			if (null != mCurrentMediaPlayer) {
				if (!mCurrentMediaPlayer.preparing) {
					mCurrentMediaPlayer.seekTo(position);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getDuration() {
		// 0 means the duration is not yet known. It is queried again until the player reports a
		// nonzero value, and build() resets it for each new track.
		if (duration == 0 && null != mCurrentMediaPlayer) {
			duration = mCurrentMediaPlayer.getDuration();
		}
		return duration;
	}

	@Override
	public void setPlayerSurfaceHolder(SurfaceHolder aSurfaceHolder) {
		mSurfaceHolder = aSurfaceHolder;
	}

	@Override
	public MediaPlayer getMyCurrentMedia() {
		return mCurrentMediaPlayer;
	}

	/**
	 * Carries state that MediaPlayer does not expose: the source path used to detect track
	 * changes, whether prepareAsync is still pending, and whether onPrepared should start
	 * playback.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public String playPath; // Set when the player is built
		public boolean preparing = false;
		public boolean playAfterPrepare = false;
	}
}
