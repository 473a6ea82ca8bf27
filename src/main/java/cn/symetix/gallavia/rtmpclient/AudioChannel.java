/*
 * Plays a stream's audio by pulling 16-bit stereo PCM at 24000 Hz from whichever manager is set
 * and writing it to an AudioTrack on a max-priority thread. startChannel always starts the
 * playback loop in run. When asked, it also starts a second thread that keeps asking manager2 to
 * fetch data and turns the track's playback head into mPlayTime. The two threads share mPlayer,
 * mPlayTime and mBeginTime, and run rebases mBeginTime so mPlayTime follows the timestamps of
 * pulled data. Both loops end once stopChannel sets shouldStop, after which run reports OnFinish
 * and stops the track.
 */
package cn.symetix.gallavia.rtmpclient;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.talmelor.media.AudioSubscriber;
import com.garretra.kshare.utils.ULog;

public class AudioChannel extends Channel implements Runnable
{
	AudioTrack mPlayer;
	Thread mThread;
	/**
	 * Created only by startChannel(true).
	 */
	Thread mGetDataThread;
	
	boolean isRunning = false;
	public AudioSubscriber.OnSubscriberListener mListener = null;
	
	public AudioChannel(String name, String[] params) {
		super(name, params);
	}
	
	/**
	 * 输出流需要在这里指定sid and  cid
	 * @param name
	 * @param params
	 * @param sid
	 * @param cid
	 */
	public AudioChannel(String name, String[] params, int sid, int cid)
	{
		super(name, params);
		setSid(sid);
		setCid(cid);
	}
	
	public void setListener(AudioSubscriber.OnSubscriberListener listener)
	{
		mListener = listener;
	}

	@Override
	public void startChannel()
	{
		startChannel(false);
	}
	
	/**
	 * 为true时候需要单独读取数据，为ｆａｌｓｅ的时候，外部统一读取数据
	 * @param needgetdata
	 */
	public void startChannel(boolean needgetdata)
	{
		// The fetch thread is started before run creates mPlayer, which is why getDataRun checks
		// mPlayer for null before reading its position.
		if( needgetdata )
		{
			mGetDataThread = new Thread(getDataRun);
			mGetDataThread.start();
		}
		mThread = new Thread(this);
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
	}
	
	@Override
	public void stopChannel()
	{
		// Only sets the flag, so both loops end at their next check. run still issues OnFinish and
		// stops the track after its loop exits.
		shouldStop = true;
	}
	
	public void prepare()
	{
		if(isRunning)
		{
		}
	}
	
	/**
	 * Loops with a 10 ms pause until shouldStop is set. Each pass asks manager2 to fetch data for
	 * this cid and sid and, while the track is playing, refreshes mPlayTime.
	 */
	private Runnable getDataRun = new Runnable()
	{
		
		@Override
		public void run() {
			int sid = 0;
			int cid = 0;
			// A missing or unparsable id falls back to 0; the parse exception is swallowed.
			if( !TextUtils.isEmpty(mFinger.get("sid")) )
			{
				try{
					sid = Integer.parseInt(mFinger.get("sid"));
				}
				catch(Exception e)
				{
					
				}
			}
			if( !TextUtils.isEmpty(mFinger.get("cid")) )
			{
				try{
					cid = Integer.parseInt(mFinger.get("cid"));
				}
				catch(Exception e)
				{
					
				}
			}
			
			Log.d("luolei", "xxxxxx audio track runget data");
			while(!shouldStop)
			{
				if( null != manager2 )
				{
					manager2.rungetdata(cid, sid, true);
				}
				if( null != mPlayer && mPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING )
				{
					int head = mPlayer.getPlaybackHeadPosition();
					// Frames played divided by the sample rate gives seconds, scaled to ms. For
					// example, head 48000 at 24000 Hz gives 2000 ms, added to mBeginTime.
					long h = (long)(((float)head / mPlayer.getPlaybackRate()) * 1000);
					mPlayTime = mBeginTime + h;
				}
				try
				{
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			Log.d("luolei", "xxxxxx audio track runget data end");
		}
	};
	
	/**
	 * Records which listener callback was last issued, so OnLoading and OnPlaying fire only when
	 * the state changes; run uses NORMAL, Load and PLAY.
	 */
	enum Status
	{
		STOP,
		PLAY,
		Load,
		NORMAL;
	}
	
	/**
	 * Both values are in ms and shared by the two threads. mBeginTime is -1 until run sees the
	 * first positive data timestamp, and mPlayTime is mBeginTime plus the played duration.
	 */
	private long mPlayTime = 0;
	private long mBeginTime = 0;
	public long getPlayTime()
	{
		return mPlayTime;
	}
	
	// 初始化AudioTrack
	private int initPlayer()
	{
		int minBufferSize = AudioTrack.getMinBufferSize(24000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 24000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 5, AudioTrack.MODE_STREAM);
		ULog.d("luoleiminibuffer", "minBufferSize: " + minBufferSize);
		return minBufferSize;
	}
	
	@Override
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		int minBufferSize = initPlayer();
		// Counts consecutive empty pulls; it is reset to 0 whenever data reaches the playing path.
		int readSizeCount = -1;
		int initPlayer = 0;
		mPlayTime = 0;
		mBeginTime = -1;
		// dst holds twice the minimum buffer, while each pull requests one minimum buffer
		// (inputsize).
		byte[] dst = new byte[minBufferSize * 2];
		int sid = 0;
		int cid = 0;
		if( !TextUtils.isEmpty(mFinger.get("sid")) )
		{
			try{
				sid = Integer.parseInt(mFinger.get("sid"));
			}
			catch(Exception e)
			{
				
			}
		}
		if( !TextUtils.isEmpty(mFinger.get("cid")) )
		{
			try{
				cid = Integer.parseInt(mFinger.get("cid"));
			}
			catch(Exception e)
			{
				
			}
		}
		Log.d("luolei", "xxxxxxxx audio channel begin " + mPlayer.getState() + "; cid = " + cid + "; sid = " + sid);
		int num = 0;
		Status status = Status.NORMAL;
		int rsize = 0;
		// Loading is reported once before the first pull, because status starts as NORMAL.
		if( null != mListener )
		{
			if( status != Status.Load )
			{
				mListener.OnLoading(null);
			}
		}
		status = Status.Load;
		
		try
		{
			Thread.sleep(500);
		}
		catch(Exception e)
		{
			
		}
		DataSizeTime datatime ;
		while(!shouldStop)
		{
			int inputsize = minBufferSize * 1;
			rsize = 0;
			if( num == 0 )
			{
				ULog.d("luolei", "audio channel run rsize: " + rsize);
			}
			
			if( null != manager )
			{
				rsize = manager.pulldata(sid, dst, inputsize); // 这种方式兼容rtmpclientmanager
			}
			// When both managers are set, manager2's size replaces the one from manager.
			if( null != manager2 )
			{
				datatime = manager2.pulldatatime(cid, sid, dst, inputsize, true); // 这种方式是新读取数据方式
				if( num == 0 && null != datatime )
				{
					ULog.d("luoleiAudioChannel", "jni_pulldatatime end: " + datatime + "; ; playtime: " + mPlayTime + "; chatime: " + (datatime.time - mPlayTime));
				}
				if( null != datatime )
				{
					rsize = datatime.size;
					// Only positive timestamps count. The first one sets mBeginTime. Later, if
					// data runs more than 500 ms ahead of mPlayTime, mBeginTime moves forward so
					// the lead drops to 500. For example, begin 1000, play 3000 and data 4000 give
					// begin 1000 + (4000 - 3000 - 500) = 1500.
					if( datatime.time > 0 )
					{
						if( mBeginTime < 0 )
						{
							mBeginTime = datatime.time;
						}
						else
						{
							if( (mPlayTime - mBeginTime) > 0  )
							{
								if( datatime.time - mPlayTime > 500 )
								{
									ULog.d("luoleiAudioChannel", "adjust time: " + mBeginTime + "; +time" + (datatime.time - mPlayTime - 600L));
									mBeginTime = mBeginTime + (datatime.time - mPlayTime - 500);
								}
							}
						}
						
					}
				}
			}
			if( num == 0 )
			{
				ULog.d("luoleiAudioChannel", "audio channel run rsize: " + rsize);
			}
			// num cycles through 0..51, so the num == 0 logs appear about once every 52 passes.
			if( num > 50 )
			{
				num = 0;
			}
			else
			{
				num ++;
			}
			// On an empty pull the loop sleeps 50 ms. More than 5 in a row reports loading once.
			// Past 150 (about 7.5 s of sleeps), OnError with code 0 is called on every further
			// empty pull.
			if( rsize == 0 )
			{
				readSizeCount ++;
				ULog.d("luolei", "read size = 0; sizeCount: " + readSizeCount);
				try
				{
					Thread.sleep(50);
				}
				catch(Exception e)
				{
					
				}
				if( readSizeCount > 5 || readSizeCount == -1 )
				{
					if( null != mListener )
					{
						if( status != Status.Load )
						{
							mListener.OnLoading(null);
						}
					}
					
					status = Status.Load;
				}
				if( readSizeCount > 150 )
				{
					boolean iscall = false;
					if( null != mListener && !iscall )
					{
						mListener.OnError(null, 0);
					}
				}
				continue;
			}
			
			// Data already pulled into dst is dropped while the track is not initialized, and each
			// check waits 100 ms.
			if( mPlayer.getState() != AudioTrack.STATE_INITIALIZED )
			{
				ULog.d("luolei", "mPlayer getState: " + mPlayer.getState());
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
					
				}
				// The track is rebuilt after about 11 failed state checks, and mListener, if set,
				// is told of the error.
				if( initPlayer > 10 )
				{
					minBufferSize = initPlayer();
					if( null != mListener )
						mListener.OnError(null, 100);
					initPlayer = 0;
				}
				else
				{
					initPlayer ++;
				}
				continue;
			}
			
			if( null != mListener )
			{
				if( status != Status.PLAY )
				{
					mListener.OnPlaying(null);
				}
			}
			readSizeCount = 0;
			status = Status.PLAY;
			// A negative size from a pull still switches status to PLAY but writes nothing and
			// waits 100 ms.
			if( rsize > 0 )
			{
				if( mPlayer.getPlayState() != AudioTrack.PLAYSTATE_PLAYING )
				{
					// The first chunk is written before play(), so the track starts with data
					// queued.
					mPlayer.write(dst, 0, rsize);
					mPlayer.play();
				}
				else
				{
					mPlayer.write(dst, 0, rsize);
				}
			}
			else
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
		}
		// OnFinish is reported after every exit, and the track is stopped unless it is
		// uninitialized.
		if( null != mListener )
		{
			mListener.OnFinish(null);
		}
		if( mPlayer.getState() != AudioTrack.STATE_UNINITIALIZED )
			mPlayer.stop();
	}
}
