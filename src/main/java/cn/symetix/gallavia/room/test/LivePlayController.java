/*
 * Builds and drives the overlay shown over a live room: a header with room name, ID and online
 * count, the on-mic user's avatar, level, auth badge and song, a two-line lyric view, and buttons
 * whose taps go to SimpleLiveRoomActivity as view event messages. ShowUserInfo fills the overlay
 * for a user and schedules an auto-hide; tapping the content area toggles the header and user
 * info, and the lyric view is visible only while they are hidden. Lyrics are downloaded per
 * accompaniment by bzid and bound to the shared LyricController. A Handler tick every 100 ms
 * advances the lyrics and the song-time label from beginTime, mTotalTime, mHasTime and
 * mHasTotalTime, which beginTimer and ChangeBanzou reset. ShowRoomInfo must run before
 * ShowUserInfo with a user, because ShowUserInfo reads mRoom.mClass.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.LiveDialogUtil;
import cn.symetix.gallavia.room.RoomRankActivity;
import cn.symetix.gallavia.room.RoomRankFragment;
import cn.symetix.gallavia.room.message.Banzou;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.TwoLineLyricView;

import java.io.UnsupportedEncodingException;

/**
 * 播放视频控制器
 */
public class LivePlayController implements View.OnClickListener{
	
	private static final String TAG = LivePlayController.class.getSimpleName();
	private Activity mContext;
	private View mContentView = null;
	private TwoLineLyricView mLyricView = null; // 歌词
	private View roomPlayVideoButton = null; // 视频播放按钮
	private View reqConnectMicButton = null; // 申请互动
	private View roomRankButton = null;
	private Room mRoom;
	private User mUser;
	/**
	 * Set by setControllerType; VideoPlay selects the video states, any other type selects AUDIO.
	 */
	public LiveController.LiveControllerType mType = null;
	/**
	 * Whether lyrics should be shown; ChangeBanzou passes it to initLyricView while playing, and
	 * OpenLyric/CloseLyric flip it.
	 */
	public boolean mShowLyric = false;
	/**
	 * VIDEO_OPEN and VIDEO_CLOSE only change the video button's selected state; AUDIO hides the
	 * button.
	 */
	public static enum PLAY_STATUS{VIDEO_CLOSE, VIDEO_OPEN, AUDIO}
	/**
	 * Playback state; in ChangeBanzou it decides whether the new song's timer is started and its
	 * lyrics shown.
	 */
	private Stat mStat = Stat.Pause;
	/**
	 * Set to true on every tap of the video button; nothing in this class sets it back to false.
	 */
	public boolean isClickedVideoBtn = false;
	/**
	 * Inflates the layout immediately, so mContentView is non-null for the rest of the object's
	 * life.
	 */
	public LivePlayController(Activity context) {
		mContext = context;
		initView();
	}
	
	/**
	 * Stays VIDEO_OPEN until setControllerType or a video button tap changes it.
	 */
	private PLAY_STATUS mPlayStatus = PLAY_STATUS.VIDEO_OPEN;
	
	/**
	 * getView inflates the layout first, so the null check below does not inflate a second time;
	 * levelOptions must be assigned here before ShowUserInfo uses it.
	 */
	private void initView() {
		getView();
		
		levelOptions = ImageUtil.getDefaultLevelOption();
		if (mContentView == null) 
			mContentView = ViewGroup.inflate(mContext, R.layout.view_live_play_controller, null);

		mLyricView = (TwoLineLyricView) mContentView.findViewById(R.id.playmusic_lyricsview_lyric);
		
		// The video toggle is wired for clicks but starts hidden.
		mContentView.findViewById(R.id.room_video_button).setOnClickListener(this);
		mContentView.findViewById(R.id.room_video_button).setVisibility(View.GONE);
		mContentView.findViewById(R.id.head_back).setOnClickListener(this);
		mContentView.findViewById(R.id.room_more_btn).setOnClickListener(this);
		roomPlayVideoButton = mContentView.findViewById(R.id.room_video_button);
		roomRankButton = mContentView.findViewById(R.id.room_rank_button);
		roomRankButton.setOnClickListener(this);
		mContentView.findViewById(R.id.play_controller_content).setOnClickListener(this);
		reqConnectMicButton = mContentView.findViewById(R.id.req_connect_mic_btn);
		reqConnectMicButton.setVisibility(View.GONE);
		reqConnectMicButton.setOnClickListener(this);
		
		// Widths depend on UIUtil's screen width and density, so UIUtil must be initialised before
		// this controller is built.
		initUserNameMaxWidth();
	}
	
	public void setControllerType(LiveController.LiveControllerType type) {
		mType = type;
		if (mContentView != null) {
			boolean showVideo = false;
			// mType must not be null here, since a switch on a null enum throws.
			switch (mType) {
			case VideoPlay:
				showVideo = true;
				break;
			default:
				showVideo = false;
				break;
			}
			
			ULog.d(TAG, "setControllerType: " + type + "; showVideo: " + showVideo);
			
			if (showVideo) {
				boolean isPlayVideo = true;
				if (isPlayVideo) {
					setPlayStatus(PLAY_STATUS.VIDEO_OPEN);
				} else {
					setPlayStatus(PLAY_STATUS.VIDEO_CLOSE);
				}
			} else {
				setPlayStatus(PLAY_STATUS.AUDIO);
			}
		}
	}
	
	public boolean isVideoOpen() {
		return mPlayStatus == PLAY_STATUS.VIDEO_OPEN;
	}
	
	/**
	 * Only AUDIO changes visibility; moving to VIDEO_OPEN or VIDEO_CLOSE afterwards does not make
	 * the button visible again.
	 */
	public void setPlayStatus(PLAY_STATUS s) {
		mPlayStatus = s;
		if (mPlayStatus == PLAY_STATUS.VIDEO_OPEN)
			roomPlayVideoButton.setSelected(true);
		if (mPlayStatus == PLAY_STATUS.VIDEO_CLOSE) 
			roomPlayVideoButton.setSelected(false);
		if (mPlayStatus == PLAY_STATUS.AUDIO) {
			roomPlayVideoButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Lazily inflates the overlay layout once and returns the same view on every later call.
	 */
	public View getView() {
		if (mContentView != null)
			return mContentView;

		// 初始化view
		mContentView =  ViewGroup.inflate(mContext, R.layout.view_live_play_controller, null);
		return mContentView;
	}
	
	/**
	 * Stores the room for ShowUserInfo, the rank button and the timer; an empty name or rid leaves
	 * the previous text in place, while the online count is always written.
	 */
	public void ShowRoomInfo(Room room) {
		if (room == null || mContentView == null) return;
		ULog.d(TAG, "showRoomInfo: " + room);
		mRoom = room; 
		
		if (!TextUtils.isEmpty(mRoom.name))
			((TextView) mContentView.findViewById(R.id.head_title)).setText(mRoom.name);
		
		if (!TextUtils.isEmpty(mRoom.rid)) {
			((TextView) mContentView.findViewById(R.id.head_title2)).setText("ID:" + mRoom.rid);
		}
		((TextView) mContentView.findViewById(R.id.head_room_people_num)).setText("" + mRoom.onlineusers);
	}
	private int maxWidthWithAuth;//有认证标致头像的名字最大宽度
	private int maxWidthNoAuth;//无认证标致头像的名字最大宽度
	private int connectBtnWidth;//申请连麦按钮的宽度
	/**
	 * Example at a 1080 px screen with density 3: with auth 1080 - 453 = 627 px, without auth 1080
	 * - 390 = 690 px, connect button 183 px.
	 */
	private void initUserNameMaxWidth(){
		int screenWidth = UIUtil.getInstance().getmScreenWidth();
		maxWidthWithAuth = (int)(screenWidth - 151 * UIUtil.getInstance().getDensity());
		maxWidthNoAuth = (int)(screenWidth - 130 * UIUtil.getInstance().getDensity());
		connectBtnWidth = (int)(61 * UIUtil.getInstance().getDensity());
	}
	/**
	 * Takes the connect button's width off the base width when that button is shown; an
	 * authenticated user in a Show room at the example above gets 627 - 183 = 444 px.
	 */
	private void setUserNameMaxWidth(TextView name, User user, boolean isHaveConnectBtn){
		int connectWidth = isHaveConnectBtn ? connectBtnWidth : 0;
		if (!TextUtils.isEmpty(user.auth_info)) {
			name.setMaxWidth(maxWidthWithAuth - connectWidth);
		} else {
			name.setMaxWidth(maxWidthNoAuth - connectWidth);;
		}
	}
	/**
	 * Marks playback as running, forces lyrics on, shows the header and schedules it to hide after
	 * postDelayedTime; a null user means nobody is on mic and clears the user fields.
	 */
	public void ShowUserInfo(User user) {
		mStat = Stat.Playing;
		mShowLyric = true;
		showView();
		ULog.d(TAG, "showUserInfo: " + user);
		mHandler.postDelayed(dismissViewTask, postDelayedTime);
		
		showRoomRankButton(true);
		ImageView userIcon = ((ImageView) mContentView.findViewById(R.id.room_img_usericon));
		mContentView.findViewById(R.id.room_user_level).setVisibility(View.GONE);
		mContentView.findViewById(R.id.room_user_auth).setVisibility(View.GONE);
		mUser = user;
		// With no user the timer and lyrics stop and the connect-mic button is hidden, so nothing
		// keeps updating an empty slot.
		if (user == null) {
			((TextView) mContentView.findViewById(R.id.room_song_name)).setText("");
			mContentView.findViewById(R.id.room_no_user_onmic).setVisibility(View.VISIBLE);
			userIcon.setVisibility(View.GONE);
			((TextView) mContentView.findViewById(R.id.room_user_nickname)).setText("");
			((TextView) mContentView.findViewById(R.id.room_song_time)).setText("");
			((ImageView) mContentView.findViewById(R.id.room_user_sex)).setImageBitmap(null);
			
			disableLyricView();
			stopTimer();
			
			reqConnectMicButton.setVisibility(View.GONE);
			return;
		} else {
			mContentView.findViewById(R.id.room_no_user_onmic).setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(user.mFace)) {
			userIcon.setVisibility(View.VISIBLE);
			ImageLoaderUtil.getInstance().displayImage(user.mFace, userIcon, ImageUtil.getOvalDefaultOption());
			// The listener reads mUser and mRoom when clicked, so the dialog always uses the
			// latest user and room rather than the ones present when it was attached.
			userIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					LiveDialogUtil.showDialog(mContext, mUser, mRoom);
				}
			});
		} else {
			userIcon.setVisibility(View.GONE);
			userIcon.setOnClickListener(null);
		}

		if (!TextUtils.isEmpty(user.getFullName()))
			((TextView) mContentView.findViewById(R.id.room_user_nickname)).setText(user.getFullName());
		
		// 显示用户等级
		if (user.mLevel > 0) {
			// A server-provided level image wins; otherwise a static image URL is built from the
			// numeric level.
			String levelImageSrc = user.mLevelImage;
			if (TextUtils.isEmpty(user.mLevelImage)) {
				levelImageSrc = Level.getLevelStaticImage(Level.ImageSize.SIM, user.mLevel);
			}
			mContentView.findViewById(R.id.room_user_level).setVisibility(View.VISIBLE);
			ImageLoaderUtil.getInstance().displayImage(levelImageSrc, ((ImageView) mContentView.findViewById(R.id.room_user_level)), levelOptions);
		} else {
			mContentView.findViewById(R.id.room_user_level).setVisibility(View.GONE);
		}
		
		// 显示认证用户
		if (!TextUtils.isEmpty(user.auth_info)) {
			ImageLoaderUtil.getInstance().displayImage(user.authIcon, ((ImageView) mContentView.findViewById(R.id.room_user_auth)), levelOptions);
			mContentView.findViewById(R.id.room_user_auth).setVisibility(View.VISIBLE);
		} else {
			mContentView.findViewById(R.id.room_user_auth).setVisibility(View.GONE);
		}
		
		// Without an accompaniment the song fields keep their previous text.
		if (user.mBanzou != null) {
			if (user.mBanzou.bztime > 0) {
				((TextView) mContentView.findViewById(R.id.room_song_time)).setText("歌长:" +UIUtil.getInstance().toTime(user.mBanzou.bztime));
			}
			
			if (!TextUtils.isEmpty(user.mBanzou.name)) {
				String songName = user.mBanzou.name;
				if (user.mBanzou.isLocalSong()) {
					songName += "(本地伴奏)";
				}
				((TextView) mContentView.findViewById(R.id.room_song_name)).setText(songName);
			}

			// 初始化歌词
			initLyricView(user.mBanzou, true);
			
			// Resets the timing fields without leaving a tick scheduled: total -1 falls back to
			// the banzou's bztime (for example 240000) or to 0; the countdown itself starts later
			// through Play.
			beginTimer(-1, 0, 0);
			stopTimer();
		}
		
		setSex((ImageView) mContentView.findViewById(R.id.room_user_sex), user.mGender);
		
		// Show rooms hide the countdown label and offer the connect-mic button, which also narrows
		// the nickname.
		if (mRoom.mClass == Room.RoomClass.Show) {
			mContentView.findViewById(R.id.room_song_time).setVisibility(View.GONE);
			reqConnectMicButton.setVisibility(View.VISIBLE);
			setUserNameMaxWidth((TextView) mContentView.findViewById(R.id.room_user_nickname), user, true);
		} else {
			mContentView.findViewById(R.id.room_song_time).setVisibility(View.VISIBLE);
			reqConnectMicButton.setVisibility(View.GONE);
			setUserNameMaxWidth((TextView) mContentView.findViewById(R.id.room_user_nickname), user, false);
		}
	}
	
	/**
	 * initLyricView clears the cached lyric text, so opening lyrics always triggers a fresh
	 * download for mBanzou.
	 */
	public void OpenLyric() {
		mShowLyric = true;
		initLyricView(mBanzou, mShowLyric);
	}
	
	public void CloseLyric() {
		mShowLyric = false;
		disableLyricView();
	}
	
	/**
	 * Only stops the tick; beginTime is left as is, so Play resumes ticking with time still
	 * measured from the last beginTimer(...) call.
	 */
	public void Pause() {
		mStat = Stat.Pause;
		stopTimer();
	}

	public void Play() {
		mStat = Stat.Playing;
		initLyricView(mBanzou, true);
		beginTimer();
	}

	/**
	 * A null accompaniment is ignored entirely.
	 */
	public void ChangeBanzou(Banzou banzou) {
		// 1. 显示名字
		if (banzou != null) {
			String songName = banzou.name;
			if (banzou.isLocalSong()) {
				songName += "(本地伴奏)";
			}
			((TextView) mContentView.findViewById(R.id.room_song_name)).setText(songName);

			// Folds the time since beginTime into the running total; for example a total of 60000
			// with beginTime 30000 ms ago gives 90000, which the Show room elapsed label continues
			// from.
			mHasTotalTime = System.currentTimeMillis() - beginTime + mHasTotalTime;

			if (mHasTotalTime < 0) mHasTotalTime = 0;
			
			// 3. 停止计时
			stopTimer();
			// 4. 切歌词和重新计算时间
			if (mStat == Stat.Playing) {
				initLyricView(banzou, mShowLyric);
				beginTimer(banzou.bztime, 0, mHasTotalTime);
			} else {
				initLyricView(banzou, false);
				beginTimer(banzou.bztime, 0, false, mHasTotalTime);
			}
		}
	}
	
	/**
	 * A gender value of 1 shows the boy image; any other value, including 0, shows the girl image.
	 */
	private void setSex(ImageView view, int genter) {
		if (genter == 1) {
			view.setImageResource(R.drawable.zone_image_boy);
		} else {
			view.setImageResource(R.drawable.zone_image_girl);
		}
	}
	
	/**
	 * Toggles the header by its current visibility, so one tap hides and the next shows.
	 */
	private void showOrHind() {
		if (mContentView != null) {			
			if (mContentView.findViewById(R.id.head_layout).getVisibility() == View.GONE) {
				showView();
			} else {
				dismissView();
			}
		}
	}
	/**
	 * Removing the render stops LyricController from drawing into this view as well as hiding it.
	 */
	private void disableLyricView() {
		mLyricView.setVisibility(View.GONE);
		LyricController.getInstance().removeRender(mLyricView);
	}
	
	/**
	 * The lyric view shares screen space with the header, so it is shown only while the header is
	 * hidden.
	 */
	private void showLyricView() {
		View head = mContentView.findViewById(R.id.head_layout);
		if (head.getVisibility() == View.VISIBLE) {
			mLyricView.setVisibility(View.GONE);
		} else {
			mLyricView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only SimpleLiveRoomActivity receives these events; inside any other activity the tap has no
	 * effect here.
	 */
	private void SendViewEventMessage(int viewid) {
		if (mContext instanceof SimpleLiveRoomActivity) {
			((SimpleLiveRoomActivity) mContext).SendMessageToHandle(4, 
					new EventMessage(EventMessage.EventMessageType.ViewMessage, viewid));
		}
	}
	
	/**
	 * Same as above but carries a payload, such as the Boolean telling whether video was just
	 * closed.
	 */
	private void SendViewEventMessage(int viewid, Object extend) {
		if (mContext instanceof SimpleLiveRoomActivity) {
			((SimpleLiveRoomActivity) mContext).SendMessageToHandle(4, 
					new EventMessage(EventMessage.EventMessageType.ViewMessage, viewid, extend));
		}
	}
		
	/**
	 * Downloaded lyric text; initLyricView resets it to null, so each new accompaniment goes
	 * through getLyricByApi.
	 */
	private String lyricContent = null;
	/**
	 * The old render is detached first so the previous song's lyrics stop updating; when isshow is
	 * false the view is only emptied.
	 */
	private void initLyricView(Banzou banzou, boolean isshow) {
		ULog.d(TAG, "initLyricView");
		lyricContent = null;
		mBanzou = banzou;
		LyricController.getInstance().removeRender(mLyricView);
		if (mLyricView != null) {
			mLyricView.setEmptyLyric();
			if (isshow) {
				showLyricView();
				initData();
			}
		}
	}
	
	/**
	 * Uses the cached text when present, otherwise starts a download whose result arrives in
	 * mLyricListener.
	 */
	private void initData() {
		if (mLyricView != null) {
			mLyricView.setEmptyLyric();
			
			if (lyricContent != null) {
				setError("");
				LyricManager.getInstance().setCurrentLyric(lyricContent);
				bindLyricRender();
			} else {
				getLyricByApi();
			}
		}
	}
	
	/**
	 * Without a bzid there is nothing to request, so the view stays empty and no download starts.
	 */
	private void getLyricByApi() {
		if (mBanzou == null || TextUtils.isEmpty(mBanzou.bzid)) {
    		ULog.d(TAG, "歌词url为空");
    		mLyricView.setEmptyLyric();
    		return;
    	}
    	
    	WeiBo weibo = new WeiBo();
    	weibo.bzid = mBanzou.bzid;
    	
		ULog.d(TAG, "get lyric url: "+ weibo.getSongLyrc());
		// Runs asynchronously, saving to the lyric path; mLyricListener receives success or
		// failure.
		KShareUtil.runAsyncTask(weibo.getSongLyrc(), mLyricListener,CommonUtil.getSongLyricPath());
	}
	
	/**
	 * Pushes the parsed lyric to the controller, registers the view, then moves to time 0 so the
	 * first lines appear before the next tick.
	 */
	private void bindLyricRender() {
		if (mLyricView != null) {
			setError("");
			LyricController.getInstance().onLyricChangge(LyricManager.getInstance().getCurrentLyric());
			LyricController.getInstance().addRender(mLyricView);
			mLyricView.postInvalidate();
			LyricController.getInstance().updateByTime(0);
		}
	}
	
	/**
	 * An empty string clears any message already drawn on the lyric view.
	 */
	private void setError(String error){
		if (mLyricView != null) {
			ULog.d(TAG, error);
			mLyricView.setError(error);
			mLyricView.postInvalidate();
		}
	}

	/**
	 * Counts failed downloads across the controller's lifetime, not per song.
	 */
	protected int error_num = 0;
	private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {
		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			byte[] bs = httpRequest.getResponseData();
			try {
				//Save the lyric data
				lyricContent = new String(bs,0,bs.length,"UTF-8");
				
				ULog.i(TAG, lyricContent);
				// A false result means the text could not be parsed as lyrics, so the view is left
				// empty.
				boolean isSuccess = LyricManager.getInstance().setCurrentLyric(lyricContent);
				if (isSuccess) {
					setError("");
					bindLyricRender();
				} else {
					mLyricView.setEmptyLyric();
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
		@Override
		public void requestFailed(KHttpRequest httpRequest) {
			// First and second failures retry (error_num 1 and 2); from the third on, a 404 means
			// no lyric exists and leaves the view blank, any other error shows the failure text.
			error_num++;
			
			if (error_num < 3) {
				initData();	
			} else {
				if (httpRequest.getErrno() == 404) {//无歌词状态
					setError("");
				} else {
					setError("歌词获取失败...");
				}
			}
		}
	};

	/**
	 * Subtracted from elapsed time before it drives the lyrics, so lyrics trail playback by 1500
	 * ms.
	 */
	private static final long Default_DelayTime = 1500;
	enum Stat{
		Playing,
		Pause
	}

	/*
	 *  计时器
	 */
	private long beginTime = System.currentTimeMillis();
	/**
	 * Song length, in the same units as System.currentTimeMillis differences.
	 */
	private long mTotalTime = 0;
	/**
	 * Offset already played when the timer started, clamped to be at least 0.
	 */
	private long mHasTime = 0;
	/**
	 * Elapsed time carried across songs; Show rooms display this plus the current song's elapsed
	 * time.
	 */
	private long mHasTotalTime = 0;
	/**
	 * Same as the full overload with isBegin true, so ticking starts right away.
	 */
	public void beginTimer(long total, long hastime, long totalhas) {
		beginTimer(total, hastime, true, totalhas);
	}
	
	/**
	 * Does nothing without a user on mic; a negative total falls back to the user's bztime when
	 * positive, else 0, and isBegin false only sets the fields.
	 */
	public void beginTimer(long total, long hastime, boolean isBegin, long totalhas) {
		ULog.d(TAG, "beginTimer: " + mUser + "; total: " + total);
		if (mUser != null) {
			beginTime = System.currentTimeMillis();
			mTotalTime = total;
			if (mTotalTime < 0 && mUser.mBanzou != null && mUser.mBanzou.bztime > 0) mTotalTime = mUser.mBanzou.bztime;
			if (mTotalTime < 0) mTotalTime = 0;
			mHasTime = hastime < 0 ? 0 : hastime;
			mHasTotalTime = totalhas;
			ULog.d(TAG, "Total: " + mTotalTime + "; mHasTime: " + mHasTime +
					"; beginTime: " + beginTime + "; hastotaltime: " + mHasTotalTime);
			if (isBegin) {
				beginTimer();
			}
		}
	}
	
	/**
	 * First tick comes after 100 ms; stopTimer removes any pending tick.
	 */
	public void beginTimer() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	public void stopTimer() {
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
	
	/**
	 * Example: mTotalTime 240000, 30000 ms since beginTime, mHasTime 0 gives 210000 remaining;
	 * lyrics get 240000 - 210000 - 1500 = 28500.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		
		public void run() {
			long now = System.currentTimeMillis();
			long time = (mTotalTime - (now - beginTime)) - mHasTime;
			if (time < 0) {
				time = 0;
			}
			
			long delayTime = mTotalTime - time - Default_DelayTime;
			if (delayTime < 0) delayTime = 0;
			LyricController.getInstance().updateByTime(delayTime);
			
			// Show rooms count up from mHasTotalTime; other rooms count down the remaining time,
			// which stops at 0.
			if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
				long hastime = (now - beginTime) + mHasTotalTime;
				((TextView) mContentView.findViewById(R.id.room_song_time)).setText(UIUtil.getInstance().toTime(hastime));
			} else {
				((TextView) mContentView.findViewById(R.id.room_song_time)).setText(UIUtil.getInstance().toTime(time));
			}
			// Reschedules itself, so ticks continue every 100 ms until stopTimer.
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Bound to the looper of the thread that builds this controller; it only runs posted
	 * Runnables, since handleMessage does nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		};
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			SendViewEventMessage(v.getId());
			break;

		case R.id.room_video_button:
			// In AUDIO state neither case matches, so false is sent and the status is unchanged.
			Boolean closevideo = false;
			isClickedVideoBtn = true;
			switch (mPlayStatus) {
			case VIDEO_CLOSE:
				setPlayStatus(PLAY_STATUS.VIDEO_OPEN);
				closevideo = false;
				break;
			case VIDEO_OPEN:
				closevideo = true;
				setPlayStatus(PLAY_STATUS.VIDEO_CLOSE);
				break;
			}
			SendViewEventMessage(v.getId(), closevideo);
			break;
			
		case R.id.room_rank_button:
			// Anonymous accounts get the login prompt instead of the rank page.
			if(Session.getCurrentAccount().isAnonymous()){
				KShareUtil.tipLoginDialog(mContext);
				return;
			}
			if (mContext != null && mRoom != null) {
				// Inside SimpleLiveRoomActivity the rank page slides in as a fragment in
				// R.id.container; any other activity opens RoomRankActivity.
				if (mContext instanceof SimpleLiveRoomActivity) {
					SimpleLiveRoomActivity act = (SimpleLiveRoomActivity) mContext;
					KShareUtil.pushFromRight(act, new RoomRankFragment(mRoom), R.id.container);
				} else {
					RoomRankActivity.launch(mContext, mRoom); 
				}
			}
		
			break;
			
		case R.id.room_more_btn:
			// The tip is hidden once the button has been tapped.
			mContentView.findViewById(R.id.room_more_btn_tip).setVisibility(View.GONE);
			SendViewEventMessage(v.getId());
			break;
			
		case R.id.play_controller_content:
			showOrHind();
			break;
			
		case R.id.req_connect_mic_btn:
			SendViewEventMessage(v.getId());
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Only Match rooms can show the rank button; a null room or any other room class always hides
	 * it.
	 */
	private void showRoomRankButton(boolean isShow) {
		if (roomRankButton != null) {
			if (mRoom != null) {
				switch (mRoom.mClass) {
				case Match:
					if (isShow)
						roomRankButton.setVisibility(View.VISIBLE);
					else
						roomRankButton.setVisibility(View.GONE);
					return ;
				default:
					break;
				}
			}
			roomRankButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Acts only when the header is hidden: fades in the header and user info, schedules the
	 * auto-hide and hides the lyrics so they do not overlap.
	 */
	private void showView() {
		if (mContext == null || mContentView == null) return;
		View head = mContentView.findViewById(R.id.head_layout);
		if (head.getVisibility() != View.VISIBLE) {
			head.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in));
			head.setVisibility(View.VISIBLE);
			
			View info = mContentView.findViewById(R.id.room_user_info_relativelayout);
			info.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in));
			info.setVisibility(View.VISIBLE);
			
			showRoomRankButton(true);
			
			mHandler.postDelayed(dismissViewTask, postDelayedTime);
			
			mLyricView.setVisibility(View.GONE);
		}
	}
	/**
	 * Cancels any pending auto-hide before fading out; lyrics come back only when a user is on
	 * mic.
	 */
	private void dismissView() {
		if (mContext == null || mContentView == null) return;
		mHandler.removeCallbacks(dismissViewTask);
		View head = mContentView.findViewById(R.id.head_layout);
		head.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
		head.setVisibility(View.GONE);

		View info = mContentView.findViewById(R.id.room_user_info_relativelayout);
		info.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
		info.setVisibility(View.GONE);
		
		showRoomRankButton(false);
		
		if (mUser == null) {
			mLyricView.setVisibility(View.GONE);
		} else {
			mLyricView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Image options for level and auth badges, assigned in initView.
	 */
	private DisplayImageOptions levelOptions;
	private Runnable dismissViewTask = new Runnable() {
		
		@Override
		public void run() {
			dismissView();
		}
	};
	/**
	 * Auto-hide delay for the header in milliseconds (10 s).
	 */
	private int postDelayedTime = 10000;
	/**
	 * Current accompaniment, set by initLyricView and reused by OpenLyric and Play.
	 */
	private Banzou mBanzou;
}
