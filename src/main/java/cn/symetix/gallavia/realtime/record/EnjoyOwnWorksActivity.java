/*
 * Plays back a just-recorded song taken from the Song in the launching intent, and keeps a seek
 * bar, elapsed and remaining time labels and a scrolling lyric view in step with playback. It also
 * lets the user choose a cover image and save or upload the recording. onCreate must run initView
 * before initDateFromIntent, because the latter writes the title into a view the former looks up;
 * it then pauses the app-wide player engine, starts a LocalMediaPlayer on the recording and loads
 * lyrics. Callbacks from mPlayerEngineListener drive the seek bar, timers and LyricController, and
 * user seeks go back to the player. Saving renames the recording under the record directory and
 * broadcasts the updated Song with the action com.gallavia.action.uploadsong, which onPause also
 * sends after a new cover was chosen.
 */
package cn.symetix.gallavia.realtime.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.symetix.gallavia.player.PlayerEngineListener;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class EnjoyOwnWorksActivity extends BaseFragmentActivity implements View.OnClickListener, KalaOKLyricView.SeekToCallback, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "EnjoyOwnWorksActivity";

	private TextView mTimerTextEscaped = null;
	private TextView mTimerTextLeft = null;
	private TextView mRecordSongName = null;
	private TextView mSaveBtn = null;
	private TextView mUploadBtn = null;
	private Button mcloseBtn = null;
	private Button mRerecordBtn = null;
	private SeekBar mSeekbar = null;
	private ImageView  record_bg_face;
	
	private TextView  record_bg_face_btn;
	
	/**
	 * Held only between onResume and onPause; null means no lock is held, which is how onResume
	 * knows to acquire a new one.
	 */
	private PowerManager.WakeLock mWakeLock; // 屏幕电源管理
	/**
	 * Kept from the camera launch so it can be passed to CameraUtil.onActivityResult when the
	 * result comes back.
	 */
	private File cameraFile;

	/**
	 * Set only by the upload button and never cleared; it makes goShare open SendMessageActivity
	 * after saving, while the save button alone leaves it false.
	 */
	private boolean isUpload; // 立即上传

	private Song mSong = null;
	private ImageView mPlayBtn;
	private LocalMediaPlayer mLocalMediaPlayer;
	/**
	 * Cover image file from the last successful pick or capture; goShare copies its path into the
	 * song, and request code 4 reloads it into the cover view.
	 */
	private File scrolFile;
	private KalaOKLyricView lyricView;

	/**
	 * The Song travels as a Serializable extra under the key song, which initDateFromIntent reads
	 * back.
	 */
	public static void launch(final Context context, Song song) {
		Intent intent = new Intent(context, EnjoyOwnWorksActivity.class);
		intent.putExtra("song", (Serializable) song);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ULog.d(TAG, "RecordMusicActivity onCreate");
		this.setContentView(R.layout.activity_record_make_v3);

		initView();// 初始化界面
		initDateFromIntent();
		// initDateFromIntent has already called finish when no song arrived; returning here keeps
		// the player and lyric setup, which dereference mSong, from running.
		if (mSong == null) {
			return;
		}
		// Pausing the shared player engine keeps any other track from playing over the recording.
		KShareApplication.getInstance().getPlayerEngineInterface().pause();
		// Without a recording path no local player is created, and the play button and seek
		// handlers then skip their work because they check it for null.
		if (!TextUtils.isEmpty(mSong.recordFileURL)) {
			mLocalMediaPlayer = new LocalMediaPlayer();// 播放歌曲
			mLocalMediaPlayer.setListener(mPlayerEngineListener);
			mLocalMediaPlayer.setPath(mSong.recordFileURL);
			mLocalMediaPlayer.play();
		}

		initLyricData();
	}

	private void initDateFromIntent() {
		mSong = (Song) this.getIntent().getSerializableExtra("song");
		
		if(mSong == null){
			finish();
			return;
		}
		record_bg_face = (ImageView) findViewById(R.id.record_bg_face);
		initConvertImage();
		mRecordSongName.setText(mSong.name);
		ULog.d(TAG, "mSong.fileURL = " + mSong.fileURL);
		// An already uploaded song hides save, upload and the cover button, and the cover image
		// gets no click listener, so the screen becomes playback only.
		if (Song.isUploaded(mSong.uid)) {
			findViewById(R.id.record_btn_save).setVisibility(View.INVISIBLE);
			findViewById(R.id.record_btn_upload).setVisibility(View.INVISIBLE);
			findViewById(R.id.record_bg_face_btn).setVisibility(View.INVISIBLE);
			record_bg_face_btn = (TextView) findViewById(R.id.record_bg_face_btn);
			record_bg_face_btn.setVisibility(View.GONE);
		} else {
			mSaveBtn = (TextView) findViewById(R.id.record_btn_save);
			mSaveBtn.setOnClickListener(this);
			mUploadBtn = (TextView) findViewById(R.id.record_btn_upload);
			mUploadBtn.setOnClickListener(this);
			record_bg_face.setOnClickListener(this);
		}
	}
	
	private void initConvertImage() {
		
		// A stored cover path is loaded asynchronously; on success the placeholder button is
		// hidden and the bitmap becomes the cover background, while a failure leaves the layout as
		// it is.
		if (null != mSong.uploadCoverImg ) {
			ULog.d(TAG, "path: " + mSong.uploadCoverImg);
			ImageLoader.getInstance().loadImage(mSong.uploadCoverImg.toString(), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					findViewById(R.id.record_bg_face_btn).setVisibility(View.GONE);
					Drawable drawable = new BitmapDrawable(loadedImage);
					record_bg_face.setBackgroundDrawable(drawable);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}

			});
		}
	}

	private void initView() {
		mRecordSongName = (TextView) findViewById(R.id.head_title);
		mRecordSongName.setVisibility(View.VISIBLE);
		mTimerTextEscaped = (TextView) findViewById(R.id.record_time_escaped_text);
		mTimerTextLeft = (TextView) findViewById(R.id.record_time_left_text);
		findViewById(R.id.head_back).setOnClickListener(this);
		mSeekbar = (SeekBar) findViewById(R.id.record_progressbar);
		mSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mPlayBtn = (ImageView) findViewById(R.id.playmusic_imgbtn_pauseorplay);
		mPlayBtn.setOnClickListener(this);
		lyricView = (KalaOKLyricView) findViewById(R.id.recordmusic_lyricsview_lyric);
		// An alpha of 50 out of 255 keeps the lyric panel background mostly transparent.
		lyricView.getBackground().setAlpha(50);
	}

	/**
	 * The seek bar works in milliseconds, the same unit as onTrackProgress, so a duration of
	 * 185000 gives a max of 185000; a zero or negative duration leaves the old max in place.
	 */
	private void setSeekbarMax() {
		if (mLocalMediaPlayer.getDuration() > 0) {
			mSeekbar.setMax(mLocalMediaPlayer.getDuration());
			mSeekbar.setProgress(0);
		}
	}

	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are acted on; progress set from onTrackProgress arrives with
			// fromUser false and so does not loop back into a seek. The player is paused, moved to
			// the new millisecond position and resumed.
			if (fromUser && mLocalMediaPlayer != null) {
				ULog.d(TAG, "onProgressChanged = " + progress);
				mLocalMediaPlayer.pause();
				mLocalMediaPlayer.seekToPosition(progress);
				mLocalMediaPlayer.play();
			}
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.record_bg_face:
			createUploadDialog();
			break;
		case R.id.record_btn_save:
			save();
			break;
		case R.id.playmusic_imgbtn_pauseorplay:
			// The icon follows the new state, pause showing player_pause_v3 and resume showing
			// player_playing_v3, matching onTrackPause and onTrackStart.
			if (mLocalMediaPlayer != null) {
				if (mLocalMediaPlayer.isPlaying()) {
					mLocalMediaPlayer.pause();
					mPlayBtn.setImageResource(R.drawable.player_pause_v3);
				} else {
					mLocalMediaPlayer.play();
					mPlayBtn.setImageResource(R.drawable.player_playing_v3);
				}
			}
			break;
		case R.id.record_btn_upload:
			// The flag is set before save so that goShare, called from inside save, opens the
			// sharing screen.
			isUpload = true;
			save();
			break;
		case R.id.head_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void save() {
		if(mSong != null) {
			// For a uuid of abc the target is the record song directory followed by abc.acc; the
			// file is moved only if the recording path names an existing regular file.
			String saveFileName = CommonUtil.getRecordSongDir()+mSong.uuid+".acc";
			File file = new File(mSong.recordFileURL);
			if(file.isFile()){
				file.renameTo(new File(saveFileName));
			}
			// uid and fileURL are switched to the saved copy before initStatus and the broadcast,
			// so receivers get the song at its new location.
			mSong.uid = mSong.uuid;
			mSong.fileURL = saveFileName;
			mSong.initStatus();
			// goShare runs before the broadcast so a chosen cover path is already in
			// uploadCoverImg when the song is sent.
			goShare();
			Intent intent = new Intent("com.gallavia.action.uploadsong"); 
			intent.putExtra("song", (Serializable) mSong);
			sendBroadcast(intent);
			ULog.d(TAG, "Saving onFinishListener");
		}
	}

	private void goShare() {
		if (mSong != null) {
			if (scrolFile != null) {
				mSong.uploadCoverImg = scrolFile.getPath();
			}
			if (isUpload) {
				SendMessageActivity.launch(this, mSong, true);
			}

		}
	}

	private void createUploadDialog() {
		MMAlert.showAlertListView(this, getString(R.string.alert_upload_pic), getResources().getStringArray(R.array.alert_upload_pic_item),
				null, true, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						// Item 0 opens the system picture picker and item 1 the camera; either
						// result comes back through onActivityResult.
						switch (whichButton) {
						case 0:
							CameraUtil.gotoSysPic(EnjoyOwnWorksActivity.this);
							break;
						case 1:
							// take photo
							cameraFile = CameraUtil.gotoSysCamera(EnjoyOwnWorksActivity.this);
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is first forwarded to SnsService, whatever its request code.
		SnsService.onActivityResult(requestCode, resultCode, data, this);
		switch (requestCode) {
		case 4:
			if (scrolFile != null && scrolFile.length() > 0 && resultCode == RESULT_OK) {
				ImageLoader.getInstance().loadImage("file://" + scrolFile.getPath(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						findViewById(R.id.record_bg_face_btn).setVisibility(View.GONE);
						record_bg_face.setBackgroundDrawable(new BitmapDrawable(loadedImage));
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

				});
			}
			break;
		case 100:
		case 101: {
			// picked or captured cover image
			File file = CameraUtil.onActivityResult(requestCode, resultCode, data, cameraFile, EnjoyOwnWorksActivity.this);
			// A null file changes nothing; otherwise the new cover is stored in both scrolFile and
			// the song, and hasModfine makes onPause broadcast the change.
			if (file != null) {
				scrolFile = file;
				mSong.uploadCoverImg = scrolFile.getPath();
				hasModfine = true;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check stops a second acquire if onResume runs again without an onPause;
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while this screen is visible.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordMusic");
			mWakeLock.acquire();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWakeLock != null) {
			// Released on every pause and nulled so that the next onResume acquires a fresh lock.
			mWakeLock.release();
			mWakeLock = null;
		}
		// The broadcast repeats on every pause after a cover change, since hasModfine is never
		// reset.
		if (hasModfine) {
			Intent intent = new Intent("com.gallavia.action.uploadsong");
			intent.putExtra("song", (Serializable) mSong);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ULog.d(TAG, "RecordMusicActivity onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ULog.d(TAG, "RecordMusicActivity onDestroy");
		// Stopping and dropping the player ends playback together with the screen; removing the
		// lyric view from the controller singleton stops the controller from keeping this screen's
		// view.
		if (mLocalMediaPlayer != null) {
			mLocalMediaPlayer.stop();
			mLocalMediaPlayer = null;
		}
		LyricController.getInstance().removeRender(lyricView);
	}

	@Override
	public void seekTo(int position) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity finishes on the home key, and the key is still passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Progress, play and track-change callbacks keep the seek bar, timers, play icon and lyrics in
	 * step with the local player.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onVideoSizeChange(int width, int height) {

		}

		@Override
		public void onTrackStop() {
			mPlayBtn.setImageResource(R.drawable.player_pause_v3);
		}

		@Override
		public void onTrackStreamError() {
			Toaster.showLong(EnjoyOwnWorksActivity.this, "网络异常");
		}

		@Override
		public boolean onTrackStart() {
			mPlayBtn.setImageResource(R.drawable.player_playing_v3);
			return true;
		}

		@Override
		public void onTrackProgress(int millisecond) {
			// For 60000 ms into a 185000 ms track, the labels read toTime(60000) and
			// -toTime(125000), and the lyric controller moves to the same time.
			mSeekbar.setProgress(millisecond);
			mTimerTextEscaped.setText(UIUtil.getInstance().toTime(millisecond));
			mTimerTextLeft.setText("-" + UIUtil.getInstance().toTime(mLocalMediaPlayer.getDuration() - millisecond));
			LyricController.getInstance().updateByTime(millisecond);
		}

		@Override
		public void onTrackPlay() {
			setSeekbarMax();
		}

		@Override
		public void onTrackPause() {
			mPlayBtn.setImageResource(R.drawable.player_pause_v3);
		}

		@Override
		public void onTrackChanged(WeiBo songInfo) {
			ULog.d(TAG, "onTrackChanged");
			ULog.d(TAG, "getDuration = " + mLocalMediaPlayer.getDuration());
			setSeekbarMax();
			if (mLocalMediaPlayer.isPlaying()) {
				mPlayBtn.setImageResource(R.drawable.player_playing_v3);
			} else {
				mPlayBtn.setImageResource(R.drawable.player_pause_v3);
			}
		}

		@Override
		public void onTrackBuffering(int percent) {

		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && mLocalMediaPlayer != null) {
			mLocalMediaPlayer.seekToPosition((progress) * 1000);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * True once a new cover has been chosen on this screen.
	 */
	private boolean hasModfine = false;
	/**
	 * Cached lyric text; when it is set, initLyricData uses it instead of downloading again.
	 */
	private String lyricContent = null;

	/**
	 * Count of failed lyric downloads, used by requestFailed to decide when to stop retrying.
	 */
	protected int error_num = 0;

	private void initLyricData() {
		// Cached text is used directly; otherwise the lyric is fetched from mSong.lyric_path, and
		// the failure callback calls back here to retry.
		if (!TextUtils.isEmpty(lyricContent)) {
			LyricManager.getInstance().setCurrentLyric(lyricContent);
			bindLyricRender();
		} else {
			getLyricByApi(mSong.lyric_path);
		}
	}

	private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {
		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			byte[] bs = httpRequest.getResponseData();
			try {
				// The whole response is decoded as UTF-8 and cached before parsing, so a later
				// initLyricData call reuses it.
				lyricContent = new String(bs, 0, bs.length, "UTF-8");
				ULog.i(TAG, lyricContent);
				boolean isSuccess = LyricManager.getInstance().setCurrentLyric(lyricContent);
				// A lyric the manager rejects is shown as an empty error on the view instead of
				// being rendered.
				if (isSuccess) {
					bindLyricRender();
				} else {
					setError("");
				}
			} catch (UnsupportedEncodingException e) {

			}
		}

		@Override
		public void requestFailed(KHttpRequest httpRequest) {
			// retry up to three times before showing the error
			error_num++;
			// Tracing the counter: the first failure gives 1 and retries, the second gives 2 and
			// retries, and the third gives 3 and shows the error, so at most three requests are
			// made in total.
			if (error_num < 3) {
				initLyricData();
			} else {
				setError("");
			}
		}
	};

	private void getLyricByApi(String lyricURL) {
		// A null or empty URL only logs and leaves the lyric view as it is; otherwise the download
		// runs asynchronously and reports to mLyricListener.
		if (!"".equals(lyricURL) && lyricURL != null) {
			KShareUtil.runAsyncTask(lyricURL, mLyricListener, CommonUtil.getSongLyricPath());
		} else {
			ULog.d(TAG, "歌词url为空");
		}
	}

	private void bindLyricRender() {
		if (lyricView != null) {
			// The parsed lyric goes to the controller before the view is registered, then
			// updateByTime(0) places the display at the start, and onTrackProgress moves it along
			// from there.
			LyricController.getInstance().onLyricChangge(LyricManager.getInstance().getCurrentLyric());
			LyricController.getInstance().addRender(lyricView);
			lyricView.postInvalidate();
			LyricController.getInstance().updateByTime(0);
		}
	}

	private void setError(String error) {
		// Does nothing when the lyric view was not found in the layout.
		if (lyricView != null) {
			ULog.d(TAG, error);
			lyricView.setError(error);
			lyricView.postInvalidate();
		}
	}
}
