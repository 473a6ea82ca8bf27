/*
 * Launch screen that picks where the app goes next. onCreate may first schedule a rotating start
 * picture taken from saved preferences. It then checks the intent for a link in either custom
 * scheme and, if the link resolves to an item or a room id, opens it and finishes. Otherwise it
 * shows a one-time guide in a ViewFlipper, or calls launchHotActivity after 500 ms; that method
 * posts the main-tab launch after time milliseconds unless the picture's click handler has set
 * isClick.
 */
package com.garretra.kshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.utils.RoomUtil;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.garretra.kshare.requestobjs.Event;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.StartPic;
import com.garretra.kshare.requestobjs.StartPicList;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.UserGuideView;

import java.util.Map;
import java.util.Set;

public class WelcomeActivity extends Activity implements UserGuideView.UserGuideListener {
	/**
	 * Used as the postDelayed delay, so it is in milliseconds. It is 0 unless a start picture is
	 * chosen; negative values are clamped in launchHotActivity.
	 */
	long time = 0;// 启动图显示时间

	public WelcomeActivity() {
		time = 0;
	}
	
	public static final String GALLAVIA_HEAD_URL = "aichangzghnew://";
	public static final String GALLAVIA_LIVE_HEAD_URL = "aichangzghnewliveshow://";
	public static final String REPLACE_HEAD_URL = "http://";
	
	public final int VIEW_WELCOME = 0;
	public final int VIEW_GUID = 1;
	private int mViewType = VIEW_WELCOME;
	private ViewFlipper mViewFlipper;
	private View view;
	private int index = 0;
	/**
	 * Set by the start-picture click. The delayed runnable in launchHotActivity checks it so the
	 * main tab is not launched a second time.
	 */
	protected boolean isClick = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferencesUtils.savePrefInt(this, "net_type", 1);

		setContentView(R.layout.act_welcome);
		initData();

		String items = PreferencesUtils.loadPrefString(this, "start_pic", "");

		if (!TextUtils.isEmpty(items)) {
			ULog.d("StartPic", "load items:  " + items);

			StartPicList mStartPicList = new StartPicList();
			mStartPicList.parse(items);

			// Index of this launch's picture. Each shown picture advances it, wrapping to 0: with
			// 3 pictures and pointer 2, picture 2 shows and 0 is stored. A pointer at or past the
			// size shows nothing and is left as is.
			int picPoint = PreferencesUtils.loadPrefInt(this, "next_start_pic", 0);
			ULog.d("StartPic", "load picPoint:  " + picPoint + "; size: " + mStartPicList.mStartPics.size());
			if (picPoint < mStartPicList.mStartPics.size()) {
				final StartPic startPic = mStartPicList.mStartPics.get(picPoint);
				long curTime = System.currentTimeMillis() / 1000;

				ULog.d("StartPic", "curTime: " + curTime + "; cur: " + startPic);
				// Both bounds are strict and in seconds, so a picture is skipped exactly at its
				// start or end time.
				if (curTime > startPic.starttime && curTime < startPic.endtime && !TextUtils.isEmpty(startPic.image)) {
					time = startPic.duration;

					PreferencesUtils.savePrefInt(this, "next_start_pic", picPoint + 1 >= mStartPicList.mStartPics.size() ? 0
							: picPoint + 1);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							final View view = findViewById(R.id.welcome_img_bg);

							view.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// A tap on a picture with no url is ignored, and the normal
									// delayed launch goes ahead.
									if (!TextUtils.isEmpty(startPic.url)) {
										isClick = true;
										MainTabHostActivity.launch(WelcomeActivity.this);
										UIUtils.GuangChangItemEntry(WelcomeActivity.this, startPic.copyGuangChangItem(),
												true);
										finish();

									}
								}
							});

							ULog.d("StartPic", "load image: " + startPic.image);
							ImageLoaderUtil.getInstance().loadImage(startPic.image, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedBitmap) {
									ULog.d("StartPic", "onLoadingComplete: " + startPic.image + "; size: " + loadedBitmap.getHeight());
									
									BitmapDrawable bd = new BitmapDrawable(loadedBitmap);
									view.setBackgroundDrawable(bd);
									
									ULog.d("StartPic", "set end");
								}
							});

						}
					}, 500);
				}

			}
		}

		String shareLaunchUri = getIntent().getDataString();
		ULog.d("WelcomeActivity", "uri = " + shareLaunchUri);

		// A url extra, when present, replaces the intent's data string as the link to handle.
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			Set<String> keySet = bun.keySet();
			for (String key : keySet) {
				if ("url".equals(key))
					shareLaunchUri = bun.getString(key);
			}
		}

		// 处理以自定义协议头打开的外部链接
		if (!TextUtils.isEmpty(shareLaunchUri)
				&& (shareLaunchUri.indexOf(GALLAVIA_HEAD_URL) == 0 || shareLaunchUri.indexOf(GALLAVIA_LIVE_HEAD_URL) == 0)) {
			String reloadurl = shareLaunchUri.replaceFirst(GALLAVIA_HEAD_URL, REPLACE_HEAD_URL);
			
			GuangChang.Item item = URLUtils.parseUrlToItem(reloadurl);
			// The link counts as handled only when it parses to an item and the entry call returns
			// true; otherwise the room id fallback is tried.
			if (item != null && UIUtils.GuangChangItemEntry(WelcomeActivity.this, item, false)) {
				PreferencesUtils.savePrefBoolean(this, MainTabHostActivity.APLICATION_RUNNING, MainTabHostActivity.isRunning);
				finish();
				return;
			} else {
				Map<String, String> params = URLUtils.URLRequest(reloadurl);
				// roomid takes precedence; rid is read only when roomid is missing or empty.
				String rid = params.get("roomid");
				if (TextUtils.isEmpty(rid))
					rid = params.get("rid");
				if (!TextUtils.isEmpty(rid)) { // 小房间
					Room mRoom = new Room();
					mRoom.rid = rid;
					PreferencesUtils.savePrefBoolean(this, MainTabHostActivity.APLICATION_RUNNING,
							MainTabHostActivity.isRunning);
					SimpleLiveRoomActivity.launch(WelcomeActivity.this, mRoom );
					ULog.d("WelcomeActivity", "rid = " + rid);
					finish();
					return;
				}
			}
		}

		// True once the guide has been seen, so the guide branch runs when it is false. onDestroy
		// and onUserGuideListener both set it.
		final boolean isFirst = PreferencesUtils.loadPrefBoolean(this, "WELCOME_GUID_5.1", false);

		if (!isFirst) // 如果是第一次加载数据
			setContentView(R.layout.act_welcome_container);
		if (!isFirst) {
			mViewFlipper = (ViewFlipper) findViewById(R.id.welcome_viewflipper_container);
			// A fresh welcome view is inflated because setContentView just replaced the layout. It
			// becomes child 0 and the guide becomes child 1, which setViewStatus selects with
			// setDisplayedChild(1).
			view = LayoutInflater.from(KShareApplication.getInstance()).inflate(R.layout.act_welcome, null);
			final UserGuideView mGuiView = new UserGuideView(this);
			mGuiView.setUserGuidLisnter(this);
			mViewFlipper.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			mViewFlipper.addView(mGuiView.getView(), 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			mGuiView.getView().findViewById(R.id.image_guide_end).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					launchHotActivity();
					mGuiView.clearImage();
				}
			});
			index = 1;
			setViewStatus(index);

			// 不能录制视频的弹出提示
			if (!RoomUtil.isCanVideo(false)) {
				Toaster.showLong(this, R.string.toast_first_no_video_tip);
			}

		} else {

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					launchHotActivity();
				}
			}, 500);
		}

	}

	private void initData() {
		if(!Session.getCurrentAccount().isAnonymous()) {
			Session.getCurrentAccount().refresh();
		}
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		// Marks the guide as seen whenever the activity is destroyed, so it appears on only one
		// launch even if it was never finished.
		PreferencesUtils.savePrefBoolean(this, "WELCOME_GUID_5.1", true);
		System.gc();
		super.onDestroy();
	}

	/**
	 * 设置点击的时候的界面的状态切换
	 */
	public void setViewStatus(int type) {
		// VIEW_WELCOME always starts the launch path. VIEW_GUID only flips the flipper when the
		// guide is not already shown.
		if (type == VIEW_WELCOME) {
			launchHotActivity();
		}
		if (type == VIEW_GUID && mViewType != VIEW_GUID) {
			mViewFlipper.setDisplayedChild(1);
		}
		mViewType = type;
	}

	@Override
	public void onUserGuideListener(int mIndex) {
		PreferencesUtils.savePrefBoolean(this, "WELCOME_GUID_5.1", true);
		setViewStatus(VIEW_WELCOME);
	}

	private void launchHotActivity() {
		KShareApplication.getInstance().initData();
		boolean isActivate = PreferencesUtils.loadPrefBoolean(this, "activate", false);
		// Activation is sent while the activate preference is false; this method never sets that
		// preference itself.
		if (!isActivate) {
			Event event = new Event();
			event.Activate();
		}

		ULog.d("StartPic", "startPic.image = " + time);
		if(time < 0) {
			time = 0;
		}
		ULog.d("StartPic", "startPic.image = " + time);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if(!isClick) {
					ULog.d("StartPic", "start MainTab");
					MainTabHostActivity.launch(WelcomeActivity.this);
					finish();
				}
				
			}
		}, time);
	}

	/**
	 * Separate from UserGuideView.UserGuideListener, which this class implements with an int
	 * argument; this one declares a method with no arguments.
	 */
	public interface UserGuideListener {
		public void onUserGuideListener();
	}
}
