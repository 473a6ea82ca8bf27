/*
 * Plays back a just-recorded video song in a SurfaceView with synced lyrics, captures cover
 * frames, and saves or shares the recording. The BaseSongStudio passed to the constructor supplies
 * mixedSong. onCreateView wires the views, binds the current lyric and prepares the
 * LocalMediaPlayer, but playback only starts once the surface exists. Player callbacks drive the
 * seek bar, the time labels and the lyric position. Both Save and a chosen share platform go
 * through renameRecordFile; afterSave runs at most once, guarded by isSaved, to write the file,
 * fill song metadata, broadcast it and then goShare.
 */
package cn.symetix.gallavia.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.symetix.gallavia.player.PlayerEngineListener;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.share.Platform;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.songstudio.AudioConvert;
import com.garretra.songstudio.BaseSongStudio;

import java.io.File;
import java.io.Serializable;

/**
 * The lint check is suppressed because state arrives through the BaseSongStudio constructor rather
 * than an arguments Bundle.
 */
@SuppressLint("ValidFragment")
public class RecordVideoMakeFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "RecordMakeActivity";

	private TextView mTimerTextEscaped = null;
	private TextView mTimerTextLeft = null;
	private TextView mRecordSongName = null;
	private TextView mSaveBtn = null;
	private TextView mUploadBtn = null;
	private Button mRerecordBtn = null;
	private ImageView mPlayBtn;
	private SeekBar mSeekbar = null;
	private KalaOKLyricView mLyricView;
	private MyLinearLayout mMyLinearLayout = null;

	private BaseSongStudio songStudio;
	/**
	 * Set as soon as afterSave starts; later Save or share presses skip straight to goShare.
	 */
	private boolean isSaved;

	private Song mixedSong;

	/**
	 * Held only between onResume and onPause; null means no lock is held.
	 */
	private PowerManager.WakeLock mWakeLock;

	private ProgressLoadingDialog dialog;
	/**
	 * Last successfully captured cover frame; afterSave copies its path into
	 * mixedSong.uploadCoverImg, and surfaceCreated schedules an automatic capture while it is
	 * null.
	 */
	private File scrolFile;

	private LocalMediaPlayer mLocalMediaPlayer;

	public RecordVideoMakeFragment() {
	};
	/**
	 * songStudio is kept so a re-record can hand the same studio to RecordMusicFragment.
	 */
	public RecordVideoMakeFragment(BaseSongStudio songStudio) {
		super();
		this.songStudio = songStudio;
		this.mixedSong = songStudio.mixedSong;
	};

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.activity_record_make_v3, null);
		
		initView(layout);
		
		bindLyricRender();
		
		// Runs after initView because it needs the inflated SurfaceView; it only prepares the
		// player, and surfaceCreated starts playback.
		play(layout);
		return layout;
	}

	private void initView(final ViewGroup layout) {
		View mMidPlayLayout = layout.findViewById(R.id.record_player_layout);
		ViewGroup.LayoutParams params = mMidPlayLayout.getLayoutParams();
		// Makes the player area square, e.g. on a 1080 px wide screen it becomes 1080 px tall.
		params.height = UIUtil.getInstance().getmScreenWidth();
		mMidPlayLayout.setLayoutParams(params);

		mRecordSongName = (TextView) layout.findViewById(R.id.head_title);
		mRecordSongName.setVisibility(View.VISIBLE);

		if (null != songStudio && null != songStudio.mixedSong)
			mRecordSongName.setText(songStudio.mixedSong.name);

		mTimerTextEscaped = (TextView) layout.findViewById(R.id.record_time_escaped_text);
		mTimerTextLeft = (TextView) layout.findViewById(R.id.record_time_left_text);

		mSaveBtn = (TextView) layout.findViewById(R.id.record_btn_save);
		mSaveBtn.setOnClickListener(this);

		mUploadBtn = (TextView) layout.findViewById(R.id.record_btn_upload);
		mUploadBtn.setOnClickListener(this);

		mRerecordBtn = (Button) layout.findViewById(R.id.head_back);
		mRerecordBtn.setText(R.string.btn_rerecord_text);
		mRerecordBtn.setTextColor(getActivity().getResources().getColor(R.color.dialog_title_separator));
		mRerecordBtn.setOnClickListener(this);

		mLyricView = (KalaOKLyricView) layout.findViewById(R.id.recordmusic_lyricsview_lyric);
		mSeekbar = (SeekBar) layout.findViewById(R.id.record_progressbar);
		mMyLinearLayout = (MyLinearLayout) layout.findViewById(R.id.record_progressbar_linearlayout);
		
		
		mSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		
		mPlayBtn = (ImageView) layout.findViewById(R.id.playmusic_imgbtn_pauseorplay);
		mPlayBtn.setOnClickListener(this);

		layout.findViewById(R.id.record_bg_face).setVisibility(View.GONE);
		layout.findViewById(R.id.record_screenshot).setOnClickListener(this);
		
		dialog = new ProgressLoadingDialog(getActivity(), "正在保存...");	
		
		// 自定义封面
		
		layout.findViewById(R.id.record_bg_face_btn).setVisibility(View.GONE);
	}
	
	private void play(ViewGroup layout) {
		mLocalMediaPlayer = new LocalMediaPlayer();
		mLocalMediaPlayer.setListener(mPlayerEngineListener);
		
		// The path is set before any surface exists; the holder is attached later in
		// surfaceCreated.
		mLocalMediaPlayer.setPath(mixedSong.recordFileURL);
		
		mSurfaceView = (SurfaceView) layout.findViewById(R.id.record_video_play);
		// Push-buffer surfaces are what older Android versions need for media playback; newer
		// versions set this automatically.
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().setKeepScreenOn(true);
		
		mSurfaceView.getHolder().addCallback(new SurfaceListener());
	}

	private void setSeekbarMax() {
		// A player that has not loaded yet reports 0, and skipping that keeps the bar from
		// collapsing. Units are milliseconds, matching onTrackProgress, e.g. 215000 gives max
		// 215000.
		if (mLocalMediaPlayer.getDuration() > 0) {
			mSeekbar.setMax(mLocalMediaPlayer.getDuration());
			mSeekbar.setProgress(0);
		}
	}

	private void bindLyricRender() {
		// Loads the lyric held by LyricManager and rewinds to time 0 so the view starts on the
		// first line; the view itself is registered in onResume.
		LyricController.getInstance().onLyricChangge(LyricManager.getInstance().getCurrentLyric());
		LyricController.getInstance().updateByTime(0L);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.record_btn_save:
			// An empty share type makes goShare finish the activity without opening
			// SendMessageActivity.
			shareTypeName = "";
			renameRecordFile();
			break;

		case R.id.playmusic_imgbtn_pauseorplay:
			if (null != mLocalMediaPlayer) {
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
			oneKeyShare();
			break;

		case R.id.head_back:
			reRecord();
			break;
		case R.id.record_screenshot:
			// When stopped, playback is restarted and the grab waits one second via
			// delayedSaveCover; otherwise the current frame is taken at once.
			if(mLocalMediaPlayer.isStop()) {
				mLocalMediaPlayer.play();
				delayedSaveCover(true);
			} else 
				saveCover(true);
			break;

		default:
			break;
		}
	}

	private void reRecord() {
		MMAlert.showMyAlertDialog(getActivity(), getActivity().getString(R.string.alert), getString(R.string.rerecord_alert_info), R.string.ok, R.string.cancel, new MMAlert.OnAlertSelectId() {
			@Override
			public void onClick(int whichButton) {
				switch (whichButton) {
				// Only button id 102 acts: it pauses playback and pushes a RecordMusicFragment for
				// the same studio into hot_frag.
				case 102:
					mLocalMediaPlayer.pause();
					RecordMusicFragment fra = new RecordMusicFragment(songStudio, true);
					KShareUtil.push(getActivity(), fra, R.id.hot_frag);
					break;
				default:
					break;
				}
			}
		});
	}

	private String shareTypeName;
	private void oneKeyShare() {
		// When processAnonymous returns true, no share sheet is shown.
		if (KShareUtil.processAnonymous(getActivity())) {
			return;
		}
		OnekeyShare onekey = new OnekeyShare(mixedSong, getActivity(), null, false);
		onekey.setShowTitle(false);
		onekey.setShareTypeOnClickListener(new OnekeyShare.ShareTypeOnClickListener() {
			@Override
			public void onClick(Platform plat, String shareTypeName) {
				// Stored before renameRecordFile so that goShare, reached after saving, sees the
				// chosen platform.
				RecordVideoMakeFragment.this.shareTypeName = shareTypeName;
				renameRecordFile();
			}
		});
		onekey.show();
	}

	private void goShare() {
		// The host activity finishes in both cases; the share screen opens only for a non-empty
		// share type.
		if (null != mixedSong) {
			if(!TextUtils.isEmpty(shareTypeName)) {
				SendMessageActivity.launch(getActivity(), mixedSong, false, false, shareTypeName);
			}
			getActivity().finish();
		}
	}

	private void renameRecordFile() {

		if (isSaved) {
			Toaster.showLong(getActivity(), "录音已经被保存");
			goShare();
		} else {
			if (null != mixedSong) {
				afterSave();
			}
		}

	}

	/**
	 * Synchronized, and the flag is set first, so a second caller finds isSaved true and does
	 * nothing.
	 */
	private synchronized void afterSave() {
		if (isSaved == false) {
			isSaved = true;
			// Target is the record directory plus the song uuid plus ".mp4"; fileURL points here
			// whichever branch below runs.
			String saveFileName = CommonUtil.getRecordSongDir() + mixedSong.uuid + ".mp4";
			int ret = AudioConvert.mp4Optimize(mixedSong.recordFileURL, saveFileName);
			ULog.d(TAG, "recordFileUrl: " + mixedSong.recordFileURL);
			ULog.d(TAG, "mp4Optimize: ret: " + ret);
			// mp4Optimize returns 0 on success; any other value triggers the move of the raw file.
			if (ret != 0) {
				// optimize failed: fall back to moving the raw recording
				File f = new File(mixedSong.recordFileURL);
				if (f.isFile()) {
					ULog.d(TAG, "has file mixedSong: " + mixedSong.recordFileURL);
					f.renameTo(new File(saveFileName));
				} else {
					ULog.d(TAG, "no file mixedSong: " + mixedSong.recordFileURL);
				}
			}

			mixedSong.uid = mixedSong.uuid;
			mixedSong.fileURL = saveFileName;
			mixedSong.initStatus();
			
			if(null != scrolFile) {
				mixedSong.uploadCoverImg = scrolFile.getPath();
			}
			
			mixedSong.makeTime = System.currentTimeMillis() / 1000;
			// Duration is in milliseconds, so 215400 becomes 215 seconds.
			mixedSong.singtime = mLocalMediaPlayer.getDuration() / 1000;
			// The whole song object goes out as a Serializable extra under the key "song".
			Intent i = new Intent("com.gallavia.action.uploadsong");
			i.putExtra("song", (Serializable) mixedSong);
			getActivity().sendBroadcast(i);
			
			dialog.cancel();
			
			goShare();
			ULog.d(TAG, "Saving onFinishListener");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Removed again in onStop, so lyric updates reach the view only while it is visible.
		LyricController.getInstance().addRender(mLyricView);
		
		// The null check keeps a second resume from acquiring a second lock; the bright lock keeps
		// the screen on during playback.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordMusic");
			mWakeLock.acquire();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ULog.d(TAG, "RecordMusicActivity onStop");
		LyricController.getInstance().removeRender(mLyricView);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		// Nulling the player makes a pending delayedSaveCover runnable skip its capture.
		if (null != mLocalMediaPlayer) {
			mLocalMediaPlayer.stop();
			mLocalMediaPlayer = null;
		}
		
		scrolFile = null;
		
		super.onDestroy();
		ULog.d(TAG, "RecordMusicActivity onDestroy");
	}

	private SurfaceView mSurfaceView;
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Programmatic setProgress calls from onTrackProgress have fromUser false and are
			// ignored, so only drags seek; playback pauses, seeks to the millisecond position,
			// then resumes.
			if (fromUser) {
				ULog.d(TAG, "onProgressChanged = " + progress);
				mLocalMediaPlayer.pause();
				mLocalMediaPlayer.seekToPosition(progress);
				mLocalMediaPlayer.play();
			}
		}
	};

	public void delayedSaveCover(final boolean isToastCrop) {
		
		// The Handler uses the calling thread's looper, here the UI thread from a click or surface
		// callback; the null check covers a fragment destroyed during the one-second wait.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (null != mLocalMediaPlayer) {
					saveCover(isToastCrop);
				}
			}
		}, 1000);
	}
	
	private void saveCover(boolean isToastCrop) {
		CoverTask mCoverTask = new CoverTask(isToastCrop);
		mCoverTask.execute();
	}
	
	/**
	 * Grabs the current video frame on a background thread, writes it as a JPEG and publishes the
	 * file on the UI thread.
	 */
	class CoverTask extends AsyncTask<Void, Integer, Integer> {
		private boolean isToastCrop;
		/**
		 * Set only when the bitmap was written; onPostExecute treats null as a failed capture.
		 */
		private File scrolFile;
		
		CoverTask(boolean isToastCrop) {
			this.isToastCrop = isToastCrop;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The timestamp in the name keeps captures apart, and an existing file of that name is
			// removed first.
			File scrolFile = new File(CommonUtil.getKshareRootPath(), System.currentTimeMillis() + "crop.jpg");		
			if (scrolFile.exists()) {
				scrolFile.delete();
			}
			Bitmap bitmap = mLocalMediaPlayer.getVideoFrame();
			
			if (ImageUtil.saveBitmap(bitmap, scrolFile.getPath())) {
				this.scrolFile = scrolFile;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The automatic capture from surfaceCreated passes false, so it fails silently; user
			// captures show a toast.
			if (null == scrolFile) {
				if(isToastCrop)
					Toaster.showLong(getActivity(), "截图失败!");
			} else {
				RecordVideoMakeFragment.this.scrolFile = scrolFile;				
				
				
				if(null != mSurfaceView && null != mMyLinearLayout) {
					Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.crop_cir_anim);	
					mSurfaceView.startAnimation(a);	
					// Marks the capture point on the bar at the seek bar's current progress.
					mMyLinearLayout.setCoverPosition(mSeekbar);
				}
			}
		}
	}
		
	private class SurfaceListener implements SurfaceHolder.Callback {
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

		}

		public void surfaceCreated(SurfaceHolder surfaceholder) {
			ULog.i(TAG, "surfaceCreated()");

			try {
				if (mLocalMediaPlayer != null) {
					// Attaches the new surface, starts playback, and schedules one automatic cover
					// grab if no cover exists yet.
					mLocalMediaPlayer.setPlayerSurfaceHolder(mSurfaceView.getHolder());
					mLocalMediaPlayer.play();
					if(null == scrolFile) {
						delayedSaveCover(false);
					}
				}
			} catch (Exception e) {

			}
		}

		public void surfaceDestroyed(SurfaceHolder surfaceholder) {
			ULog.i(TAG, "surfaceDestroyed()");
			// Detaches and stops; a later surfaceCreated reattaches and plays again.
			if (mLocalMediaPlayer != null) {
				mLocalMediaPlayer.setPlayerSurfaceHolder(null);
				mLocalMediaPlayer.stop();
			}
		}

		private SurfaceListener() {
		}

	}
	
	/**
	 * Receives player events and mirrors them onto the seek bar, time labels, play icon and
	 * lyrics.
	 */
	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackChanged(WeiBo song) {
			ULog.d(TAG, "onTrackChanged");
			ULog.d(TAG, "getDuration = " + mLocalMediaPlayer.getDuration());
			// Duration may only be known once the track changes, so the bar's range is refreshed
			// here and again in onTrackPlay.
			setSeekbarMax();
			
			if(mLocalMediaPlayer.isPlaying()) {
				mPlayBtn.setImageResource(R.drawable.player_playing_v3);
			} else {
				mPlayBtn.setImageResource(R.drawable.player_pause_v3);
			}
		}

		@Override
		public void onTrackProgress(int msec) {
			mSeekbar.setProgress(msec);
			mTimerTextEscaped.setText(UIUtil.getInstance().toTime(msec));
			// The right-hand label shows the full duration, not the remaining time.
			mTimerTextLeft.setText(UIUtil.getInstance().toTime(mLocalMediaPlayer.getDuration()));

			// Keeps lyric highlighting in step with playback, including after a seek.
			LyricController.getInstance().updateByTime(msec);
		}

		@Override
		public void onTrackBuffering(int percent) {
		}

		@Override
		public void onTrackStop() {
			mPlayBtn.setImageResource(R.drawable.player_pause_v3);
		}

		@Override
		public boolean onTrackStart() {
			mPlayBtn.setImageResource(R.drawable.player_playing_v3);
			return true;
		}

		@Override
		public void onTrackPause() {
			mPlayBtn.setImageResource(R.drawable.player_pause_v3);
		}

		@Override
		public void onTrackStreamError() {
			Toaster.showLong(getActivity(), "地址异常");
		}

		@Override
		public void onTrackPlay() {
			setSeekbarMax();
		}

		@Override
		public void onVideoSizeChange(int width, int height) {
		}
	};	
}
