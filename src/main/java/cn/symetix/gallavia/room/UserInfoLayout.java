/*
 * Drives the information overlay of a live room: the header with room name, ID and online count,
 * the performer on the microphone with their song, lyrics and clock, a queue of gift animations,
 * and the room's menu popup. Lyrics go from getLyricByApi through mLyricListener into
 * LyricManager, then bindLyricRender attaches the lyric view to LyricController, which
 * mUpdateTimeTask advances every 100 ms on mHandler. Gifts either become flakes on a FlakeView
 * right away, or are queued in gifts and shown one at a time by PlayGiftRun, which alternates
 * between showing the next gift and fading out the current one. The header hides itself through
 * dismissViewTask ten seconds after showView, and the isRecording flag suppresses lyrics and
 * changes what a tap on the video area does. Every view is looked up by ID in the activity given
 * to the constructor, so that activity's layout must already be inflated.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiTextView;
import cn.symetix.gallavia.room.farmily.EditFarmilyRoomActivity;
import cn.symetix.gallavia.room.farmily.FarmilyMemberListFragment;
import cn.symetix.gallavia.room.message.Banzou;
import cn.symetix.gallavia.room.message.GiftMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.utils.ReportUtil;
import cn.symetix.gallavia.utils.SoundUtil;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.LiveConfig;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.AlertAdapter;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.TwoLineLyricView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Handles clicks for two views: a tap on the video area toggles the header, and the rank button
 * opens the room ranking.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserInfoLayout implements android.view.View.OnClickListener{
	
	public static final String TAG = "UserInfoLayout";
	private FragmentActivity activity;
	private Room mRoom;
	public User user;
	/**
	 * When true, lyrics are hidden, the clock task stops rescheduling itself, and a tap on the
	 * video area closes the filter strip instead of toggling the header.
	 */
	private boolean isRecording = false;
	private DisplayImageOptions options;
	private DisplayImageOptions userIconOptions;
	private DisplayImageOptions levelOptions;
	private DisplayImageOptions defOptions;
	TwoLineLyricView mLyricView = null;
	private View roomRankButton = null;
	/**
	 * Set in initView to three quarters of the screen width, so on a screen 1080 px wide the gift
	 * animation area is 810 px tall.
	 */
	private int playAnimHeight;
	/**
	 * Static, so every instance shares the value last written by initView, which is the full
	 * screen width.
	 */
	public static int playAnimWidth;
	private String media;
	private FlakeView flakeView;
	
	/**
	 * Counts failed lyric downloads. The first and second failures retry through initData, and the
	 * third shows an error text instead.
	 */
	protected int error_num = 0;
	private Banzou mBanzou;
	private String lyricContent = null;
	/**
	 * Receives the result of the asynchronous lyric download started in getLyricByApi.
	 */
	private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {

		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			// The reply can arrive after the room screen has closed, so nothing touches the views
			// once the activity is finishing.
			if(activity == null || activity.isFinishing()){
				return;
			}
			byte[] bs = httpRequest.getResponseData();
			try {
				// Decodes the whole response as UTF-8. Every Java platform supports that charset,
				// so the empty catch below is not reached in practice.
				lyricContent = new String(bs , 0 , bs.length , "UTF-8");
				ULog.i(TAG, lyricContent);
				// setCurrentLyric reports whether the text could be parsed. If it could not, the
				// view shows an empty lyric instead of an error.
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
			if(activity == null || activity.isFinishing()){
				return;
			}
			// Trace: the first failure makes error_num 1 and retries, the second makes it 2 and
			// retries, and the third makes it 3, which shows either the 404 text or the general
			// failure text.
			error_num++;
			if (error_num < 3) {
				initData();
			} else if (httpRequest.getErrno() == 404) {
				setError("爱唱");
			} else {
				setError("歌词获取失败...");
			}
		}
	};
	
	/**
	 * Created with no looper, so it binds to the looper of the thread that builds this object. The
	 * clock and the auto-hide task both run on it.
	 */
	private Handler mHandler = new Handler(){
	};
	private int i = 0;
	/**
	 * Computes the time left as total minus elapsed minus the offset already played. With total
	 * 240000, has 30000 and 10 s elapsed, lastTime is 200000 and lyricTime is 240000 - 200000 -
	 * 5000 = 35000. The task reposts itself only while not recording, so once recording starts the
	 * chain ends until beginTimer runs again.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if (!isRecording()) {
				long now = System.currentTimeMillis();
				long lastTime = mTotalTime - (now - beginTime) - mHasTime;
				if (lastTime < 0) {
					lastTime = 0;
				}
				// Holds the lyrics back by Default_DelayTime. The clamp keeps the first five
				// seconds on the opening line instead of passing a negative time.
				long lyricTime = mTotalTime - lastTime - Default_DelayTime;
				if (lyricTime < 0) {
					lyricTime = 0;
				}
				if (i++ > 50) {
					i = 0;
				}
				LyricController.getInstance().updateByTime(lyricTime);
				// Show rooms count up the total elapsed time across songs, using mHasTotalTime.
				// All other room classes count down the time left in the current song.
				if(mRoom != null && mRoom.mClass == Room.RoomClass.Show){
					long hastime = now - beginTime + mHasTotalTime;
					((TextView) activity.findViewById(R.id.room_song_time)).setText(UIUtil.getInstance().toTime(hastime));
				}
				else {
					((TextView) activity.findViewById(R.id.room_song_time)).setText(UIUtil.getInstance().toTime(lastTime));
				}
				mHandler.postDelayed(this, 100);
			}
		}
	};
	/**
	 * Five seconds, in milliseconds, subtracted from the lyric position in mUpdateTimeTask.
	 */
	private static final long Default_DelayTime = 5000;
	/**
	 * The moment the current clock was started. beginTimer resets it, and changeBanzou reads it
	 * before the reset.
	 */
	private long beginTime = System.currentTimeMillis();
	private long mTotalTime = 0;
	/**
	 * Milliseconds of the song already played when the timer started, never negative after
	 * beginTimer.
	 */
	private long mHasTime = 0;
	/**
	 * Elapsed time carried over from earlier songs, shown only in Show rooms.
	 */
	private long mHasTotalTime = 0;
	
	/**
	 * Fires postDelayedTime after the header is shown. While recording it calls
	 * showOrDismissUpMicView, otherwise it hides the header.
	 */
	private Runnable dismissViewTask = new Runnable(){
		
		@Override
		public void run() {
			if(isRecording){
				showOrDismissUpMicView(false);
			}
			else{
				dismissView();
			}
		}
	};
	/**
	 * Auto-hide delay for the header, 10 000 ms.
	 */
	private int postDelayedTime = 10 * 1000;
	/**
	 * Shared callback for the club apply and quit requests made in farmilyApplyOrQuit. Success
	 * shows a toast for the matching API key and refreshes the relation state, and a failure or
	 * cancel shows the error text.
	 */
	private SimpleRequestListener listener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			switch(rObj.getAPIKey()){
				case APIKey_Club_Apply_Add:
					ToastUtils.show(activity, R.string.farmily_apply_for_success);
					break;
				case APIKey_Quit_Club:
					ToastUtils.show(activity, R.string.farmily_exit_success);
					break;
				default:
					break;
			}
			// 刷新关系状态
			if(activity instanceof SimpleLiveRoomActivity && ((SimpleLiveRoomActivity)activity).mGetRelation != null){
				((SimpleLiveRoomActivity)activity).mGetRelation.getRelation();
			}
		}
		
		@Override
		public void onRequestFailed(RequestObj rObj) {
			ToastUtils.show(activity, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		}
		@Override
		public void onRequestCancel(RequestObj rObj) {
			ToastUtils.show(activity, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		}
	};
	
	/**
	 * Stores the activity and room, then wires up the views at once, so the activity's layout must
	 * be set before this constructor runs.
	 */
	public UserInfoLayout(FragmentActivity activity , Room room){
		this.activity = activity;
		this.mRoom = room;
		initView();
	}
	
	/**
	 * With a null room, only the lyric view and the video-area click are set up. The image
	 * options, the FlakeView and the three gift views stay null, so gift playback needs a room at
	 * construction.
	 */
	private void initView(){
		mLyricView = (TwoLineLyricView) activity.findViewById(R.id.playmusic_lyricsview_lyric);
		activity.findViewById(R.id.room_vedio_layout).setOnClickListener(this);
		if(mRoom != null){
			if(!TextUtils.isEmpty(mRoom.name)) ((TextView)activity.findViewById(R.id.head_title)).setText(mRoom.name);
			if(!TextUtils.isEmpty(mRoom.rid)) ((TextView)activity.findViewById(R.id.head_title2)).setText("ID:"+mRoom.rid);
			((TextView)activity.findViewById(R.id.head_room_people_num)).setText(""+mRoom.onlineusers);
			roomRankButton = activity.findViewById(R.id.room_rank_button);
			roomRankButton.setOnClickListener(this);
			// The animation area is screen width × 3/4; for example, 720 px wide gives 540 px.
			playAnimHeight = UIUtil.getInstance().getmScreenWidth()*3/4;
			playAnimWidth = UIUtil.getInstance().getmScreenWidth();
			options = ImageUtil.getDefaultOptionForGift();
			levelOptions = ImageUtil.getDefaultLevelOption();
			userIconOptions = ImageUtil.getOvalDefaultOption();
			defOptions = ImageUtil.getDefaultOption();
			// The FlakeView is created and added to the video layout only once, and every flake
			// later drawn goes into it.
			if(flakeView == null){
				flakeView = new FlakeView(activity);
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {//版本大于3.0时候才会有
					flakeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//让画布支持透明色，硬件加速对透明色的支持不是太好
				}
				((RelativeLayout)activity.findViewById(R.id.room_vedio_layout)).addView(flakeView);
			}
			playGiftView = activity.findViewById(R.id.room_gift_view);
			playGiftViewShowGift = activity.findViewById(R.id.room_gift_view_showgift);
			playGiftViewShowMessage = activity.findViewById(R.id.room_gift_view_giftmessage);
		}
	}
	
	/**
	 * A null room is ignored. Otherwise the room replaces mRoom and the three header texts are
	 * refreshed, but the rank button is not re-evaluated.
	 */
	public void showRoomInfo(Room r){
		if(r != null){
			mRoom = r;
			if(!TextUtils.isEmpty(mRoom.name)) ((TextView)activity.findViewById(R.id.head_title)).setText(mRoom.name);
			if(!TextUtils.isEmpty(mRoom.rid)) ((TextView)activity.findViewById(R.id.head_title2)).setText("ID:"+mRoom.rid);
			((TextView)activity.findViewById(R.id.head_room_people_num)).setText(""+mRoom.onlineusers);
		}
	}
	
	/**
	 * The do/while(false) is a block that can be left with break. A null room or any class other
	 * than Match leaves hideButton true, so only Match rooms can show the rank button, and only
	 * when show is true.
	 */
	private void showRoomRankButton(boolean show){
		if(roomRankButton != null){
			boolean hideButton = true;
			do{
				if(mRoom == null) break;
				hideButton = false;
				switch(mRoom.mClass){
					case Match:
						if(show) roomRankButton.setVisibility(View.VISIBLE);
						else roomRankButton.setVisibility(View.GONE);
						break;
					default:
						hideButton = true;
						break;
					}
			}while(false);
			if(hideButton) roomRankButton.setVisibility(View.GONE);
			
		}
	}
	
	protected void showInfoView(User user) {
		showInfoView(user, false);
	}
	
	/**
	 * Clears any queued gifts, shows the header, and schedules the auto-hide, then fills the panel
	 * for the given performer. A null user means nobody is on the microphone. When timer is true,
	 * the clock is primed from the song length but left stopped.
	 */
	protected void showInfoView(User user, boolean timer) {
		if(gifts != null) gifts.clear();
		showView();
		mHandler.postDelayed(dismissViewTask, postDelayedTime);
		showRoomRankButton(true);
		ImageView userIcon = (ImageView) activity.findViewById(R.id.room_img_usericon);
		ImageView playImg = ((ImageView) activity.findViewById(R.id.player_image_play));
		playImg.setVisibility(View.VISIBLE);
		playImg.setImageBitmap(null);
		playImg.setBackgroundResource(R.drawable.bg_room);
		activity.findViewById(R.id.room_user_level).setVisibility(View.GONE);
		activity.findViewById(R.id.room_user_auth).setVisibility(View.GONE);
		this.user = user;
		// No performer: blank the song, name, time and gender, show the empty-microphone hint, and
		// stop both lyrics and the clock.
		if (user == null) {
			((TextView) activity.findViewById(R.id.room_song_name)).setText("");
			activity.findViewById(R.id.room_no_user_onmic).setVisibility(View.VISIBLE);
			userIcon.setVisibility(View.GONE);
			((TextView) activity.findViewById(R.id.room_user_nickname)).setText("");
			((TextView) activity.findViewById(R.id.room_song_time)).setText("");
			((ImageView) activity.findViewById(R.id.room_user_sex)).setImageBitmap(null);
			disableLyricView();
			stopTimer();
		} else {
			activity.findViewById(R.id.room_no_user_onmic).setVisibility(View.GONE);
			if(!TextUtils.isEmpty(user.mFace)){
				userIcon.setVisibility(View.VISIBLE);
				ImageLoaderUtil.getInstance().displayImage(user.mFace, userIcon, ImageUtil.getOvalDefaultOption());
				userIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						LiveDialogUtil.showDialog(activity, user, mRoom);
					}
				});
			} else {
				userIcon.setVisibility(View.GONE);
				userIcon.setOnClickListener(null);
			}
			if(!TextUtils.isEmpty(user.getFullName())) ((TextView) activity.findViewById(R.id.room_user_nickname)).setText(user.getFullName());
			// Prefers the level image URL sent with the user, and falls back to the static image
			// that Level builds from the numeric level.
			if(user.mLevel > 0){
				String url = user.mLevelImage;
				if(TextUtils.isEmpty(user.mLevelImage)){
					url = Level.getLevelStaticImage(Level.ImageSize.SIM, user.mLevel);
				}
				activity.findViewById(R.id.room_user_level).setVisibility(View.VISIBLE);
				ImageLoaderUtil.getInstance().displayImage(url, (ImageView) activity.findViewById(R.id.room_user_level) , levelOptions);
			}
			else{
				activity.findViewById(R.id.room_user_level).setVisibility(View.GONE);
			}
			
			// The auth badge is shown only when auth_info is non-empty, but the image it loads
			// comes from authIcon.
			if(!(TextUtils.isEmpty(user.auth_info))){
				ImageLoaderUtil.getInstance().displayImage(user.authIcon, (ImageView) activity.findViewById(R.id.room_user_auth) , levelOptions);
				activity.findViewById(R.id.room_user_auth).setVisibility(View.VISIBLE);
			}else{
				activity.findViewById(R.id.room_user_auth).setVisibility(View.GONE);
			}
		
			if(user.mBanzou != null){
				if(user.mBanzou.bztime > 0) ((TextView) activity.findViewById(R.id.room_song_time)).setText("歌长:" + UIUtil.getInstance().toTime(user.mBanzou.bztime));
				if(!TextUtils.isEmpty(user.mBanzou.name)){
					String name = user.mBanzou.name;
					if(user.mBanzou.isLocalSong()){
						name += "(本地伴奏)";
					}
					((TextView) activity.findViewById(R.id.room_song_name)).setText(name);
				}
				// While recording, the lyric view is taken away from LyricController instead of
				// loading lyrics for the new song.
				if(!isRecording()){
					initLyricView(user.mBanzou);
				}
				else{
					disableLyricView();
				}
				// beginTimer(-1, …) falls back to the song length, so with bztime 180000 the clock
				// holds total 180000 and has 0. stopTimer then cancels the task beginTimer just
				// posted, so nothing runs yet.
				if(timer){
					beginTimer(-1, 0, 0);
					stopTimer();
				}
			}
			// Any gender value other than 1 shows the girl image.
			setSex((ImageView)activity.findViewById(R.id.room_user_sex) , user.mGender);
		}
	}
	
	/**
	 * Removing the render makes LyricController stop drawing into this view, and hiding it alone
	 * would not do that.
	 */
	private void disableLyricView(){
		mLyricView.setVisibility(View.GONE);
		LyricController.getInstance().removeRender(mLyricView);
	}
	
	/**
	 * The lyric view and the header share screen space, so lyrics appear only while the header is
	 * hidden.
	 */
	private void showLyricView(){
		View head = activity.findViewById(R.id.head_layout);
		if(head.getVisibility() == View.VISIBLE){
			mLyricView.setVisibility(View.GONE);
		}
		else{
			mLyricView.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Switches to a new accompaniment in the middle of a session and keeps the running total. A
	 * null value is ignored. beginTimer does nothing if no user is set.
	 */
	public void changeBanzou(Banzou bz){
		if(bz!=null){
			String name = bz.name;
			if(bz.isLocalSong()){
				name += "(本地伴奏)";
			}
			((TextView) activity.findViewById(R.id.room_song_name)).setText(name);
			initLyricView(bz);
			// Must run before beginTimer resets beginTime. If 10 s have passed and 60000 were
			// carried over, mHasTotalTime becomes 70000 and the Show-room clock continues from
			// there.
			mHasTotalTime = (System.currentTimeMillis() - beginTime) + mHasTotalTime;
			if(mHasTotalTime < 0) mHasTotalTime = 0;
			stopTimer();
			beginTimer(bz.bztime, 0, mHasTotalTime);
		}
	}
	
	/**
	 * Clearing lyricContent makes initData download the lyrics for this song instead of reusing
	 * the previous text. The old render is removed first so stale lines are not drawn.
	 */
	private void initLyricView(Banzou bz){
		lyricContent = null;
		mBanzou = bz;
		LyricController.getInstance().removeRender(mLyricView);
		showLyricView();
		initData();
	}
	
	/**
	 * Reuses downloaded text when there is some, and otherwise starts a download. The retry path
	 * in mLyricListener calls this with lyricContent still null, so each retry downloads again.
	 */
	private void initData() {
		if (mLyricView != null) {
			mLyricView.setEmptyLyric();
			if(lyricContent != null){
				setError("");
				LyricManager.getInstance().setCurrentLyric(lyricContent);
				bindLyricRender();
			}
			else{
				getLyricByApi();
			}
		}
	}

	/**
	 * A download needs a non-empty bzid. Without one, the view just shows an empty lyric and no
	 * request is made.
	 */
	private void getLyricByApi() {
		if(mBanzou != null && !TextUtils.isEmpty(mBanzou.bzid)){
			WeiBo mWeibo = new WeiBo();
			mWeibo.bzid = mBanzou.bzid;
			KShareUtil.runAsyncTask(mWeibo.getSongLyrc(), mLyricListener, CommonUtil.getSongLyricPath());
		
		}
		else{
			ULog.d(TAG,"歌词url为空");
			mLyricView.setEmptyLyric();
		}
		
	}

	/**
	 * Order matters: the controller gets the parsed lyric before the view is attached, and
	 * updateByTime(0) then draws the opening line until the clock task moves it.
	 */
	private void bindLyricRender() {
		if (mLyricView != null) {
			setError("");
			LyricController.getInstance().onLyricChangge(
					LyricManager.getInstance().getCurrentLyric());
			LyricController.getInstance().addRender(mLyricView);
			mLyricView.postInvalidate();
			LyricController.getInstance().updateByTime(0);
		}
	}
	
	/**
	 * An empty message clears any error text on the lyric view.
	 */
	private void setError(String msg){
		if (mLyricView != null) {
			ULog.d(TAG , msg);
			mLyricView.setError(msg);
			mLyricView.postInvalidate();
		}
	}
	
	public void beginTimer(long total , long has , long totalhas) {
		beginTimer(total, has, true , totalhas);
	}
	
	/**
	 * A negative total falls back to the song length, and then to 0. A negative has becomes 0.
	 * With no user set, nothing changes. With isrun false, the state is set but the clock is not
	 * posted. Each posting call starts another chain, so changeBanzou stops the timer first.
	 */
	public void beginTimer(long total , long has , boolean isrun , long totalhas){
		if(user!=null){
			beginTime = System.currentTimeMillis();
			mTotalTime = total;
			if(mTotalTime < 0)
				if(user.mBanzou != null && user.mBanzou.bztime > 0)
					mTotalTime = user.mBanzou.bztime;
			if(mTotalTime < 0) mTotalTime = 0;
			mHasTime = has < 0 ? 0 : has;
			mHasTotalTime = totalhas;
			ULog.d(TAG, "Total: " + mTotalTime + "; mHasTime: " + mHasTime+ "; beginTime: " + beginTime + "; hastotaltime: " + mHasTotalTime);
			if(isrun){
				mHandler.postDelayed(mUpdateTimeTask , 100);
			}
		}
	}
	
	/**
	 * Removes every pending post of the clock task, which ends the self-rescheduling chain.
	 */
	public void stopTimer(){
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
	
	private void setSex(ImageView view , int sex){
		if(sex == 1){
			view.setImageResource(R.drawable.zone_image_boy);
		}
		else{
			view.setImageResource(R.drawable.zone_image_girl);
		}
	}

	@Override
	public void onClick(View v) {
		// While recording, a tap only closes the filter strip. Otherwise it toggles the header by
		// its current visibility.
		switch(v.getId()){
		case R.id.room_vedio_layout:
			if (isRecording) {
				dismissFilterView();
			} else {
				if (activity.findViewById(R.id.head_layout).getVisibility() == View.GONE) {
					showView();
				} else {
					dismissView();
				}
			}
			break;
		case R.id.room_rank_button:
			// Anonymous accounts get a login prompt instead of the ranking.
			if(Session.getCurrentAccount().isAnonymous()){
				KShareUtil.tipLoginDialog(activity);
			}else{
				if(activity != null && mRoom != null){
					// Inside SimpleLiveRoomActivity the ranking is pushed as a fragment into
					// R.id.container. Any other activity opens RoomRankActivity.
					if(activity instanceof SimpleLiveRoomActivity){
						SimpleLiveRoomActivity act = ((SimpleLiveRoomActivity)activity);
						KShareUtil.pushFromRight(act, new RoomRankFragment(mRoom), R.id.container) ;
					}else{
						RoomRankActivity.launch(activity, mRoom);
					}
				}
			}
			break;
		}
	}
	
	public void showOrDismissUpMicView(boolean isShow){
		
	}
	
	/**
	 * Hides the recording filter strip only if it exists in this layout and is visible.
	 */
	public void dismissFilterView(){
		View record_horizontal_scrollview = activity.findViewById(R.id.record_horizontal_scrollview);
		if(record_horizontal_scrollview != null && record_horizontal_scrollview.getVisibility() == View.VISIBLE)
			record_horizontal_scrollview.setVisibility(View.GONE);
	}
	
	/**
	 * Acts only if the header is hidden. It fades in the header and user info, shows the rank
	 * button, schedules the auto-hide, and hides the lyrics. If the header is already visible, the
	 * hide timer is not extended.
	 */
	public void showView(){
			View head = activity.findViewById(R.id.head_layout);
			if(head.getVisibility() != View.VISIBLE){
				head.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_in));
				head.setVisibility(View.VISIBLE);
				
				View info = activity.findViewById(R.id.room_user_info_relativelayout);
				info.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_in));
				info.setVisibility(View.VISIBLE);
				showRoomRankButton(true);
				
			mHandler.postDelayed(dismissViewTask, postDelayedTime);
			mLyricView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Cancels any pending auto-hide first, so a scheduled dismissViewTask cannot fire again after
	 * a manual dismiss.
	 */
	public void dismissView(){
		mHandler.removeCallbacks(dismissViewTask);
		
		View head = activity.findViewById(R.id.head_layout);
		head.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_out));
		head.setVisibility(View.GONE);
		
		View info = activity.findViewById(R.id.room_user_info_relativelayout);
		info.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_out));
		info.setVisibility(View.GONE);
		showRoomRankButton(false);
		
		// Once the header is gone, the lyric view takes its place, but only when someone is on the
		// microphone and no recording is in progress.
		if(!isRecording()){
			if(user == null){
				mLyricView.setVisibility(View.GONE);
			}
			else{
				mLyricView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public boolean isRecording(){
		return isRecording;
	}
	
	/**
	 * Turning recording on takes the lyrics away immediately. Turning it off does not restore
	 * them, and they return only when initLyricView runs again.
	 */
	public void setRecording(boolean recording , String media){
		isRecording = recording;
		this.media = media;
		if(isRecording && mLyricView != null){
			disableLyricView();
		}
	}
	
	public void updateMenuNotify(int count){
		KShareUtil.setNumUpIcon(count, (TextView)activity.findViewById(R.id.room_notify_count));
	}
	
	/**
	 * Runs one step of gift playback each time it is posted. If a gift is showing, it fades the
	 * gift out, and stopGiftView posts this again. If the queue is empty, playback goes idle.
	 * Otherwise it shows the next gift, whose fade-in end reposts this after the gift's play time.
	 */
	public class PlayGiftRun implements Runnable{
		/**
		 * Guards against running two chains at once. playGiftAnim starts a chain only while this
		 * is false, and the empty-queue branch resets it.
		 */
		public boolean running = false;
		
		@Override
		public void run() {
			if(playGiftView.getVisibility() == View.VISIBLE)
				stopGiftView();
			else {
				running = true;
				if(gifts.size() == 0)
					running = false;
				else {
					playGiftView();
				}
			}
		}
		
	}
	
	private View playGiftView;
	private View playGiftViewShowGift;
	private View playGiftViewShowMessage;
	private PlayGiftRun playGiftRun;
	/**
	 * Created lazily by playGiftAnim and cleared by showInfoView. playGiftView takes gifts from
	 * index 0, so they play in arrival order.
	 */
	private ArrayList<Gift> gifts;
	
	public void playGiftAnim(LiveConfig liveConfig , final Gift mGift , GiftMessage giftMsg, final RelativeLayout room_precious_anim_layout, final RelativeLayout room_vedio_layout){
		// Unless giftMode is "1" or the gift is HanHua, the icon is loaded and drawn as a flake,
		// with its sound. Those two cases go to the queue instead.
		if(!"1".equalsIgnoreCase(liveConfig.giftMode) && mGift.mType != Gift.GiftType.HanHua){
			ImageLoaderUtil.getInstance().loadImage(mGift.icon, options,new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					if(null != loadedImage){
						playGiftAnim(mGift, loadedImage, giftMsg.mFrom.getFullName(), room_precious_anim_layout, room_vedio_layout);
						playGiftSound(mGift);
					}
				}
			});
		}
		else{
			try {
				// Only gifts priced at least giftPlayMinMoney are queued, and HanHua is exempt. A
				// non-numeric price throws inside the try and the gift is dropped silently.
				if(Integer.valueOf(mGift.price).intValue() >= liveConfig.giftPlayMinMoney || mGift.mType == Gift.GiftType.HanHua){
					// The play time, sender and message are set on the object returned by cope(),
					// not on mGift.
					Gift gift = mGift.cope();
					gift.user = Gift.getSimpleUser(giftMsg.mFrom);
					gift.nickname = gift.user.nickname;
					// HanHua keeps its own play time, and every other gift uses the configured
					// giftPlayTime, in milliseconds as passed to postDelayed.
					if(mGift.mType == Gift.GiftType.HanHua)
						gift.playtime = mGift.playtime;
					else 
						gift.playtime = liveConfig.giftPlayTime;
					gift.message = giftMsg.mText;
					if(gifts == null) gifts = new ArrayList<Gift>();
					gifts.add(gift);
					if(playGiftRun == null) playGiftRun = new PlayGiftRun();
					// Starts a new chain only when none is running. Otherwise the queued gift
					// waits for the current chain to reach it.
					if(!playGiftRun.running){
						playGiftRun.running = true;
						new Handler().post(playGiftRun);
					}
				}
			} catch (Exception e) { }

		}
	}
	
	@SuppressLint("NewApi")
	public void playGiftAnim(LiveConfig liveConfig , final Gift mGift , final String nikeName, final RelativeLayout room_precious_anim_layout, final RelativeLayout room_vedio_layout){
		if("1".equalsIgnoreCase(liveConfig.giftMode)){
			try {
				if(Integer.valueOf(mGift.price).intValue() >= liveConfig.giftPlayMinMoney){
					Gift gift = mGift.cope();
					gift.nickname = nikeName;
					gift.playtime = liveConfig.giftPlayTime;
					if(gifts == null) gifts = new ArrayList<Gift>();
					gifts.add(gift);
					if(playGiftRun == null) playGiftRun = new PlayGiftRun();
					if(!playGiftRun.running){
						playGiftRun.running = true;
						new Handler().post(playGiftRun);
					}
				}
			} catch (Exception e) {
			}
		}
		else{
			ImageLoaderUtil.getInstance().loadImage(mGift.icon, options,new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					if(null != loadedImage){
						playGiftAnim(mGift, loadedImage, nikeName, room_precious_anim_layout, room_vedio_layout);
						playGiftSound(mGift);
					}
				}
			});
		}
	}
	
	private static class ViewHolder {
		public ImageView mUserHead;
		public TextView mNickname;
		public TextView mNicknameRight;
		public TextView mTextMid;
		public TextView mTextEnd;
		public EmojiTextView mMessage;
		public ImageView mLevelImage;
		public ImageView authIcon;
		public ImageView mUserLevelAnima;
	}
	
	/**
	 * Plays nothing when the gift has no sound path or the isShowVoiceGift preference is off; that
	 * preference defaults to on. A cached file is played directly. Otherwise the generic sound for
	 * the gift's type plays and the file is downloaded into the message directory for later.
	 */
	private void playGiftSound(Gift gift){	
		if(mSoundUtil == null)
			mSoundUtil = new SoundUtil(activity);
		
		if(gift != null && !TextUtils.isEmpty(gift.mSoundPath) && PreferencesUtils.loadPrefBoolean(activity, "isShowVoiceGift", true)){
			String cacheSound = KShareUtil.getCacheFilePath(gift.mSoundPath, CommonUtil.getMessageDir());
			ULog.d(TAG, "sound url: " + gift.mSoundPath + "; cache url: " + cacheSound);
			if(TextUtils.isEmpty(cacheSound)){
				mSoundUtil.playSound(gift.getSoundType());
				KShareUtil.runAsyncTask(gift.mSoundPath, null, CommonUtil.getMessageDir());
			}
			else{
				mSoundUtil.playSound(activity ,cacheSound ,gift.getSoundType());
			}
		}
	}
	
	/**
	 * The gift sub-view and the message sub-view are mutually exclusive inside the panel, and
	 * showMessage picks which one is visible.
	 */
	private void showPlayGiftView(boolean show , boolean showMessage){
		if(show){
			playGiftView.setVisibility(View.VISIBLE);
			if(showMessage){
				playGiftViewShowGift.setVisibility(View.GONE);
				playGiftViewShowMessage.setVisibility(View.VISIBLE);
			}
			else{
				playGiftViewShowGift.setVisibility(View.VISIBLE);
				playGiftViewShowMessage.setVisibility(View.GONE);
			}
		}
		else{
			playGiftView.setVisibility(View.GONE);
		}
	}
	
	private Animation animationIn;
	private Animation animationOut;
	
	/**
	 * Shows a normal gift with its icon and the sender's nickname, then holds it for gift.playtime
	 * before PlayGiftRun fades it out.
	 */
	private void doNormalGiftView(final Gift gift , Bitmap bitmap){
		if(bitmap == null)
			ImageLoader.getInstance().displayImage(gift.user.face,(ImageView) playGiftView.findViewById(R.id.room_gift_view_gift_icon), defOptions);
		else
			((ImageView) playGiftView.findViewById(R.id.room_gift_view_gift_icon)).setImageBitmap(bitmap);
		((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text)).setText(gift.nickname);
		
		if(animationIn == null) animationIn = AnimationUtils.loadAnimation(activity, R.anim.alpha_in);
		// animationIn is shared with doHanHuaGiftView, so its listener is set again on every use
		// to capture the current gift's play time.
		animationIn.setAnimationListener(new SimpleAnimatorListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().postDelayed(playGiftRun, gift.playtime);
			}
		});
		// reset rewinds the reused animation so it plays again from the start.
		animationIn.reset();
		playGiftView.setAnimation(animationIn);
		showPlayGiftView(true , false);
		animationIn.start();
		playGiftSound(gift);
	}
	
	/**
	 * Finds the message row's views and forces white text on all five text fields.
	 */
	private ViewHolder createHolder(View convertView) {
		
		ViewHolder holder = new ViewHolder();
		holder.mUserHead = (ImageView) convertView.findViewById(R.id.room_giftmsg_img_usericon);
		holder.mNickname = (TextView) convertView.findViewById(R.id.room_giftmsg_message_nickname);
		holder.mNickname.setTextColor(activity.getResources().getColor(R.color.white_ff));
		holder.mNicknameRight = (TextView) convertView.findViewById(R.id.room_giftmsg_message_nickname_right);
		holder.mNicknameRight.setTextColor(activity.getResources().getColor(R.color.white_ff));
		holder.mTextMid = (TextView) convertView.findViewById(R.id.room_giftmsg_message_nickname_mid);
		holder.mTextMid.setTextColor(activity.getResources().getColor(R.color.white_ff));
		holder.mTextEnd = (TextView) convertView.findViewById(R.id.room_giftmsg_message_nickname_end);
		holder.mTextEnd.setTextColor(activity.getResources().getColor(R.color.white_ff));
		holder.mMessage = (EmojiTextView) convertView.findViewById(R.id.room_giftmsg_message_message);
		holder.mMessage.setTextColor(activity.getResources().getColor(R.color.white_ff));
		holder.mLevelImage = (ImageView) convertView.findViewById(R.id.room_giftmsg_message_img_level);
		holder.authIcon = (ImageView) convertView.findViewById(R.id.room_giftmsg_message_img_auth);
		holder.mUserLevelAnima = (ImageView) convertView.findViewById(R.id.room_giftmsg_level_animation);
		return holder;
	}
	
	private void initSysText(boolean isSys ,ViewHolder holder){
	}
	
	/**
	 * Resets a reused holder to a blank state: default head, empty texts, and optional labels and
	 * images hidden. An OutOfMemoryError while setting the default head is caught and garbage
	 * collection is requested, and the reset continues.
	 */
	private void initView(ViewHolder holder){
		if(holder != null){
			try {
				holder.mUserHead.setImageResource(R.drawable.default_ovaled);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
			holder.mUserHead.setVisibility(View.VISIBLE);
			holder.mUserHead.setTag(null);
			holder.mNickname.setText("");
			
			holder.mNicknameRight.setVisibility(View.GONE);
			holder.mNicknameRight.setText("");
			holder.mTextMid.setVisibility(View.GONE);
			holder.mTextMid.setText("");
			holder.mTextEnd.setVisibility(View.GONE);
			holder.mTextEnd.setText("");
			holder.mMessage.setText("");
			
			holder.mLevelImage.setVisibility(View.GONE);
			holder.authIcon.setVisibility(View.GONE);
			holder.mUserLevelAnima.setVisibility(View.GONE);
			initSysText(false , holder);
		}
	}
	
	/**
	 * Compares case-insensitively with the current account's uid. An empty uid never matches.
	 */
	private boolean isMe(String uid){
	 return !TextUtils.isEmpty(uid) && uid.equalsIgnoreCase(Session.getCurrentAccount().uid);
	}
	
	/**
	 * Builds a HanHua message row. The sender is shown as the "me" string when it is the current
	 * account, otherwise by full name. The text becomes the "give to" text plus the recipient.
	 * With a null sender, both nickname and message stay empty.
	 */
	private void showMessageView(Gift gift , ViewHolder holder) {
		String nickname = gift.user != null ? gift.user.uid : "";
		String message = "";
		Gift giftObj = gift;
		if (gift.user != null) {
			if (isMe(nickname)) {
				nickname = activity.getResources().getString(R.string.room_me);
			} else {
				nickname = gift.user.getFullName();
			}
			ImageLoaderUtil.getInstance().displayImage(gift.user.getFace(User.FACE_SIZE.SIM), holder.mUserHead , userIconOptions);

			message = "送给";
			if (gift.touser != null) {
				if (isMe(gift.touser.uid)) {
					message = String.format("%s %s", message,
							activity.getResources().getString(R.string.room_me));
				} else {
					message = String.format("%s %s", message, gift.touser.getFullName());
				}
			}
		
			if(giftObj != null)
				switch(giftObj.mType){
				// HanHua shows the right-hand label and replaces the "give to" text with the
				// gift's own message.
				case HanHua:
					holder.mNicknameRight.setVisibility(View.VISIBLE);
					holder.mNicknameRight.setText("发出一个喊话");
					message = gift.message;
					break;
				default:
					showPlayGiftView(false , false);
				}
				ImageLoaderUtil.getInstance().displayImage(gift.user.icon,
						(ImageView) activity.findViewById(R.id.room_user_auth), levelOptions);
		}
		holder.mMessage.setText(message);
		holder.mNickname.setText(nickname);
		holder.mUserHead.setTag(gift.user);
	}
	
	/**
	 * Built once from the message sub-view and then reused for every HanHua gift.
	 */
	private ViewHolder mHanHuaViewHander = null;
	private void doHanHuaGiftView(final Gift gift){
		if(mHanHuaViewHander == null){
			mHanHuaViewHander = createHolder(playGiftViewShowMessage);
		}
		initView(mHanHuaViewHander);
		showMessageView(gift , mHanHuaViewHander);
		if(animationIn == null) animationIn = AnimationUtils.loadAnimation(activity, R.anim.alpha_in);
		animationIn.setAnimationListener(new SimpleAnimatorListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().postDelayed(playGiftRun, gift.playtime);
			}
		});
		animationIn.reset();
		playGiftView.setAnimation(animationIn);
		showPlayGiftView(true , true);
		animationIn.start();
	}
	
	private void playGiftView(Gift gift , Bitmap bitmap){
		switch(gift.mType)
		{
		case HanHua:
			doHanHuaGiftView(gift);
			break;
		default:
			doNormalGiftView(gift, bitmap);
			break;
		}
	}
	
	/**
	 * Removes the head of the queue. A HanHua gift is shown without an image. Other gifts wait for
	 * their icon, and if it loads as null, is cancelled or fails, PlayGiftRun is reposted right
	 * away. Because the panel is hidden at that point, the run moves on to the next gift.
	 */
	private void playGiftView(){
		final Gift gift = gifts.remove(0);
		switch(gift.mType)
		{
		case HanHua:
			playGiftView(gift, null);
			break;
		default:
			ImageLoaderUtil.getInstance().loadImage(gift.icon, options,new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					if(null != loadedImage){
						playGiftView(gift, loadedImage);
					}
					else{
						new Handler().postDelayed(playGiftRun, 0);
					}
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					new Handler().postDelayed(playGiftRun, 0);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					new Handler().postDelayed(playGiftRun, 0);
				}
			});
			break;
		}
	}
	
	/**
	 * The panel is set to GONE immediately while the fade-out plays. The reposted PlayGiftRun then
	 * sees it hidden and moves on to the next gift.
	 */
	private void stopGiftView(){
		if(animationOut == null) animationOut = AnimationUtils.loadAnimation(activity, R.anim.alpha_out);
		animationOut.setAnimationListener(new SimpleAnimatorListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().postDelayed(playGiftRun, 0);
			}
		});
		animationOut.reset();
		playGiftView.setAnimation(animationOut);
		animationOut.start();
		playGiftView.setVisibility(View.GONE);
	}
	
	@SuppressLint({ "NewApi" })
	public void playGiftAnim(Gift mGift , Bitmap loadedIcon , String nikeName, RelativeLayout room_precious_anim_layout, RelativeLayout room_vedio_layout){
		int xRange, yRange;
		if(mGift.ifprecious == 1){//重要礼物,飘满
			flakeView.setBackgroundColor(R.color.black);
			
			flakeView.getBackground().setAlpha(150);//设置背景透明度0-255
			
			RelativeLayout container = room_precious_anim_layout;
			xRange = UserInfoLayout.playAnimWidth;
			yRange = playAnimHeight - mGift.height - (container.getHeight() / 4);//防止下面被遮挡
			// When the gift is taller than the free area, the range falls back to the full width
			// or height so nextInt never gets a value ≤ 0.
			if (xRange <= 0)
				xRange = UserInfoLayout.playAnimWidth;
			if (yRange <= 0)
				yRange = playAnimHeight;
			xRange = new Random().nextInt(xRange);
			yRange = new Random().nextInt(yRange);
			if(xRange >= UserInfoLayout.playAnimWidth - mGift.width)
				xRange = UserInfoLayout.playAnimWidth- mGift.width; 
			flakeView.addToSecondLayerFlake(Flake.createFlake(xRange, yRange, mGift ,loadedIcon ,nikeName+"赠送",mGift.playtime));
		}else{	//不重要礼物只播放动画
			RelativeLayout container = room_vedio_layout;
			xRange = UserInfoLayout.playAnimWidth;
			// For ordinary gifts, y is random in [0, 607) plus a quarter of the container height,
			// for example 100, and then clamped to 810 − 150 − 100 = 560 so the gift stays above
			// the lower quarter.
			yRange = playAnimHeight * 3 /4;//防止下面被遮挡
			xRange = new Random().nextInt(xRange);
			yRange = new Random().nextInt(yRange) + (container.getHeight() / 4);
			if(xRange >= UserInfoLayout.playAnimWidth - mGift.width)
				xRange = UserInfoLayout.playAnimWidth- mGift.width; 
			if(yRange > playAnimHeight - mGift.height - (container.getHeight() / 4))
				yRange = playAnimHeight - mGift.height - (container.getHeight() / 4);
			flakeView.addFlake(Flake.createFlake(xRange, yRange, mGift, loadedIcon , nikeName + "赠送",mGift.playtime));
		}
		ULog.d(TAG,"xRange = " + xRange + "yRange = " + yRange);
	}
	
	private SoundUtil mSoundUtil = null;
	
	/**
	 * Releases the sound player if a gift sound was ever played, and does nothing otherwise.
	 */
	public void onDestroy(){
		if(mSoundUtil != null)
			mSoundUtil.clean();
	}	
	
	public String getString(int resId){
		return activity.getString(resId);
	}

	/**
	 * Builds the room menu by role. Admins get video apply (only when allowVideo is 0), club
	 * manager and member applications. Other users get report, member applications for vice or VIP
	 * users, and a relation item inserted at index 0 so it heads the list. Everyone gets member
	 * list, room info and the two gift toggles. A null room shows nothing.
	 */
	public void showFarmilyPopupWindow(final Room mRoom , final Club mClub ,final FragmentActivity activity , final SocketRouter mRouter , int mClubUserApplyNum){
		if(mRoom == null) return;
		List<AlertAdapter.MenuItem> lists = new ArrayList<AlertAdapter.MenuItem>();
		boolean isAddReport = false;
		if(SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)){//管理员
			if(mRoom.allowVideo == 0){
				// The count argument is -1 while the is_first_enter_room preference is still true,
				// defaulting to true, and 0 afterwards.
				lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.room_video_apply_for) , TYPE_VIDEO ,
						PreferencesUtils.loadPrefBoolean(activity, "is_first_enter_room", true) ? 
								-1 : 0));
			}
			lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.farmily_manager) ,TYPE_MANAGER,0));
			lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.farmily_member_apply_for) ,TYPE_MEMBER_APPLY,mClubUserApplyNum));
		}else{//普通用户
			isAddReport = true;
			if(SimpleLiveRoomActivity.isViceUser(Session.getCurrentAccount().uid) || 
					SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid)/*判断是否为VIP用户*/){
				lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.farmily_member_apply_for)
						,TYPE_MEMBER_APPLY,mClubUserApplyNum));
			}
			if(mClub != null){
				switch(mClub.mRelation){
					case Normal:
						lists.add(0,new AlertAdapter.MenuItem(activity.getString(R.string.farmily_apply_for) ,TYPE_APPLY_FOR,0));
						break;
					case Member:
						lists.add(0,new AlertAdapter.MenuItem(activity.getString(R.string.farmily_exit),TYPE_EXIT_FARMILY  ,0));
						break;
					case Apply:
						lists.add(0,new AlertAdapter.MenuItem(activity.getString(R.string.farmily_apply_for_ing),TYPE_APPLY_FOR_ING  ,0));
						break;
					case NO_GET:
						lists.add(0,new AlertAdapter.MenuItem(activity.getString(R.string.farmily_donot_know) ,TYPE_DONOT_KNOW  ,0));
						break;
				}
			}
		}
		lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.farmily_member) , 
				TYPE_MEMBERLIST,0));
		lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.farmily_info) , 
				TYPE_ROOM_INFO ,0));
		// Each toggle is labelled with the action that flips the current preference. Both
		// preferences default to true, meaning shown.
		if(PreferencesUtils.loadPrefBoolean(activity, "isShowFreeGift", true)){
			lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.free_gift_no_show) , 
					TYPE_FREE_GIFTCLOSE ,0));
		}
		else{
			lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.free_gift_show) , 
					TYPE_FREE_GIFTSHOW ,0));
		}
		
		if(PreferencesUtils.loadPrefBoolean(activity, "isShowVoiceGift", true)){
			lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.voice_gift_no_show) , 
					TYPE_VOICE_GIFTCLOSE ,0));
		}
		else{
			lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.voice_gift_show) , 
					TYPE_VOICE_GIFTSHOW ,0));
		}
		if(isAddReport){
			lists.add(new AlertAdapter.MenuItem(activity.getString(R.string.report)  , TYPE_REPORT ,0));
		}
		MMAlert.showMenuItemListView(activity, null, lists, null, true, new MMAlert.onItemClickListener() {
			@Override
			public void onClick(int whichButton, AlertAdapter.MenuItem item) {
				// Items of type TYPE_APPLY_FOR_ING and TYPE_DONOT_KNOW have no case here, so
				// tapping them does nothing.
				switch(item.itemType){
				case TYPE_VIDEO:
					Map<String, String> params = new LinkedHashMap<String, String>();
					// LinkedHashMap keeps insertion order, so the token parameters come before rid
					// in the encoded URL.
					params.putAll(Session.getDefaultAPI().getToken());//拼接token
					params.put("rid", mRoom.rid);
					String accessurl = URLUtils.URLEncode(UrlConfig.getConfigUrl("live_videoauth"), params);
					enteySimpleWebView(accessurl, getString(R.string.room_video_apply_for));
					break;
				case TYPE_FREE_GIFTCLOSE:
				case TYPE_FREE_GIFTSHOW:
					// Writes the opposite of the stored value, so the show and close items for the
					// same setting behave the same.
					PreferencesUtils.savePrefBoolean(activity, "isShowFreeGift",
							PreferencesUtils.loadPrefBoolean(activity, "isShowFreeGift", true) ? false : true);
					break;
				case TYPE_VOICE_GIFTCLOSE:
				case TYPE_VOICE_GIFTSHOW:
					PreferencesUtils.savePrefBoolean(activity, "isShowVoiceGift",
							PreferencesUtils.loadPrefBoolean(activity, "isShowVoiceGift", true) ? false : true);
					break;
				case TYPE_APPLY_FOR:
				case TYPE_EXIT_FARMILY:
				case TYPE_MANAGER:
					farmilyApplyOrQuit(mRoom,mClub,activity);
					break;
				case TYPE_ROOM_INFO:
					enterRoomInfo(mRoom,mClub,activity);
					break;
				case TYPE_MEMBER_APPLY:
					KShareUtil.pushFromBottom(activity, new FarmilyMemberListFragment(mRouter,mRoom,
							FarmilyMemberListFragment.UserListType.Farmily_Apply_For_list), R.id.container);
					// Opening the applicant list clears the shared pending-applicant count and the
					// badge built from it.
					SimpleLiveRoomActivity.mClubUserApply = 0;
					updateMenuNotify(SimpleLiveRoomActivity.mClubUserApply);
					break;
				case TYPE_MEMBERLIST:
					enterFarmilyMemberList(mRoom,mClub,activity,mRouter);
					break;
				case TYPE_REPORT:
					ReportUtil.showRoomPopupWindow(activity, mRoom.rid, mRoom.name);
					break;
				}
			}
		});
	}
	
	/**
	 * Item type codes carried by each MenuItem and matched in the click switch. Each must be
	 * distinct.
	 */
	private static final int TYPE_REPORT = 0;
	private static final int TYPE_MANAGER = 1;
	private static final int TYPE_MEMBER_APPLY = 2;
	private static final int TYPE_APPLY_FOR = 3;
	private static final int TYPE_EXIT_FARMILY = 4;
	private static final int TYPE_APPLY_FOR_ING = 5;
	private static final int TYPE_DONOT_KNOW = 6;
	private static final int TYPE_MEMBERLIST = 7;
	private static final int TYPE_ROOM_INFO = 8;
	private static final int TYPE_FREE_GIFTSHOW = 9;
	private static final int TYPE_FREE_GIFTCLOSE = 10;
	private static final int TYPE_VOICE_GIFTSHOW = 11;
	private static final int TYPE_VOICE_GIFTCLOSE = 12;
	private static final int TYPE_VIDEO = 15;

	private void enteySimpleWebView(String url , String title){
		ULog.d(TAG,"entry webview: " + url + "; title : " + title);
		SimpleWebView.launch(activity,title, url, true);
	}
	
	private void enterFarmilyMemberList(Room mRoom , Club mClub,FragmentActivity activity , SocketRouter mRouter){
			KShareUtil.pushFromBottom(activity, new FarmilyMemberListFragment(mRouter,mRoom,
							FarmilyMemberListFragment.UserListType.Farmily_Member_list), R.id.container);
	}
	
	/**
	 * Admins open the club edit screen. Other users apply when their relation is Normal, or
	 * confirm and then quit when it is Member. Any other relation does nothing. Results reach
	 * listener, which shows a toast and refreshes the relation.
	 */
	private void farmilyApplyOrQuit(Room mRoom , Club mClub,FragmentActivity activity){
		if(SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)){
			EditFarmilyRoomActivity.launch(activity,mRoom.mClub);
		}else{
			if(mClub != null){
				switch(mClub.mRelation){
					case Normal:
						// The request is built from the room's club ID, not from the Club that was
						// passed in. The parameter is only reassigned locally.
						mClub = new Club(mRoom.mClub.mId);
						mClub.setListener(listener);
						mClub.applyAdd(Session.getCurrentAccount().uid);
						break;
					case Member:
						MMAlert.showMyAlertDialog(activity, getString(R.string.alert), getString(R.string.farmily_exit_tip), 
								R.string.ok, R.string.cancel, new MMAlert.OnAlertSelectId(){
							@Override
							public void onClick(int whichButton) {
								switch(whichButton){
								// Only button value 102 from the confirmation dialog sends the
								// quit request.
								case 102:
									Club mclub = new Club(mRoom.mClub.mId);
									mclub.setListener(listener);
									mclub.quitClub();
									break;
								}
							}		
						});
						break;
				}
			}
		}
	}
	
	private void enterRoomInfo(Room mRoom , Club mClub,FragmentActivity activity){
		String url = UrlConfig.urlForApiKey(APIKey.APIKey_Level_RoomDetail);
		if(TextUtils.isEmpty(url)){
		}
		if(mRoom.owner != null){
			// Picks the separator so the parameters join an existing query: a URL that already
			// contains "?a=1" gets "&rid=…", and one without a query gets "?rid=…". Without an
			// owner, the URL opens unchanged.
			if(url.indexOf("?") > 0){//url中已包含“？”则说明请求的url地址中还有其他参数
				url += "&rid=" + mRoom.rid + "&uid=" + mRoom.owner.mUid;
			}else{//若不包含“？”则该url没有携带其他参数
				url += "?rid=" + mRoom.rid + "&uid=" + mRoom.owner.mUid;
			}
		}
		SimpleWebView.launch(activity, activity.getString(R.string.farmily_info), url);
	}
}
