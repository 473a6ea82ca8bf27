package com.garretra.kshare.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.AudioFocusHelper;
import com.garretra.kshare.utils.MusicFocusable;
import com.garretra.kshare.utils.ULog;

import java.util.Timer;
import java.util.TimerTask;

public class SongPlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MusicFocusable {

	public static final String TAG = "SongPlayerService";

	public static final String notify_title = "\u7231\u5531";

	public static final int HANDLER_MESSAGE = 888;
	public static final String ACTION_URL = "com.garretra.kshare.action.URL";
	public static final String ACTION_PLAY = "com.garretra.kshare.action.PLAY";
	public static final String ACTION_PAUSE = "com.garretra.kshare.action.PAUSE";
	public static final String ACTION_STOP = "com.garretra.kshare.action.STOP";
	public static final String ACTION_SKIP = "com.garretra.kshare.action.SKIP";
	public static final String ACTION_REWIND = "com.garretra.kshare.action.REWIND";
	public static final String ACTION_TOGGLE_PLAYBACK = "com.garretra.kshare.action.TOGGLE_PLAYBACK";
	public static final String ACTION_SEEK = "com.garretra.kshare.action.SEEK";
	public static final String ACTION_TIMER = "com.garretra.kshare.action.TIMER";
	public static final String ACTION_CANCELTIMER = "com.garretra.kshare.action.CANCELTIMER";
	public static final String ACTION_REMOVE = "com.garretra.kshare.action.REMOVE";

	public static final String BACTION_ERROR = "com.garretra.kshare.action.ERROR";
	public static final String BACTION_OVER = "com.garretra.kshare.action.over";
	public static final String BACTION_BUFFERTIME = "com.garretra.kshare.action.buffertime";
	public static final String BACTION_CURRENTTIME = "com.garretra.kshare.action.currenttime";
	public static final String BACTION_TOTLETIME = "com.garretra.kshare.action.totletime";

	public static final String BUNDLE_BUFFERTIME = "bundle_buffertime";
	public static final String BUNDLE_CURRENTTIME = "bundle_currenttime";
	public static final String BUNDLE_TOTLETIME = "bundle_totletime";
	public static final String BUNDLE_PROGRESS = "bundle_progress";
	public static final String BUNDLE_WEIBO = "bundle_weibo";
	public static final String BUNDLE_CHECK = "bundle_CHECK";
	enum State {
		Retrieving, Stopped, Preparing, Playing, Paused
	};

	// we use a wifi lock, since we're streaming music
	WifiManager.WifiLock mWifiLock;

	// indicates the state our service:
	State mState = State.Stopped;

	// if in Retrieving mode, this flag indicates whether we should start
	// playing immediately when we are ready or not.
	boolean mStartPlayingAfterRetrieve = false;

	enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume
		// ("ducking")
		Focused // we have full audio focus
	}
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	AudioManager mAudioManager;

	// if the song is stream,this flag indicate it
	boolean mIsStreaming = false;

	enum PlayStadus {
		StartPlay, Playing, Complete;
	}

	AudioFocusHelper mAudioFocusHelper = null;

	private MediaPlayer systemPlayer = null;

	int percent;

	private int currentTime;

	private int duration;

	final int NOTIFICATION_ID = 1;

	PlayStadus playStadus;

	private Intent currentIntent;

	private Timer timer;

	private WeiBo weibo;
	/**
	 * Reuses one player across songs: the first call builds it and wires this service as every
	 * listener, and later calls only reset() it back to the idle state so a new data source can be
	 * set. The partial wake lock keeps the CPU running while playing with the screen off.
	 */
	void createMediaPlayerIfNeeded() {
		if (systemPlayer == null) {
			systemPlayer = new MediaPlayer();
			systemPlayer.setWakeMode(getApplicationContext(), android.os.PowerManager.PARTIAL_WAKE_LOCK);
			systemPlayer.setOnPreparedListener(this);
			systemPlayer.setOnBufferingUpdateListener(this);
			systemPlayer.setOnCompletionListener(this);
			systemPlayer.setOnErrorListener(this);
		} else {
			systemPlayer.reset();
		}

	}

	// 启动timer
	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			currentIntent = new Intent();
			currentIntent.setAction(BACTION_CURRENTTIME);
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Stops reporting once the song has completed, so listeners keep the last
					// position instead of one read from a finished or reset player.
					MediaPlayer player = systemPlayer;
					if (playStadus != PlayStadus.Complete && player != null) {
						try {
							currentTime = player.getCurrentPosition();
						} catch (IllegalStateException e) {
							return;
						}
						currentIntent.putExtra(BUNDLE_CURRENTTIME, currentTime);
						sendBroadcast(currentIntent);
					}
				}
			}, 0, 100);
		}
	}

	// 取消timer
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	@Override
	public void onCreate() {
		ULog.i(TAG, "debug: Creating service");

		// Create the Wifi lock (this does not acquire the lock, this just
		// creates it)
		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (Build.VERSION.SDK_INT >= 8) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		} else {
			mAudioFocus = AudioFocus.Focused; // no focus feature, so we always
			// "have" audio focus
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start must carry an action; a null intent or action throws here.
		String action = intent.getAction();
		ULog.d(TAG, "onStartCommand: " + action);

		if (action.equals(ACTION_TOGGLE_PLAYBACK))
			processTogglePlaybackRequest();
		else if (action.equals(ACTION_PLAY))
			processPlayRequest();
		else if (action.equals(ACTION_PAUSE))
			processPauseRequest();
		else if (action.equals(ACTION_SKIP))
			processSkipRequest();
		else if (action.equals(ACTION_STOP))
			processStopRequest();
		else if (action.equals(ACTION_REWIND))
			processRewindRequest();
		else if (action.equals(ACTION_URL))
			processAddRequest(intent);
		else if (action.equals(ACTION_SEEK))
			processSeekRequest(intent);
		else if (action.equals(ACTION_REMOVE))
			processRemoveRequest(intent);
		else if (action.equals(ACTION_TIMER))
			startTimer();
		else if (action.equals(ACTION_CANCELTIMER))
			cancelTimer();

		// Not restarted by the system after being killed, since a lost URL and player state could
		// not be restored.
		return START_NOT_STICKY;
	}
	/**
	 * 检查当前歌曲：相同且正在播放则刷新进度，否则停止播放
	 * @param intent
	 */
	private void processRemoveRequest(Intent intent) {
		if(systemPlayer == null || weibo == null){
			return;
		}
		Bundle bundle = intent.getExtras();
		WeiBo muWeiBo = (WeiBo) bundle.getSerializable(BUNDLE_CHECK);
		if(muWeiBo == null){
			ULog.d(TAG,"数据异常");
			
		}else{
			WeiBo weiBo = muWeiBo.replyTo == null ?
					muWeiBo:muWeiBo.replyTo;
			if("".equals(weibo.fc_url)){
				
			}
			if(!weibo.fc_url.equals(weiBo.fc_url) || mState != State.Playing){
				processStopRequest();
			}else{
				duration = systemPlayer.getDuration();
				sendBroadCast(BACTION_TOTLETIME, BUNDLE_TOTLETIME, duration);
				bufferIntent.setAction(BACTION_BUFFERTIME);
				bufferIntent.putExtra(BUNDLE_BUFFERTIME, percent);
				sendBroadcast(bufferIntent);
			}
		}
	}
	/**
	 * 跳转
	 * @param intent
	 */
	private void processSeekRequest(Intent intent) {
		if(systemPlayer != null){
			Bundle bundle = intent.getExtras();
			int progress = bundle.getInt(BUNDLE_PROGRESS);
			if(systemPlayer != null){
				mState = State.Paused;
				systemPlayer.pause();
				systemPlayer.seekTo(progress);
				cancelTimer();
				playStadus = PlayStadus.Playing;
				processPlayRequest();
			}
		}
	}

	/**
	 * A request that arrives while Preparing is ignored, because only Playing, Paused and Stopped
	 * reach playNextSong().
	 */
	private void processAddRequest(Intent intent) {
		// user wants to play a song.
		if (mState == State.Retrieving) {
			// we are already retrieving!
			mStartPlayingAfterRetrieve = true;
		} else if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
			tryToGetAudioFocus();
			Bundle bundle = intent.getExtras();
			WeiBo weiBo = (WeiBo) bundle.getSerializable(BUNDLE_WEIBO);
			playNextSong(weiBo);
		}

	}

	private void processRewindRequest() {
		if (mState == State.Playing || mState == State.Paused) {
			systemPlayer.seekTo(0);
			processPlayRequest();
		}
	}

	private void processTogglePlaybackRequest() {
		if (mState == State.Paused || mState == State.Stopped) {
			processPlayRequest();
		} else {
			processPauseRequest();
		}
	}

	/**
	 * From Stopped this replays the last weibo. If no song was ever set, playNextSong(null) does
	 * nothing.
	 */
	private void processPlayRequest() {
		if (mState == State.Retrieving) {
			// we are already retrieving!
			mStartPlayingAfterRetrieve = true;
		} else {
			tryToGetAudioFocus();

			if (mState == State.Paused) {
				mState = State.Playing;
				playStadus = PlayStadus.Playing;
				configAndStartMediaPlayer();

			} else if (mState == State.Stopped) {
				playNextSong(weibo);
			}

		}
	}

	/**
	 * Tries to acquire audio focus.
	 */
	private void tryToGetAudioFocus() {
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	/**
	 * Starts preparing the song of the given weibo (or of its replyTo, if set).
	 * If the same song is already playing, only the total and buffer times are
	 * broadcast again. Does nothing for null.
	 * @param weiBo
	 */
	private void playNextSong(WeiBo weiBo) {
		if(weiBo != null){
			WeiBo muWeiBo = weiBo.replyTo == null ?
						weiBo:weiBo.replyTo;
			if("".equals(muWeiBo.fc_url)){
			}
			if(this.weibo == null){
				this.weibo = muWeiBo;
			}else{
				if(this.weibo.fc_url.equals(muWeiBo.fc_url) && mState == State.Playing){
					duration = systemPlayer.getDuration();
					sendBroadCast(BACTION_TOTLETIME, BUNDLE_TOTLETIME, duration);
					bufferIntent.setAction(BACTION_BUFFERTIME);
					bufferIntent.putExtra(BUNDLE_BUFFERTIME, percent);
					sendBroadcast(bufferIntent);
					return;
				}
			}
			// Set before any release so that callbacks fired during teardown see a stopped
			// service.
			mState = State.Stopped;
			cancelTimer();
		
			// Release everything
			relaxResources(true);

			this.weibo = muWeiBo;

			try {
				// Buffer updates are broadcast again for the new song until it reports 100
				// percent.
				bufferStatus = BufferStatus.BufferLoading;
				createMediaPlayerIfNeeded();
				systemPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				systemPlayer.setDataSource(this.weibo.fc_url);
				mIsStreaming = this.weibo.fc_url.startsWith("http:") || this.weibo.fc_url.startsWith("https:");
				currentTime = 0;
				duration = 0;
				percent = 0;
				playStadus = PlayStadus.StartPlay;
				// starts preparing the media player in the background. When it's
				// done, it will call	our OnPreparedListener (that is, the
				// onPrepared() method on this class, since we set the listener
				// to 'this').
				//
				// Until the media player is prepared, we *cannot* call start()
				// on it!
				if (mState == State.Playing || mState == State.Preparing || mState == State.Retrieving) {
					systemPlayer.stop();

				}
				mState = State.Preparing;
				systemPlayer.prepareAsync();

				// acquire wifi lock if we are streaming music
				if (mIsStreaming)
					mWifiLock.acquire();
				else if (mWifiLock.isHeld()) // we have the lock but we don't
					// need it
					mWifiLock.release();
			} catch (Exception ex) {
				cancelTimer();
				relaxResources(true);
				mState = State.Stopped;
				ex.printStackTrace();
			}
		}
		
	}

	/**
	 * Releases resources used by the service for playback. This includes the
	 * "foreground service" status and notification, the wifi lock and possibly
	 * the MediaPlayer.
	 * 
	 * @param releaseMediaPlayer
	 *            Indicates whether the Media Player should also be released or
	 *            not
	 */
	private void relaxResources(boolean releaseMediaPlayer) {
		// stop being a foreground service
		stopForeground(true);

		// stop and release the Media Player, if it's available
		if (releaseMediaPlayer && systemPlayer != null) {
			systemPlayer.reset();
			systemPlayer.release();
			systemPlayer = null;
		}

		// we can also release the Wifi lock, if we're holding it
		if (mWifiLock.isHeld())
			mWifiLock.release();
	}

	/**
	 * 播放暂停
	 */
	void processPauseRequest() {
		if (mState == State.Retrieving) {
			// we are already retrieving!
			mStartPlayingAfterRetrieve = false;
		} else if (mState == State.Playing) {
			mState = State.Paused;
			systemPlayer.pause();
			cancelTimer();
		}
	}
	/**
	 * 播放下一曲
	 */
	private void processSkipRequest() {
		if (mState == State.Playing || mState == State.Paused) {
			tryToGetAudioFocus();
			playNextSong(null);
		}

	}

	/**
	 * With force set, resources are released even when not playing. The service always stops
	 * itself. The buffer status is reset so the next song reports its buffering.
	 */
	private void processStopRequest(boolean force) {
		if (mState == State.Playing || mState == State.Paused || force) {
			mState = State.Stopped;

			// let go of all resources...
			cancelTimer();
			relaxResources(true);
			giveUpAudioFocus();
		}
		ULog.i(TAG, "StopService");
		stopSelf();
		
		bufferStatus = BufferStatus.BufferLoading;
	}

	/**
	 * Gives up audio focus if we currently hold it.
	 */
	private void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;
	}

	private void processStopRequest() {
		processStopRequest(false);
	}

	@Override
	public void onDestroy() {
		// Service is being killed, so make sure we release our resources
		mState = State.Stopped;
		relaxResources(true);
		giveUpAudioFocus();
		cancelTimer();
		ULog.i(TAG, "play service destory!");
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// On completion the pause sets mState to Paused, so a later play or toggle restarts from
		// the end position. BACTION_OVER is sent 500 ms later on a separate thread. playStadus is
		// set afterwards, so the position timer may send one more tick before it sees Complete.
		processPauseRequest();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendBroadcast(new Intent(BACTION_OVER));
			}
		});
		thread.start();
		playStadus = PlayStadus.Complete;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		ULog.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

		mState = State.Stopped;
		cancelTimer();
		relaxResources(true);
		giveUpAudioFocus();
		sendBroadcast(new Intent(BACTION_ERROR));
		// Returning true stops MediaPlayer from also calling onCompletion after an error.
		return true; // true indicates we handled the error
	}

	Intent bufferIntent = new Intent();
	BufferStatus bufferStatus = BufferStatus.BufferLoading;
	enum BufferStatus {
		BufferComplete,BufferLoading;
	}
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		switch (bufferStatus) {
		case BufferLoading:
			bufferIntent.setAction(BACTION_BUFFERTIME);
			bufferIntent.putExtra(BUNDLE_BUFFERTIME, percent);
			this.percent = percent;
			sendBroadcast(bufferIntent);
			if (percent == 100) {
				bufferStatus = BufferStatus.BufferComplete;
			}
			break;
		default:
			break;
		}
	}

	/** Called when media player is done preparing. */
	@Override
	public void onPrepared(MediaPlayer player) {
		ULog.i(TAG, "totalTime:" + player.getDuration());
		duration = player.getDuration();
		sendBroadCast(BACTION_TOTLETIME, BUNDLE_TOTLETIME, duration);
		// The media player is done preparing. That means we can start playing!
		// Set before configAndStartMediaPlayer(), so a failed start there can set Stopped.
		mState = State.Playing;
		configAndStartMediaPlayer();
		playStadus = PlayStadus.Playing;
	}

	private void sendBroadCast(String action, String key, int datas) {
		Intent intent = new Intent(action);
		intent.putExtra(key, datas);
		sendBroadcast(intent);
	}

	/**
	 * Called when we receive a request from AudioFocusHelper to duck (reduce
	 * our volume) or to restore the volume.
	 */
	@Override
	public void onGainedAudioFocus() {
		Toast.makeText(getApplicationContext(), "gained audio focus.", Toast.LENGTH_SHORT).show();
		mAudioFocus = AudioFocus.Focused;

		// restart media player with new focus settings
		if (mState == State.Playing)
			configAndStartMediaPlayer();
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		Toast.makeText(getApplicationContext(), "lost audio focus." + (canDuck ? "can duck" : "no duck"), Toast.LENGTH_SHORT).show();
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (systemPlayer != null && systemPlayer.isPlaying())
			configAndStartMediaPlayer();
	}

	/**
	 * Configures the MediaPlayer according to audio focus settings.
	 */
	private void configAndStartMediaPlayer() {
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck,
			// we have to pause, even if mState is State.Playing.
			if (systemPlayer.isPlaying())
				systemPlayer.pause();
		} else { // we have audio focus:
			if (mAudioFocus == AudioFocus.NoFocusCanDuck)
				systemPlayer.setVolume(0.1f, 0.1f); // we'll be relatively quiet
			else
				systemPlayer.setVolume(1.0f, 1.0f); // we can be loud

			if (!systemPlayer.isPlaying()) {

				ULog.i(TAG, "configAndStartMediaPlayer: buffring");
				try {
					systemPlayer.start();
					startTimer();
					mState = State.Playing;
				} catch (Exception ex) {
					mState = State.Stopped;
					relaxResources(true);
					giveUpAudioFocus();
					cancelTimer();
					sendBroadcast(new Intent(BACTION_ERROR));
				}
			}
		}

	}
}
