/*
 * Plays back a finished recording with a seek bar, elapsed and remaining time and synced lyrics,
 * lets the user pick a cover image from the gallery or camera, and saves or uploads the result.
 * onCreateView builds the views, starts a LocalMediaPlayer when the song has a recording path,
 * then syncs the UI through the player listener, which afterwards drives the seek bar, timers and
 * LyricController. The save and upload buttons share one path: isUpload is set first,
 * renameRecordFile moves the file and updates the Song, broadcasts it, and goShare either opens
 * the send screen or finishes. The lyric render is registered in onResume and removed in onStop,
 * and a screen wake lock is held between onResume and onPause.
 */
package cn.symetix.gallavia.realtime.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.gallavia.songstudio.SongStudio;
import cn.symetix.gallavia.player.PlayerEngineListener;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;
import java.io.Serializable;

@SuppressLint("ValidFragment")
public class RecordMakeFragment extends BaseFragment implements OnClickListener ,OnSeekBarChangeListener {

	private static final String TAG = "RecordMakeActivity";
	
	private ImageView record_bg_face;
	/**
	 * Set by whichever of save or upload was pressed, before renameRecordFile runs; goShare reads
	 * it to choose between launching the send screen and finishing.
	 */
	private boolean isUpload;
	/**
	 * Becomes true after the first afterSave, so later presses skip the rename and go straight to
	 * goShare.
	 */
	private boolean isSaved;
	
	@SuppressLint("ValidFragment")
	public RecordMakeFragment() {
		super();
	}
	
	/**
	 * onCreateView and initDate read mixedSong.recordFileURL and name directly, so the song must
	 * be supplied through this constructor.
	 */
	public RecordMakeFragment(SongStudio mSongStudio , Song mixedSong ) {
		this.mSongStudio = mSongStudio;
		this.mixedSong = mixedSong;
	}

	private TextView mTimerTextEscaped = null;
	private TextView mTimerTextLeft = null;
	private TextView mRecordSongName = null;
	private TextView mSaveBtn = null;
	private TextView mUploadBtn = null;
	private Button mEffectBtn = null;//期望特效设置
	private View mRerecordBtn = null;
	private SeekBar mSeekbar = null;
	private ProgressLoadingDialog dialog;
    private TongingPopupWindow tongingPopupWindow;

	private LocalMediaPlayer mLocalMediaPlayer;
	private SongStudio mSongStudio;
	private Song mixedSong;// 需要录制的歌曲
	private ImageView mPlayBtn;
	private KalaOKLyricView mLyricView;
	private PowerManager.WakeLock mWakeLock;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ULog.d(TAG, "RecordMusicActivity onCreate");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 
		RecordFragmentActivity.isRecordFragment=false;
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.activity_record_make_v3, null);

		initView(rootView);
		
		/******************************** 初始化播放组件 ******************************/
		ULog.d(TAG, "mixedSong.recordFileURL = " + mixedSong.recordFileURL);
		// The player is only created when a recording path exists; otherwise mLocalMediaPlayer
		// stays null, and the click, seek bar and duration checks below test for that.
		if (!TextUtils.isEmpty(mixedSong.recordFileURL)) {
			mLocalMediaPlayer = new LocalMediaPlayer();
			mLocalMediaPlayer.setListener(mPlayerEngineListener);
			mLocalMediaPlayer.setPath(mixedSong.recordFileURL);
			mLocalMediaPlayer.play();
		}
		
		// Runs after the player is created so that onTrackChanged can read its duration and
		// playing state.
		initDate();
		
		// The popup is bound to the lyric view and put in delay mode; its delayTime is later
		// copied into the song, and its settings are saved on each save or upload press.
		tongingPopupWindow = new TongingPopupWindow(this, null, mLyricView);
		tongingPopupWindow.setDelayMode();
		
		return rootView;
	}

	private void initDate() {
		/************************** 初始化UI **************************/
		mRecordSongName.setText(mixedSong.name);
		ULog.d(TAG, "mSong.fileURL = " + mixedSong.fileURL);
		// The listener is called directly with null to set the seek bar maximum and the play icon
		// from the current player state before any callback arrives.
		mPlayerEngineListener.onTrackChanged(null);
		/******************************** 绑定歌词渲染器 ******************************/
		bindLyricRender();
	}

	private void initView(ViewGroup container) {
		mRecordSongName = (TextView) container.findViewById(R.id.head_title);
		mRecordSongName.setVisibility(View.VISIBLE);
		mTimerTextEscaped = (TextView) container
				.findViewById(R.id.record_time_escaped_text);
		mTimerTextLeft = (TextView) container
				.findViewById(R.id.record_time_left_text);
		
		mSaveBtn = (TextView)container.findViewById(R.id.record_btn_save);
		mSaveBtn.setOnClickListener(this);
		
		mUploadBtn = (TextView)container.findViewById(R.id.record_btn_upload);
		mUploadBtn.setOnClickListener(this);
		
		mRerecordBtn = container.findViewById(R.id.head_back);;
		mRerecordBtn.setOnClickListener(this);
		
		mEffectBtn = (Button) container.findViewById(R.id.head_right);
		mEffectBtn.setBackgroundResource(R.drawable.btn_record_setting);
		mEffectBtn.setVisibility(View.GONE);
		mEffectBtn.setOnClickListener(this);
		
		mLyricView = (KalaOKLyricView) container.findViewById(R.id.recordmusic_lyricsview_lyric);
		mSeekbar = (SeekBar) container.findViewById(R.id.record_progressbar);
		mSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mPlayBtn = (ImageView) container.findViewById(R.id.playmusic_imgbtn_pauseorplay);
		mPlayBtn.setOnClickListener(this);
		
		record_bg_face =(ImageView)container.findViewById(R.id.record_bg_face);
		record_bg_face.setOnClickListener(this);
		// Created once per view; afterSave cancels it after the file is moved.
		dialog = new ProgressLoadingDialog(getActivity(), "正在保存...");
	}

	
	/**
	 * This is the listener actually attached to the seek bar; its progress is in milliseconds
	 * because setSeekbarMax uses the player duration as the maximum. Dragging to 30000 on a 180000
	 * maximum seeks to 30 seconds.
	 */
	private OnSeekBarChangeListener mOnSeekBarChangeListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// onTrackProgress also sets progress, which fires this callback with fromUser false;
			// skipping those calls keeps playback from seeking to where it already is.
			if (fromUser && mLocalMediaPlayer != null) {
				ULog.d(TAG, "onProgressChanged = " + progress);
				// Pause, seek, then play, so playback resumes from the new position.
				mLocalMediaPlayer.pause();
				mLocalMediaPlayer.seekToPosition(progress);
				mLocalMediaPlayer.play();
			}

		}
	};
	
	/**
	 * 绑定歌词渲染器
	 */
	private void bindLyricRender() {
		// Loads the current lyric into the controller and sets it to time 0, so the opening lines
		// show before playback reports progress.
		LyricController.getInstance().onLyricChangge(
				LyricManager.getInstance().getCurrentLyric());
		LyricController.getInstance().updateByTime(0L);
	}

	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onVideoSizeChange(int width, int height) {

		}

		@Override
		public void onTrackStreamError() {
			Toaster.showLong(getActivity(), "网络异常");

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
		public void onTrackProgress(int millisecond) {
			mSeekbar.setProgress(millisecond);
			mTimerTextEscaped.setText(UIUtil.getInstance().toTime(millisecond));
			// Remaining time is duration minus elapsed: with 180000 ms total and 45000 ms played,
			// 135000 ms is formatted and shown with a leading minus.
			mTimerTextLeft.setText("-"+UIUtil.getInstance().toTime(mLocalMediaPlayer.getDuration()-millisecond));
			// Lyric highlighting follows the same millisecond position as the seek bar.
			LyricController.getInstance().updateByTime(millisecond);
		}

		@Override
		public void onTrackPlay() {
			// Each start of playback sets the maximum again and resets progress to 0.
			setSeekbarMax();

		}

		@Override
		public void onTrackPause() {
			mPlayBtn.setImageResource(R.drawable.player_pause_v3);

		}

		@Override
		public void onTrackChanged(WeiBo song) {
			ULog.d(TAG, "onTrackChanged");
			ULog.d(TAG, "getDuration = " + (mLocalMediaPlayer != null ? mLocalMediaPlayer.getDuration() : 0));

			setSeekbarMax();
			if (mLocalMediaPlayer != null && mLocalMediaPlayer.isPlaying()) {
				mPlayBtn.setImageResource(R.drawable.player_playing_v3);
			} else {
				mPlayBtn.setImageResource(R.drawable.player_pause_v3);
			}

		}

		@Override
		public void onTrackBuffering(int percent) {

		}
	};
	
	private void setSeekbarMax() {
		// The maximum is only set once the duration is positive, so the seek bar never gets a zero
		// or negative range.
		if (mLocalMediaPlayer != null && mLocalMediaPlayer.getDuration() > 0) {
			mSeekbar.setMax(mLocalMediaPlayer.getDuration());
			mSeekbar.setProgress(0);
		}
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_bg_face:
			createUploadDialog();
			break;
		case R.id.record_btn_save:
			// isUpload must be set before renameRecordFile, since goShare reads it at the end of
			// that path.
			isUpload=false;
			renameRecordFile();
			break;
		case R.id.playmusic_imgbtn_pauseorplay:
			if (mLocalMediaPlayer == null) {
				break;
			}
			if (mLocalMediaPlayer.isPlaying()) {
				// The icon is switched at once rather than waiting for the player callback.
				mPlayBtn.setImageResource(R.drawable.player_pause_v3);
				mLocalMediaPlayer.pause();
			} else {
				mPlayBtn.setImageResource(R.drawable.player_playing_v3);
				mLocalMediaPlayer.play();
			}
			break;
		case R.id.record_btn_upload:
			isUpload=true;
			renameRecordFile();
			break;
		case R.id.head_back:
			getActivity().finish();
			break;
		}
	}
	
	/**
	 * 重新录制提示框
	 */
	private void reRecord(){
		// Item 0 pushes a new RecordMusicFragment for the same studio and song into the hot_frag
		// container; any other item just closes the list.
		MMAlert.showAlertListView(
				getActivity(),
				getString(R.string.rerecord_alert_info),
				getResources().getStringArray(R.array.rerecord_item), null,
				true, new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						// 确定重录
						case 0:
							RecordMusicFragment fra=new RecordMusicFragment(mSongStudio,mixedSong, true);
							KShareUtil.push(getActivity(), fra, R.id.hot_frag);
							break;
						default:
							break;
						}

					}
				});
	}

	/**
	 * 退出录音提示框
	 */
	private void giveUprecord(){
		// Item 0 finishes the host activity; other items do nothing.
		MMAlert.showAlertListView(
				getActivity(),
				getString(R.string.record_exit_alert_info),
				getResources().getStringArray(R.array.give_up_record_item), null,
				true, new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						// 确定退出
						case 0:
							getActivity().finish();
							break;
						default:
							break;
						}

					}
				});
	}
	
	/**
	 * Returned by CameraUtil.gotoSysCamera and handed back to CameraUtil.onActivityResult when a
	 * result arrives.
	 */
	private File cameraFile;
	/**
	 * Holds the image file from the last accepted picker or camera result; request code 4 displays
	 * it and goShare attaches it as the upload cover.
	 */
	private File scrolFile;
	
	
	/**
	 * 创建上传的dialog
	 */
	private void createUploadDialog() {
		MMAlert.showAlertListView(getActivity(), getString(R.string.alert_upload_pic), getResources().getStringArray(R.array.alert_upload_pic_item), null, true, new MMAlert.OnAlertSelectId() {
			
			@Override
			public void onClick(int whichButton) {
				// Index 0 opens the gallery and index 1 the camera; any other index is ignored.
				switch (whichButton) {
				case 0:
					//从本地文件里获取图片
					CameraUtil.gotoSysPic(RecordMakeFragment.this);
					break;
				case 1:
					//拍照
					cameraFile = CameraUtil.gotoSysCamera(RecordMakeFragment.this);
					break;
				}
			}
		});
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 4 only displays the chosen image; every other code goes to CameraUtil, and
		// only a non-null file replaces scrolFile, so a cancelled pick keeps the earlier cover.
		switch (requestCode) {
		case 4://处理上传图片
			// The image is loaded only when the file exists with content and the result is
			// RESULT_OK.
			if (scrolFile!=null&&scrolFile.length()>0&&resultCode == Activity.RESULT_OK) {
				ImageLoader.getInstance().loadImage("file://"+scrolFile.getPath(), new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Hides the add-cover button and shows the loaded bitmap in its place.
						getActivity().findViewById(R.id.record_bg_face_btn).setVisibility(View.GONE);
						record_bg_face.setImageBitmap(loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
			break;

		default:
			File file = CameraUtil.onActivityResult(requestCode, resultCode, data,cameraFile,this);
			if(file!=null)
				scrolFile = file;
			break;
		}
	}

	private void goShare(){
		if(mixedSong!=null){
			if(scrolFile!=null){
				// The cover path is only set when an image was chosen; otherwise the song keeps
				// its existing uploadCoverImg.
				mixedSong.uploadCoverImg=scrolFile.getPath();
			}
			if(isUpload){
				SendMessageActivity.launch(getActivity(), mixedSong,true);
			}else{
				getActivity().finish();
			}
		}
		
	}
	
	private void renameRecordFile(){
    	// The toning setting is saved on every press, before the isSaved check.
    	tongingPopupWindow.saveLastSaveToningSetting();
		if (isSaved) {
			Toaster.showLong(getActivity(), "录音已经被保存");
			goShare();
		} else {
			if (mixedSong != null) {
				afterSave();
			}
		}
	}
    
	private void afterSave(){
		// Target path is the record song directory plus the song uuid plus ".acc"; for uuid "abc"
		// that is the directory followed by "abc.acc".
		String saveFileName = CommonUtil.getRecordSongDir() + mixedSong.uuid+".acc";
		File file = new File(mixedSong.recordFileURL);
		// The rename only happens when the recording is an existing regular file, but fileURL
		// below points to the new path either way.
		if (file.isFile()) {
			file.renameTo(new File(saveFileName));
		}
		// uid is given the uuid value before the song state is reset by initStatus.
		mixedSong.uid = mixedSong.uuid;
		mixedSong.fileURL = saveFileName;
		mixedSong.initStatus();
		// Copies the delay chosen in the toning popup into the song.
		mixedSong.delayTime = tongingPopupWindow.delayTime;
        dialog.cancel();
        goShare();
        // Set after goShare so a second press goes through the isSaved branch instead of renaming
        // again.
        isSaved = true;

        // The updated song is sent as a Serializable under the key "song" in a broadcast with this
        // action.
        Intent i = new Intent("com.gallavia.action.uploadsong");
        i.putExtra("song", (Serializable) mixedSong);
        getActivity().sendBroadcast(i);
        
        ULog.d(TAG, "Saving onFinishListener");
	}
    
	@Override
	public void onResume() {
		super.onResume();

		// Paired with removeRender in onStop so the lyric view only receives updates while this
		// fragment is shown.
		LyricController.getInstance().addRender(mLyricView);
		// A new screen-bright lock is acquired on each resume; onPause releases it and clears the
		// field so the next resume acquires again.
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) getActivity()
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager
					.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
							"RecordMusic");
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
		if (tongingPopupWindow != null) {
			// Closes any audio-processing popup the toning window has open.
			tongingPopupWindow.dismissAudioProcess();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ULog.d(TAG, "RecordMusicActivity onDestroy");

		// The player is stopped and the reference dropped so no further listener callbacks reach
		// the destroyed views.
		if (mLocalMediaPlayer != null) {
			mLocalMediaPlayer.stop();
			mLocalMediaPlayer = null;
		}
		
		tongingPopupWindow = null;
	}

	/**
	 * The seek bar in initView is given mOnSeekBarChangeListener rather than this; this handler
	 * treats progress as seconds, so 30 seeks to 30000.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser){
			if(mLocalMediaPlayer != null)
				mLocalMediaPlayer.seekToPosition(progress * 1000);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void adjustStreamVolume(int direction) {
		
	}

	@Override
	public void handleMessage(int dismessAudioProcess) {
		
	}
}
