/*
 * Manages up to two LiveObject slots, Primary and Secondary, and keeps the two preview
 * FrameLayouts sized to match what they show. addLiveObject picks the view, video size, width,
 * client ids and output quality for a slot, reuses the existing object after stopping it or else
 * creates one, and then calls InitObject; the caller must still call startLiveObject to begin
 * playback or recording. Adding a video to Secondary while a running video holds Primary splits
 * the screen in half and shrinks Primary, and removing Secondary or its recorder restores Primary
 * to full width. Recorder lookups scan the slots in index order and act on the first recorder
 * found.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.symetix.gallavia.room.message.Rtmp;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.rtmpclient.VideoSize;

import com.garretra.kshare.log.SystemDevice;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.songstudio.AudioNode;
import com.garretra.songstudio.BaseSongStudio;
import com.garretra.songstudio.LiveSongStudio;

public class LiveObjectController {
	// - 此处硬编码，控制支持视频的最大数目
	public static final int MAX_SUPPORT = 2;
	
	// - 每个LiveObject对象代表一项视频或者音频的播放或录制
	private LiveObject[] mLiveObjects = new LiveObject[MAX_SUPPORT];
	// - 用于标识当前视频布局类型的变量
	private ViewSizeType mViewSizeType = ViewSizeType.None;
	
	// - LiveObjectController管理下的Activity变量
	private Activity mContext;
	// - 主视频和辅视频的预览视频挂载View
	private FrameLayout mPrimaryView;
	private FrameLayout mSecondaryView;
	/**
	 * Screen width read once in the constructor; every layout width below is derived from it.
	 */
	private int mControllerWidth = 0;
	
	/**
	 * 初始化视频控制器, 参数 ：主视频预览， 辅视频预览
	 */
	public LiveObjectController(
	Activity context, FrameLayout primaryView, FrameLayout secondary) {
		mContext = context;
		mPrimaryView = primaryView;
		mSecondaryView = secondary;
		mControllerWidth = UIUtil.getInstance().getmScreenWidth();
	}
	
	// =================Inner Start==================
	/**
	 * 将对象放入指定的位置
	 */
	private void Add(LiveObjectIndex index, LiveObject obj) {
		if (index != null && obj != null) {
			// An out-of-range index is ignored silently, though the two enum constants, 0 and 1,
			// always fall in range.
			if (index.getIndex() < MAX_SUPPORT && index.getIndex() >= 0) {
				mLiveObjects[index.getIndex()] = obj;
			}
		}
	}
	
	/**
	 * 按索引获取对象
	 */
	private LiveObject Get(LiveObjectIndex Index) {
		return (Index == null) ? null : mLiveObjects[Index.getIndex()]; 
	}
	
	/**
	 * 按索引删除对象
	 */
	private void Del(LiveObjectIndex index) {
		if (index != null) {
			mLiveObjects[index.getIndex()] = null;
		}
	}

	/**
	 * resize video views
	 */
	private void resizeViewSize(ViewSizeType type) {
		// Without both views nothing changes, not even mViewSizeType.
		if (mPrimaryView != null && mSecondaryView != null) {
			mViewSizeType  = type;
			ULog.d("SocketRouter", "resizeViewSize type: " + type);
			ViewGroup.LayoutParams plp = mPrimaryView.getLayoutParams();
			ViewGroup.LayoutParams slp = mSecondaryView.getLayoutParams();
			int total = this.mControllerWidth;
			
			switch (type) {
			case All:
				// With video open each view gets half the width, e.g. 1080 gives 540 and 540;
				// otherwise Primary takes the full width and Secondary stays visible at width
				// zero.
				boolean video_open = SimpleLiveRoomActivity.isVideoOpen();
				if (video_open) {
					plp.width = total / 2;
					slp.width = total / 2;
				} else {
					plp.width = total;
					slp.width = 0;
				}
				mPrimaryView.setVisibility(View.VISIBLE);
				mSecondaryView.setVisibility(View.VISIBLE);
				break;
			case Primary:
				plp.width = total;
				slp.width = 0;
				mPrimaryView.setVisibility(View.VISIBLE);
				mSecondaryView.setVisibility(View.GONE);
				break;
			case Secondary:
				plp.width = 0;
				slp.width = total;
				mPrimaryView.setVisibility(View.GONE);
				mSecondaryView.setVisibility(View.VISIBLE);
				break;
			case None:
				// None only hides the views; their widths keep their previous values.
				mPrimaryView.setVisibility(View.GONE);
				mSecondaryView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			
			// The params are set back so the changed widths take effect.
			mPrimaryView.setLayoutParams(plp);
			mSecondaryView.setLayoutParams(slp);
		}
	}
	
	/**
	 * start play or start push stream from controller
	 */
	public void startLiveObject(LiveObjectIndex index) {
		LiveObject obj = Get(index);
		if (obj != null) {
			obj.Start();
		}
	}
	// =================Inner End==================
	
	/**
	 * 添加一项播放或者录制到控制器的指定位置中，
	 * 控制器最多支持MAX_SUPPORT项
	 */
	public void addLiveObject(LiveObjectIndex index, LiveObject.LiveObjectType type, Rtmp.RtmpUrls rtmp,
			LiveSongStudio.SongStudioMod mod, Song song, User user) {
		// Both slots default to 320x240 at full screen width; only the Secondary path below
		// changes them.
		VideoSize pSize = new VideoSize(320, 240);
		VideoSize sSize = new VideoSize(320,240);
		VideoSize size = pSize;
		
		int pViewwidth = UIUtil.getInstance().getmScreenWidth();
		int sViewwidth = UIUtil.getInstance().getmScreenWidth();
		
		int viewwidth = pViewwidth;
		int videonum = 1;
		
		FrameLayout view = mPrimaryView;
		LiveObject.ClientID cids = new LiveObject.ClientID(0,1);
		
		// Adding Primary always shows it full width and hides Secondary.
		if (index == LiveObjectIndex.Primary) resizeViewSize(ViewSizeType.Primary);
		
		if (index == LiveObjectIndex.Secondary) {
			view = mSecondaryView;
			
			// 基于参数和主视频而调整宽度和大小
			LiveObject priobj = Get(LiveObjectIndex.Primary);
			// The layout changes only when Primary is running and the new item is a video type;
			// otherwise Secondary keeps 320x240 at full width and the views are left as they are.
			if (priobj != null && priobj.isRunning() && LiveObject.LiveObjectType.isVideo(type)) {
				if (priobj.isVideo()) {
					// video && viedo
					pSize = new VideoSize(160,240);
					sSize = new VideoSize(160,240);
					pViewwidth = mControllerWidth / 2;
					sViewwidth = mControllerWidth / 2;
					videonum = 2;
					resizeViewSize(ViewSizeType.All);
					ULog.d("luolei", "updateVideoSize 003 1 start: " + pSize);
					priobj.UpdateSize(pSize, pViewwidth, getLiveOutQualityType(videonum));
				} else {
					// video && audio
					sSize = new VideoSize(320, 240);
					sViewwidth = mControllerWidth;
					resizeViewSize(ViewSizeType.Secondary);
				}
			}
			// This depends only on Primary holding a player, running or not.
			if (priobj != null && priobj.isPlayer()) {
				cids = new LiveObject.ClientID(2, 3);
			}
			
			size = sSize;
			viewwidth = sViewwidth;
		}
		
		LiveObject obj = Get(index);
		// An existing slot object is stopped and reused rather than replaced, so any caller
		// holding it sees the new configuration.
		if (obj != null) {
			ULog.d("luoleixxxxxxxxx", "addLiveObject");
			obj.Stop();
		} else {
			obj = new LiveObject(mContext);
			Add(index, obj);
		}
		
		// Quality follows videonum: 1 gives a HIGHR type and 2 a LOWR type, see
		// getLiveOutQualityType.
		obj.InitObject(type, rtmp, size, view, cids, mod, viewwidth, song, user, getLiveOutQualityType(videonum));
		
		//设置回调
		if (obj.isRecorder()) {
			// The listeners carry the slot index they were attached to.
			obj.setOnFinishListener(new OnRecorderFinishListener(index));
			obj.setOnInterruptListener(new OnRecorderInterruptListener(index));
		}
		
		//设置播放视频缓冲。
		if (haveRecorder()) {
			int playBufferTime = 400;//ms
			obj = Get(LiveObjectIndex.Primary);
			if (obj != null) {
				obj.setPlayBufferTime(playBufferTime);
			}
			
			obj = Get(LiveObjectIndex.Secondary);
			if (obj != null) {
				obj.setPlayBufferTime(playBufferTime);
			}
		}
	}
	
	/**
	 * 删除所有项的播放或者流
	 */
	public void removeAll() {
		// Objects are stopped but left in the array, so Get still returns them and a later
		// addLiveObject reuses them.
		for (int i = 0; i < mLiveObjects.length; i++) {
			if (mLiveObjects[i] != null) {
				ULog.d("luoleixxxxxxxxx", "removeAll");
				mLiveObjects[i].Stop();
			}
		}
		resizeViewSize(ViewSizeType.None);
	}
	
	/**
	 * 删除某项播放或者流
	 */
	public void removeLiveObject(LiveObjectIndex index) {
		LiveObject obj = Get(index);
		if (obj != null) {
			ULog.d("luoleixxxxxxxxx", "removeLiveObject");
			obj.Stop();
			// The slot is emptied after stopping, so recorder lookups and haveRecorder no longer
			// see it.
			Del(index);
			ULog.d("SocketRouter", "removeLiveObject index: " + index + "; obj: " + obj);
			//再次调整合适的视频大小
			switch (index) {
			case Primary:
				// Removing Primary hides both views, whatever Secondary still holds.
				resizeViewSize(ViewSizeType.None);
				break;
			case Secondary:
				LiveObject priobj = Get(LiveObjectIndex.Primary);
				// A running Primary goes back to 320x240 at full width with single-video quality,
				// and its buffer time is set to -1.
				if (priobj != null && priobj.isRunning()) {
					ULog.d("luolei", "updateVideoSize 003 3 start: 320 x 240");
					priobj.UpdateSize(new VideoSize(320,240), mControllerWidth, getLiveOutQualityType(1));
					priobj.setPlayBufferTime(-1);
				}
				
				resizeViewSize(ViewSizeType.Primary);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 根据视频数目和设备性能得到视频质量类型
	 * @return
	 */
	private BaseLiveRecorder.LiveOutQualityType getLiveOutQualityType(int videonum) {
		// High and Mid devices count as high performance, and any other level as low. For example,
		// a Low device showing one video gets HIGHR_LOWQ, while a Mid device showing two gets
		// LOWR_HIGHQ.
		boolean hp = false;
		
		//获取设备性能级别
		switch (SystemDevice.getMachineLever()) {
		case High:
		case Mid:
			hp = true;
			break;
		case Low:
			hp = false;
			break;
		}
		
		//得到视频的Type
		BaseLiveRecorder.LiveOutQualityType returntype;
		if (videonum > 1) {
			returntype = (hp) ? BaseLiveRecorder.LiveOutQualityType.LOWR_HIGHQ : BaseLiveRecorder.LiveOutQualityType.LOWR_LOWQ;
		} else {
			returntype = (hp) ? BaseLiveRecorder.LiveOutQualityType.HIGHR_HIGHQ : BaseLiveRecorder.LiveOutQualityType.HIGHR_LOWQ;
		}
		
		return returntype;
	}
	
	/**
	 * 关闭录制对象
	 * - 包括停止播放，删除项
	 */
	public User closeRecorder() {
		User ret = null;
		LiveObjectIndex index = null;
		// Only the first recorder in slot order is closed; its user is read before Stop and
		// returned, or null when no slot records.
		for (LiveObjectIndex i : LiveObjectIndex.values()) {
			LiveObject obj = Get(i);
			if (obj != null) {
				if (obj.isRecorder()) {
					ret=obj.getUser();
					ULog.d("luoleixxxxxxxxx", "closeRecorder");
					obj.Stop();
					index = i;
					break;
				}
			}
		}
		// 重要：必须再次在此处，置那个录制项为空
		if (index != null) {
			Del(index);
			//再次调整合适的视频大小
			switch (index) {
			// Re-layout follows the same rules as removeLiveObject for the slot that was emptied.
			case Primary:
				resizeViewSize(ViewSizeType.None);
				break;
			case Secondary:
				LiveObject priobj = Get(LiveObjectIndex.Primary);
				if (priobj != null && priobj.isRunning()) {
					ULog.d("luolei", "updateVideoSize 003 2 start: 320 x 240");
					priobj.UpdateSize(new VideoSize(320,240), mControllerWidth, getLiveOutQualityType(1));
					priobj.setPlayBufferTime(-1);
				}
				
				resizeViewSize(ViewSizeType.Primary);
				break;
			default:
				break;
			}
		}
		return ret;
	}
	
	/**
	 * 查找控制器中的录制项，返回其索引，没有则返回null
	 */
	public LiveObjectIndex findRecorderIndex() {
		LiveObjectIndex ret = null;
		// Returns the first recorder slot in enum order, Primary before Secondary.
		for (LiveObjectIndex i : LiveObjectIndex.values()) {
			LiveObject obj = Get(i);
			if (obj != null) {
				if (obj.isRecorder()) {
					ret = i;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 获取录制对象
	 */
	public LiveObject findRecorder() {
		for (LiveObjectIndex i : LiveObjectIndex.values()) {
			LiveObject liveObject = Get(i);
			if (liveObject != null) {
				if (liveObject.isRecorder()) {
					return liveObject;
				}
			}
		}
		return null;
	}
	
	/**
	 * 通知切歌
	 */
	public void changeSong(Song song) {
		// Unlike the finders, this updates every recorder slot, not only the first.
		for (int i = 0; i < mLiveObjects.length; i++) {
			if (mLiveObjects[i] != null) {
				if (mLiveObjects[i].isRecorder()) {
					mLiveObjects[i].ChangeBanzou(song);
				}
			}
		}
	}
	
	/**
	 * 获取某个项
	 */
	public LiveObject getLiveObject(LiveObjectIndex index) {
		return Get(index);
	}
	
	/**
	 * 获取某项的user
	 */
	public User getUser(LiveObjectIndex index) {
		LiveObject obj = Get(index);
		if (obj != null) {
			return obj.getUser();
		}
		return null;
	}
	
	/**
	 * 获取录制的用户信息。
	 */
	public User findRecorderUser() {
		for (LiveObjectIndex i : LiveObjectIndex.values()) {
			LiveObject obj = Get(i);
			if (obj != null) {
				if (obj.isRecorder()) {
					return obj.getUser();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 设置某项的user
	 */
	public void setUser(LiveObjectIndex index, User user) {
		LiveObject obj = Get(index);
		ULog.d("SocketRouter", "setUser index: " + index + "; user: " + user
				+ "; obj: " + obj);
		if (obj != null) {
			obj.setUser(user);
		}
	}
	
	/**
	 * CloseOrOpenVideo
	 */
	public void CloseOrOpenVideo(boolean status) {
		// true closes and false reopens video on every slot; only running video players react.
		for (int i = 0; i < mLiveObjects.length; i++) {
			if (mLiveObjects[i] != null) {
				if (status) {
					mLiveObjects[i].CloseVideo();
				} else {
					mLiveObjects[i].OpenVideo();
				}
			}
		}

		//CloseOrOpenVideo后，重新调整视频大小
		if (mViewSizeType == ViewSizeType.All) {
			resizeViewSize(mViewSizeType);
		}
	}
	
	/**
	 * 查找控制器中是否存在录制项
	 */
	public boolean haveRecorder() {
		LiveObjectIndex obj = findRecorderIndex();
		return (obj != null);
	}
	
	/**
	 * change filter of recorder
	 */
	public void ChangeFilter(LiveRecorderFilter.FilterType type) {
		LiveObject obj = findRecorder();
		if (obj != null) {
			obj.ChangeFilter(type);
		}
	}
	
	/**
	 * switch camera(front and after) of recorder
	 */
	public void switchCamera() {
		LiveObject obj = findRecorder();
		if (obj != null) {
			obj.switchCamera();
		}
	}
	
	public LiveSongStudio getSongStudio() {
		LiveObject obj = findRecorder();
		return (obj != null) ? obj.getSongStudio() : null;
	}
	
	/**
	 * 视频大小
	 */
	enum ViewSizeType {
		Primary,
		Secondary,
		All,
		None;
	}
	
	/**
	 * Maps each slot name to its array position; getIndex is private but still usable from the
	 * enclosing controller.
	 */
	public enum LiveObjectIndex {
		Primary(0),
		Secondary(1);
		
		private int index = 0;
		
		LiveObjectIndex(int i) {
			index = i;
		}
		
		private int getIndex() {
			return index;
		}
	}
	
	
	
	/**
	 * 录制的完成回调
	 */
	private class OnRecorderFinishListener implements BaseSongStudio.OnFinishListener {
		/**
		 * The slot index this listener was registered for in addLiveObject.
		 */
		private LiveObjectIndex mIndex = null;
		
		public OnRecorderFinishListener(LiveObjectIndex index) {
			mIndex = index;
		}
		
		@Override
		public void onFinished(BaseSongStudio st) {
		}
		
	}
	
	/**
	 * 录制的间断回调
	 */
	private class OnRecorderInterruptListener implements BaseSongStudio.OnInterruptListener {
		/**
		 * The slot index this listener was registered for in addLiveObject.
		 */
		private LiveObjectIndex mIndex = null;
		
		public OnRecorderInterruptListener(LiveObjectIndex index) {
			mIndex = index;
		}
		
		@Override
		public void OnInterrupted(BaseSongStudio st, AudioNode.InterruptAction action) {
		}
		
	}
}
