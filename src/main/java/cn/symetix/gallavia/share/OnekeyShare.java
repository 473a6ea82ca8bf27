/*
 * Slide-up share panel laid over an Activity's content, listing platforms in a PlatformGridView
 * and sending the chosen one to WeChat, QQ, a send-message screen or a room-share screen. The item
 * to share lives in three static fields (a ShareObject, a Song or a WeiBo). Each constructor sets
 * one and nulls the other two, so later static calls such as shareLog see the item of the most
 * recent instance. Callers construct, optionally call setShowTitle, then show(); the grid is given
 * this instance as parent. share(Platform, boolean) uses its flag to choose between the song/weibo
 * path and the ShareObject path in share(Platform), and shareLog records the share and clears the
 * statics it read.
 */
package cn.symetix.gallavia.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Event;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class OnekeyShare implements View.OnClickListener {
	public static final int SHARE_TYPE_ROOM = 1;
	public static final int SHARE_TYPE_WEIBO = 2;
	public static final int SHARE_TYPE_RANK = 3;
	public static final int SHARE_TYPE_PK = 4;
	private String TAG = OnekeyShare.class.getName();

	public static final String SHARE_ROOM_CONTENT = "xxxxxxx 我正在爱唱现场秀K歌(房间名： %s,房间ID：%s)！小伙伴们快来一起唱歌吧！";
	public static String shareTitle = "爱唱现场秀";
	/**
	 * Static although set through the constructors, so it is shared by every instance and can
	 * still be read by shareLog after the panel is gone.
	 */
	public static ShareObject mShareObject = null;
	public static Song mSong = null;
	public static WeiBo weibo = null;
	public static interface ShareTypeOnClickListener {
		void onClick(Platform plat, String shareType);
	}


	private Animation animShow;

	private FrameLayout flPage;// 主要的布局容器
	private PlatformGridView grid;
	private Button btnCancel;

	private Activity activity;
	public boolean isShareScreenshoot = false;
	
	/**
	 * Set by the Song and WeiBo constructors and passed to PlatformGridView when the grid is
	 * built.
	 */
	private boolean hasGallavia = false;
	
	private ShareTypeOnClickListener mShareTypeOnClickListener;

	/**
	 * A fresh empty map is made on each onCreate and handed to the grid together with silent,
	 * which is never assigned here and so is false.
	 */
	private HashMap<String, Object> reqMap;
	private boolean silent;
	/**
	 * Guards finish so that repeated dismissals do nothing; onCreate resets it.
	 */
	private boolean finishing;
	/**
	 * When true, share(Platform, boolean) also closes the host Activity after dispatch; only the
	 * Song constructor sets it.
	 */
	private boolean mFinish = false;

	private boolean mShowTitle = true;

	/**
	 * Share of a prepared ShareObject. hasGallavia stays false, so share(plat, false) routes
	 * through share(plat).
	 */
	public OnekeyShare(ShareObject share, Activity mActivity){
		this.activity = mActivity;
		this.mShareObject = share;
		mSong = null;
		weibo = null;
	}
	
	public OnekeyShare(Song s, Activity mActivity,
			ThirdConfig.ThirdInfoType type,boolean finish){
		this.activity = mActivity;
		this.mSong = s;
		this.hasGallavia = true;
		this.mFinish = finish;
		this.mShareObject = null;
		weibo = null;
	}
	
	public OnekeyShare(WeiBo w, Activity activity){
		this.activity = activity;
		this.weibo = w;
		hasGallavia = true;
		mShareObject = null;
		mSong = null;
	}
	
	/**
	 * Builds the ShareObject from the room, filling SHARE_ROOM_CONTENT with the room's name first
	 * and its rid second.
	 */
	public OnekeyShare(Room room, Activity mActivity){
		this.activity = mActivity;
		this.mShareObject = new ShareObject(room, ThirdConfig.ThirdInfoType.RoomInfo, String.format(
				SHARE_ROOM_CONTENT, room.name, room.rid));
		ULog.d(TAG, "imageUrl="+this.mShareObject.picUrl);
		mSong = null;
		weibo = null;
	}
	public void setShowTitle(boolean showTitle){
		this.mShowTitle = showTitle;
	}
	public void show(){
		onCreate();
	}
	/**
	 * The views must exist before they are added, wired and animated, so initPageView and initAnim
	 * run first. The overlay is added at full size with addContentView, so it covers the
	 * Activity's existing content.
	 */
	public void onCreate() {
		reqMap = new HashMap<String, Object>();
		finishing = false;

		initPageView();
		initAnim();

		FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		activity.addContentView(flPage, fllp);

		grid.setData(reqMap, silent);
		grid.setParent(this);
		btnCancel.setOnClickListener(this);

		// Child 0 is the bottom panel: it slides up while the whole overlay fades in with
		// alpha_in.
		flPage.getChildAt(0).clearAnimation();
		flPage.getChildAt(0).startAnimation(animShow);
		flPage.clearAnimation();
		flPage.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.alpha_in));

	}

	private void initPageView() {
		flPage = new FrameLayout(activity);
		flPage.setBackgroundResource(R.color.translucent);
		flPage.setOnClickListener(this);
		// Consuming every touch keeps taps on the panel from reaching flPage, whose click listener
		// would dismiss the sheet.
		LinearLayout llPage = new LinearLayout(activity){
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return true;
			}
		};
		llPage.setOrientation(LinearLayout.VERTICAL);
		llPage.setBackgroundResource(R.color.white_translucent_95);
		FrameLayout.LayoutParams lpLl = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Pins the panel to the bottom of the full-screen frame; the rest of the frame's
		// translucent background acts as the backdrop.
		lpLl.gravity = Gravity.BOTTOM;
		llPage.setLayoutParams(lpLl);
		flPage.addView(llPage);

		// Sizes are converted from dp. For example, dp_10 / 2 gives the title a top margin of 5dp.
		int dp_10 = CommonUtil.dipToPixel(10);
		if(mShowTitle) {
			TextView titleView = new TextView(activity);
			titleView.setTextColor(activity.getResources().getColor(
					R.color.color_7d7d7d));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			titleView.setText(R.string.room_share);
			titleView.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams lpBtn01 = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpBtn01.setMargins(0, dp_10 / 2, 0, 0);
			titleView.setLayoutParams(lpBtn01);
			llPage.addView(titleView);
		}

		int dp_32 = CommonUtil.dipToPixel(32);
		grid = new PlatformGridView(activity, hasGallavia);
		LinearLayout.LayoutParams lpWg = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpWg.setMargins(0, dp_10, 0, 0);
		grid.setLayoutParams(lpWg);
		llPage.addView(grid);

		btnCancel = new Button(activity);
		btnCancel.setTextColor(activity.getResources().getColor(R.color.white));
		btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnCancel.setText(R.string.cancel);
		btnCancel.setPadding(0, 0, 0, CommonUtil.dipToPixel(5));
		btnCancel.setBackgroundResource(R.drawable.bg_room_mic_cancel);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, CommonUtil.dipToPixel(45));
		lpBtn.setMargins(dp_32, 0, dp_32, dp_32);
		btnCancel.setLayoutParams(lpBtn);
		llPage.addView(btnCancel);
	}

	private void initAnim() {
		// Y goes from 1 times the panel's own height to 0. A panel 400px tall therefore starts
		// 400px below its resting place and slides up over 300 ms.
		animShow = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
				0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		animShow.setDuration(300);

	}

	@Override
	public void onClick(View v) {

		// Only the backdrop and Cancel dismiss the sheet, because clicks inside the panel are
		// swallowed by llPage.
		if (v.equals(flPage) || v.equals(btnCancel)) {
			finish();

		}
	}


	/**
	 * Hides the overlay with GONE rather than removing it, so the frame stays attached to the
	 * Activity.
	 */
	public void finish() {
		if (!finishing) {
			finishing = true;
			flPage.getChildAt(0).clearAnimation();
			flPage.clearAnimation();
			flPage.setVisibility(View.GONE);
		}
	}

	/**
	 * Dismisses the sheet before dispatching. With the flag true it handles the Song and WeiBo
	 * cases, and both blocks run if both statics are set. With the flag false it goes to
	 * share(Platform).
	 */
	public void share(Platform plat,boolean hasaichang) {
		this.finish();
		if (hasaichang) {
			String pName = "";
			if(plat != null) {
				pName = plat.name;
			}
			PlatformGridView.SharePlatformType shareType = plat.getType();
			if(mSong != null) {
				if(mSong.mWeiBo != null) {
					Event event = new Event();
					// Logged only when the song carries a WeiBo, because the tid comes from it;
					// the platform type's value is sent along.
					event.log_share_song(Session.getCurrentAccount().uid, Session.getCurrentAccount().nickname, mSong.mWeiBo.tid, shareType.getValue());
				}
				// Only the two WeChat types are checked. If WeChat is not installed, a toast is
				// shown and the method returns before the listener, the send screen and the
				// activity.finish below.
				switch (shareType) {
				case WeChat:
				case WeChatMoments:
					IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
					api.registerApp("YOUR_WX_APP_ID");
					if(!api.isWXAppInstalled()){
						Toaster.showLong(activity, "请安装微信，再分享");
						return;
					}
				}
				// A listener set through setShareTypeOnClickListener replaces the default
				// send-message screen and receives the platform name, which is empty when plat is
				// null.
				if(mShareTypeOnClickListener != null) {
					mShareTypeOnClickListener.onClick(plat, pName);
				} else {
					SendMessageActivity.launch(activity, mSong,false,false, pName);					
				}
			}
			if(weibo != null) {
				Event event = new Event();
				event.log_share_song(Session.getCurrentAccount().uid, Session.getCurrentAccount().nickname, weibo.tid, shareType.getValue());
				
				// WeChat and QQ types return here after their own share; every other platform
				// continues to the account check below.
				switch (shareType) {
				case WeChat:
					shareWeiboToWechat(0);
					return;
				case WeChatMoments:
					shareWeiboToWechat(1);
					return;
				case QQSSO:
					SnsService.doShareWeiboToQQSso(weibo, activity, 100001);
					return;
				case QQ_QZONE:
					SnsService.doShareWeiboToQQSso(weibo, activity, 100000);
					return;
				}
				// An anonymous account is sent to third-party login instead of the forward screen.
				if(Session.getCurrentAccount().isAnonymous()){
					LoginByThirdActivity.launch(activity);
					return;
				} else {
					SendMessageActivity.launch(activity, weibo, WeiBo.WeiBoType.WriteForward,null,pName);
				}
			}
		} else {
			share(plat);
		}
		// Reached only on paths that did not return early.
		if (mFinish && activity != null) {
			activity.finish();
		}
	}
	/**
	 * ShareObject path, which picks the target from plat's type; a null plat only dismisses the
	 * sheet. QQSSO and QQ_QZONE differ only in the code passed to SnsService (100001 and 100000).
	 * Sina and SheJiao both open ShareRoomActivity, and each handled case records a MobclickAgent
	 * event.
	 */
	public void share(Platform plat) {
		this.finish();
		if (plat != null) {
			plat.getName();
			PlatformGridView.SharePlatformType shareType = plat.getType();
			switch (shareType) {
			case WeChat:
				shareToWechat(0);
				break;
			case WeChatMoments:
				shareToWechat(1);
				break;
			case QQSSO:
				SnsService.doShareShareObjectToQQSso(mShareObject, activity, 100001);
				MobclickAgent.onEvent(activity, "shareroomtoqq");
				break;
			case QQ_QZONE:
				SnsService.doShareShareObjectToQQSso(mShareObject, activity,
						100000);
				MobclickAgent.onEvent(activity, "shareroomtoqq");
				break;
			case Sina:
				ShareRoomActivity.launch(activity, mShareObject);
				MobclickAgent.onEvent(activity, "shareroomtoshejiao");
				break;
			case SheJiao:
				ShareRoomActivity.launch(activity, mShareObject);
				MobclickAgent.onEvent(activity, "shareroomtoshejiao");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The callers pass 0 for WeChat and 1 for WeChatMoments. A bitmap is loaded from picPath only
	 * when that path is non-empty; otherwise null is sent along with the ShareObject's text.
	 */
	public void shareToWechat(int type){
		IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		if(!api.isWXAppInstalled()){
			Toaster.showLong(activity, "请安装微信，再邀请");
		}
		Bitmap bitmap = null;
		if(!TextUtils.isEmpty(mShareObject.picPath)) {
			bitmap = ImageUtil.loadFromFile(mShareObject.picPath);
		}
		SnsService.doShareRoomToWeiXin(activity, mShareObject, api, bitmap, type, mShareObject.shareContent);
	}
	
	public void shareWeiboToWechat(final int type){
		final IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		if(!api.isWXAppInstalled()){
			Toaster.showLong(activity, "请安装微信，再分享");
		}
		// Every loader outcome shares: completion passes the loaded face image, while cancel and
		// failure pass null. The static weibo is read when the callback runs, not when the load
		// starts.
		ImageLoader.getInstance().loadImage(OnekeyShare.weibo.face, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				SnsService.doShareWeiboToWeiXin(activity, OnekeyShare.weibo, api, null,  type,null);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				SnsService.doShareWeiboToWeiXin(activity, OnekeyShare.weibo, api, loadedImage,  type,null);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				SnsService.doShareWeiboToWeiXin(activity, OnekeyShare.weibo, api, null,  type,null);
			}
		});
		
	}
	
	public void setShareTypeOnClickListener(ShareTypeOnClickListener l){
			mShareTypeOnClickListener = l;
	}
	
	/**
	 * Fills the event from whichever statics are set: bzid, tid and touid from the WeiBo, or from
	 * the Song's WeiBo, and rid from the ShareObject. Each static it reads is then cleared. A Song
	 * without a WeiBo is left in place.
	 */
	public static void shareLog(String type) {
		Event event = new Event();
		if(weibo != null) {
			event.bzid = weibo.bzid;
			event.tid = weibo.tid;
			event.touid = weibo.uid;
			weibo = null;
		}
		if(mSong != null && mSong.mWeiBo != null) {
			event.bzid = mSong.mWeiBo.bzid;
			event.tid = mSong.mWeiBo.tid;
			event.touid = mSong.mWeiBo.uid;
			mSong = null;
		}
		if(mShareObject != null) {
			event.rid = mShareObject.id;
			mShareObject = null;
		}
		event.log_share(Session.getCurrentAccount().uid, type);
	}
}
