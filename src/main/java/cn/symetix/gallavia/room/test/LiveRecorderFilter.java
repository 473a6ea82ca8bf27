/*
 * Runs camera capture for a live room through a GPU image pipeline: the camera preview input feeds
 * an optional colour filter, then a crop filter, which fans out to the on-screen endpoint, a YUV
 * output whose frames go to pushVideoData, and an optional timed bitmap output that is
 * JPEG-compressed and published to a snapshot server on a background thread. The constructor
 * builds the first graph through initView and initCamera; updateVideoSize tears it down with
 * stopVideo and rebuilds it for a new size while keeping the chosen colour filter. Sizes come from
 * calculateSize and calculateCropFilter, both driven by mVSize. Rewiring (addTarget, changeTarget)
 * clears node targets under each node's lock object, and lastfilter remembers the active colour
 * filter between rebuilds. Recording errors go through a Handler that shows an alert and takes the
 * user off the mic.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.symetix.gallavia.filter.MyFilter;
import cn.symetix.gallavia.room.MyCameraPreviewInput;
import cn.symetix.gallavia.room.message.Snapshot;
import cn.symetix.gallavia.rtmpclient.VideoSize;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gallavia.utils.VideoUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.songstudio.AudioNodeMic;
import com.garretra.songstudio.LiveSongStudio;

import java.util.HashMap;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.colour.GreyScaleFilter;
import project.android.imageprocessing.filter.colour.SaturationFilter;
import project.android.imageprocessing.filter.colour.SepiaFilter;
import project.android.imageprocessing.filter.processing.CropFilter;
import project.android.imageprocessing.filter.processing.FlipFilter;
import project.android.imageprocessing.output.BitmapTimingOutput;
import project.android.imageprocessing.output.ScreenEndpoint;
import project.android.imageprocessing.output.YUVOutput;

public class LiveRecorderFilter extends BaseLiveRecorder {
	/**
	 * IN_VIDEO_* is the size the YUV output renders and pushes, and OUT_VIDEO_* is the size handed
	 * to initInOutVideo or updateInOutVideo. Both start at the live video size and are cut to
	 * mVSize's aspect ratio by calculateSize.
	 */
	public int IN_VIDEO_WIDTH = VideoUtils.getLiveVideoWidth();
	public int IN_VIDEO_HEIGHT = VideoUtils.getLiveVideoHeight();
	public int OUT_VIDEO_WIDTH = VideoUtils.getLiveVideoWidth();
	public int OUT_VIDEO_HEIGHT = VideoUtils.getLiveVideoHeight();
	/**
	 * Snapshot bitmap size, reset by calculateSize so the long side is 240 for landscape or the
	 * height is 180 otherwise.
	 */
	public int PIC_WIDTH = 240;
	public int PIC_HEIGHT = 180;
	private MyCameraPreviewInput input;
	private ScreenEndpoint screen;
	private BitmapTimingOutput mBitmapOutput;
	private YUVOutput mYUVOutput;
	private CropFilter cFilter;
	private FlipFilter flipFilter;
	protected FrameLayout mVideoShowView = null;
	protected View mPlayImageView = null;

	/**
	 * None maps to null, which addTarget reads as "no colour stage" and wires input straight to
	 * the crop filter.
	 */
	private HashMap<FilterType, BasicFilter> mFilterList = null;
	/**
	 * Supplies the aspect ratio for calculateSize and calculateCropFilter. The constructor and
	 * updateVideoSize replace it.
	 */
	private VideoSize mVSize = new VideoSize(320, 240);
	private BaseLiveRecorder.LiveOutQualityType mQualityType = BaseLiveRecorder.LiveOutQualityType.HIGHR_LOWQ;
	private long changeTime = 0L;
	private boolean isChanging = false;
	
	public enum FilterType {
		None, LiuNian, RiLuo, NongYu, HeiBai, HuaiJiu, JiaoPian
	}

	public LiveRecorderFilter(FrameLayout root, Activity activity, Song song, String audioUrl, String videoUrl, LiveSongStudio.SongStudioMod mod, boolean video, VideoSize videosize, BaseLiveRecorder.LiveOutQualityType type) {
		super(activity, song, audioUrl, videoUrl, mod, video);
		mVideoShowView = root;
		// Parsed before initView so that initCamera already sees the snapshot interval.
		// ImageThread later reads the host and port from it.
		mSnapshotConfig = URLUtils.parseUrlToSnapshotConfig(UrlConfig.getConfigUrl("url_snapshot"));
		mVSize = videosize;
		if (type != null) {
			mQualityType = type;
		}
		initView();
	}

	private void initView() {
		// Nothing is built unless in video mode with a container. A failure in initCamera is only
		// printed, and the filters are still created.
		if (isVideo && mVideoShowView != null) {
			mVideoShowView.removeAllViews();
			mVideoShowView.setVisibility(View.VISIBLE);

			try {
				initCamera();
			} catch (Exception e) {
				e.printStackTrace();
			}

			initFilter();
		}
	}

	/**
	 * put replaces any earlier entries, so a second call creates fresh filter instances for every
	 * type.
	 */
	private void initFilter() {
		if (mFilterList == null) {
			mFilterList = new HashMap<FilterType, BasicFilter>();
		}
		mFilterList.put(FilterType.None, null);
		mFilterList.put(FilterType.LiuNian, new MyFilter(activity, 2));
		mFilterList.put(FilterType.RiLuo, new SepiaFilter());
		mFilterList.put(FilterType.NongYu, new MyFilter(activity, 7));
		mFilterList.put(FilterType.HeiBai, new GreyScaleFilter());
		mFilterList.put(FilterType.HuaiJiu, new SaturationFilter(0.5f));
		mFilterList.put(FilterType.JiaoPian, new MyFilter(activity, 3));
	}

	private View record_horizontal_scrollview;
	private Snapshot mSnapshot;
	private Snapshot.SnapshotConfig mSnapshotConfig;

	/**
	 * Keeps the live width or height and shrinks the other to match mVSize, using integer
	 * division. For a 640x480 live size with mVSize 240x320: 640*320/240=853 >= 480, so the width
	 * becomes 480*240/320=360, giving 360x480. A square mVSize takes the else branch, and so does
	 * a portrait one, so the picture is 180x180 or, for 240x320, 135x180. A zero mVSize dimension
	 * throws ArithmeticException.
	 */
	private void calculateSize(){
		IN_VIDEO_WIDTH = VideoUtils.getLiveVideoWidth();
		IN_VIDEO_HEIGHT = VideoUtils.getLiveVideoHeight();
		OUT_VIDEO_WIDTH = VideoUtils.getLiveVideoWidth();
		OUT_VIDEO_HEIGHT = VideoUtils.getLiveVideoHeight();
		if (IN_VIDEO_WIDTH * mVSize.height / mVSize.width >= IN_VIDEO_HEIGHT) {
			IN_VIDEO_WIDTH = IN_VIDEO_HEIGHT * mVSize.width / mVSize.height;
			OUT_VIDEO_WIDTH = OUT_VIDEO_HEIGHT * mVSize.width / mVSize.height;
		} else {
			IN_VIDEO_HEIGHT = IN_VIDEO_WIDTH * mVSize.height / mVSize.width;
			OUT_VIDEO_HEIGHT = OUT_VIDEO_WIDTH * mVSize.height / mVSize.width;
		}

		if (mVSize.width > mVSize.height) {
			PIC_WIDTH = 240;
			PIC_HEIGHT = PIC_WIDTH * mVSize.height / mVSize.width;
		} else {
			PIC_HEIGHT = 180;
			PIC_WIDTH = PIC_HEIGHT * mVSize.width / mVSize.height;
		}
		ULog.d("calculateSize", IN_VIDEO_WIDTH + "x" + IN_VIDEO_HEIGHT + " => " + OUT_VIDEO_WIDTH + "x" + OUT_VIDEO_HEIGHT);
	}
	
	/**
	 * Unlike initCamera, this leaves the container's layout size alone, rewires through
	 * changeTarget(lastfilter) so the active colour filter is kept, and calls updateInOutVideo.
	 * stopVideo hides the container, so the next line shows it again.
	 */
	public void updateVideoSize(VideoSize size, BaseLiveRecorder.LiveOutQualityType type) {
		ULog.d("luolei", "updateVideoSize start: " + size);
		mVSize = size;
		if (type != null) {
			mQualityType = type;
		}
		stopVideo();
		mVideoShowView.setVisibility(View.VISIBLE);
		mVideoShowView.removeAllViews();
		FastImageProcessingView view = new FastImageProcessingView(activity);
		FastImageProcessingPipeline pipeline = new FastImageProcessingPipeline();
		view.setPipeline(pipeline);

		calculateSize();
		
		input = new MyCameraPreviewInput(view);
		screen = new ScreenEndpoint(pipeline);
		mYUVOutput = new YUVOutput(new YUVOutput.YUVOutputCallback() {

			@Override
			public void yuvDataCreated(byte[] yuvdata) {
				ULog.e("yuvDataCreated", "xxxxxxxxxx");
				pushVideoData(yuvdata, IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT, 0, 0, true);
			}
		});

		mBitmapOutput = new BitmapTimingOutput(new BitmapTimingOutput.BitmapOutputCallback() {

			@Override
			public void bitmapCreated(Bitmap bitmap) {
				// JPEG compression and the network publish run on a new thread, off the calling
				// render thread.
				new ImageThread(bitmap).start();
			}
		});
		// The interval is in seconds and defaults to 10 without a config. It is multiplied by 1000
		// for the output, so 10 becomes 10000.
		int time = 10;
		if (mSnapshotConfig != null) {
			time = mSnapshotConfig.mTime;
		}
		mBitmapOutput.setIntervalTime(time * 1000);
		mBitmapOutput.setRenderSize(PIC_WIDTH, PIC_HEIGHT);

		mYUVOutput.setRenderSize(IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT);

		cFilter = calculateCropFilter();
		flipFilter = new FlipFilter(0);

		// Wires the graph around the current colour filter. It needs input, screen, both outputs,
		// cFilter and flipFilter to be non-null already, which is why it comes after they are built.
		changeTarget(lastfilter);
		updateInOutVideo(IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT, OUT_VIDEO_WIDTH, OUT_VIDEO_HEIGHT, mQualityType);

		// The root renderer is added only after the graph is wired, so the first rendered frames
		// already reach every output.
		pipeline.addRootRenderer(input);
		pipeline.startRendering();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mVideoShowView.addView(view, params);

		showVideoSize();
		ULog.d("luolei", "updateVideoSize end");
	}
	
	/**
	 * Sizes the container to half the screen width wide and three quarters of it high; a 1080-wide
	 * screen gives 540x810. A container without layout params throws NullPointerException here,
	 * which initView catches. The graph starts with no colour filter through addTarget(null),
	 * which leaves lastfilter unchanged.
	 */
	public void initCamera() throws Exception {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		int height = UIUtil.getInstance().getmScreenWidth() * 3 / 4;
		int width = UIUtil.getInstance().getmScreenWidth() / 2;
		ViewGroup.LayoutParams pa = mVideoShowView.getLayoutParams();
		pa.height = height;
		pa.width = width;
		mVideoShowView.setVisibility(View.VISIBLE);
		mVideoShowView.removeAllViews();
		FastImageProcessingView view = new FastImageProcessingView(activity);
		FastImageProcessingPipeline pipeline = new FastImageProcessingPipeline();
		view.setPipeline(pipeline);
		
		calculateSize();
		
		input = new MyCameraPreviewInput(view);
		screen = new ScreenEndpoint(pipeline);
		mYUVOutput = new YUVOutput(new YUVOutput.YUVOutputCallback() {

			@Override
			public void yuvDataCreated(byte[] yuvdata) {
				ULog.e("yuvDataCreated", "xxxxxxxxxx");
				pushVideoData(yuvdata, IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT, 0, 0, true);
			}
		});

		mBitmapOutput = new BitmapTimingOutput(new BitmapTimingOutput.BitmapOutputCallback() {

			@Override
			public void bitmapCreated(Bitmap bitmap) {
				new ImageThread(bitmap).start();
			}
		});

		int time = 10;
		if (mSnapshotConfig != null) {
			time = mSnapshotConfig.mTime;
		}
		mBitmapOutput.setIntervalTime(time * 1000);
		mBitmapOutput.setRenderSize(PIC_WIDTH,PIC_HEIGHT);

		mYUVOutput.setRenderSize(IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT);

		cFilter = calculateCropFilter();
		flipFilter = new FlipFilter(0);

		addTarget(null);

		initInOutVideo(IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT, OUT_VIDEO_WIDTH, OUT_VIDEO_HEIGHT, mQualityType);

		pipeline.addRootRenderer(input);
		pipeline.startRendering();

		mVideoShowView.addView(view, params);

		showVideoSize();
	}

	/**
	 * Each bitmap gets its own thread. The Snapshot connection is created and connected on the
	 * first bitmap that arrives while a config exists, then reused, and its room is refreshed from
	 * SimpleLiveRoomActivity.mRoom before every publish.
	 */
	private class ImageThread extends Thread {
		private Bitmap bitmap;

		public ImageThread(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			byte[] jpg = ImageUtil.jpegCompress(bitmap);
			if (mSnapshot == null && mSnapshotConfig != null) {
				mSnapshot = new Snapshot(SimpleLiveRoomActivity.mRoom, mSnapshotConfig.mHost, mSnapshotConfig.mPort);
				mSnapshot.connect();
			}
			// no snapshot server configured
			if (mSnapshot == null) {
				return;
			}
			mSnapshot.setRoom(SimpleLiveRoomActivity.mRoom);
			mSnapshot.publishSnapshot(jpg);
		}
	}

	/**
	 * Crop fractions are measured against a 600x800 reference frame. For mVSize 320x240:
	 * 240*600/320=450 < 800, crop_size=(800-450)/2=175, so left=0.21875 and right=0.78125. For
	 * 240x400: 1000 > 800, so the frame becomes 1350x1800 and crop_size=(1350-1080)/2=135, giving
	 * top=0.1 and bottom=0.9. A 3:4 mVSize keeps the whole frame.
	 */
	private CropFilter calculateCropFilter() {
		float crop_left = 0;
		float crop_top = 0;
		float crop_right = 1;
		float crop_bottom = 1;
		float height = 800;
		float width = 600;
		if (mVSize.height * width / mVSize.width < height) {
			float crop_size = (height - mVSize.height * width / mVSize.width) / 2;
			crop_left = crop_size / height;
			crop_right = (height - crop_size) / height;
		}
		if (mVSize.height * width / mVSize.width > height) {
			height = 1800;
			width = 1350;
			float crop_size = (width - mVSize.width * height / mVSize.height) / 2;
			crop_top = crop_size / width;
			crop_bottom = (width - crop_size) / width;
		}
		return new CropFilter(crop_left, crop_top, crop_right, crop_bottom);
	}

	/**
	 * Shows the size only in debug builds, where ULog.showdebug is set.
	 */
	private void showVideoSize() {
		if (ULog.showdebug) {
			Toaster.showLongAtCenter(activity, "video: " + OUT_VIDEO_WIDTH + " x " + OUT_VIDEO_HEIGHT);
		}
	}

	/**
	 * Requires cFilter and flipFilter to be non-null whenever input is. The old targets of the
	 * input, crop and flip nodes are cleared, and a new crop filter replaces cFilter. The colour
	 * filter's own old targets are not cleared here; changeTarget does that for the previous
	 * filter.
	 */
	private void addTarget(BasicFilter colorFilter) {

		if (input != null) {
			// 通过CropFilter对图像进行裁剪
			synchronized (input.getLockObject()) {
				input.getTargets().clear();
			}
			synchronized (cFilter.getLockObject()) {
				cFilter.getTargets().clear();
			}
			synchronized (flipFilter.getLockObject()) {
				flipFilter.getTargets().clear();
			}
			
			cFilter = null;
			cFilter = calculateCropFilter();

			// The camera display orientation in degrees becomes quarter turns, so 270 gives 3
			// clockwise rotations.
			cFilter.rotateClockwise90Degrees(input.getCameraDisplayOrientation(activity) / 90);

			cFilter.addTarget(screen);

			// Snapshots are produced only when the service-video-monitor preference is on.
			if (SharedPreferencesUtil.getServiceVideoMonitorSupport(activity))
				cFilter.addTarget(mBitmapOutput);
			if (input.isFlipVertical()) {
				cFilter.addTarget(mYUVOutput);
			} else {
				cFilter.addTarget(mYUVOutput);
			}

			// The resulting chain is input, then the colour filter, then crop, or input straight
			// to crop.
			if (colorFilter != null) {
				colorFilter.addTarget(cFilter);
				input.addTarget(colorFilter);
			} else {
				input.addTarget(cFilter);
			}
		}
	}
	
	/**
	 * Detaches the previous colour filter from the old crop filter before rewiring, then records
	 * the new one so later rebuilds and camera switches reuse it.
	 */
	private void changeTarget(BasicFilter filter){
		if(lastfilter != null){
			synchronized (lastfilter.getLockObject()) {
				lastfilter.getTargets().clear();
			}
		}
		addTarget(filter);
		lastfilter = filter;
	}

	private BasicFilter lastfilter ;

	public void changeFilter(BasicFilter filter, View v) {
	}

	/**
	 * Frees each MyFilter except the active one. Null and library filters are skipped because they
	 * are not MyFilter instances.
	 */
	public void freeFilter() {
		for (BasicFilter f : mFilterList.values()) {
			if (f != lastfilter && f instanceof MyFilter) {
				((MyFilter)f).free();
			}
		}
	}

	@Override
	public boolean isSupportVideo() {
		return true;
	}

	@Override
	public boolean isSupportTwoCamer() {
		return true;
	}

	@Override
	public boolean isSupportFilter() {
		return true;
	}

	/**
	 * Returns false when there is no running video graph. addTarget locks input's lock object
	 * again inside this block, which Java's reentrant monitors allow.
	 */
	@Override
	public boolean changeFilter(FilterType type) {
		if (!isVideo || input == null) {
			return false;
		}
		synchronized (input.getLockObject()) {
			BasicFilter filter = mFilterList.get(type);
			changeTarget(filter);
		}
		return true;
	}

	@Override
	public void showHeadsetTip() {
	}

	@Override
	public void onStartRecord() {
	}

	@Override
	public void onChangeSong(Song song) {
		
	}

	/**
	 * Posted to the Handler so the alert and the mic call-down run on the Handler's looper thread,
	 * not on the recording thread.
	 */
	@Override
	public void recordingException(AudioNodeMic.RecordErrorException exception) {
		mHandler.sendEmptyMessage(STATUS_ERROR_NOT_ALLOW);
	}
	/**
	 * Makes the not-allowed alert and the call-down happen at most once per recorder.
	 */
	private boolean show;
	private final int STATUS_ERROR_NOT_ALLOW = 1;
	private final int STATUS_ERROR_VIDEO_NOT_ALLOW = 2;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case STATUS_ERROR_NOT_ALLOW:
				if(!show){
					show = true;
					CameraUtil.showException(activity, R.string.record_not_allow_alert_info, false);
					callDownMic();
				}
				break;
			case STATUS_ERROR_VIDEO_NOT_ALLOW:
				CameraUtil.showException(activity, R.string.record_camera_not_allow_alert_info, false);
				callDownMic();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Does nothing unless the hosting activity is a SimpleLiveRoomActivity.
	 */
	private void callDownMic(){
		if(activity instanceof SimpleLiveRoomActivity){
			SimpleLiveRoomActivity	roomactivity = ((SimpleLiveRoomActivity)activity);
			roomactivity.callDownMic();
		}
	}
	
	public void stopVideo() {
		stopVideo(true);
	}
	
	/**
	 * Pauses the camera under its lock and drops every node reference, so changeFilter returns
	 * false until a rebuild. lastfilter is kept, so updateVideoSize can restore the filter.
	 */
	public void stopVideo(boolean destroy) {
		if (isVideo) {
			if (input != null) {
					synchronized(input.getLockObject()){
						input.onPause();
					}
				input = null;
				screen = null;
				mYUVOutput = null;
				cFilter = null;
				flipFilter = null;
				mBitmapOutput = null;
			}
			if (mVideoShowView != null) {
				mVideoShowView.removeAllViews();
				mVideoShowView.setVisibility(View.GONE);
			}
			if (mPlayImageView != null) {
				mPlayImageView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * switchPress skips a call that arrives while a switch is in progress, and exceptions from the
	 * switch are swallowed. The graph is rewired afterwards because the crop rotation depends on
	 * the new camera's display orientation.
	 */
	boolean switchPress;
	@Override
	public void switchCamera() {
		if(!switchPress){
			switchPress = true;
			try {
				if (input != null) {
					input.switchCamera();
					addTarget(lastfilter);
				}
			} catch (Exception e) {
				
			}
			switchPress = false;
		}
	}

	/**
	 * Both onStop and clean let the base class finish first, then release the camera pipeline.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopVideo();
	}

	@Override
	public void clean() {
		super.clean();
		stopVideo();
	}
}
