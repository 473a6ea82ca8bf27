/*
 * Swaps a root view between a playback panel and a recording panel, chosen by a controller type,
 * and forwards playback, timer, lyric, song and studio calls to whichever panel exists. A new type
 * clears the root and shows one panel. Record types pause the play panel and reuse or create the
 * record panel. Play types and None drop the record panel and reuse or create the play panel. Most
 * play calls pass through only while the type counts as play.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.view.ViewGroup;

import cn.symetix.gallavia.room.message.Banzou;
import cn.symetix.gallavia.room.message.User;

import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.ULog;
import com.garretra.songstudio.LiveSongStudio;
import com.garretra.songstudio.LiveSongStudio.SongStudioMod;

public class LiveController {
	private static final String TAG = "LiveController";
	private ViewGroup mRootView = null;
	private Activity mContext = null;
	/**
	 * Starts null, so isPlayController and isRecordController both return false until the first
	 * accepted setControllerType.
	 */
	private LiveControllerType mType = null;
	private LivePlayController mPlayController = null;
	private LiveRecordController mRecordController = null;
	/**
	 * Read only when a record panel is built, so a setMod call affects the next record panel, not
	 * the current one.
	 */
	private SongStudioMod mMod = SongStudioMod.Normal;
	
	public static enum LiveControllerType {
		AudioPlay,		// 观看音频
		VideoPlay,		// 观看视频
		AudioRecord, 	// 录制音频
		VideoRecord, 	// 录制视频
		None			// 无
	}
	
	// 控制条上的按钮
	public static interface ControllerClick {
		// 返回事件
		void onBackClick();
		
		// 更多
		void onMoreClick();
	}
	
	public LiveController(Activity context, ViewGroup view) {
		mContext = context;
		mRootView = view;
	}
	
	// 设置显示类型
	public void setControllerType(LiveControllerType type) {
		ULog.d(TAG, "setControllerType type: " + type);
		// Null or repeated types are ignored, so calling with VideoPlay twice builds the view
		// once. mType is set first because initView switches on it.
		if (type != null && type != mType) {
			mType = type;
			initView();
			// Both existing panels get the new type, including a play panel that has just been
			// paused behind a record view.
			if (mPlayController != null) {
				mPlayController.setControllerType(mType);
			}
			if (mRecordController != null) {
				mRecordController.setControllerType(mType);
			}
		}
	}
	
	// 显示房间信息
	public void showRoomInfo(Room room) {
		if (isPlayController() && mPlayController != null) {
			mPlayController.ShowRoomInfo(room);
		}
	}
	
	/**
	 * The timer flag is not used.
	 */
	public void showPlayInfo(User ru, boolean timer) {
		if (isPlayController() && mPlayController != null) {
			mPlayController.ShowUserInfo(ru);
		}
	}
	
	public void stopTimer() {
		if (isPlayController() && mPlayController != null) {
			mPlayController.stopTimer();
		}
	}
	public void beginTimer(long duration, long current, long lastduration) {		
		if (isPlayController() && mPlayController != null) {
			mPlayController.beginTimer(duration, current, lastduration);
		}
	}
	
	public void Pause() {
		if (isPlayController() && mPlayController != null) {
			mPlayController.Pause();
		}
	}

	public void Play() {
		if (isPlayController() && mPlayController != null) {
			mPlayController.Play();
		}
	}
	
	public void ClosePlayLyric() {
		if (isPlayController() && mPlayController != null) {
			mPlayController.CloseLyric();
		}
	}
	
	public void OpenPlayLyric() {
		if (isPlayController() && mPlayController != null) {
			mPlayController.OpenLyric();
		}
	}
	
	// 显示录制信息
	public void showRecordInfo() {
	}
	
	/**
	 * No type check here, so during recording this still reaches the paused play panel if one
	 * exists.
	 */
	public void changeBanzou(Banzou bz) {
		if (mPlayController != null) {
			mPlayController.ChangeBanzou(bz);
		}
	}
	
	/**
	 * Does nothing until a record type has built the record panel.
	 */
	public void setSong(Song s) {
		if (mRecordController != null) {
			mRecordController.SetSong(s);
		}
	}
	
	public void changeSong(Song s) {
		if (mRecordController != null) {
			mRecordController.ChangeSong(s);
		}
	}
	
	/**
	 * None counts as play, matching initNoneView, which shows the play panel.
	 */
	public boolean isPlayController() {
		return mType == LiveControllerType.AudioPlay 
				|| mType == LiveControllerType.VideoPlay
				|| mType == LiveControllerType.None;
	}
	
	// 判断是否播视频
	public boolean isPlayVideo() {
		return mType == LiveControllerType.VideoPlay;
	}
	
	// 视频是否正在显示
	public boolean isVideoOpen() {
		// A play type with a play panel asks that panel. Otherwise the answer is true only for
		// record types: AudioRecord gives true, and a null type gives false.
		return isPlayController() && mPlayController != null ? mPlayController.isVideoOpen() : isRecordController();
	}
	
	public boolean isRecordController() {
		return mType == LiveControllerType.AudioRecord
				|| mType == LiveControllerType.VideoRecord;
	}
	
	private void initView() {
		ULog.d(TAG, "initView type: " + mType);
		switch (mType) {
		case AudioPlay:
			initAudioPlayView();
			break;
		case AudioRecord:
			initAudioRecordView();
			break;
		case VideoPlay:
			initVideoPlayView();
			break;
		case VideoRecord:
			initVideoRecordView();
			break;
		case None:
			initNoneView();
			break;
		}
	}
	
	/**
	 * The play panel is only paused, not discarded, so initPlayView can resume it later with Play.
	 */
	private void initRecordView() {
		if (mPlayController != null) {
			mPlayController.Pause();
		}
		if (mRootView != null) {
			mRootView.removeAllViews();
			// A record panel is created only when a root view exists.
			if (mRecordController == null) {
				mRecordController = new LiveRecordController(mContext, mMod);
			}
			mRootView.addView(mRecordController.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * The record panel is cleaned and dropped, so the next record type builds a fresh one using
	 * the current mMod.
	 */
	private void initPlayView() {
		if (mRecordController != null) {
			mRecordController.clean();
			mRecordController = null;
		}
		if (mRootView != null) {
			mRootView.removeAllViews();
			if (mPlayController == null) {
				mPlayController = new LivePlayController(mContext);
			} else {
				mPlayController.Play();
			}
			mRootView.addView(mPlayController.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	private void initVideoRecordView() {
		initRecordView();
	}
	
	private void initVideoPlayView() {
		initPlayView();
	}
	
	private void initNoneView() {
		initPlayView();
	}
	
	private void initAudioRecordView() {
		initRecordView();
	}
	
	private void initAudioPlayView() {
		initPlayView();
	}
	
	/**
	 * Later type changes add no views, because mRootView is null, and neither panel is cleaned
	 * here.
	 */
	public void clean() {
		if (mRootView != null) {
			mRootView.removeAllViews();
		}
		mRootView = null;
	}

	public SongStudioMod getMod() {
		return mMod;
	}

	public void setMod(SongStudioMod mMod) {
		this.mMod = mMod;
	}
	
	/**
	 * Ignored when there is no record panel, so call it after a record type is set.
	 */
	public void setSongStudio(LiveSongStudio liveSongStudio) {
		if (mRecordController != null) {
			mRecordController.SetSongStudio(liveSongStudio);
		}
	}
}
