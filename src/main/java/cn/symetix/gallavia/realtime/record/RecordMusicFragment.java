/*
 * Runs a karaoke recording screen around a SongStudio. When the view is created it attaches the
 * accompaniment, loads lyrics from memory or over HTTP, and reads the track length. It then starts
 * recording at once (re-record) or after a five-second countdown. While recording, a Runnable on
 * mHandler polls the studio every 50 ms to move the lyrics, the two timers and the progress bar. A
 * studio status of 5, or the finish dialog, stops the studio and posts RECORD_FINISH, which pushes
 * a RecordMakeFragment that shares the same studio and Song. Lifecycle callbacks pause,
 * resume-pause and stop the studio, and a headset receiver shows an unplug tip.
 */
package cn.symetix.gallavia.realtime.record;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.gallavia.songstudio.SongStudio;
import cn.symetix.gonghui.R;

import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Event;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.MMAlert;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The lint suppression permits the constructors that take arguments; everything they receive is
 * kept only in fields, not in an arguments Bundle.
 */
@SuppressLint("ValidFragment")
public class RecordMusicFragment extends BaseFragment implements
		View.OnClickListener, KalaOKLyricView.SeekToCallback, View.OnTouchListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	private final static String TAG = "RecordMusicActivity";
	/**
	 * Message codes handled by mHandler; DISMESS_AUDIO_PROCESS is public and arrives through
	 * handleMessage(int) like the others.
	 */
	private final int STATUS_UPDATE_LYRC = 3006;
	public final static int DISMESS_AUDIO_PROCESS = 4002;
	private final int RECORD_FINISH = 3008;

	private TextView mTimerTextEscaped = null;
	private TextView mTimerTextLeft = null;
	private TextView mRecordSongName = null;
	private TextView mReRecordBtn = null;
	private TextView mCompleteBtn = null;
	private Button mEffectBtn = null;

	private View mBackBtn = null;

	private ProgressBar mRecordProgressBar = null;

	/**
	 * Track length in milliseconds, set by initTotalTime's prepared callback; while it stays below
	 * 1000, updateSchedule replaces it with the studio's duration.
	 */
	private long totalTime = 0;

	private Song mSong = null;
	private ProgressLoadingDialog dialog;
	private String songUrl = null;

	private SongStudio mSongStudio = null;
	protected String lyricContent;
	/**
	 * isReRecord chooses between an immediate start and the countdown; canEnd turns true in
	 * beginRecord and gates the finish dialog; isSet makes the recorder event fire once, even
	 * though lyric retries run initTask again.
	 */
	public boolean isReRecord = false;
	public boolean canEnd = false;
	private boolean isSet = false;

	private KalaOKLyricView mLyricView;
	private HeadsetPlugReceiver headsetPlugReceiver;
	private ImageView countDownView;
	private TongingPopupWindow tongingPopupWindow;
	private MediaPlayer mediaPlayer;
	/**
	 * While true, a status-5 report from the studio does not save the recording; any status other
	 * than 5 clears it.
	 */
	protected boolean isClickRecord;
	private View headTitleView;
	private View headsetNoticeView;

	public RecordMusicFragment() {
	}

	/**
	 * A null song is replaced by a placeholder with a fixed lyric URL; songUrl is still null at
	 * this point, so the placeholder's fileURL is null.
	 */
	public RecordMusicFragment(SongStudio studio, Song song, boolean isRerecord) {
		mSongStudio = studio;
		mSong = song;
		isReRecord = isRerecord;

		if (mSong == null) {
			mSong = new Song();
			mSong.fileURL = songUrl;
			mSong.lyric_path = "http://lyric.example/lrcx/150/250/39550.lrcx";
		}

		ULog.d(TAG, "mSong.fileURL = " + mSong.fileURL);
	}

	/**
	 * Same fallback as the other constructor, but no studio is given, so onCreateView creates one.
	 */
	public RecordMusicFragment(Song song) {
		mSong = song;
		if (mSong == null) {
			mSong = new Song();
			mSong.fileURL = songUrl;
			mSong.lyric_path = "http://lyric.example/lrcx/150/250/39550.lrcx";
		}

		ULog.d(TAG, "mSong.fileURL = " + mSong.fileURL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RecordFragmentActivity.isRecordFragment = true;
		ViewGroup container1 = (ViewGroup) inflater.inflate(
				R.layout.activity_realtime_record_v3, null);
		ULog.d(TAG, "SongStudio NEW");
		// A studio passed in through the constructor is reused as is; otherwise a new one is
		// attached to the song's file URL.
		if (mSongStudio == null) {
			mSongStudio = new SongStudio();
			mSongStudio.attachURL(mSong.fileURL);
		}
		initView(container1);
		initTask();
		initTotalTime();
		isClickRecord = false;
		// Built after initView because it needs the lyric view that initView looks up.
		tongingPopupWindow = new TongingPopupWindow(this, mSongStudio,
				mLyricView);
		// The re-record path skips the countdown and records straight into recording.aac under the
		// kshare root path, which is the same file the countdown path uses.
		if (isReRecord) {
			countDownView.setVisibility(View.GONE);
			mLyricView.setAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_in_from_bottom));
			mLyricView.setVisibility(View.VISIBLE);
			if (mSongStudio != null) {
				mSong.recordFileURL = CommonUtil.getKshareRootPath()
						+ "/recording.aac";
				mSongStudio.record(mSong.recordFileURL, 0, 0);
				recordingException();
			}
			beginRecord();
		} else {
			timerBeginRecord(5000);
		}
		// Registered last; the null check inside keeps a second call from registering twice.
		initHeadSetReceive();
		return container1;
	}

	/**
	 * The duration is read in the prepared callback, after which the probe player is released and
	 * nulled. If setDataSource or prepare throws, totalTime stays 0 and updateSchedule falls back
	 * to the studio's duration.
	 */
	private void initTotalTime() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				totalTime = mp.getDuration();
				ULog.d(TAG, "totaltime onPrepared: " + totalTime);
				try {
					mediaPlayer.release();
				} catch (Exception e) {
				}
				mediaPlayer = null;
			}

		});
		try {
			mediaPlayer.setDataSource(mSong.fileURL);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ticks land just under whole seconds. For 5000 ms they come near 4990, 3990, 2990 and 1990:
	 * the tick near 2990 falls in (2000, 3000) and shows "two", and the one near 1990 falls in
	 * (1000, 2000) and shows "one". A tick exactly on 3000 or 2000 matches neither branch.
	 */
	private void timerBeginRecord(int time) {
		new CountDownTimer(time, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				ULog.d(TAG, "CountDownTimer: " + millisUntilFinished);
				if (millisUntilFinished < 3000
						&& millisUntilFinished > 2000) {
					countDownView.setImageResource(R.drawable.bg_record_two);
				} else if (millisUntilFinished < 2000
						&& millisUntilFinished > 1000) {
					countDownView.setImageResource(R.drawable.bg_record_one);
				}
			}

			@Override
			public void onFinish() {
				// The timer outlives the fragment, so it must not touch views once the activity is
				// gone or finishing.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				countDownView.setVisibility(View.GONE);
				countDownView = null;
				mLyricView.setAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_in_from_bottom));
				mLyricView.setVisibility(View.VISIBLE);
				if (mSongStudio != null) {
					mSong.recordFileURL = CommonUtil.getKshareRootPath()
							+ "/recording.aac";
					mSongStudio.record(mSong.recordFileURL, 0, 0);
					recordingException();
				}
				beginRecord();
			}
		}.start();
	}

	/**
	 * Picks the lyric URL and starts loading it; requestFailed calls this again on retry, which is
	 * why the event is guarded by isSet.
	 */
	private void initTask() {

		if (mSong == null) {
			Song song = new Song();
			song.lyric_path = "http://lyric.example/lrcx/150/250/39550.lrcx";
			lyric = song.lyric_path;
		} else {
			lyric = mSong.lyric_path;
		}

		initLyricData();
		if (!isSet) {
			isSet = true;
			Event event = new Event("recorder", "record", mSong.bzid);
			event.SendEvent();
		}
	}

	private String lyric;

	/**
	 * Lyric text already held in lyricContent is bound directly, which avoids a second download.
	 */
	private void initLyricData() {
		if (!TextUtils.isEmpty(lyricContent)) {
			LyricManager.getInstance().setCurrentLyric(lyricContent);
			bindLyricRender();
		} else {
			getLyricByApi(lyric);
		}
	}

	/**
	 * The download result is delivered to mLyricListener, and the file is stored under
	 * getSongLyricPath().
	 */
	private void getLyricByApi(String lyricURL) {
		if ("".equals(lyricURL) || lyricURL == null) {
			ULog.d(TAG, "歌词url为空");
		} else {
			KShareUtil.runAsyncTask(lyric, mLyricListener,
					CommonUtil.getSongLyricPath());
		}
	}

	/**
	 * Installs a status listener that replaces any earlier one, so status 5 ends the take unless a
	 * re-record is in progress. It then starts the lyric view and the 50 ms poll; removing the
	 * callback first keeps repeated calls from running two poll loops.
	 */
	private void beginRecord() {
		mSongStudio
				.setStatusChangeListener(new SongStudio.SongStudioStatusChangeListener() {

					@Override
					public void onStatusChanged(int status) {
						ULog.d(TAG, "record finish OnFinishListener");
						if ((!isClickRecord) && (status == 5)) {
							saveRecord();
						} else if (status != 5) {
							isClickRecord = false;
						}
					}
				});
		mLyricView.play();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 50);
		canEnd = true;
	}

	/**
	 * isClickRecord is set before retry() so the take is not saved as finished during the restart;
	 * effect parameters go back to their defaults.
	 */
	private void callreRecord() {
		if (mSongStudio != null) {
			isClickRecord = true;
			mSongStudio.retry();
			recordingException();
			tongingPopupWindow.resetEffectParam();
		}
		beginRecord();
	}

	private void initView(ViewGroup container) {
		container.findViewById(R.id.record_btn_more).setOnClickListener(this);
		container.findViewById(R.id.record_btn_pause).setOnClickListener(this);

		mRecordSongName = (TextView) container.findViewById(R.id.head_title);
		mRecordSongName.setVisibility(View.VISIBLE);

		mTimerTextEscaped = (TextView) container
				.findViewById(R.id.record_time_escaped_text);
		mTimerTextLeft = (TextView) container
				.findViewById(R.id.record_time_left_text);

		mReRecordBtn = (TextView) container
				.findViewById(R.id.record_btn_rerecord);
		mReRecordBtn.setOnClickListener(this);

		mCompleteBtn = (TextView) container
				.findViewById(R.id.record_btn_finish);
		mCompleteBtn.setOnClickListener(this);
		container.findViewById(R.id.record_bg_face).setOnClickListener(this);

		mBackBtn = container.findViewById(R.id.head_back);
		mBackBtn.setOnClickListener(this);

		mEffectBtn = (Button) container.findViewById(R.id.head_right);
		mEffectBtn.setBackgroundResource(R.drawable.btn_record_setting);
		mEffectBtn.setVisibility(View.VISIBLE);
		mEffectBtn.setOnClickListener(this);

		mLyricView = (KalaOKLyricView) container
				.findViewById(R.id.recordmusic_lyricsview_lyric);
		mLyricView.setSeekToCallback(this);
		mRecordProgressBar = (ProgressBar) container
				.findViewById(R.id.record_progressbar);
		mRecordProgressBar.setVisibility(View.VISIBLE);

		mRecordSongName.setText(mSong.name);
		container.findViewById(R.id.container).setOnTouchListener(this);
		headTitleView = container.findViewById(R.id.head_title_linearLayout);
		countDownView = (ImageView) container.findViewById(R.id.record_count_down);
		headsetNoticeView = container.findViewById(R.id.record_headset_notice);
	}

	/**
	 * Reposts itself every 50 ms until beginRecord, onResume or onDestroy removes it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mSongStudio != null)
				updateSchedule();
			mHandler.postDelayed(this, 50);
		}
	};

	/**
	 * Created in a field initializer, so it runs on the thread that constructs the fragment; work
	 * queued here from studio callbacks lands on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case STATUS_UPDATE_LYRC:
				updateSchedule();
				break;
			case RECORD_FINISH:
				try {
					// A null activity is treated the same as a finishing one.
					if (getActivity() != null ? getActivity().isFinishing()
							: true) {
						return;
					}
					if (dialog != null && dialog.isShowing())
						dialog.cancel();
					// The listener is detached before the studio is handed on, so later status
					// changes no longer call saveRecord on this fragment.
					mSongStudio.setStatusChangeListener(null);
					RecordMakeFragment fra = new RecordMakeFragment(
							mSongStudio, mSong);
					KShareUtil.push(getActivity(), fra, R.id.hot_frag);
				} catch (Exception e) {

				}
				break;
			case DISMESS_AUDIO_PROCESS:
				if (tongingPopupWindow != null) {
					tongingPopupWindow.dismissAudioProcess();
				}
			default:
				break;
			}
		}
	};

	/**
	 * Example: totalTime 240000 and playedTime 61000 give an elapsed time of toTime(61000), a
	 * remaining time of "-" plus toTime(179000), and progress 61000. The bar's max is only ever
	 * raised, never lowered.
	 */
	private void updateSchedule() {
		if (totalTime < 1000) {
			totalTime = mSongStudio.duration();
			ULog.d(TAG, "totaltime = " + totalTime);
		}
		long miliseconds = mSongStudio.playedTime();
		LyricController.getInstance().updateByTime(miliseconds);

		mTimerTextEscaped.setText(UIUtil.getInstance().toTime(miliseconds));
		mTimerTextLeft.setText("-"
				+ UIUtil.getInstance().toTime(totalTime - miliseconds));
		if (mRecordProgressBar.getMax() < (int) totalTime) {
			mRecordProgressBar.setMax((int) totalTime);
		}

		mRecordProgressBar.setProgress((int) miliseconds);
	}

	/**
	 * Wraps the code in a Message so the handling runs on mHandler's thread; saveRecord goes
	 * through here from the studio listener.
	 */
	@Override
	public void handleMessage(int what) {
		Message message = mHandler.obtainMessage();
		message.what = what;
		mHandler.sendMessage(message);
	}

	/**
	 * Pairs onStop with onResume so that pause() is called once on stop and once more on the
	 * following resume.
	 */
	private boolean hasPause = false;

	@Override
	public void onResume() {
		super.onResume();
		if (mSongStudio != null) {
			// status 3: recording
			if (mSongStudio.status == 3) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, 50);
			}
		}
		if (hasPause) {
			mSongStudio.pause();
			hasPause = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The effect popup is dismissed before the fragment stops; pause() runs only if the previous
	 * stop has not already been matched by a resume.
	 */
	@Override
	public void onStop() {
		if (tongingPopupWindow != null) {
			tongingPopupWindow.dismissAudioProcess();
		}
		super.onStop();
		ULog.d(TAG, TAG + " onStop");
		if (!hasPause) {
			mSongStudio.pause();
			hasPause = true;
		}
	}

	/**
	 * Unregisters the view from the shared LyricController, ends the poll loop and stops the
	 * studio.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ULog.d(TAG, TAG + " onDestroy");
		LyricController.getInstance().removeRender(mLyricView);
		tongingPopupWindow = null;
		mHandler.removeCallbacks(mUpdateTimeTask);
		mSongStudio.stop();
	}

	/**
	 * Counts lyric download failures across retries; it is never reset.
	 */
	private int error_num = 0;

	private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {
		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			// Decodes the response as UTF-8; if LyricManager rejects the text, the view shows an
			// error state instead of lyrics.
			byte[] bs = httpRequest.getResponseData();

			try {
				lyricContent = new String(bs, 0, bs.length, "UTF-8");
				ULog.i(TAG, lyricContent);
				boolean isSuccess = LyricManager.getInstance()
						.setCurrentLyric(lyricContent);
				if (isSuccess) {
					bindLyricRender();
				} else {
					mLyricView.setError("");
				}
			} catch (UnsupportedEncodingException e) {

			}
		}

		@Override
		public void requestFailed(KHttpRequest httpRequest) {
			if (getActivity() != null) {

				if (getActivity().isFinishing()) {
				} else {
					KShareUtil.showToast(getActivity(),
							getResources().getString(R.string.neterror));
				}
			}

			// The first and second failures retry through initTask; the third, with error_num at
			// 3, stops retrying and shows the lyric error.
			error_num++;
			if (error_num < 3) {
				initTask();
			} else {
				mLyricView.setError("");
				mLyricView.postInvalidate();
			}
		}
	};

	/**
	 * Feedback options listed by showPopupWindow.
	 */
	private String[] items = { "反馈伴奏质量", "反馈歌词错误", "反馈歌词错拍" };

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void seekTo(int position) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		KShareUtil.showToast(getActivity(), "play error");
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mRecordProgressBar.setProgress(0);
	}

	/**
	 * These MediaPlayer callbacks belong to the fragment; the probe player in initTotalTime uses
	 * its own anonymous listener instead.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	/**
	 * The face area and the header's right button both toggle the effect popup.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_bg_face:
			if (tongingPopupWindow != null) {
				tongingPopupWindow.showOrDismissAudioProcess(false);
			}

			break;
		case R.id.head_back:
			giveUprecord();
			break;
		case R.id.record_btn_rerecord:
			reRecord();
			break;
		case R.id.record_btn_finish:

			showFinishPopupWindow();
			break;
		case R.id.record_btn_pause:
			mSongStudio.pause();

			break;
		case R.id.record_btn_more:

			showPopupWindow(headTitleView);
			break;
		case R.id.head_right:
			if (tongingPopupWindow != null) {
				tongingPopupWindow.showOrDismissAudioProcess(false);
			}

			break;
		}

	}

	/**
	 * Shows a loading dialog and swaps in a listener that saves on status 5 whatever isClickRecord
	 * holds, then stops the studio. RECORD_FINISH cancels the dialog.
	 */
	private void stopRecord() {
		if (getActivity() != null) {
			dialog = new ProgressLoadingDialog(getActivity(), "准备回放...");
			dialog.show();
		}
		mSongStudio
				.setStatusChangeListener(new SongStudio.SongStudioStatusChangeListener() {

					@Override
					public void onStatusChanged(int status) {
						ULog.d(TAG, "record finish OnFinishListener");
						if (status == 5)
							saveRecord();
					}
				});
		mSongStudio.stop();
	}

	/**
	 * Stops the studio and queues RECORD_FINISH on mHandler, which hands over to the next
	 * fragment.
	 */
	private void saveRecord() {
		mSongStudio.stop();
		handleMessage(RECORD_FINISH);
	}

	/**
	 * Only the first list item (index 0) restarts the take.
	 */
	private void reRecord() {
		MMAlert.showAlertListView(getActivity(),
				getString(R.string.rerecord_alert_info),
				getResources().getStringArray(R.array.rerecord_item), null,
				true, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 0:
							callreRecord();
							break;

						default:
							break;
						}
					}
				});
	}

	/**
	 * Only the first list item (index 0) leaves, by finishing the host activity.
	 */
	private void giveUprecord() {
		MMAlert.showAlertListView(getActivity(),
				getString(R.string.record_exit_alert_info),
				getResources().getStringArray(R.array.give_up_record_item),
				null, true, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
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
	 * Feeds the current lyric to the shared controller, registers this view as a renderer, redraws
	 * it and positions it at time 0.
	 */
	private void bindLyricRender() {
		if (mLyricView != null) {

			LyricController.getInstance().onLyricChangge(
					LyricManager.getInstance().getCurrentLyric());

			LyricController.getInstance().addRender(mLyricView);
			mLyricView.postInvalidate();
			LyricController.getInstance().updateByTime(0);
		}
	}

	private void showPopupWindow(View parent) {
		if (items != null) {
			MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {
				@Override
				public void onClick(int whichButton) {
					// Index 101 returns silently; any other selection shows a thank-you toast.
					if (whichButton == 101) {
						return;
					} else {
						Toaster.showShort(getActivity(), "感谢反馈");
					}
				}
			};
			MMAlert.showAlertListView(getActivity(), null, items, null, true,
					selectId);
		}
	}

	/**
	 * Does nothing until beginRecord has set canEnd; choosing the single item (index 0) stops and
	 * saves the take.
	 */
	private void showFinishPopupWindow() {
		if (canEnd) {
			String[] items = { "完成" };
			MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {
				@Override
				public void onClick(int whichButton) {
					if (whichButton == 0) {
						stopRecord();
					}

				}
			};
			MMAlert.showAlertListView(getActivity(), "歌曲还没有录制完整，确认要完成录制吗？",
					items, null, true, selectId);
		}
	}

	/**
	 * Listens for headset plug changes for as long as this fragment's activity keeps the receiver
	 * registered.
	 */
	private void initHeadSetReceive() {
		if (headsetPlugReceiver == null) {
			headsetPlugReceiver = new HeadsetPlugReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.HEADSET_PLUG");
			getActivity().registerReceiver(headsetPlugReceiver, filter);
			ULog.d(TAG, "registerReceiver");
		}
	}

	private void unregisterReceiver() {
		if (headsetPlugReceiver != null) {
			getActivity().unregisterReceiver(headsetPlugReceiver);
			headsetPlugReceiver = null;
		}
	}

	private class HeadsetPlugReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A state of 0 shows the tip; a state of 1 is accepted but does nothing.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					ULog.d(TAG, "registerReceiver onReceive");
					showHeadsetTip();
				} else if (intent.getIntExtra("state", 0) == 1) {
				}
			}
		}
	}

	/**
	 * A 7000 ms timer with a 1000 ms interval. The tick near 5990 is the only one in (5000, 6000),
	 * and it slides the notice in; onFinish slides it out, then unregisters the receiver, so the
	 * tip appears at most once.
	 */
	private void showHeadsetTip() {
		new CountDownTimer(7000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if (getActivity() == null
						|| getActivity().isFinishing()
						|| headsetNoticeView == null) {
					return;
				}
				if (millisUntilFinished > 5000 && millisUntilFinished < 6000) {
					headsetNoticeView.setAnimation(AnimationUtils.loadAnimation(
							getActivity(), R.anim.slide_in_from_top));
					headsetNoticeView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFinish() {
				if (getActivity() == null
						|| getActivity().isFinishing()
						|| headsetNoticeView == null) {
					return;
				}
				headsetNoticeView.setAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_out_to_top));
				headsetNoticeView.setVisibility(View.GONE);
				// The view is cleared after the tip, so a later timer that finds it null does
				// nothing.
				headsetNoticeView = null;
				unregisterReceiver();
			}
		}.start();
	}

	private void recordingException() {

	}

	/**
	 * A volume key adjusts both the music and the voice stream and shows the effect popup.
	 */
	@Override
	public void adjustStreamVolume(int keyCode) {
		if (tongingPopupWindow != null) {
			tongingPopupWindow.adjustStreamMusicVolume(keyCode);
			tongingPopupWindow.adjustStreamVoiceVolume(keyCode);
			tongingPopupWindow.showOrDismissAudioProcess(true);
		}
	}
}
