/*
 * Drives the on-screen controls of a live singing room: it inflates one layout, wires its buttons,
 * hides them 2.5 s after the last tap, shows a timer and the online count, and loads lyrics for
 * the current song. The constructor inflates and binds the views, and every other method relies on
 * those fields. SetSong and ChangeSong store the song, read its length through a MediaPlayer and
 * load lyrics from the cached text, an async request or a fallback text lyric. SetSongStudio
 * starts a 50 ms loop that moves the shared LyricController to the studio's playback time. Button
 * taps reach SimpleLiveRoomActivity as EventMessage objects, and clean() stops the loop, detaches
 * the lyric view and releases the player.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.symetix.gallavia.room.getmic.SongStudioActivity;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.EventMessage.EventMessageType;
import cn.symetix.gallavia.room.test.LiveController.LiveControllerType;
import cn.symetix.gallavia.utils.FFMPEGWrapper;
import cn.symetix.gonghui.R;

import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.MMAlert.OnAlertSelectId;
import com.garretra.kshare.widget.TongingPopupWindow;
import com.garretra.songstudio.BaseSongStudio;
import com.garretra.songstudio.LiveSongStudio;
import com.garretra.songstudio.LiveSongStudio.SongStudioMod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LiveRecordController implements OnClickListener {
	static private final String TAG = LiveRecordController.class.getSimpleName();

	private Activity mContext = null;
	private View mView = null;
	private TextView mTimerTextLeft = null;
	private TextView mRoomPeopleNum;
	private Button mDownMicBtn;
	private Button mGetSongBtn;
	private ImageButton mEffectBtn = null;
	private ImageButton mCameraSwitchBtn = null;
	private View mFilterBtn = null;
	private View record_horizontal_scrollview;
	private View headsetNoticeView;
	private MediaPlayer mediaPlayer;

	private SongStudioMod mMod = SongStudioMod.Normal;

	private KalaOKLyricView mLyricView;
	private BaseSongStudio.OnFinishListener mOnFinishListener;
	private BaseSongStudio.OnInterruptListener mOnInterruptListener;

	private BaseLiveRecorder mRecorder = null;

	private LiveSongStudio mSongStudio = null;

	public enum LiveRecordType {
		AudioRecord,
		VideoRecord
	}

	private LiveControllerType mType = LiveControllerType.AudioRecord;

	/**
	 * A null mod keeps the Normal default. initView runs here so the view fields are set before
	 * any other method uses them.
	 */
	public LiveRecordController(Activity context, SongStudioMod mod) {
		mContext = context;
		if (mod != null) {
			mMod = mod;
		}
		initView();
	}

	public void init(User user, LiveControllerType type) {

	}

	/**
	 * Wraps the clicked view id in a ViewMessage and hands it to the host activity under message
	 * code 4; if the context is any other Activity, nothing is sent.
	 */
	private void SendViewEventMessage(int viewid) {
		if (mContext instanceof SimpleLiveRoomActivity) {
			((SimpleLiveRoomActivity) mContext).SendMessageToHandle(4,
					new EventMessage(EventMessageType.ViewMessage, viewid));
		}
	}

	public void pause() {

	}

	/**
	 * Stops the timer loop, detaches this lyric view from the singleton LyricController so it is
	 * no longer drawn into, and releases a MediaPlayer still waiting on its length read.
	 */
	public void clean() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (tongingPopupWindow != null) {
			tongingPopupWindow.dismissAudioProcess();
		}
		mSongStudio = null;
		LyricController.getInstance().removeRender(mLyricView);
		tongingPopupWindow = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * A null type is ignored. Audio hides the camera and filter buttons and video shows them;
	 * showButtons reads mType again when it restores the buttons after a tap.
	 */
	public void setControllerType(LiveControllerType type) {
		if (type == null) {
			return;
		}
		mType = type;
		switch (mType) {
			case AudioRecord: {
				mCameraSwitchBtn.setVisibility(View.GONE);
				mFilterBtn.setVisibility(View.GONE);
			}
				break;
			case VideoRecord: {
				mCameraSwitchBtn.setVisibility(View.VISIBLE);
				mFilterBtn.setVisibility(View.VISIBLE);
			}
				break;

			default:
				break;
		}
	}

	protected TongingPopupWindow tongingPopupWindow;

	/**
	 * A non-null studio builds the audio-effect popup around it and the lyric view, then starts
	 * the timer loop through beginRecord. A null studio only clears the field, and the loop keeps
	 * running while updateSchedule is skipped.
	 */
	public void SetSongStudio(LiveSongStudio songstudio) {
		mSongStudio = songstudio;

		if (mSongStudio != null) {
			tongingPopupWindow = new TongingPopupWindow(mContext, mSongStudio, mLyricView);
			tongingPopupWindow.isLyricViewUp = false;
			beginRecord();
		}
	}

	public void updateMod(SongStudioMod mod) {
		if (mod != null) {
			mMod = mod;
		}
		if (mMod == SongStudioMod.Perform) {
			mGetSongBtn.setVisibility(View.VISIBLE);
		} else {
			mGetSongBtn.setVisibility(View.GONE);
		}
	}

	private Song mSong;
	private String mLyric;

	protected String lyricContent;

	/**
	 * With no song set, a placeholder song with the empty sound and an empty lyric path is built,
	 * so initLyricData ends in updateEmptyLyric instead of a request. The text-lyric panel and its
	 * link are hidden until a fallback lyric arrives.
	 */
	private void initTask() {

		if (mLyricView != null) {
			mLyricView.setError("");
			mLyricView.postInvalidate();
		}

		if (mSong == null) {
			mSong = new Song();
			mSong.fileURL = FFMPEGWrapper.getEmptySound();
			mSong.lyric_path = "";
			mLyric = "";
		} else {
			mLyric = mSong.lyric_path;
		}

		ULog.d(TAG, "lyric: " + mLyric);
		initLyricData();

		mShowNetLyricButton.setVisibility(View.GONE);
		mLyricNetView.setVisibility(View.GONE);
	}

	/**
	 * Text already cached in lyricContent is parsed at once. Otherwise the current lyric is
	 * cleared and fetched from mLyric; SetSong and ChangeSong empty lyricContent first, so a new
	 * song always triggers a fetch.
	 */
	private void initLyricData() {

		ULog.d(TAG, "lyricContent: " + lyricContent);
		if (!TextUtils.isEmpty(lyricContent)) {
			LyricManager.getInstance().setCurrentLyric(lyricContent);
			bindLyricRender();
		} else {
			LyricManager.getInstance().setCurrentLyric("");
			getLyricByApi(mLyric);
		}
	}

	private void updateEmptyLyric() {
		if (mLyricView != null) {
			mLyricView.setError("");
			mLyricView.postInvalidate();
		}
	}

	/**
	 * A null or empty path skips the request and clears the lyric view's error text. The request
	 * is issued for mLyric, which is the value the caller passes in here.
	 */
	private void getLyricByApi(String lyricURL) {
		if (!"".equals(lyricURL) && lyricURL != null) {

			KShareUtil.runAsyncTask(mLyric, mLyricListener,
					CommonUtil.getSongLyricPath());
		} else {
			ULog.d(TAG, "歌词url为空");
			updateEmptyLyric();

		}
	}

	private long totalTime = 0;

	/**
	 * Reads the song length before loading lyrics. A null song sets totalTime to 0 and leads
	 * initTask to build the placeholder song.
	 */
	public void SetSong(Song song) {
		mSong = song;
		lyricContent = "";
		initTotalTime();
		initTask();
	}

	/**
	 * Each call creates a new MediaPlayer just to read the song length; the player is released
	 * inside onPrepared, or at the next call or clean() if it is still held.
	 */
	private void initTotalTime() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		ULog.d(TAG, "mSong: " + mSong);
		if (mSong == null) {
			totalTime = 0;
		} else {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					totalTime = mp.getDuration();
					ULog.d(TAG, "totaltime onPrepared: " + totalTime);
					try {
						mp.release();
					} catch (Exception e) {

					}
					// The field is cleared only when it still holds this player, so a newer player
					// created by a later initTotalTime call is not dropped.
					if (mediaPlayer == mp) {
						mediaPlayer = null;
					}
				}
			});
			// If the source cannot be set or prepared, totalTime keeps its previous value;
			// updateSchedule then takes the studio's duration while totalTime stays under 1000.
			try {
				mediaPlayer.setDataSource(mSong.fileURL);
				mediaPlayer.prepare();// 准备 同步

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only in Perform mode with a non-null song. It reloads lyrics and length, slides the
	 * lyric view in from the bottom and restarts the timer loop.
	 */
	public void ChangeSong(Song song) {
		if (mMod == SongStudioMod.Perform && song != null) {
			mSong = song;
			lyricContent = "";
			initTask();
			initTotalTime();
			mLyricView.setAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.slide_in_from_bottom));
			mLyricView.setVisibility(View.VISIBLE);
			beginRecord();
		}

	}

	/**
	 * Inflates the layout on the first call only; later calls return the same view.
	 */
	public View getView() {
		if (mView != null)
			return mView;
		mView = ViewGroup.inflate(mContext, R.layout.view_live_record_controller,
				null);
		return mView;
	}

	private void initView() {
		getView();
		mTimerTextLeft = (TextView) mView.findViewById(R.id.room_time_left_text);
		// 人数
		mRoomPeopleNum = (TextView) mView.findViewById(R.id.room_people_num);

		mDownMicBtn = (Button) mView.findViewById(R.id.btn_down_mic);
		mDownMicBtn.setVisibility(View.VISIBLE);
		mDownMicBtn.setOnClickListener(this);

		mGetSongBtn = (Button) mView.findViewById(R.id.btn_getsong);
		mGetSongBtn.setVisibility(View.GONE);
		if (mMod == SongStudioMod.Perform) {
			mGetSongBtn.setVisibility(View.VISIBLE);
		}
		mGetSongBtn.setOnClickListener(this);
		mCameraSwitchBtn = (ImageButton) mView.findViewById(R.id.btn_camera_switch);
		mCameraSwitchBtn.setVisibility(View.GONE);
		mCameraSwitchBtn.setOnClickListener(this);

		mEffectBtn = (ImageButton) mView.findViewById(R.id.btn_record_setting);
		mEffectBtn.setVisibility(View.VISIBLE);
		mEffectBtn.setOnClickListener(this);

		mFilterBtn = mView.findViewById(R.id.btn_filter);
		mFilterBtn.setVisibility(View.GONE);
		mFilterBtn.setOnClickListener(this);

		mView.findViewById(R.id.record_filter1).setOnClickListener(this);
		mView.findViewById(R.id.record_filter2).setOnClickListener(this);
		mView.findViewById(R.id.record_filter3).setOnClickListener(this);
		mView.findViewById(R.id.record_filter4).setOnClickListener(this);
		mView.findViewById(R.id.record_filter5).setOnClickListener(this);
		mView.findViewById(R.id.record_filter6).setOnClickListener(this);
		mView.findViewById(R.id.record_filter7).setOnClickListener(this);

		record_horizontal_scrollview = mView
				.findViewById(R.id.record_horizontal_scrollview);
		record_horizontal_scrollview.setVisibility(View.GONE);

		mLyricView = (KalaOKLyricView) mView
				.findViewById(R.id.recordmusic_lyricsview_lyric);
		// Background alpha 100 of 255 leaves the lyric panel partly transparent.
		mLyricView.getBackground().setAlpha(100);
		mLyricView.setError("");
		mLyricView.postInvalidate();
		mLyricNetView = mView.findViewById(R.id.lyric_for_net_layout);
		mLyricNetTextView = (TextView) mView.findViewById(R.id.lyric_net_textview);
		mLyricNetView.setVisibility(View.GONE);

		mShowNetLyricButton = (TextView) mView.findViewById(R.id.show_net_lyric);
		mShowNetLyricButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mShowNetLyricButton.setVisibility(View.GONE);

		headsetNoticeView = mView.findViewById(R.id.record_headset_notice);

		// A tap on the root view brings the hidden buttons back, as handled in onClick, and the
		// first auto-hide is scheduled just below.
		mView.setOnClickListener(this);
		mTimerTextLeft.setVisibility(View.GONE);
		mRoomPeopleNum.setVisibility(View.GONE);
		mHandler.postDelayed(mDisMissButtonsTask, DismissTimeDelay);

	}

	private static final int DismissTimeDelay = 2500;

	/**
	 * handleMessage is empty; the handler only posts the hide and timer runnables on the looper of
	 * the thread that built this controller.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Buttons and the timer/people-count texts swap places, so the timer and the count are hidden
	 * while the buttons are shown.
	 */
	private void showButtons() {
		mDownMicBtn.setVisibility(View.VISIBLE);
		mEffectBtn.setVisibility(View.VISIBLE);
		if (mMod == SongStudioMod.Perform) {
			mGetSongBtn.setVisibility(View.VISIBLE);
		}
		if (mType == LiveControllerType.VideoRecord) {
			mCameraSwitchBtn.setVisibility(View.VISIBLE);
			mFilterBtn.setVisibility(View.VISIBLE);
		}
		mTimerTextLeft.setVisibility(View.GONE);
		mRoomPeopleNum.setVisibility(View.GONE);
	}

	private void dismissButtons() {
		mDownMicBtn.setVisibility(View.GONE);
		mEffectBtn.setVisibility(View.GONE);
		mGetSongBtn.setVisibility(View.GONE);
		mCameraSwitchBtn.setVisibility(View.GONE);
		mFilterBtn.setVisibility(View.GONE);
		mTimerTextLeft.setVisibility(View.VISIBLE);
		mRoomPeopleNum.setVisibility(View.VISIBLE);
	}

	private Runnable mDisMissButtonsTask = new Runnable() {

		@Override
		public void run() {
			dismissButtons();
		}
	};

	/**
	 * Starts on the first filter. onClick returns at once for this id, so tapping the filter
	 * already in use does nothing.
	 */
	private int selectedFilterViewId = R.id.record_filter1;
	private long changeTime = 0;
	private boolean isChanging = false;

	@Override
	public void onClick(final View v) {
		if (selectedFilterViewId == v.getId()) {
			return;
		}
		// A tap on the background closes the filter strip, shows the buttons and restarts the 2.5
		// s hide countdown, so steady tapping keeps them on screen.
		if (v == mView) {
			record_horizontal_scrollview.setVisibility(View.GONE);
			mHandler.removeCallbacks(mDisMissButtonsTask);
			showButtons();
			mHandler.postDelayed(mDisMissButtonsTask, DismissTimeDelay);
			return;
		}
		switch (v.getId()) {
			case R.id.btn_record_setting:
				if (tongingPopupWindow != null) {
					tongingPopupWindow.showOrDismissAudioProcess();
				}
				break;
			case R.id.btn_down_mic: {
				MMAlert.showMyAlertDialog(
						mContext,
						mContext.getString(R.string.alert),
						mContext.getString(R.string.room_down_mic_dialog_tip),
						R.string.ok, R.string.cancel, new OnAlertSelectId() {

							@Override
							public void onClick(int whichButton) {
								// Only whichButton 102 acts: the recorder, if any, is finished
								// first, then the activity is told about the down-mic click. Other
								// values do nothing.
								switch (whichButton) {
									case 102:
										if (mRecorder != null) {
											mRecorder.OnFinish();
										}
										SendViewEventMessage(R.id.btn_down_mic);
										break;
								}
							}
						});
			}
				break;

			case R.id.record_filter1:
			case R.id.record_filter2:
			case R.id.record_filter3:
			case R.id.record_filter4:
			case R.id.record_filter5:
			case R.id.record_filter6:
			case R.id.record_filter7:
				changeFilter(v);
				break;

			case R.id.btn_camera_switch:
				SendViewEventMessage(v.getId());
				break;

			case R.id.btn_filter:
				showOrDismissFilter();
				break;

			case R.id.btn_getsong: {
				if (mContext != null && !mContext.isFinishing()) {
					SongStudioActivity.launch(mContext,
							mContext.getResources().getString(R.string.singing));
				}
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Opening the filter strip first closes the audio-effect popup, so the two never show at once.
	 */
	public void showOrDismissFilter() {
		if (record_horizontal_scrollview.getVisibility() == View.VISIBLE) {
			record_horizontal_scrollview.setVisibility(View.GONE);
		} else {
			if (tongingPopupWindow != null) {
				tongingPopupWindow.dismissAudioProcess();
			}
			record_horizontal_scrollview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The previous highlight is looked up through the activity. If that view is not found, nothing
	 * changes, not even selectedFilterViewId.
	 */
	private void selectedFilterView(int lastId, View view) {
		if (view != null && mContext.findViewById(lastId) != null) {
			mContext.findViewById(lastId).setBackgroundDrawable(null);
			selectedFilterViewId = view.getId();
			view.setBackgroundResource(R.drawable.filter_selected_bg);
		}
	}

	/**
	 * A tap within 100 ms of the last change is dropped; for example a change at 1000 ms followed
	 * by a tap at 1080 ms is ignored, since 80 is not over 100. isChanging is set and cleared
	 * within the same call.
	 */
	private void changeFilter(final View v) {
		if (v != null && !isChanging) {
			if ((System.currentTimeMillis() - changeTime) > 100) {
				isChanging = true;
				changeTime = System.currentTimeMillis();
				selectedFilterView(selectedFilterViewId, v);
				SendViewEventMessage(v.getId());
				isChanging = false;
			}
		}
	}

	private static final long DELAY_TIME = 50;

	/**
	 * The pending update is removed before posting, so only one timer loop is ever queued.
	 */
	private void beginRecord() {
		mLyricView.play();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, DELAY_TIME);
	}

	private long getDuratioin() {
		return mSongStudio != null ? mSongStudio.getDuration() : 0;
	}

	private long getCurrentPlaybackTime() {
		return mSongStudio != null ? mSongStudio.getCurrentPlaybackTime() : 0;
	}

	/**
	 * Re-posts itself every 50 ms whether or not a studio is set, until clean() removes it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {

		@Override
		public void run() {
			if (mSongStudio != null) {
				updateSchedule();
			}
			mHandler.postDelayed(this, DELAY_TIME);
		}
	};

	/**
	 * A totalTime under 1000 ms counts as unknown and is replaced by the studio duration. With a
	 * total of 180000 and position 175500 the remaining time shown is 4500; a position past the
	 * total clamps to 0. Perform mode shows the studio's total playback time instead.
	 */
	private void updateSchedule() {

		if (totalTime < 1000) {
			totalTime = getDuratioin();
			ULog.d(TAG, "totaltime = " + totalTime);
		}
		long miliseconds = getCurrentPlaybackTime();

		LyricController.getInstance().updateByTime(miliseconds);
		long lastedtime = totalTime - miliseconds;
		if (lastedtime < 0) {
			lastedtime = 0;
		}

		if (mMod == SongStudioMod.Perform) {

			long total = mSongStudio.getTotalPlaybackTime();
			mTimerTextLeft.setText(UIUtil.getInstance().toTime(total));
		} else {
			mTimerTextLeft.setText(UIUtil.getInstance().toTime(lastedtime));
		}

		// The online count comes from the activity's static room, followed by a suffix character.
		if (SimpleLiveRoomActivity.mRoom != null) {
			// 人数
			mRoomPeopleNum.setText(SimpleLiveRoomActivity.mRoom.onlineusers + "人");
		}

	}

	// ====================歌词============================================
	// ====================歌词============================================
	// ====================歌词============================================
	// ====================歌词============================================

	private View mLyricNetView;
	private TextView mShowNetLyricButton;
	private TextView mLyricNetTextView;
	/**
	 * Decodes the fallback lyric as UTF-8 and shows it only when the text is non-empty.
	 */
	private OnKHttpRequestListener mNetLyricListener = new OnKHttpRequestListener() {

		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			byte[] bs = httpRequest.getResponseData();
			try {
				String lyricNetContent = new String(bs, 0, bs.length, "UTF-8");
				ULog.i(TAG, lyricNetContent);
				if (!TextUtils.isEmpty(lyricNetContent)) {
					initNetLyric(lyricNetContent);
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
	};

	private void getLyricNet(String lyricURL) {
		if (!"".equals(lyricURL) && lyricURL != null) {

			KShareUtil.runAsyncTask(lyricURL, mNetLyricListener,
					CommonUtil.getSongLyricPath());
		} else {
			ULog.d(TAG, "歌词url为空");
		}
	}

	/**
	 * Swaps the karaoke view for a text link. Tapping the link opens the plain-text panel, and
	 * tapping the text closes it again, so the panel stays hidden until the link is tapped.
	 */
	private void initNetLyric(String lyricNetContent) {
		if (mLyricNetView == null || mLyricNetTextView == null
				|| mShowNetLyricButton == null) {
			return;
		}
		mLyricView.setVisibility(View.INVISIBLE);
		mShowNetLyricButton.setVisibility(View.VISIBLE);
		mLyricNetTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLyricNetView.setVisibility(View.GONE);
				mShowNetLyricButton.setVisibility(View.VISIBLE);

			}
		});
		mShowNetLyricButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLyricNetView.setVisibility(View.VISIBLE);
				mShowNetLyricButton.setVisibility(View.GONE);

			}
		});
		mLyricNetTextView.setText(lyricNetContent);

	}

	// ============获取歌词==========================
	// ============获取歌词==========================
	// ============获取歌词==========================
	private int error_num = 0;
	/**
	 * The decoded text is cached in lyricContent even when it fails to parse; only a parsed lyric
	 * is bound to the view.
	 */
	private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {

		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			byte[] bs = httpRequest.getResponseData();
			try {
				lyricContent = new String(bs, 0, bs.length, "UTF-8");
				ULog.i(TAG, lyricContent);

				boolean isSuccess = LyricManager.getInstance().setCurrentLyric(lyricContent);
				if (isSuccess) {
					setError("");
					bindLyricRender();
				} else {
					setError("");
				}
			} catch (UnsupportedEncodingException e) {
			}
		}

		@Override
		public void requestFailed(KHttpRequest httpRequest) {
			// The first two failures retry through initTask, which fetches again because
			// lyricContent is still empty. From the third on, the song's text lyric is fetched
			// instead.
			error_num++;
			if (error_num < 3) {
				initTask();
			} else {
				if (httpRequest.getErrno() == 404) {
					setError("");
				} else {
					setError("");
				}
				if (mSong != null) {
					getLyricNet(mSong.getNetLyrc());
				}
			}

		}
	};

	/**
	 * Shows the given message on the lyric view; every caller in this class passes an empty
	 * string.
	 */
	private void setError(String error) {
		if (mLyricView != null) {
			ULog.d(TAG, error);
			mLyricView.setError(error);
			mLyricView.postInvalidate();
		}

	}

	// =====绑定==========================================
	// =====绑定==========================================
	// =====绑定==========================================
	private void bindLyricRender() {
		if (mLyricView != null) {
			LyricController.getInstance().onLyricChangge(LyricManager.getInstance().getCurrentLyric());
			LyricController.getInstance().addRender(mLyricView);
			mLyricView.postInvalidate();
			// 初始歌词界面，应该为0
			LyricController.getInstance().updateByTime(0);
		}
	}

}
