/*
 * Hosts song recording: launch() checks that the accompaniment file exists before starting, and
 * onCreate() requests audio (and video for video songs) access, puts a RecordMusicFragment in
 * place and warns if storage is not ready. The screen is held bright between onResume and onPause,
 * an incoming call closes the activity, and onDestroy ends the whole process.
 */
package cn.symetix.gallavia.record;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;
import java.io.Serializable;

public class RecordFragmentActivity extends BaseFragmentActivity {
	private Song mSong;
	  private PowerManager.WakeLock mWakeLock;
	/**
	 * When isStopMusic is set, the shared application player is stopped before the recording
	 * screen opens.
	 */
	public static void launch(Activity activity, Song song, boolean isStopMusic) {
		if (isStopMusic) {
			KShareApplication.getInstance().getPlayerEngineInterface().stop();
		}
		RecordFragmentActivity.startActivity(activity, song);
	}

	private static void startActivity(Activity activity, Song song) {

		// Only a song whose fileURL names an existing file is passed on as a Serializable extra;
		// otherwise a long toast asks the user to download again.
		if (song != null && !TextUtils.isEmpty(song.fileURL)
				&& new File(song.fileURL).exists()) {
			Intent intent = new Intent(activity, RecordFragmentActivity.class);
			intent.putExtra("song", (Serializable) song);
			activity.startActivity(intent);
		} else {
			Toaster.showLong(activity, "下载伴奏已被删除，需要重新下载");
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		KShareApplication.getInstance().isInitData = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_hot);
		mSong = (Song) getIntent().getSerializableExtra("song");

		CameraUtil.openAudioAccess(this);
		
		// Video access is requested only for video songs; audio access is always requested.
		if (mSong.getMediaType() == WeiBo.MediaType.Video) {
			CameraUtil.openVideoAccess(this);
		}

		System.gc();

		registerPhoneStatReceiver();
		initDateFromIntent();

		int sdstate = CommonUtil.getSDCardStatus();

		// Any status other than 1 shows a warning dialog, but the activity stays open.
		if (sdstate != 1) {

			MyDialogFragment.createBuilder(this, getSupportFragmentManager())
					.setTitle("警告")
					.setMessage(R.string.sdcard_record_unmounted_dialog_tip)
					.setPositiveButtonText(R.string.ok).show();

		}
	}

	private void initDateFromIntent() {

		RecordMusicFragment fragment = new RecordMusicFragment(mSong);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.hot_frag, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();
		// Runs the commit at once so the fragment is attached before onCreate continues.
		fragment.getFragmentManager().executePendingTransactions();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		// Back opens an exit confirmation instead of leaving at once; Home finishes directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			giveUprecord();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 放弃录制
	private void giveUprecord() {

		MMAlert.OnAlertSelectId onDelete = new MMAlert.OnAlertSelectId() {

			@Override
			public void onClick(int whichButton) {

				switch (whichButton) {
				// Only the button code 102 finishes the activity; any other choice keeps
				// recording.
				case 102:
					finish();
					break;

				default:
					break;
				}
			}

		};

		MMAlert.showMyAlertDialog(this, getString(R.string.exit),
				getString(R.string.record_exit_alert_info), R.string.exit,
				R.string.cancel, onDelete);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SnsService.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The wake lock is created and acquired once per resume and released with the reference
		// cleared in onPause, so each resume gets a fresh lock.
		if (mWakeLock == null) {
			// lazy loading: first call, create mWakeLock via PowerManager.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					TAG);
			mWakeLock.acquire();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		ULog.d(TAG, "onPause");
		if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		ULog.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterPhoneStatReceiver();
		ULog.d(TAG, "onDestroy");
		// The whole process is ended after the receiver is unregistered and the activity
		// destroyed.
		CommonUtil.killProcess(this);
		ULog.d(TAG, "killProcess");
	}

	private PhoneStatReceiver mPhoneStatReceiver;

	// 注册电话状态的广播接受器
	public void registerPhoneStatReceiver() {
		mPhoneStatReceiver = new PhoneStatReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		// The highest priority lets this receiver see phone state changes before lower-priority
		// receivers.
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mPhoneStatReceiver, intentFilter);
	}

	public void unregisterPhoneStatReceiver() {
		if (mPhoneStatReceiver != null) {
			unregisterReceiver(mPhoneStatReceiver);
			mPhoneStatReceiver = null;
		}
	}

	public class PhoneStatReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getCallState()) {
			// Only a ringing call closes the activity; other call states are ignored.
			case TelephonyManager.CALL_STATE_RINGING:
				if (RecordFragmentActivity.this != null)
					RecordFragmentActivity.this.finish();
				break;
			}
		}
	}

}
