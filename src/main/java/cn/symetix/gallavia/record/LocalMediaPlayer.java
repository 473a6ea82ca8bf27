/*
 * Plays one local media file at a time through an Android MediaPlayer subclass and reports start,
 * pause, stop, buffering, progress and errors to a PlayerEngineListener. play() builds a player
 * for the current path and prepares it asynchronously, so the first call only marks
 * playAfterPrepare and the prepared callback re-enters play() to start it. While playing, a
 * Handler task posts the position to the listener every 50 ms until stop() removes it.
 * setListener() must come before play(), and setPath() before play() or getVideoFrame().
 */
package cn.symetix.gallavia.record;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;

import cn.symetix.gallavia.player.PlayerEngineListener;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ULog;

import java.io.IOException;

public class LocalMediaPlayer
{
	protected static final String TAG = "PlayerEngineImpl";

	/**
	 * How many error code -1 failures one FAIL_TIME_FRAME window tolerates; the third failure
	 * inside a window aborts playback.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	private static final long FAIL_TIME_FRAME = 1000;
	/**
	 * Delay in milliseconds between progress callbacks.
	 */
	private static final long TIME_UPDATE = 50L;

	private InternalMediaPlayer mCurrentMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private PlayerEngineListener mPlayerEngineListener;

	private String path;
	
	private int duration;

	/**
	 * Reposts itself only while a listener is set; stop() removes it, and play() removes any
	 * pending copy first so only one chain runs.
	 */
	private Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			try
			{
				if (null != mPlayerEngineListener)
				{
					if (null != mCurrentMediaPlayer)
					{
						mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer.getCurrentPosition());
					}

					if (null != mHandler)
					{
						mHandler.postDelayed(this, TIME_UPDATE);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Start of the current failure window and the failure count inside it, both used only by the
	 * error listener.
	 */
	private long mLastFailTime = 0L;
	private long mTimesFailed = 0L;
	private Handler mHandler = new Handler();

	public void pause()
	{
		if (null != mCurrentMediaPlayer)
		{
			// Nothing is playing yet while preparing; clearing the flag keeps onPrepared from
			// starting playback later.
			if (mCurrentMediaPlayer.preparing)
				mCurrentMediaPlayer.playAfterPrepare = false;
			else
			{
				if (mCurrentMediaPlayer.isPlaying())
				{
					mCurrentMediaPlayer.pause();

					if (null != mPlayerEngineListener)
					{
						mPlayerEngineListener.onTrackPause();
					}
				}
			}
		}

	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	public void play()
	{
		String path = getPath();
		// onTrackStart() is called before anything else, and a false return cancels the play
		// request entirely.
		if (mPlayerEngineListener.onTrackStart() && path != null)
		{
			if (mCurrentMediaPlayer == null)
			{
				mCurrentMediaPlayer = build(path);

			}
			// A different path means the old player is stopped and released before a new one is
			// built for the new file.
			if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playPath != path)
			{
				cleanUp();
				mCurrentMediaPlayer = build(path);
			}

			if (null != mCurrentMediaPlayer)
			{
				// While still preparing, play() only records the request; onPrepared then calls
				// play() again, which reaches start().
				if (!mCurrentMediaPlayer.preparing)
				{
					if (!mCurrentMediaPlayer.isPlaying())
					{
						KShareApplication.getInstance();
						// Removing before posting keeps a single progress chain even when play()
						// is called repeatedly.
						mHandler.removeCallbacks(mUpdateTimeTask);
						mHandler.postDelayed(mUpdateTimeTask, TIME_UPDATE);

							mCurrentMediaPlayer.start();
					}
				}
				else
					mCurrentMediaPlayer.playAfterPrepare = true;
			}
		}
	}

	public void skipTo(int index)
	{
	}

	public void stop()
	{
		cleanUp();

		if (null != mPlayerEngineListener)
			mPlayerEngineListener.onTrackStop();

		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateTimeTask);
		ULog.d(TAG, "play stop");
	}

	/**
	 * If stop() throws IllegalStateException, the return still runs the finally block, so the
	 * player is released and the field nulled in every case.
	 */
	@SuppressLint({ "NewApi", "NewApi" })
	private void cleanUp()
	{
		if (null != mCurrentMediaPlayer)
		{
			try
			{
				mCurrentMediaPlayer.stop();
			}
			catch (IllegalStateException e)
			{
				return;
			}
			finally
			{
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	/**
	 * Returns a player whose preparation has begun, or null when the path is empty or setup
	 * throws; duration is reset so getDuration() reads it again for the new file.
	 */
	private InternalMediaPlayer build(String path)
	{
		duration = 0;
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		if (null != path && 0 != path.length())
		{
			try
			{
				mediaPlayer.setDataSource(path);
				mediaPlayer.playPath = path;
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
						if (null != mPlayerEngineListener)
						{
							// Completion is reported as a pause, and the player is kept rather
							// than released.
							mPlayerEngineListener.onTrackPause();
						}
					}
				});
				final InternalMediaPlayer player = mediaPlayer;

				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer mp)
					{
						player.preparing = false;
						if (player.playAfterPrepare)
						{
							player.playAfterPrepare = false;
							// Duration is stored here only when a play request was waiting;
							// otherwise getDuration() fetches it on demand.
							duration = mp.getDuration();
							mPlayerEngineListener.onTrackPlay();

							play();
						}
					}
				});

				mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
				{
					public void onBufferingUpdate(MediaPlayer mp, int percent)
					{
						if (mPlayerEngineListener != null)
							mPlayerEngineListener.onTrackBuffering(percent);
					}
				});

				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						boolean handled = true;
						ULog.d(TAG, TAG + " fail, what (" + what + ") extra (" + extra + ")");

						// Some case, but no method to recover.
						// Can only alert user with notification and exit
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
						{
							if (null != mPlayerEngineListener)
							{
								mPlayerEngineListener.onTrackStreamError();
							}
							stop();
							handled = true; // The listener has been notified.
						}
						else if (what == -1)
						{
							handled = false;
							// Total time elapsed in the failure time is larger
							// than FAIL_TIME_FRAME, treat it as another failure
							// bundle.
							long currentTime = System.currentTimeMillis();
							// The window is measured from its first failure and later failures do
							// not extend it: failures at 0, 300 and 600 ms count 1, 2 and 3, the
							// third exceeds the limit and aborts, while one at 1200 ms restarts
							// the count at 1.
							if (currentTime - mLastFailTime > FAIL_TIME_FRAME)
							{
								mTimesFailed = 1;
								mLastFailTime = currentTime;
								ULog.d(TAG, TAG + " " + mTimesFailed + " fail within FAIL_TIME_FRAME");
							}
							else
							{
								++mTimesFailed;
								if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER)
								{
									ULog.d(TAG, TAG + " too many fails, aborting playback");
									if (null != mPlayerEngineListener)
									{
										mPlayerEngineListener.onTrackStreamError();
									}
									stop();
									handled = true;
								}
							}
						}
						else
						{
							// Returning false lets MediaPlayer go on to call the completion
							// listener.
							handled = false;
						}
						return handled;
					}
				});

				ULog.d(TAG, "Player [buffering] " + mediaPlayer.playPath);
				// Set before prepareAsync so a play() or pause() arriving before onPrepared sees
				// the player as preparing.
				mediaPlayer.preparing = true;
				mediaPlayer.prepareAsync();

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (mSurfaceHolder != null)
					mediaPlayer.setDisplay(mSurfaceHolder);

				if (mPlayerEngineListener != null)
					mPlayerEngineListener.onTrackChanged(null);

				return mediaPlayer;
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Any setup exception ends here, so play() sees a null player and does nothing
			// further.
			mediaPlayer = null;
		}
		else
		{
			// stop() here also runs cleanUp() and notifies onTrackStop.
			if (null != mPlayerEngineListener)
			{
				mPlayerEngineListener.onTrackStreamError();
			}
			stop();
			mediaPlayer = null;
		}

		return mediaPlayer;
	}

	public boolean isPlaying()
	{
		boolean isPlaying = false;

		try
		{
			// Reports false while preparing without querying the player.
			if (mCurrentMediaPlayer != null && !mCurrentMediaPlayer.preparing)
				isPlaying = mCurrentMediaPlayer.isPlaying();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return isPlaying;
	}

	public boolean isStop()
	{
		// True whenever no player exists, including after a failed build.
		return mCurrentMediaPlayer == null;
	}

	public void setListener(PlayerEngineListener playerEngineListener)
	{
		mPlayerEngineListener = playerEngineListener;
	}

	private class InternalMediaPlayer extends MediaPlayer
	{
		public String playPath;
		public boolean preparing = false;
		public boolean playAfterPrepare = false;
	}

	public void forward(int time)
	{
		try
		{
			// Seeks relative to the current position; exceptions, including those from a missing
			// player, are only printed.
			mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() + time);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void rewind(int time)
	{
		try
		{
			mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() - time);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void seekToPosition(int position)
	{
		try
		{
			// Seeks are dropped while the player is still preparing.
			if (mCurrentMediaPlayer != null && !mCurrentMediaPlayer.preparing)
				mCurrentMediaPlayer.seekTo(position);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public int getDuration(){
		// Zero means not yet known, so the value is read from the player once and cached.
		if(duration == 0 && mCurrentMediaPlayer != null){
			duration = mCurrentMediaPlayer.getDuration();
		}
		return duration;
	}

	public void setPlayerSurfaceHolder(SurfaceHolder surfaceHolder)
	{
		mSurfaceHolder = surfaceHolder;

	}

	/**
	 * Grabs the frame at the player's current position by scaling it to the file's metadata
	 * duration; returns null on failure or at position zero.
	 */
	@SuppressLint("NewApi")
	public Bitmap getVideoFrame()
	{

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bmp = null;
		try
		{
			retriever.setDataSource(path);
			String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // mS
			// Metadata gives milliseconds, while getFrameAtTime expects microseconds.
			long titalTime = Long.parseLong(timeString) * 1000; // uS
			long videoPosition = 0;
			try
			{
				int duration = mCurrentMediaPlayer.getDuration();
				// For example, position 5000 ms with a 20000 ms duration gives 5000 * 20000000 /
				// 20000 = 5000000 microseconds.
				videoPosition = mCurrentMediaPlayer.getCurrentPosition() * titalTime / duration;

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// A zero position, at the very start or after a failed computation, yields no frame.
			if (videoPosition > 0)
			{
				bmp = retriever.getFrameAtTime(videoPosition, MediaMetadataRetriever.OPTION_CLOSEST);
			}

		}
		catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception ex)
			{
				// Ignore failures while cleaning up.
			}
		}
		return bmp;

	}

}
