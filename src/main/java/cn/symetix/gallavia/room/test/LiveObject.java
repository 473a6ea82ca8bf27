/*
 * Wraps one live media slot that either plays or records an RTMP stream, holding a LivePlayer or a
 * BaseLiveRecorder according to its LiveObjectType. InitObject stops any earlier work, stores the
 * settings and builds the player or recorder, moving the state from UnInit to Inited. Start then
 * opens the player or begins recording and marks the object Running, and Stop tears it down and
 * marks it Stop. Most other calls act only while Running, and player-only or recorder-only calls
 * do nothing on the wrong type. The audio URL is always used, while the video URL is passed only
 * for the video types and is null otherwise.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.os.Build;
import android.widget.FrameLayout;

import cn.symetix.gallavia.room.message.Rtmp;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.rtmpclient.VideoSize;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.ULog;
import com.garretra.songstudio.BaseSongStudio;
import com.garretra.songstudio.LiveSongStudio;

public class LiveObject {
	
	private static final String TAG = LiveObject.class.getSimpleName();
	
	/**
	 * Lifecycle state: UnInit after construction, Inited after InitObject, Running after Start,
	 * Stop after Stop; the code compares states only by identity, so the order of the constants
	 * carries no meaning.
	 */
	enum LiveObjectStat {
		Stop,
		Running,
		Inited,
		UnInit,
	}
	
	public enum LiveObjectType {
		VideoPlayer,
		AudioPlayer,
		VideoRecorder,
		AudioRecorder,
		;
		
		/**
		 * Each helper treats a null type as false, so an object not yet initialised reports itself
		 * as neither video, player nor recorder.
		 */
		public static boolean isVideo(LiveObjectType type) {
			if (type != null) {
				if (type == VideoPlayer || type == VideoRecorder) {
					return true;
				}
			}
			return false;
		}
		
		public static boolean isPlayer(LiveObjectType type) {
			if (type != null) {
				if (type == VideoPlayer || type == AudioPlayer) {
					return true;
				}
			}
			return false;
		}
		
		public static boolean isRecorder(LiveObjectType type) {
			if (type != null) {
				if (type == AudioRecorder || type == VideoRecorder) {
					return true;
				}
			}
			return false;
		}
	}
	private Activity mContext = null;
	private LivePlayer mPlayer = null;
	private BaseLiveRecorder mRecorder = null;
	
	private Rtmp.RtmpUrls mRtmp = null;
	
	private ClientID mCID;
	private User mUser = null;
	private LiveSongStudio.SongStudioMod mMod;
	/**
	 * Default output quality; InitObject replaces it only when given a non-null quality type, so
	 * passing null keeps the last value used.
	 */
	private BaseLiveRecorder.LiveOutQualityType mQualityType = BaseLiveRecorder.LiveOutQualityType.HIGHR_LOWQ;
	private VideoSize mVSize;
	private LiveObjectType mType = null;
	private FrameLayout mView = null;
	private LiveObjectStat mStat = null;
	
	public static class ClientID {
		/**
		 * The two values are handed to LivePlayer unchanged; the controller passes 0/1, or 2/3 for
		 * a Secondary slot when Primary holds a player.
		 */
		public int cid0;
		public int cid1;
		public ClientID (int _cid0, int _cid1) {
			cid0 = _cid0;
			cid1 = _cid1;
		}
	}
	
	private Song mSong = null;
	private int mVWidth = 0;
	
	public LiveObject(Activity context) {
		mContext = context;
		mStat = LiveObjectStat.UnInit;
	}
	
	public void InitObject(LiveObjectType type, Rtmp.RtmpUrls rtmp, VideoSize size, 
			FrameLayout view, ClientID cid, LiveSongStudio.SongStudioMod mod, int viewwidth,
			Song song, User user, BaseLiveRecorder.LiveOutQualityType qualitytype) {
		ULog.d("luoleixxxxxxxxx", "InitObject");
		// Stopping first makes a reused object release its old player or recorder before the
		// fields are overwritten; on a fresh object mType is still null, so Stop only sets the
		// state.
		Stop();
		mType = type;
		mRtmp = rtmp;
		mVSize = size;
		mView = view;
		mCID = cid;
		mMod = mod;
		mVWidth = viewwidth;
		mSong = song;
		mUser = user;
		if (qualitytype != null) mQualityType = qualitytype;
		initPlayerOrRecorder();
	}
	
	public void resetUrlObject(Rtmp.RtmpUrls rtmp) {
		// Only a running player switches streams in place; in every other case the new URLs are
		// dropped, not even stored, so setRtmp is the way to store them.
		if (mPlayer != null && mStat == LiveObjectStat.Running) {
			mRtmp = rtmp;
			String urlAudio = mRtmp.urlAudio;
			String urlVideo = null;
			if (mType == LiveObjectType.VideoPlayer) {
				urlVideo = mRtmp.urlVideo;
			}
			mPlayer.resetOpen(urlAudio, urlVideo);
		}
	}
	
	public void setRtmp(Rtmp.RtmpUrls rtmp) {
		if (rtmp != null) {
			mRtmp = rtmp;
		}
	}
	
	public Rtmp.RtmpUrls getRtmp() {
		return mRtmp;
	}
	
	public void setUser(User user) {
		mUser = user;
	}
	
	public User getUser() {
		return mUser;
	}

	@Override
	public String toString() {
		String str = super.toString();
		return "type: " + mType + "; stat: " + mStat + "; mod: " + mMod + "; size: " + mVSize
				+ "; rtmp: " + mRtmp + "; super: " + str;
	}
	
	private void initPlayerOrRecorder() {
		// mType must already be set, which InitObject does just before this call; nothing is
		// opened here, Start does that, yet the state still becomes Inited.
		switch (mType) {
		case VideoPlayer:
		case AudioPlayer:
			mPlayer = new LivePlayer(mContext, mView, mVSize, mVWidth, mCID.cid0, mCID.cid1, mUser);
			break;
		case VideoRecorder:
			initRecorder(true);
			break;
		case AudioRecorder:
			initRecorder(false);
			break;
		}
		mStat = LiveObjectStat.Inited;
	}
	
	private void initRecorder(boolean ifvideo) {
		String urlAudio = mRtmp.urlAudio;
		String urlVideo = null;
		if (ifvideo) {
			urlVideo = mRtmp.urlVideo;
		}
		// API level 14 and above gets the filter-capable recorder, which also takes the video size
		// and quality; older platforms get a recorder without filters that receives neither.
		if (Build.VERSION.SDK_INT >= 14) {
			mRecorder = new LiveRecorderFilter(mView, mContext, mSong, urlAudio, urlVideo, mMod, ifvideo, mVSize, mQualityType);
		} else {
			mRecorder = new LiveRecorderNoFilter(mView, mContext, mSong, urlAudio, urlVideo, mMod, ifvideo);
		}
	}
	
	/**
	 * Add Listener if this object is Recorder
	 */
	public void setOnFinishListener(BaseSongStudio.OnFinishListener listen) {
		if (isRecorder()) {
			if (mRecorder != null) {
				mRecorder.setOnFinishListener(listen);
			}
		}
	}
	
	/**
	 * Add Listener if this object is Recorder
	 */
	public void setOnInterruptListener(BaseSongStudio.OnInterruptListener listen){
		if (isRecorder()) {
			if (mRecorder != null) {
				mRecorder.setOnInterruptListener(listen);
			}
		}
	}
	
	/**
	 * start recording if the recorder is initialized.
	 */
	public void UpMic() {
		// Recording starts only from Inited, so a second Start does not record again because the
		// state is already Running by then.
		if (mStat == LiveObjectStat.Inited) {
			if (mRecorder != null) {
				mRecorder.record();
			}
		}
	}
	
	/**
	 * stop and release the running recorder.
	 */
	public void DownMic() {
		if (mStat == LiveObjectStat.Running || mStat == LiveObjectStat.Inited) {
			if (mRecorder != null) {
				// Listeners are detached before clean(), and the reference is then dropped, so
				// recording again needs a fresh InitObject.
				mRecorder.setOnFinishListener(null);
				mRecorder.setOnInterruptListener(null);
				mRecorder.clean();
			}
			mRecorder = null;
		}
	}
	
	/**
	 * open the player streams
	 */
	private void OpenLiveMedia() {
		if (mStat == LiveObjectStat.Inited) {
			String urlAudio = mRtmp.urlAudio;
			String urlVideo = null;
			if (mType == LiveObjectType.VideoPlayer) {
				urlVideo = mRtmp.urlVideo;
			}
			if (mPlayer != null) {
				// The player receives the mix-stream flag from the stored URLs along with the
				// audio and optional video URL.
				mPlayer.open(urlAudio, urlVideo, mRtmp.isMixStream);
			}
		}
	}
	
	/**
	 * just set this object close
	 */
	private void CloseLiveMedia() {
		if (mStat == LiveObjectStat.Running) {
			if (mPlayer != null) {
				mPlayer.close();
			}
			mPlayer = null;
		}
	}
	
	public void Start() {
		// The state becomes Running whichever branch ran, even when there was no player or
		// recorder to start.
		switch (mType) {
		case VideoPlayer:
		case AudioPlayer:
			OpenLiveMedia();
			break;
		case VideoRecorder:
		case AudioRecorder:
			UpMic();
			break;
		}
		mStat = LiveObjectStat.Running;
	}
	public void Stop() {
		// The null check lets Stop run on an object that was never initialised, as InitObject does
		// on first use.
		if (mType != null) {
			switch (mType) {
			case VideoPlayer:
			case AudioPlayer:
				ULog.d("luoleixxxxxxxxx", "Stop Stop");
				CloseLiveMedia();
				break;
			case VideoRecorder:
			case AudioRecorder:
				DownMic();
				break;
			}
		}
		mStat = LiveObjectStat.Stop;
	}
	
	/**
	 * close the video of a running video player.
	 */
	public void CloseVideo() {
		if (mType == LiveObjectType.VideoPlayer) {
			if (mStat == LiveObjectStat.Running) {
				if (mPlayer != null) {
					// true closes the video and false reopens it, and only a running video player
					// reacts.
					mPlayer.CloseOrOpenVideo(true);
				}
			}
		}
	}
	
	/**
	 * open the video of a running video player.
	 */
	public void OpenVideo() {
		if (mType == LiveObjectType.VideoPlayer) {
			if (mStat == LiveObjectStat.Running) {
				if (mPlayer != null) {
					mPlayer.CloseOrOpenVideo(false);
				}
			}
		}
	}
	
	/**
	 * just set Recorder use
	 */
	private void UpdateRecorderSize(VideoSize size, BaseLiveRecorder.LiveOutQualityType qualitytype) {
		// Only a running filter recorder can change its size; the quality type is stored whenever
		// the state is Running and a recorder exists, even if that recorder has no filter.
		if (mStat == LiveObjectStat.Running) {
			if (mRecorder != null) {
				mQualityType = qualitytype;
				if (mRecorder instanceof LiveRecorderFilter) {
					ULog.d("luolei", "updateVideoSize 001 start: " + size);
					((LiveRecorderFilter)mRecorder).updateVideoSize(size, mQualityType);
				}
			}
		}
	}
	
	public void UpdateSize(VideoSize size, int viewWidth, BaseLiveRecorder.LiveOutQualityType qualitytype) {
		// Size and width are stored for every type, but only VideoPlayer and VideoRecorder act on
		// them; the VideoPlayer branch expects mPlayer to exist.
		mVSize = size;
		mVWidth = viewWidth;
		switch (mType) {
		case VideoPlayer:
			mPlayer.updateVideoSize(mVSize, mVWidth);
			break;
		case VideoRecorder:
			ULog.d("luolei", "updateVideoSize 002 start: " + size);
			UpdateRecorderSize(mVSize, qualitytype);
			break;
		}
	}
	
	/**
	 * store the song and pass it to the running recorder.
	 * @param song
	 */
	public void ChangeBanzou(Song song) {
		// The song is kept whatever the state, but it reaches the recorder only while Running.
		mSong = song;
		if (mStat == LiveObjectStat.Running) {
			if (mRecorder != null) {
				mRecorder.changeSong(this.mSong);
			}
		}
	}
	
	public boolean isRunning() {
		return (mStat == LiveObjectStat.Running);
	}
	
	public boolean isVideo() {
		return LiveObjectType.isVideo(mType);
	}
	
	public boolean isPlayer() {
		return LiveObjectType.isPlayer(mType);
	}
	
	public boolean isRecorder() {
		return LiveObjectType.isRecorder(mType);
	}
	
	/**
	 * change Filter if the recorder supports filters
	 */
	public void ChangeFilter(LiveRecorderFilter.FilterType type) {
		// No state check: the filter changes in any state as long as a recorder exists and
		// supports filters.
		if (mRecorder != null) {
			if (mRecorder.isSupportFilter()) {
				mRecorder.changeFilter(type);
			}
		}
	}
	
	/**
	 * front or after
	 */
	public void switchCamera() {
		if (mRecorder != null) {
			if (mRecorder.isSupportTwoCamer()) {
				mRecorder.switchCamera();
			}
		}
	}
	
	public LiveSongStudio getSongStudio() {
		return (mRecorder != null) ? mRecorder.getSongStudio() : null;
	}
	/**
	 * @param millseconds playback buffer time in milliseconds
	 */
	public void setPlayBufferTime(int millseconds) {
		// Applies whenever a player exists, whatever the type or state.
		if (mPlayer != null) {
			mPlayer.setBufferTime(millseconds);
		}
	}
}
