/*
 * Shows RecordMusicFragment in a fullscreen activity for one Song. The launch methods check that
 * the song's local file exists, stop the app-wide player engine and start this activity with the
 * song as a Parcelable extra. onCreate reads the extra back and pushes the fragment into the
 * layout container. The back key opens a confirm dialog, and volume keys go to the fragment while
 * isRecordFragment is set. A bright-screen wake lock is held from onResume to onPause, and
 * onDestroy ends a server and the process.
 */
package cn.symetix.gallavia.realtime.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.symetix.gallavia.root.RootUtils;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;

public class RecordFragmentActivity extends BaseFragmentActivity {
	/**
	 * onKeyDown reads this static flag to decide whether volume keys go to the fragment, and
	 * nothing in this class sets it.
	 */
	public static boolean isRecordFragment = false;
	private Song mSong;
	private RecordMusicFragment recordFragment;

	private PowerManager.WakeLock mWakeLock = null;

	public static final int ADJUST_RAISE = AudioManager.ADJUST_RAISE;
	public static final int ADJUST_LOWER = AudioManager.ADJUST_LOWER;
	
	/**
	 * A null song, an empty fileURL or a missing file shows a long toast with a fixed message and
	 * returns without launching. The cast requires Song to implement Parcelable.
	 */
	public static void launch(final Activity activity, final Song song, boolean reRecord) {
		if(song != null && !TextUtils.isEmpty(song.fileURL)){
			
			if((new File(song.fileURL)).exists()==false){
				Toaster.showLong(activity,
						"\u4e0b\u8f7d\u4f34\u594f\u5df2\u88ab\u5220\u9664\uff0c\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d");
				return;
			}
		}else{
			
			Toaster.showLong(activity,
					"\u4e0b\u8f7d\u4f34\u594f\u5df2\u88ab\u5220\u9664\uff0c\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d");
			return;
		}
		
		KShareApplication.getInstance().getPlayerEngineInterface().stop();
	
		Intent intent = new Intent(activity, RecordFragmentActivity.class);
		intent.putExtra("song", (Parcelable) song);
		intent.putExtra("isReRecord", reRecord);
		activity.startActivity(intent);
	}
	
	/**
	 * Runs the same checks and launch as the three-argument form but puts no isReRecord extra.
	 */
	public static void launch(final Activity activity, final Song song) {
		if(song != null && !TextUtils.isEmpty(song.fileURL)){
			
			if((new File(song.fileURL)).exists()==false){
				Toaster.showLong(activity,
						"\u4e0b\u8f7d\u4f34\u594f\u5df2\u88ab\u5220\u9664\uff0c\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d");
				return;
			}
		}else{
			
			Toaster.showLong(activity,
					"\u4e0b\u8f7d\u4f34\u594f\u5df2\u88ab\u5220\u9664\uff0c\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d");
			return;
		}
		
		KShareApplication.getInstance().getPlayerEngineInterface().stop();
	
		Intent intent = new Intent(activity, RecordFragmentActivity.class);
		intent.putExtra("song", (Parcelable) song);
		activity.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏设置，隐藏窗口所有装饰
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.act_hot);
		System.gc();
		initDateFromIntent();

		// 设置音量控制为通话音量管理
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	private void initDateFromIntent() {

		// The key "song" must match the key that launch() writes.
		mSong = getIntent().getParcelableExtra("song");
		recordFragment = new RecordMusicFragment(mSong);
		KShareUtil.push(this, recordFragment, R.id.hot_frag);
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity closes only through the dialog's
		// first item. Volume keys not sent to the fragment get default handling, which adjusts the
		// voice-call stream chosen in onCreate.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 是否退出录制
			giveUprecord();
		} else if (isRecordFragment && keyCode == KeyEvent.KEYCODE_VOLUME_UP
				&& recordFragment != null) {
			recordFragment.adjustStreamVolume(ADJUST_RAISE);
		} else if (isRecordFragment && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				&& recordFragment != null) {
			recordFragment.adjustStreamVolume(ADJUST_LOWER);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private void giveUprecord() {

		MMAlert.showAlertListView(this, getString(R.string.record_exit_alert_info), this
				.getResources().getStringArray(R.array.give_up_record_item),
				null, true, new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(final int whichButton) {
						// Only index 0 finishes the activity, and any other choice does nothing
						// here.
						switch (whichButton) {
						case 0:
							finish();
							break;
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result also goes to SnsService after the base class handles it.
		SnsService.onActivityResult(requestCode, resultCode, data,this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check stops a repeated onResume from acquiring a second lock. onPause releases
		// and clears the lock, so the next resume acquires a new one. ON_AFTER_RELEASE keeps the
		// screen on briefly after release.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, TAG);
			mWakeLock.acquire();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		ULog.d(TAG, "onPause");
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ULog.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		ULog.d(TAG, "onDestroy");
		// The server is ended before the process is killed.
		RootUtils.killServer(this);
		CommonUtil.killProcess(this);
		ULog.d(TAG, "killProcess");
	}

}
