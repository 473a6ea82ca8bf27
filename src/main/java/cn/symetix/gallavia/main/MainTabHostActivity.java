/*
 * Hosts the app's bottom tab bar with five fragment tabs and binds the MessageCenter service. One
 * second after creation, it starts the notification services, the push SDKs and session data
 * loading. Broadcasts received while the activity is running update the badges on tabs 2 to 4 and
 * tell the matching tab fragments to refresh. The static isRunning flag and the
 * "aplication_running" preference both mirror whether the activity exists. onDestroy saves the
 * message notify count, releases the service and receiver, and kills the process.
 */
package cn.symetix.gallavia.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import cn.symetix.gallavia.dynamic.TalkListFragment;
import cn.symetix.gallavia.messagecenter.MessageCenter;
import cn.symetix.gallavia.songstudio.SongStudioFragment;
import cn.symetix.gallavia.ui.BaseFragmentTab;
import cn.symetix.gallavia.zone.MyZoneFragment;
import cn.symetix.gonghui.R;

import com.igexin.sdk.PushManager;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.SimpleUserList;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.service.UpdateNotifyService;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

public class MainTabHostActivity extends FragmentActivity {

	public static final String TAG = MainTabHostActivity.class.getSimpleName();
	private MyTabHost mTabHost = null;

	private final String TAB_MAIN_TAG = "main";
	private final String TAB_MESSAGE_TAG = "message";
	private final String TAB_SINGING_TAG = "singing";
	private final String TAB_ZONE_TAG = "my_zone";
	private final String TAB_FIND_TAG = "find";

	/**
	 * True from onCreate until onDestroy; UpdateUIReceiver ignores broadcasts while it is false.
	 */
	public static boolean isRunning = false;
	public static String APLICATION_RUNNING = "aplication_running";

	public static void launch(Context c) {
		Intent intent = new Intent(c, MainTabHostActivity.class);
		c.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab_host);
		isRunning = true;

		// Persists the running state so it can be read from preferences as well as from the static
		// field.
		PreferencesUtils.savePrefBoolean(this, APLICATION_RUNNING, isRunning);

		mTabHost = (MyTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// the first change is the initial tab selection, not a click
				if (mTabChangeCount++ > 0) {
					MobclickAgent.onEvent(getApplicationContext(), "TabClick",
							tabId);
				}
			}
		});

		// Tab indices follow the order of addTab: 0 main, 1 find, 2 singing, 3 message, 4 zone.
		// updateTabNotify relies on these positions.
		View indicator = getIndicatorView("首页", R.drawable.tab_main_img);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MAIN_TAG).setIndicator(indicator), MainFragment.class, null);
		indicator = getIndicatorView("直播", R.drawable.tab_find_img);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_FIND_TAG).setIndicator(indicator), LiveFragment.class, null);
		indicator = getIndicatorView("点歌", R.drawable.tab_singing_img);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_SINGING_TAG).setIndicator(indicator), SongStudioFragment.class, null);
		indicator = getIndicatorView("消息", R.drawable.tab_message_img);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MESSAGE_TAG).setIndicator(indicator), TalkListFragment.class, null);
		indicator = getIndicatorView("我的", R.drawable.tab_my_zone_img);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ZONE_TAG).setIndicator(indicator), MyZoneFragment.class, null);

		// BIND_AUTO_CREATE creates MessageCenter if it is not running; the binder arrives later in
		// onServiceConnected.
		bindService(new Intent(this, MessageCenter.class),
				 mServiceConnection, Context.BIND_AUTO_CREATE);

		// The Handler is created on the UI thread, so initDate runs there one second later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initDate();
			}
		}, 1000);
		Boolean isShowBisai = PreferencesUtils.loadPrefBoolean(
				KShareApplication.getInstance(), "is_show_bisai", true);
		// With "is_show_bisai" false, the activity opens on tab 1 instead of tab 0; the default of
		// true keeps tab 0.
		if (!isShowBisai) {
			mTabHost.setCurrentTab(1);
		}
	}

	/**
	 * Null until onServiceConnected runs; onDestroy uses it to kill the service.
	 */
	private MessageCenter.MessageCenterBinder mMessageCenterBinder;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMessageCenterBinder = (MessageCenter.MessageCenterBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * UpdateNotifyService and the ThirdConfig Getui id update run only for non-anonymous accounts.
	 * The MessageCenter start, receiver registration, push setup and session loads run for every
	 * account.
	 */
	protected void initDate() {
			if (!Session.getCurrentAccount().isAnonymous()) {
				startService(new Intent(this, UpdateNotifyService.class));
			}
			startService(new Intent(this, MessageCenter.class));
			registerUpdateUIReceiver(MainTabHostActivity.this);

			PushManager.getInstance().initialize(this.getApplicationContext());
			if (!Session.getCurrentAccount().isAnonymous()) {
				ThirdConfig.updateGetuiId(this);
			}
			Session.getSharedSession().updateRobjAndProgress();
			Channel.updateDownloadSongs();
			SimpleUserList.initSimpleUids();
			SimpleUserList.initSimpleSystemUids();
			// Adds the saved count to the current notifyMessage, using the current value as the
			// default. For example, current 2 and saved 5 give 7; with nothing saved, 2 becomes 4.
			Session.getSharedSession().getNotifyNum().notifyMessage += PreferencesUtils
					.loadPrefInt(MainTabHostActivity.this,
							"message_notify_count",
							Session.getSharedSession().getNotifyNum().notifyMessage);

			// The message tab (3) shows its badge when the combined at, reply and message count is
			// positive.
			if (Session.getSharedSession().getNotifyNum().notifyMessage > 0) {
				updateTabNotify(3,
						Session.getSharedSession().getNotifyNum().notifyat
								+ Session.getSharedSession().getNotifyNum().notifyReply
								+ Session.getSharedSession().getNotifyNum().notifyMessage);
			}

			// Enables Umeng push and logs the registration id it currently holds.
			PushAgent mPushAgent = PushAgent.getInstance(this);
			mPushAgent.enable();
			String device_token = UmengRegistrar.getRegistrationId(this);
			ULog.d(TAG, "device_token = " + device_token);
	}

	@SuppressLint("InflateParams")
	private View getIndicatorView(String name, int drawable) {
		View v = getLayoutInflater().inflate(R.layout.main_tab_menu_item, null);
		TextView tv = (TextView) v.findViewById(R.id.tabText);
		Drawable icon = getResources().getDrawable(drawable);
		// setCompoundDrawables uses the drawable's own bounds, so without these bounds the icon
		// would be drawn at zero size.
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		tv.setCompoundDrawables(null, icon, null, null);
		tv.setText(name);
		return v;

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onDestroy() {
		// The flag is cleared first so the receiver ignores broadcasts during teardown.
		isRunning = false;
		PreferencesUtils.savePrefBoolean(this, APLICATION_RUNNING, isRunning);
		super.onDestroy();
		saveDate();
		KShareApplication.getInstance().onDestroy();
		unregisterUpdateUIReceiver(MainTabHostActivity.this);
		// The binder is still null if the service never connected.
		if (mMessageCenterBinder != null) {
			mMessageCenterBinder.killService();
		}
		unbindService(mServiceConnection);
		// Runs last, after the receiver, service and saved state have been handled.
		CommonUtil.killProcess(this);
		mTabHost = null;
	};

	/**
	 * Stores the current notifyMessage under "message_notify_count"; initDate adds it back on the
	 * next launch.
	 */
	private void saveDate() {
		PreferencesUtils
				.savePrefInt(
						this,
						"message_notify_count",
						Session.getSharedSession().getNotifyNum().notifyMessage);
	}

	private UpdateUIReceiver mUpdateUIReceiver;

	/**
	 * Any existing receiver is unregistered first, so at most one is registered at a time.
	 */
	public void registerUpdateUIReceiver(Context ctx) {
		if (mUpdateUIReceiver != null) {
			unregisterUpdateUIReceiver(ctx);
		}
		mUpdateUIReceiver = new UpdateUIReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("update_notify_broadcast");
		intentFilter.addAction("update_notifymessage_broadcast");
		intentFilter.addAction("update_download_notify_broadcast");

		ctx.registerReceiver(mUpdateUIReceiver, intentFilter);
	}

	/**
	 * The null check makes repeated calls do nothing.
	 */
	public void unregisterUpdateUIReceiver(Context ctx) {
		if (mUpdateUIReceiver != null) {
			ctx.unregisterReceiver(mUpdateUIReceiver);
			mUpdateUIReceiver = null;
		}
	}

	private class UpdateUIReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (MainTabHostActivity.isRunning) {
				ULog.d(TAG, "intent.getAction()=" + intent.getAction());
				if (!TextUtils.isEmpty(action) && action.equals("update_notify_broadcast")) {
					// Tab 3 counts at + reply + message notices; tab 4 counts fans + received
					// gifts. All three affected fragments are then refreshed.
					updateTabNotify(
							3,
							Session.getSharedSession().getNotifyNum().notifyat
									+ Session.getSharedSession().getNotifyNum().notifyReply
									+ Session.getSharedSession().getNotifyNum().notifyMessage);
					updateTabNotify(
							4,
							Session.getSharedSession().getNotifyNum().notifyFans
									+ Session.getSharedSession().getNotifyNum().notifyRecevingGift);
					updateFragmentNotify(TAB_MESSAGE_TAG);
					updateFragmentNotify(TAB_ZONE_TAG);
					updateFragmentNotify(TAB_FIND_TAG);
				} else if (!TextUtils.isEmpty(action) && action.equals("update_notifymessage_broadcast")) {
					updateTabNotify(3,
							Session.getSharedSession().getNotifyNum().notifyat
									+ Session.getSharedSession().getNotifyNum().notifyReply
									+ Session.getSharedSession().getNotifyNum().notifyMessage);
					updateFragmentNotify(TAB_MESSAGE_TAG);
				} else if (!TextUtils.isEmpty(action) && action.equals("update_download_notify_broadcast")) {
					// The singing tab's badge follows the global count of songs being downloaded.
					updateTabNotify(2, KShareApplication.downingSongCount);
					updateFragmentNotify(TAB_SINGING_TAG);
				}
			}
		}

	}

	/**
	 * Looks up the fragment by its tab tag through the current tab fragment's FragmentManager. A
	 * tag with no fragment is skipped.
	 */
	public void updateFragmentNotify(String frgTag) {
		BaseFragmentTab fr = (BaseFragmentTab) getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent).getFragmentManager()
				.findFragmentByTag(frgTag);
		if (fr != null)
			fr.updateNotify();
	}

	/**
	 * Only toggles the badge's visibility; the number itself is not shown. A count of zero or less
	 * hides the badge, and an index with no tab view does nothing.
	 */
	protected void updateTabNotify(int tabPosition, int count) {
		View view = mTabHost.getTabWidget().getChildAt(tabPosition);
		if (view != null) {
			if (count > 0) {
				view.findViewById(R.id.menu_item_notify_count).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.menu_item_notify_count).setVisibility(View.GONE);
			}
		}
	}

	private long firstClickBackTime = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// ACTION_UP falls through to super. Example: a down press at 10000 ms with no earlier
			// press shows the toast, records 10000 and returns without calling super; a second
			// press at 11500 ms is only 1500 ms later, so doFinish runs.
			if (event.getAction() == KeyEvent.ACTION_UP) {

			} else {
				// a second back press within 3 seconds exits the app
				if (System.currentTimeMillis() - firstClickBackTime > 3 * 1000) {
					Toaster.showLong(this, R.string.exit_tip_text);
					firstClickBackTime = System.currentTimeMillis();
					return false;
				} else {
					doFinish();
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Saves the playlist mode and stops the player before finishing, so playback does not continue
	 * after exit.
	 */
	public void doFinish() {
		PreferencesUtils.savePrefInt(this, "playlist_mode",
				KShareApplication.getInstance().playlist_mode);
		KShareApplication.getInstance().getPlayerEngineInterface().stop();
		finish();
	}

	/**
	 * Incremented on every tab change; the first change is not counted as a click.
	 */
	private int mTabChangeCount = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the zone tab's fragment, found by tag through the current tab
		// fragment's manager. Nothing is forwarded when that fragment does not exist.
		MyZoneFragment fr = (MyZoneFragment) getSupportFragmentManager()
				.findFragmentById(android.R.id.tabcontent).getFragmentManager()
				.findFragmentByTag(TAB_ZONE_TAG);
		if (fr != null)
			fr.onActivityResult(requestCode, resultCode, data);
	}

}
