/*
 * Runs a karaoke recording screen. It builds an audio-only SongStudio or a LocalVideoSongStudio
 * for the song, loads lyrics, optionally lets the user pick a camera filter, and runs a three-step
 * countdown before recording. While recording, a 50 ms runnable polls the studio's playback time
 * to drive the lyrics, both timers and the progress bar. For video songs, camera frames pass
 * through a crop and an optional filter to the screen, and are also blended with a watermark image
 * and pushed into the studio as YUV data. Completion, recording errors and panel closing are
 * routed through mHandler, and a finished recording hands the studio to the next fragment in
 * R.id.hot_frag.
 */
package cn.symetix.gallavia.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.filter.MyFilter;
import cn.symetix.gallavia.room.MyCameraPreviewInput;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gallavia.utils.VideoUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Event;
import com.garretra.kshare.requestobjs.Report;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo.MediaType;
import com.garretra.kshare.utils.AnimationUtil;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.KalaOKLyricView.SeekToCallback;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.MMAlert.OnAlertSelectId;
import com.garretra.kshare.widget.TongingPopupWindow;
import com.garretra.songstudio.AudioNodeMic.RecordErrorException;
import com.garretra.songstudio.AudioNodeMic.RecordException;
import com.garretra.songstudio.BaseSongStudio;
import com.garretra.songstudio.BaseSongStudio.OnFinishListener;
import com.garretra.songstudio.BaseSongStudio.SongStudioStatus;
import com.garretra.songstudio.LocalVideoSongStudio;
import com.garretra.songstudio.SongStudio;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.MultiInputFilter;
import project.android.imageprocessing.filter.blend.ScreenBlendFilter;
import project.android.imageprocessing.filter.colour.GreyScaleFilter;
import project.android.imageprocessing.filter.colour.SaturationFilter;
import project.android.imageprocessing.filter.colour.SepiaFilter;
import project.android.imageprocessing.filter.processing.CropFilter;
import project.android.imageprocessing.filter.processing.FlipFilter;
import project.android.imageprocessing.input.ImageResourceInput;
import project.android.imageprocessing.output.ScreenEndpoint;
import project.android.imageprocessing.output.YUVOutput;
import project.android.imageprocessing.output.YUVOutput.YUVOutputCallback;

/**
 * The song and, for re-recording, the flag arrive through constructor arguments rather than a
 * Bundle, which is why the ValidFragment lint check is suppressed.
 */
@SuppressLint("ValidFragment")
public class RecordMusicFragment extends Fragment implements
		OnClickListener, SeekToCallback, OnTouchListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "RecordMusicActivity";
	/* 最终处理的handler */
	private static final int RECORD_FINISH = 3008;
	/** 没有权限录音 */
	private static final int STATUS_ERROR_NOT_ALLOW = 5002;
	/** 麦克风被占用 */
	private static final int STATUS_ERROR_USED = 5003;
	/** 麦克风错误 */
	private static final int STATUS_ERROR_MIC_INIT = 5004;
	/** 没有权限打开摄像头 */
	private static final int STATUS_ERROR_VIDEO_NOT_ALLOW = 5005;

	/**
	 * Public so outside code can close the effect panel through handleMessage(int), on the
	 * handler's thread.
	 */
	public static final int DISMESS_AUDIO_PROCESS = 4002;

	/**
	 * The input and output sizes come from the same two VideoUtils getters, so they are equal.
	 * They are read once, when the class loads.
	 */
	public static final int IN_VIDEO_WIDTH = VideoUtils.getLocalVideoWidth();
	public static final int IN_VIDEO_HEIGHT = VideoUtils.getLocalVideoHeight();
	public static final int OUT_VIDEO_WIDTH = VideoUtils.getLocalVideoWidth();
	public static final int OUT_VIDEO_HEIGHT = VideoUtils.getLocalVideoHeight();

	private TextView mTimerTextEscaped = null;// 录音中已显示时间
	private TextView mTimerTextLeft = null;// 总时长

	private HeadsetPlugReceiver headsetPlugReceiver;

	private TextView mRecordSongName = null;

	private TextView mReRecordBtn = null;// 重录
	private TextView mCompleteBtn = null;// 完成

	private Button mEffectBtn = null;// 调整音效Button
	private ImageView head_arrows = null;
	private View mBackBtn = null;
	private Button mFilterBtn = null;
	private ProgressBar mRecordProgressBar = null;

	/**
	 * Set from a probe MediaPlayer in initTotalTime. While it stays below 1000 ms, updateSchedule
	 * asks the studio for the duration again on every tick.
	 */
	private long totalTime = 0;//毫秒
	private Song mSong = null;

	private String songUrl = null;

	/**
	 * Created once in onCreateView: a SongStudio for audio songs, a LocalVideoSongStudio
	 * otherwise.
	 */
	private BaseSongStudio mSongStudio = null;

	/**
	 * Set by initNetLyric. When true, the countdown leaves the karaoke lyric view hidden, because
	 * plain-text lyrics are shown instead.
	 */
	private boolean mShowNetLyric = false;

	/**
	 * When true, onCreateView skips the countdown and the filter strip and restarts recording at
	 * once.
	 */
	public boolean isReRecord = false;
	/**
	 * Becomes true in beginRecord. Until then showFinishPopupWindow does nothing, so recording
	 * cannot be ended before it has started.
	 */
	public boolean canEnd = false;
	
	/**
	 * Raw lyric text from the last successful download. When set, initLyricData binds it directly
	 * instead of fetching again.
	 */
	protected String lyricContent;
	
	/**
	 * changeTime and isChanging throttle changeFilter. isSet lets initTask send its event only
	 * once, even when lyric retries call initTask again.
	 */
	private long changeTime = 0;
	private boolean isChanging = false;
	private boolean isSet = false;
	/**
	 * Re-posts itself every DELAY_TIME ms until removeCallbacks runs in onPause, or before
	 * beginRecord or onResume post it again. At 50 ms the UI refreshes about 20 times a second.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if(mSongStudio!=null)
			updateSchedule();
			mHandler.postDelayed(this, DELAY_TIME);
		}
	};
	private static final long DELAY_TIME = 50;
	/**
	 * Gates whether plugging in a headset passes true to the studio. Unplugging always passes
	 * false.
	 */
	private boolean canRealTime = true;
	
	/** handler */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each case runs on the thread that owns this Handler, which lets recording callbacks
			// trigger dialogs and fragment changes safely.
			switch (msg.what) {
			case STATUS_UPDATE_LYRC:
				updateSchedule();
				break;
			case RECORD_FINISH:
				try {
	                // The push is skipped if the activity is gone or finishing. Any exception
	                // during the push is swallowed.
	                if (getActivity() != null && !getActivity().isFinishing()) {
	                    if (dialog != null && dialog.isShowing()) {
	                        dialog.cancel();
	                    }
	                    // The finish listener is cleared first, so a later finish callback from
	                    // the studio cannot save and push a second time.
	                    mSongStudio.setOnFinishListener(null);
	                    // The studio type picks the next screen: RecordMakeFragment for audio,
	                    // RecordVideoMakeFragment for video.
	                    KShareUtil.push(getActivity(), mSongStudio instanceof SongStudio ? new RecordMakeFragment((SongStudio)mSongStudio)
	                    		: new RecordVideoMakeFragment(mSongStudio), R.id.hot_frag);
	                }
	            }catch(Exception e) {}
				break;
			case STATUS_ERROR_NOT_ALLOW:
				showException(getActivity(), R.string.record_not_allow_alert_info);
				break;
			case STATUS_ERROR_USED:
				showException(getActivity(),
						R.string.record_exception_exit_alert_info);
				break;
			case STATUS_ERROR_MIC_INIT:
				showException(getActivity(),
						R.string.record_exception_error_init);
				break;
			case STATUS_ERROR_VIDEO_NOT_ALLOW:
				CameraUtil.showException(getActivity(),
						R.string.record_camera_not_allow_alert_info, true);
				break;
			case DISMESS_AUDIO_PROCESS:
				if(tongingPopupWindow!=null)
					tongingPopupWindow.dismissAudioProcess();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * showNum counts error reports, and show latches after the first one, so only the first
	 * recording error opens an alert.
	 */
	private int showNum = 0;
	private boolean show;

	private KalaOKLyricView mLyricView = null;// 歌词
	private MediaPlayer mediaPlayer;

	private final int STATUS_UPDATE_LYRC = 3006;
	/**
	 * Created in stopRecord and cancelled by the RECORD_FINISH case.
	 */
	private ProgressLoadingDialog dialog;
	/**
	 * Lyric file URL, copied from mSong in initTask.
	 */
	private String lyric;
	/**
	 * Indexes 0 to 2 match the cases in showPopupWindow. Each index is sent with its own report
	 * key.
	 */
	private String[] items = {"反馈伴奏质量", "反馈歌词错误", "反馈歌词错拍"};
	/**
	 * Last known headset state. beginRecord passes it to the studio, because the receiver may have
	 * fired before recording began.
	 */
	private boolean isHeadPhone = false;

	/**
	 * The root view inflated in onCreateView. Filter buttons are looked up through it later.
	 */
	private ViewGroup container;

	private TongingPopupWindow tongingPopupWindow;



	/**
	 * Re-entry guard for switchCamera. It is reset even when the switch throws.
	 */
	private boolean switchPress;
	/**
	 * Preview chain: input feeds cFilter, then optionally lastfilter, then screen. The same branch
	 * also feeds mMultiInputFilter, whose output goes to the YUV recorder.
	 */
	private MyCameraPreviewInput input;
	private CropFilter cFilter;
	private FlipFilter flipFilter;
	private ScreenEndpoint screen;
	private ArrayList<BasicFilter> filterList;
	private MultiInputFilter mMultiInputFilter;

	private View record_horizontal_scrollview;

	private ImageView countDownView;
	private View headsetNoticeView;

	/**
	 * Maps a filterList index to its button. record_filter1 means "no filter" and has no index.
	 * Example: a saved id of 2 highlights record_filter4, which applies filterList.get(2).
	 */
	private static final Map<Integer, Integer> filterIdToViewId = new HashMap<Integer, Integer>(){{
		put(0, R.id.record_filter2);
		put(1, R.id.record_filter3);
		put(2, R.id.record_filter4);
		put(3, R.id.record_filter5);
		put(4, R.id.record_filter6);
		put(5, R.id.record_filter7);
	}};
	/**
	 * Watermark image source. It is registered first in the blend filter each time the chain is
	 * rebuilt.
	 */
	private ImageResourceInput input2;
	private View mLyricNetView;
	private TextView mLyricNetTextView;
	/**
	 * The filter currently linked after the crop. Null means the crop output goes straight on.
	 */
	private BasicFilter lastfilter;
	/**
	 * Id of the highlighted filter button. onClick ignores taps on this id, so the same filter is
	 * never re-applied.
	 */
	private int selectedFilterViewId = R.id.record_filter1;
	private View headTitleView;
	private View recordLayoutHead;
	/**
	 * Counts failed lyric downloads. The first two failures retry, and the third falls back to the
	 * plain-text lyric.
	 */
	private int error_num = 0;
	private TextView mShowNetLyricButton;
	private View recordStart;// 播放倒计时三张图片
	
	/**
	 * The fragment framework needs a public no-argument constructor to re-create a fragment.
	 */
	public RecordMusicFragment() {
		
	}
	
	/**
	 * A null song is replaced by a placeholder whose file URL is songUrl and whose lyric path is
	 * fixed.
	 */
	public RecordMusicFragment(Song song) {
		super();
		mSong = song;
		
		if (mSong == null) {
			mSong = new Song();
			mSong.fileURL = songUrl;
			mSong.lyric_path = "http://lyric.example/lrcx/150/250/39550.lrcx";
		}

		ULog.d(TAG, "mSong.fileURL = " + mSong.fileURL);
	}

	/**
	 * Only the studio's mixedSong is kept; the studio argument is not stored. onCreateView
	 * therefore builds a fresh studio for the re-recording.
	 */
	public RecordMusicFragment(BaseSongStudio mSongStudio, boolean isRecord){
		super();
		mSong = mSongStudio.mixedSong;
		this.isReRecord = isRecord;
		if (mSong == null) {
			mSong = new Song();
			mSong.fileURL = songUrl;
			mSong.lyric_path = "http://lyric.example/lrcx/150/250/39550.lrcx";
		}

		ULog.d(TAG, "mSong.fileURL = " + mSong.fileURL);
	}
	
	/**
	 * Order matters here. initView must run before initTask, because lyric errors and rendering
	 * use mLyricView. The effect panel is built from the studio and the lyric view after both
	 * exist. Recording then starts in one of three ways: at once for a re-record, after the
	 * countdown for audio, or on a tap of recordStart for video.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The returned root is kept in container for later lookups.
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.activity_record_v3, null);
		this.container = root;
		// The studio is built only once, so a re-created view keeps the existing studio and its
		// recording.
		if(mSongStudio == null) {
			
			// Audio songs show no camera, so the GL view gets a renderer that draws nothing.
			if (mSong.getMediaType() == MediaType.Audio) {
				mSongStudio = new SongStudio(mSong, false);
				((FastImageProcessingView) root.findViewById(R.id.record_video))
				.setRenderer(new GLSurfaceView.Renderer() {
					@Override
					public void onSurfaceCreated(GL10 gl, EGLConfig config) {
					}
					@Override
					public void onSurfaceChanged(GL10 gl, int width, int height) {
					}
					@Override
					public void onDrawFrame(GL10 gl) {
					}
				});
			} else {
				mSongStudio = new LocalVideoSongStudio(mSong, false);
				((LocalVideoSongStudio)mSongStudio).initInOutVideo(IN_VIDEO_WIDTH,
						IN_VIDEO_HEIGHT, OUT_VIDEO_WIDTH, OUT_VIDEO_HEIGHT);
			}
			
			// Errors from the recorder are translated into handler messages by recordingException.
			mSongStudio.setRecordException(new RecordException() {
				@Override
				public void OnException(RecordErrorException exception) {
					recordingException(exception);
				}
			});
		}
		initView(root);
		initTask();
		initTotalTime();
		showVideoSize();
		// The panel's lyricHeight and this fragment's copy are both 70 dp in pixels.
		tongingPopupWindow = new TongingPopupWindow(RecordMusicFragment.this, mSongStudio, mLyricView);
		tongingPopupWindow.lyricHeight = lyricHeight = CommonUtil
				.dipToPixel(70);
		if (isReRecord) {
			countDownView.setVisibility(View.GONE);
			record_horizontal_scrollview.setVisibility(View.GONE);
			recordLayoutHead.setVisibility(View.VISIBLE);
			recordStart.setVisibility(View.GONE);
			// A video re-record restores the saved filter and camera through initFilterView before
			// restarting. An audio re-record restarts directly.
			if (mSong.getMediaType() == MediaType.Video) {
				initFilterView(root, isReRecord);
				callreRecord();
				mFilterBtn.setVisibility(View.VISIBLE);
			} else {
				callreRecord();
			}
			
			// 播放歌词动画，显示歌词
			mLyricView.setAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_in_from_bottom));
			mLyricView.setVisibility(View.VISIBLE);

		} else {
			// A new video recording waits for a tap on recordStart so the user can choose a
			// filter. Audio starts the countdown immediately.
			if (mSong.getMediaType() == MediaType.Video) {
				initFilterView(root, isReRecord);
			} else {
				timerBeginRecord();
			}
		}

		// onResume calls this too. The null check in initHeadSetReceive keeps the receiver from
		// being registered twice.
		initHeadSetReceive();

		return root;
	}

	/**
	 * Shows the recording size only when debug logging is on.
	 */
	private void showVideoSize() {
		if (ULog.showdebug) {
			Toaster.showLongAtCenter(getActivity(), "video: " + OUT_VIDEO_WIDTH + " x " + OUT_VIDEO_HEIGHT);
		}
	}

	/**
	 * isRecord carries isReRecord. The start prompt and the filter strip appear only for a fresh
	 * recording, but the filter buttons are wired in both cases.
	 */
	private void initFilterView(ViewGroup container, boolean isRecord) {
		if (!isRecord) {
			// 显示点击图片开始录音
			recordStart.setVisibility(View.VISIBLE);
			countDownView.setVisibility(View.GONE);
			recordStart.setOnClickListener(this);
			mEffectBtn.setVisibility(View.INVISIBLE);
			record_horizontal_scrollview.setVisibility(View.VISIBLE);
		}
		container.findViewById(R.id.record_filter1).setOnClickListener(this);
		container.findViewById(R.id.record_filter2).setOnClickListener(this);
		container.findViewById(R.id.record_filter3).setOnClickListener(this);
		container.findViewById(R.id.record_filter4).setOnClickListener(this);
		container.findViewById(R.id.record_filter5).setOnClickListener(this);
		container.findViewById(R.id.record_filter6).setOnClickListener(this);
		container.findViewById(R.id.record_filter7).setOnClickListener(this);
		initVideo();
	}
	/**
	 * The six filters are added in the order that filterIdToViewId and the onClick cases use, so
	 * an index means the same filter everywhere.
	 */
	@SuppressLint("NewApi")
	private void initVideo() {

		filterList = new ArrayList<BasicFilter>();
		filterList.add(new MyFilter(getActivity(), 2));
		filterList.add(new SepiaFilter());//古旧
		filterList.add(new MyFilter(getActivity(), 7));
		filterList.add(new GreyScaleFilter());//黑白
		filterList.add(new SaturationFilter(0.5f));//铅华
		filterList.add(new MyFilter(getActivity(), 3));

		final FastImageProcessingView view;

		view = (FastImageProcessingView) container
				.findViewById(R.id.record_video);
		view.setVisibility(View.VISIBLE);

		final FastImageProcessingPipeline pipeline = new FastImageProcessingPipeline();

		view.setPipeline(pipeline);

		input = new MyCameraPreviewInput(view);

		// The saved filter is restored before the chain is linked, so the addTarget(lastfilter)
		// call below uses it.
		if (isReRecord) {
			initRecordFilter();
		}

		screen = new ScreenEndpoint(pipeline);
		// Each rendered frame is pushed to the studio at the input size, with 0 degrees and 0 cut.
		YUVOutput mYUVOutput = new YUVOutput(new YUVOutputCallback() {
			@Override
			public void yuvDataCreated(byte[] yuvdata) {
				pushVideoData(yuvdata, IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT, 0, 0, true);
			}
		});

		mYUVOutput.setRenderSize(IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT);

		// Keeps the horizontal band from 0.125 to 0.875 at full height, which is the middle 75
		// percent of the width. It is then turned by the camera orientation in quarter turns; for
		// example, 270 degrees gives 3.
		cFilter = new CropFilter(0.125f, 0f, 0.875f, 1f);
		cFilter.rotateClockwise90Degrees(input.getCameraDisplayOrientation(getActivity())/90);

		flipFilter = new FlipFilter(0);

		// The blended result, including the watermark, goes only to the YUV output. The screen
		// receives the frame without the watermark.
		mMultiInputFilter = new ScreenBlendFilter();
		mMultiInputFilter.addTarget(mYUVOutput);

		input2 = new ImageResourceInput(view, getActivity(),
				R.drawable.filter_video_water);

		input2.addTarget(mMultiInputFilter);

		addTarget(lastfilter);

		pipeline.addRootRenderer(input);
		pipeline.addRootRenderer(input2);
		// Both inputs are root renderers, so the watermark and the camera frame both reach the
		// blend filter on each pass.
		pipeline.startRendering();

		// Removes the placeholder background so the camera preview shows through.
		container.findViewById(R.id.record_bg_face).setBackgroundDrawable(null);

		//检测相机是否可以切换
		if(input.isCanSwitchCamera()) {
			container.findViewById(R.id.btn_camera_switch).setVisibility(View.VISIBLE);
			container.findViewById(R.id.btn_camera_switch).setOnClickListener(this);
		}
	}

	/**
	 * Frames are dropped unless the studio is a LocalVideoSongStudio.
	 */
	public void pushVideoData(byte[] data, int width, int height, int degrees, long cut, boolean shouldConvert) {
		if(mSongStudio != null && mSongStudio instanceof LocalVideoSongStudio)
			((LocalVideoSongStudio)mSongStudio).pushVideoData(data, data.length, width, height, degrees, cut, shouldConvert);
	}

	/**
	 * Rebuilds every link from scratch. It clears the targets of input, cFilter and flipFilter,
	 * clears the blend registrations, and registers the watermark first. Then it links crop to
	 * filter to screen (or crop to screen when the filter is null), registers that branch with the
	 * blend, and attaches input last, so frames reach cFilter only after everything downstream is
	 * linked.
	 */
	private void addTarget(BasicFilter filter){
		if(input != null){
			synchronized (input.getLockObject()){
				input.getTargets().clear();
			}
			
			synchronized (cFilter.getLockObject()) {
				cFilter.getTargets().clear();
			}

			synchronized (flipFilter.getLockObject()) {
				flipFilter.getTargets().clear();
			}

			synchronized (mMultiInputFilter.getLockObject()) {
				mMultiInputFilter.clearRegisteredFilterLocations();
			}

			mMultiInputFilter.registerFilterLocation(input2);

			if(filter == null) {
				cFilter.addTarget(screen);
				if(input.isFlipVertical()) {
					addToMultiInputFilter(cFilter);
				} else {
					addToMultiInputFilter(cFilter);
				}
			} else {
				cFilter.addTarget(filter);
				filter.addTarget(screen);
				if(input.isFlipVertical()) {
					addToMultiInputFilter(filter);
				} else {
					addToMultiInputFilter(filter);
				}
			}

			input.addTarget(cFilter);
		}
	}

	/**
	 * Registers the filter as a blend input before making the blend one of its targets.
	 */
	private void addToMultiInputFilter(BasicFilter filter) {
		mMultiInputFilter.registerFilterLocation(filter);
		filter.addTarget(mMultiInputFilter);
	}

	/**
	 * 断开上一个滤镜并重新连接滤镜链
	 */
	private void changeTarget(BasicFilter filter){
		// Clearing the old filter's targets stops it from feeding the screen or the blend once the
		// new chain is linked.
		if(lastfilter != null){
			synchronized (lastfilter.getLockObject()) {
				lastfilter.getTargets().clear();
			}

		}

		addTarget(filter);
		lastfilter = filter;
	}

	/**
	 * 主要用于切换美颜效果
	 * 
	 * @param filter
	 */
	public void changeFilter(BasicFilter filter, View v) {
		// Taps are accepted only when no change is running and more than 100 ms have passed since
		// the last accepted one. For example, a tap 60 ms after the previous one is ignored. The
		// relink holds the camera input's lock.
		if(!isChanging && System.currentTimeMillis() - changeTime > 100) {
			isChanging = true;
			changeTime = System.currentTimeMillis();
			selectedFilterView(this.selectedFilterViewId, v);
			synchronized (input.getLockObject()) {
				changeTarget(filter);
			}
			isChanging = false;
		}
	}


	/**
	 * Calls free on every MyFilter except the one in use. It runs once a filter is committed,
	 * either when recording starts or after a saved filter is restored.
	 */
	public void freeFilter(){
		for(BasicFilter filter : filterList){
			if(filter != lastfilter){
				if( filter instanceof MyFilter){
					((MyFilter)filter).free();
				}
			}
		}
	}
	
	/**
	 * Front and back cameras can report different orientations, so the crop rotation is reset and
	 * recomputed before the chain is relinked with the same filter.
	 */
	public void switchCamera() {
		if(!switchPress) {
			switchPress = true;
			try {
				if (input != null) {
					input.switchCamera();
					cFilter.resetCurRotation();
					cFilter.rotateClockwise90Degrees(input.getCameraDisplayOrientation(getActivity())/90);
					changeTarget(lastfilter);
				}
			}catch (Exception e){
				
			}
			switchPress = false;
		}
	}

	/**
	 * Prepares a throwaway MediaPlayer on the song file only to learn its duration. When its
	 * prepared callback fires, it records the duration and releases the player. Any failure is
	 * printed and leaves totalTime at 0, so updateSchedule falls back to the studio's duration.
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
	 * 开始录音
	 * 
	 */
	private void timerBeginRecord() {
		// Hides the start controls and shows the countdown image before the first tick.
		record_horizontal_scrollview.setVisibility(View.GONE);
		recordLayoutHead.setVisibility(View.VISIBLE);
		recordStart.setVisibility(View.GONE);
		// 录音倒计时
		countDownView.setVisibility(View.VISIBLE);

		// The runnable starts at 3. After 1 s it shows the "two" image, after 2 s the "one" image,
		// and at 3 s it hides the view, starts the studio recording and calls beginRecord. If the
		// activity is gone at the last tick, nothing starts.
		mHandler.postDelayed(new Runnable() {
			private int time = 3;

			@Override
			public void run() {
				time--;
				if (time == 2) {
					countDownView.setImageResource(R.drawable.bg_record_two);
					mHandler.postDelayed(this, 1000);
				} else if (time == 1) {
					countDownView.setImageResource(R.drawable.bg_record_one);
					mHandler.postDelayed(this, 1000);
				} else {
					if (getActivity() != null
							&& !getActivity().isFinishing()) {
						countDownView.setVisibility(View.GONE);
						countDownView = null;

						if (!mShowNetLyric) {
							mLyricView.setAnimation(AnimationUtils.loadAnimation(
									getActivity(), R.anim.slide_in_from_bottom));
							mLyricView.setVisibility(View.VISIBLE);
						}
						if (mSongStudio != null) {
							mSongStudio.record();
						}
						beginRecord();

						mHandler.removeCallbacks(this);
					}
				}
			}
		}, 1000);
	}

	/**
	 * Requested again by mLyricListener after a failed download, so it must be safe to repeat.
	 * Only the lyric fetch repeats; the event is guarded by isSet.
	 */
	private void initTask() {
		if (mSong != null) {
			lyric = mSong.lyric_path;
		} else {
			Song song = new Song();
			song.lyric_path = "http://lyric.example/lrcx/150/250/39550.lrcx";
			lyric = song.lyric_path;
		}
		
		initLyricData();

		if (!isSet) {
			isSet = true;
			Event event = new Event("recorder", "record",mSong.bzid);
			event.SendEvent();
		}
	}

	/**
	 * Text that is already downloaded is reused. Otherwise an asynchronous fetch reports to
	 * mLyricListener.
	 */
	private void initLyricData() {
		if (!TextUtils.isEmpty(lyricContent)) {
			LyricManager.getInstance().setCurrentLyric(lyricContent);
			bindLyricRender();
		} else {
			getLyricByApi(lyric);
		}

	}

	private void getLyricByApi(String lyricURL) {
		if (!"".equals(lyricURL) && lyricURL != null) {
			KShareUtil.runAsyncTask(lyric, mLyricListener, CommonUtil.getSongLyricPath());
		} else {
			ULog.d(TAG, "歌词url为空");
		}
	}

	/**
	 * Sets the headset flag, then a finish listener that saves only if the studio ends while still
	 * Recording, using savingQuitCount 3. stopRecord uses 2 instead. Then it starts the lyric view
	 * and restarts the polling runnable, and canEnd enables the finish button.
	 */
	private void beginRecord() {
		mSongStudio.onValueChanged("headphone", isHeadPhone);
		mSongStudio.setOnFinishListener(new OnFinishListener() {
			@Override
			public void onFinished(BaseSongStudio st) {
				ULog.d(TAG, "record finish OnFinishListener + status: " + st.status);
				if(st.status == BaseSongStudio.SongStudioStatus.Recording) {
					mSongStudio.savingQuitCount = 3;
					saveRecord();
				}
			}
		});
		mLyricView.play();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, DELAY_TIME);
		canEnd = true;
	}

	/**
	 * The listener is cleared before retry, so resetting the studio does not trigger a save. The
	 * retry and the effect reset happen only when the effect panel exists; onCreateView creates it
	 * before calling this.
	 */
	private void callreRecord() {
		if (mSongStudio != null) {
			if (tongingPopupWindow != null) {
				mSongStudio.setOnFinishListener(null);
				mSongStudio.retry();
				tongingPopupWindow.resetEffectParam();
			}
			beginRecord();
		}
	}

	private int lyricHeight = 0;

	/**
	 * Finds and wires every view by id. It also makes the preview area square, with its height
	 * equal to the screen width in pixels.
	 */
	private void initView(ViewGroup container) {
		record_horizontal_scrollview = container.findViewById(R.id.record_horizontal_scrollview);
		mRecordSongName = (TextView) container.findViewById(R.id.head_title);
		mRecordSongName.setVisibility(View.VISIBLE);
		mTimerTextEscaped = (TextView) container.findViewById(R.id.record_time_escaped_text);
		mTimerTextLeft = (TextView) container.findViewById(R.id.record_time_left_text);
		mReRecordBtn = (TextView) container.findViewById(R.id.record_btn_rerecord);
		mReRecordBtn.setOnClickListener(this);

		mCompleteBtn = (TextView) container.findViewById(R.id.record_btn_finish);
		mCompleteBtn.setOnClickListener(this);
		container.findViewById(R.id.record_bg_face).setOnClickListener(this);
		
		mBackBtn = container.findViewById(R.id.head_back);
		mBackBtn.setOnClickListener(this);

		mEffectBtn = (Button) container.findViewById(R.id.head_right);
		mEffectBtn.setBackgroundResource(R.drawable.btn_record_setting);
		mEffectBtn.setVisibility(View.VISIBLE);
		mEffectBtn.setOnClickListener(this);
		
		mFilterBtn = (Button) container.findViewById(R.id.head_right_btn1);
		mFilterBtn.setBackgroundResource(R.drawable.btn_record_filter);
		mFilterBtn.setOnClickListener(this);
		
		head_arrows = (ImageView) container.findViewById(R.id.head_arrows);
		head_arrows.setVisibility(View.VISIBLE);
		
		mLyricView = (KalaOKLyricView) container.findViewById(R.id.recordmusic_lyricsview_lyric);
		mLyricView.setSeekToCallback(this);
		
		mRecordProgressBar = (ProgressBar) container.findViewById(R.id.record_progressbar);
		mRecordProgressBar.setVisibility(View.VISIBLE);
		
		mRecordSongName.setText(mSong.name);
		// 监听拖拽事件
		container.findViewById(R.id.container).setOnTouchListener(this);

		headTitleView = container.findViewById(R.id.head_title_linearLayout);
		headTitleView.setOnClickListener(this);

		countDownView = (ImageView) container
				.findViewById(R.id.record_count_down);
		headsetNoticeView = container.findViewById(R.id.record_headset_notice);
		
		/** 网络歌词相关view */
		mLyricNetView = container.findViewById(R.id.lyric_for_net_layout);
		mLyricNetTextView = (TextView) container.findViewById(R.id.lyric_net_textview);
		mLyricNetView.setVisibility(View.GONE);
		
		mShowNetLyricButton = (TextView)container.findViewById(R.id.show_net_lyric);
		mShowNetLyricButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		recordLayoutHead = container.findViewById(R.id.record_layout_head);
		recordStart = container.findViewById(R.id.record_start);
		
		
		RelativeLayout videoView = (RelativeLayout)container.findViewById(R.id.record_bg_face);
		ViewGroup.LayoutParams params = videoView.getLayoutParams();
		params.width = UIUtil.getInstance().getmScreenWidth();
		params.height = params.width;
		videoView.setLayoutParams(params);
		
	}

	/**
	 * Example: with 65000 ms played and a total of 240000, the labels show both times and the bar
	 * gets max 240000 and progress 65000. The bar's maximum only grows, never shrinks.
	 */
	private void updateSchedule() {
		if (totalTime < 1000) {
			totalTime = mSongStudio.getDuration();
			ULog.d(TAG, "totaltime = " + totalTime);
		}

		long miliseconds = mSongStudio.getCurrentPlaybackTime();
		LyricController.getInstance().updateByTime(miliseconds);
		mTimerTextEscaped.setText(UIUtil.getInstance().toTime(miliseconds));
		mTimerTextLeft.setText(UIUtil.getInstance().toTime(totalTime));

		// 设置单曲进度条
		if (mRecordProgressBar.getMax() < (int)totalTime) {
			mRecordProgressBar.setMax((int)totalTime);
		}

		mRecordProgressBar.setProgress((int)miliseconds);
	}

	/**
	 * Posts the code to mHandler, so the matching case runs on the handler's thread.
	 */
	public void handleMessage(int what) {
	    Message message = mHandler.obtainMessage();
	    message.what = what;
	    mHandler.sendMessage(message);
	}
	
	/**
	 * The context argument is not used; the alert is built from getActivity().
	 */
	public void showException(final Activity context, int error) {
		showNum++;
		if (!show) {
			show = true;
			CameraUtil.showException(getActivity(), error, true);
		}
		
	};
	
	/**
	 * Re-registers the headset receiver and resumes the camera. Polling restarts only while the
	 * studio is Recording.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initHeadSetReceive();
		
		if ( input != null ) {
			input.onResume();
		}
		
		if (mSongStudio != null
				&& mSongStudio.status == BaseSongStudio.SongStudioStatus.Recording) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, DELAY_TIME);
		}
	}

	/**
	 * Stops polling while the screen is hidden; onResume posts it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if ( input != null ) {
			input.onPause();
		}
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
	
	/**
	 * Stopping the studio can fire whichever finish listener beginRecord or stopRecord set. If the
	 * studio never left Initted, the whole activity is closed.
	 */
	@Override
	public void onStop(){
		if (tongingPopupWindow != null){
			tongingPopupWindow.dismissAudioProcess();
		}
		super.onStop();
		ULog.d(TAG,"RecordMusicActivity onStop");
		mSongStudio.stop();
		unregisterReceiver();
		if (mSongStudio.status == SongStudioStatus.Initted) {
			getActivity().finish();
		}
	}
	
	/**
	 * Pauses the camera before the view goes away, since onPause may already have run.
	 */
	@Override
	public void onDestroyView() {
		if ( input != null ) {
			input.onPause();
		}
		super.onDestroyView();
	}
	
	/**
	 * Detaches this lyric view from the shared LyricController.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LyricController.getInstance().removeRender(mLyricView);
		ULog.d(TAG, "RecordMusicActivity onDestroy");
		tongingPopupWindow = null;
	}

	/**
	 * Returning false lets touches on the container continue to other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void seekTo(int position) {

	}
	/**
	 * Per MediaPlayer's contract, returning false also leads to the completion callback, which
	 * resets the progress bar.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		KShareUtil.showToast(getActivity(), "play error");
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mRecordProgressBar.setProgress(0);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
	/**
	 * The first check ignores a tap on the highlighted filter button. Only filter ids can match
	 * it.
	 */
	@Override
	public void onClick(View v) {
		
		if (this.selectedFilterViewId == v.getId())
			return;
		
		switch (v.getId()) {
		// Taps on the preview do nothing while the lyrics are hidden. Otherwise they close the
		// filter strip if it is open, or toggle the effect panel.
		case R.id.record_bg_face:
			if (mLyricView.getVisibility() == View.GONE) {
				break;
			}
			if(record_horizontal_scrollview.getVisibility() == View.VISIBLE){
				showLyricAnim(true, R.anim.slide_out_from_top_to_mid);
				record_horizontal_scrollview.setVisibility(View.GONE);
			}else{
				if(tongingPopupWindow!=null)
					tongingPopupWindow.showOrDismissAudioProcess();
			}
			break;
		case R.id.head_back:
			// 显示dialog
			giveUprecord();
			break;
		case R.id.record_btn_rerecord:
			// Re-recording is offered only after the studio has left Initted.
			if (mSongStudio.status != SongStudioStatus.Initted) {
				reRecord();
			}
			break;

		case R.id.record_btn_finish:
			showFinishPopupWindow();
			break;
		// Title width is the screen width minus the filter, effect and back button widths and 70
		// dp. For example, a 1080 px screen with three 120 px buttons at density 3 leaves 1080 −
		// 360 − 210 = 510. The filter choice and camera are saved before the unused filters are
		// freed.
		case R.id.record_start://视频类型开始录音的点击
			mFilterBtn.setVisibility(View.VISIBLE);
			mEffectBtn.setVisibility(View.VISIBLE);

			int screen = UIUtil.getInstance().getmScreenWidth();
			int max = (int)(screen - mFilterBtn.getWidth() - mEffectBtn.getWidth() - UIUtil.getInstance().getDensity() * 70 - mBackBtn.getWidth());
			ULog.d("lintaosetMax", "max: " + max + "; screen: " + screen);

			mRecordSongName.setMaxWidth(max);
			mRecordSongName.invalidate();
            saveRecordFilter();
			freeFilter();
			getActivity().findViewById(R.id.record_blink_text).setVisibility(View.VISIBLE);
			AnimationUtil.setBlinkAnima(getActivity().findViewById(R.id.record_blink), 700);
			timerBeginRecord();
			break;
		case R.id.btn_camera_switch:
			switchCamera();
			break;
		case R.id.head_title_linearLayout:
			showPopupWindow(headTitleView);
			break;
		case R.id.head_right:
			if(tongingPopupWindow!=null)
			tongingPopupWindow.showOrDismissAudioProcess();
			break;
		// Button 1 clears the filter. Buttons 2 to 7 apply filterList indexes 0 to 5.
		case R.id.record_filter1:
			changeFilter(null, v);
			break;
		case R.id.record_filter2:
			changeFilter(filterList.get(0), v);
			break;
		case R.id.record_filter3:
			changeFilter(filterList.get(1), v);
			break;
		case R.id.record_filter4:
			changeFilter(filterList.get(2), v);
			break;
		case R.id.record_filter5:
			changeFilter(filterList.get(3), v);
			break;
		case R.id.record_filter6:
			changeFilter(filterList.get(4), v);
			break;
		case R.id.record_filter7:
			changeFilter(filterList.get(5), v);
			break;
		case R.id.head_right_btn1:
			showOrDismissFilter();
			break;

		default:
			break;
		}
		
	}

	/**
	 * Reads the saved filter index (−1 means none) and applies it only when it falls inside
	 * filterList, highlighting its button. A saved camera id is applied before the preview starts.
	 */
	private void initRecordFilter() {
		int filterid = PreferencesUtils.loadPrefInt(getActivity(), "filter_id", -1);
		if (filterid >= 0 && filterid < filterList.size()) {
			if (filterList != null) {
				lastfilter = filterList.get(filterid);
				freeFilter();

				if (filterIdToViewId.containsKey(filterid)) {
					int viewId = filterIdToViewId.get(filterid);
					selectedFilterView(this.selectedFilterViewId, container.findViewById(viewId));
				}
			}
		}
        int camera_id = PreferencesUtils.loadPrefInt(getActivity(), "camera_id", -1);
        if (camera_id >= 0 && input != null) {
            input.setmCurrentCameraId(camera_id);
        }
	}

    /**
     * indexOf returns −1 when lastfilter is null, so "no filter" is stored and nothing is restored
     * next time.
     */
    private void saveRecordFilter() {
        PreferencesUtils.savePrefInt(getActivity(), "filter_id", filterList.indexOf(lastfilter));
        PreferencesUtils.savePrefInt(getActivity(), "camera_id", input.getmCurrentCameraId());
    }
	
	/**
	 * Clears the old highlight, stores the new id, and highlights the new view.
	 */
	private void selectedFilterView(int lastId, View view) {
		if (view != null || container.findViewById(lastId) != null) {
			container.findViewById(lastId).setBackgroundDrawable(null);
			this.selectedFilterViewId = view.getId();
			view.setBackgroundResource(R.drawable.filter_selected_bg);
		}
	}
	/**
	 * 录音完成处理后结果
	 * 
	 */
	
	private void stopRecord() {
		
		// The dialog stays up until RECORD_FINISH cancels it. The listener saves with
		// savingQuitCount 2 once stop() completes.
		if (getActivity() != null) {
			dialog = new ProgressLoadingDialog(getActivity(),
					"准备回放...");
			dialog.show();
		}
		mSongStudio.setOnFinishListener(new OnFinishListener() {
			@Override
			public void onFinished(BaseSongStudio st) {
				ULog.d(TAG, "OnFinishListener");
				mSongStudio.savingQuitCount = 2;
				saveRecord();
			}
		});
		mSongStudio.stop();
		
	}
	
	/**
	 * For audio, it waits one second if the buffer is still being written, and one more if it
	 * still is, before calling saveBuffer. Video studios skip this step. The push to the next
	 * screen always goes through the handler.
	 */
	private void saveRecord() {
		if (mSongStudio != null && mSongStudio instanceof SongStudio) {
			SongStudio songstudio = (SongStudio)mSongStudio;
			if (songstudio.isWritingByteBuffer()) {
				try {
					ULog.d(TAG, "OnFinishListener Thread.sleep(1000);");
					Thread.sleep(1000);
					if (songstudio.isWritingByteBuffer()) {
						ULog.d(TAG, "OnFinishListener Thread.sleep(2000);");
						Thread.sleep(1000);
					} 
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			songstudio.saveBuffer();
		}
		
		handleMessage(RECORD_FINISH);
	}
	
	/**
	 * Button code 102 is the confirm choice. Any other code leaves recording untouched.
	 */
	private void reRecord() {
		MMAlert.showMyAlertDialog(getActivity(), getString(R.string.rerecord_item),
				getString(R.string.rerecord_alert_info), R.string.rerecord_item, R.string.cancel,
                new OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        switch (whichButton) {
                            case 102:// 确认
                                callreRecord();
                                break;

                            default:
                                break;
                        }

                    }
                });
	}
	
    /**
     * Confirming closes the whole host activity, not just this fragment.
     */
    private void giveUprecord() {
        MMAlert.showMyAlertDialog(getActivity(), getString(R.string.exit),
                getString(R.string.record_exit_alert_info), R.string.exit, R.string.cancel,
                new OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        switch (whichButton) {
                            case 102:// 确认
                                if (RecordMusicFragment.this != null && RecordMusicFragment.this.getActivity() != null )
                                    RecordMusicFragment.this.getActivity().finish();
                                break;

                            default:
                                break;
                        }

                    }
                });
    }
	
	/**
	 * Fallback lyric source. Non-empty UTF-8 text is shown as plain text by initNetLyric.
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
			KShareUtil.runAsyncTask(lyricURL, mNetLyricListener, CommonUtil.getSongLyricPath());
		} else {
			ULog.d(TAG, "歌词url为空");
		}

	}
	
	/**
	 * Returns early if any of the three views is missing. Otherwise it hides the karaoke view and
	 * makes the text panel and its button toggle each other.
	 */
	private void initNetLyric(String lyricNetContent) {
		
		if (mLyricNetView == null || mLyricNetTextView == null || mShowNetLyricButton == null) {
			return;
		}
		
		mShowNetLyric = true;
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
	
	/*** 歌词回调接口 */
	private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {

		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			// Decodes the response as UTF-8 and caches it in lyricContent. Only a successful parse
			// by LyricManager clears the error text and binds the view.
			byte[] bs = httpRequest.getResponseData();

			try {

				lyricContent = new String(bs, 0, bs.length, "UTF-8");
				ULog.i(TAG, lyricContent);

				boolean isSuccess = LyricManager.getInstance()
						.setCurrentLyric(lyricContent);

				if (isSuccess) {
					setError("");
					bindLyricRender();
				} else {
					setError("歌词获取失败...");
				}

			} catch (UnsupportedEncodingException e) {
			}

		}
		@Override
		public void requestFailed(KHttpRequest httpRequest) {
			// Failures 1 and 2 re-run initTask. From the third failure on, it shows an error
			// chosen by the HTTP status and requests the plain-text lyric.
			error_num++;
			if (error_num < 3) {
				initTask();
			} else {
			
			if(httpRequest.getErrno() == 404){
				setError("爱唱");
			}else{
				setError("歌词获取失败...");
			}
			if (mSong != null) {
				getLyricNet(mSong.getNetLyrc());
			}}
		}
	};
	
	private void setError(String error) {

		if (mLyricView != null) {
			ULog.d(TAG, error);
			mLyricView.setError(error);
			mLyricView.postInvalidate();
		}

	}
	
	/**
	 * Replaces every render in the shared controller with this view and resets the display to time
	 * 0.
	 */
	private void bindLyricRender() {

		if (mLyricView != null) {
			LyricController.getInstance().onLyricChangge(
					LyricManager.getInstance().getCurrentLyric());
			LyricController.getInstance().clearRender();
			LyricController.getInstance().addRender(mLyricView);
			mLyricView.postInvalidate();
			LyricController.getInstance().updateByTime(0);
		}
	}
	
	private void showPopupWindow(View parent) {
		if (items != null) {
			head_arrows.setSelected(true);
			
			OnAlertSelectId callback = new OnAlertSelectId() {

				@Override
				public void onClick(int whichButton) {
					// 101 closes the list without a report or a toast. Indexes 0 to 2 report the
					// matching items entry with its key, then thank the user.
					switch (whichButton) {
					case 101:
						head_arrows.setSelected(false);
						return;
					case 0:
						new Report().reportBanZou(mSong.bzid, mSong.name,
								items[whichButton],
								APIKey.APIKey_Report_Banzou_Lowquality);
						break;
					case 1:
						new Report().reportBanZou(mSong.bzid, mSong.name,
								items[whichButton],
								APIKey.APIKey_Report_Lyrc_Error);
						break;
					case 2:
						new Report().reportBanZou(mSong.bzid, mSong.name,
								items[whichButton],
								APIKey.APIKey_Report_Lyrc_Unalign);
						break;

					default:
						break;
					}
					
					Toaster.showShort(getActivity(), "感谢反馈");

				}
			};

			MMAlert.showAlertListView(getActivity(), null, items, null, true,
					callback);
		}
		
	}
	private void showFinishPopupWindow() {
			// Does nothing before beginRecord has run. Confirming with 102 calls stopRecord.
			if (canEnd) {
				MMAlert.showMyAlertDialog(getActivity(),
						getString(R.string.wanchang),
						getString(R.string.alert_record_end), R.string.wanchang,
						R.string.cancel, new OnAlertSelectId() {
							@Override
							public void onClick(int whichButton) {
								switch (whichButton) {
								case 102:// 确定
									stopRecord();
									break;

								default:
									break;
								}
							}
						});
			}
		}

	private void initHeadSetReceive() {
		// The receiver is registered only when none is held. unregisterReceiver in onStop undoes it.
		if (headsetPlugReceiver == null) {
			headsetPlugReceiver = new HeadsetPlugReceiver();
			IntentFilter filter = new IntentFilter();
			// The standard headset plug broadcast, whose "state" extra is 0 when unplugged and 1
			// when plugged.
			filter.addAction("android.intent.action.HEADSET_PLUG");
			getActivity().registerReceiver(headsetPlugReceiver, filter);
			ULog.d(TAG, "registerReceiver");
		}
	}
	
	/**
	 * Clearing the field lets initHeadSetReceive register again on the next resume.
	 */
	private void unregisterReceiver() {
		if (headsetPlugReceiver != null) {
			getActivity().unregisterReceiver(headsetPlugReceiver);
			headsetPlugReceiver = null;
		}
	}
	
	private void showHeadsetTip() {
		// A seven-second timer ticking each second. The tip slides in on a tick with between 5 and
		// 6 seconds left, and slides out when the timer finishes. Each step checks that the
		// activity and view still exist.
		CountDownTimer countDownTimer = new CountDownTimer(7000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if (getActivity() != null
						&& !getActivity().isFinishing()
						&& headsetNoticeView != null
						&& millisUntilFinished > 5000
						&& millisUntilFinished < 6000) {
					headsetNoticeView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top));
					headsetNoticeView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFinish() {
				if ( getActivity() != null && !getActivity().isFinishing() && headsetNoticeView != null ) {
					headsetNoticeView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_top));
					headsetNoticeView.setVisibility(View.GONE);
				}
			}
		};
		countDownTimer.start();

	}
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unplugging shows the tip and always turns the studio's headphone flag off. Plugging
			// in turns it on only while canRealTime is set.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					ULog.d(TAG, "registerReceiver onReceive");
					showHeadsetTip();
					isHeadPhone = false;
					mSongStudio.onValueChanged("headphone", false);
				} else if (intent.getIntExtra("state", 0) == 1) {
					isHeadPhone = true;
					if(canRealTime)mSongStudio.onValueChanged("headphone", true);
				}
			}
		}
	}
	
	private void recordingException(RecordErrorException exception){
        // A null exception is treated as the microphone being in use.
        if(exception == null){
            exception = RecordErrorException.MIC_REUSEED;
        }
		// Only the three mic errors map to messages. Any other value is ignored.
		switch (exception) {
		case MIC_NOT_ALLOW:
			mHandler.sendEmptyMessage(STATUS_ERROR_NOT_ALLOW);
			break;
		case MIC_REUSEED:
			mHandler.sendEmptyMessage(STATUS_ERROR_USED);
			break;
		case MIC_ERROR:
			mHandler.sendEmptyMessage(STATUS_ERROR_MIC_INIT);
			break;
		default:
			break;
		}
	}
	/**
	 * Opening the filter strip first closes the effect panel, so the two never show together.
	 */
	public void showOrDismissFilter() {
		if ( record_horizontal_scrollview.getVisibility() == View.VISIBLE ) {
			showLyricAnim(true, R.anim.slide_out_from_top_to_mid);
			record_horizontal_scrollview.setVisibility(View.GONE);
		} else {
			if(tongingPopupWindow != null)
				tongingPopupWindow.dismissAudioProcess();
			showLyricAnim(false, R.anim.slide_in_from_mide_to_top);
			record_horizontal_scrollview.setVisibility(View.VISIBLE);
		}
	}
	private void showLyricAnim(boolean dismiss, int aniRes) {
	}
}
