/*
 * Wraps a LiveSongStudio for live recording: the constructors build the studio from the song,
 * stream URLs, mode and video flag, and send mic record errors to recordingException. record
 * measures the song length, starts the studio, calls onStartRecord, then registers a headset
 * receiver that switches the studio's "headphone" value. clean stops the studio, unregisters the
 * receiver, drops the activity and releases any pending MediaPlayer. Subclasses supply the start,
 * song-change, headset-tip and error hooks.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;

import cn.symetix.gallavia.utils.FFMPEGWrapper;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.ULog;
import com.garretra.songstudio.AudioNodeMic;
import com.garretra.songstudio.BaseSongStudio;
import com.garretra.songstudio.LiveSongStudio;

import java.io.IOException;

public abstract class BaseLiveRecorder implements LiveRecorder{
	
	private static final String TAG = "BaseLiveRecorder";
	
	/**
	 * Checked before turning headphone mode on at plug-in; set to true and not reassigned in this
	 * class.
	 */
	private static boolean canRealTime = true;
	
	// LiveSongStudio
	protected LiveSongStudio mSongStudio = null;
	
	private HeadsetPlugReceiver headsetPlugReceiver;
	
	private BaseSongStudio.OnFinishListener mOnFinishListener;
	
	private LiveOutQualityType mQualityType = LiveOutQualityType.HIGHR_LOWQ;
	
    private Song mSong;
	
	private String mAudioUrl;

	private String mVideoUrl;
	
	private LiveSongStudio.SongStudioMod mMod = LiveSongStudio.SongStudioMod.Normal;
	
	protected boolean isVideo = false;
	private MediaPlayer mediaPlayer;
	/**
	 * Song length in milliseconds from MediaPlayer.getDuration; 0 when there is no song.
	 */
	private long totalTime = 0;
	
	protected Activity activity = null;

	public BaseLiveRecorder(Activity activity, Song song, String audioUrl, String url, LiveSongStudio.SongStudioMod mod, boolean isVideo) {
		super();
		init(activity, song, audioUrl, url, mod, isVideo, LiveOutQualityType.HIGHR_LOWQ);
	}
	
	public BaseLiveRecorder(Activity activity, Song song, String audioUrl, String url, LiveSongStudio.SongStudioMod mod, boolean isVideo, LiveOutQualityType qualityType) {
		super();
		init(activity, song, audioUrl, url, mod, isVideo, qualityType);
	}
	
	/**
	 * A null song is replaced by one playing FFMPEGWrapper's empty sound with no lyric, so the
	 * studio and the length check always have a source. mMod changes only for a non-null mod, but
	 * the studio receives mod as passed.
	 */
	private void init(Activity activity, Song song, String audioUrl, String url, LiveSongStudio.SongStudioMod mod, boolean isVideo, LiveOutQualityType qualityType) {
		this.activity = activity;
		
		mSong = song;
		
		mAudioUrl = audioUrl;
		
		mVideoUrl = url;
		
		if(mSong == null){
			mSong = new Song();
			mSong.fileURL = FFMPEGWrapper.getEmptySound();
			mSong.lyric_path = "";
		}
		
		this.isVideo = isVideo;
		
		if(mod != null){
			mMod = mod;
		}

		if(mSongStudio == null){
			mSongStudio = new LiveSongStudio(mSong, false, mAudioUrl, mVideoUrl, mod, isVideo);
			mSongStudio.setRecordException(new AudioNodeMic.RecordException() {
				
				@Override
				public void OnException(AudioNodeMic.RecordErrorException exception) {
					recordingException(exception);
				}
			});
		}
	}
	
	public LiveSongStudio getSongStudio(){
		return mSongStudio;
	}
	
	/**
	 * The null check makes repeated record calls register only once. Because the headset broadcast
	 * is sticky, registering delivers the current plug state right away.
	 */
	private void initHeadSetReceive(){
		if(headsetPlugReceiver == null){
			headsetPlugReceiver = new HeadsetPlugReceiver();
			IntentFilter intentFilter = new IntentFilter();  
			intentFilter.addAction("android.intent.action.HEADSET_PLUG");  
			activity.registerReceiver(headsetPlugReceiver,intentFilter);  
			ULog.d(TAG, "registerReceiver");
		}
	}
	
	/**
	 * Errors are swallowed, such as when record never ran and nothing was registered.
	 */
	private void unregisterReceiver(){
		try {
			activity.unregisterReceiver(headsetPlugReceiver); 
		} catch (Exception e) {
		}
	}
	
	/**
	 * The length is measured before the studio starts, and the receiver is registered only after
	 * onStartRecord has run.
	 */
	public void record() {
		initTotalTime();
		if(mSongStudio != null){
			mSongStudio.record();
		}
		this.onStartRecord();
		initHeadSetReceive();
	}

	public abstract void onStartRecord();

	/**
	 * Does nothing outside Perform mode or for a null song; otherwise it measures the new length
	 * before handing the song to the studio and the subclass.
	 */
	public void changeSong(Song song) {
		if(mMod != LiveSongStudio.SongStudioMod.Perform) return;
		
		if(song != null) {
			mSong = song;
			initTotalTime();
			if(mSongStudio != null) {
				mSongStudio.ChangeSong(mSong);
			}
			this.onChangeSong(song);
		}
	}

	public abstract void onChangeSong(Song song);
	
	/**
	 * Measures song length with a throwaway MediaPlayer. The listener is set before the synchronous
	 * prepare() and stores the duration, then releases the player.
	 */
	private void initTotalTime(){
		// Releasing the earlier player first keeps at most one player held at a time.
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		ULog.d(TAG, "mSong: " + mSong);
		if(mSong == null){
			totalTime = 0;
		}else {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					totalTime = mp.getDuration();
					ULog.d(TAG, "totaltime onPrepared: " + totalTime);
					try {
						mp.release();
					} catch (Exception e) {
					}
					// Clears the field only if it still holds this player, so a newer player
					// started by a later call is not lost.
					if(mediaPlayer == mp){
						mediaPlayer = null;
					}
				}
			});
			// Failures are only logged; the player stays in mediaPlayer and totalTime keeps its
			// earlier value.
			try {
				mediaPlayer.setDataSource(mSong.fileURL);
				mediaPlayer.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The listener is also kept so that OnFinish can call it.
	 */
	public void setOnFinishListener(BaseSongStudio.OnFinishListener listener){
		if(mSongStudio != null){
			mSongStudio.setOnFinishListener(listener);
		}
		mOnFinishListener = listener;
	}
	
	public void setOnInterruptListener(BaseSongStudio.OnInterruptListener listener){
		if(mSongStudio != null){
			mSongStudio.setOnInterruptListener(listener);
		}
	}
	
	/**
	 * frame must be non-null, since its length is read and passed as the data size.
	 */
	public void pushVideoData(byte[] frame, int width, int height, int orientation, long lastTime, boolean isStuck) {
		if(mSongStudio != null){
			mSongStudio.pushVideoData(frame, frame.length, width, height, orientation, lastTime, isStuck);
		}
	}

	/**
	 * The bitrate and quality come from the type; HIGHR_LOWQ, for example, passes 300000 and 0.
	 */
	public void initInOutVideo(int vw, int vh, int evw, int evh,
			LiveOutQualityType type) {
		if(mSongStudio != null){
			mSongStudio.initInOutVideo(vw, vh, evw, evh, type.getBitrate(), type.getQuality());
		}		
	}
	
	public void updateInOutVideo(int vw, int vh, int evw, int evh,
			LiveOutQualityType type){
		if(mSongStudio != null){
			mSongStudio.updateInOutVideo(vw, vh, evw, evh, type.getBitrate(), type.getQuality());
		}	
	}
	
	public void initOutQuality(LiveOutQualityType type) {
		if(mSongStudio != null){
		}
	}
	
	/**
	 * Stops the studio but leaves the receiver and player in place; clean does both.
	 */
	public void onStop() {
		mSongStudio.stop();
	}
	
	public void clean(){
		mSongStudio.stop();
		unregisterReceiver();
		activity = null;
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Does nothing without a listener; otherwise it sets the studio's status to Recording before
	 * passing the studio to the listener.
	 */
	public void OnFinish(){
		if(mOnFinishListener != null){
			mSongStudio.status = BaseSongStudio.SongStudioStatus.Recording;
			mOnFinishListener.onFinished(mSongStudio);
		}
	}
	
	/**
	 * State 0 shows the headset tip and turns headphone mode off; state 1 turns it on if
	 * canRealTime allows; a broadcast without "state" is ignored.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver{       
		@Override      
		public void onReceive(Context context, Intent intent) {  
			if (intent.hasExtra("state")){  
				if (intent.getIntExtra("state", 0) == 0){  
					//提醒用户插入耳机  
					ULog.d(TAG, "registerReceiver onReceive");
					showHeadsetTip();
					mSongStudio.onValueChanged("headphone", false);
				}else if (intent.getIntExtra("state", 0) == 1){  
					//允许录制  
					if(BaseLiveRecorder.canRealTime)
						mSongStudio.onValueChanged("headphone", true);
				}  
			}  
		}
	}

	public abstract void showHeadsetTip();
	public abstract void recordingException(AudioNodeMic.RecordErrorException exception);
	
	/**
	 * Each value pairs a bitrate (150000 or 300000) with a quality flag (0 or 1), both passed to
	 * the studio by initInOutVideo and updateInOutVideo.
	 */
	public enum LiveOutQualityType{
		LOWR_LOWQ(150000, 0), LOWR_HIGHQ(150000, 1), HIGHR_LOWQ(300000, 0), HIGHR_HIGHQ(300000, 1);

		private int mBitrate = -1;
		
		private int mQuality = 0;
		
		private LiveOutQualityType(int rate, int quality){
			mBitrate = rate;
			mQuality = quality;
		}
		
		public int getBitrate() {
			return mBitrate;
		}
		
		public int getQuality() {
			return mQuality;
		}
		
	}
}
