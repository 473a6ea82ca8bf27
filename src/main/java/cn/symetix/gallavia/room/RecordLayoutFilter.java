/*
 * Replaces the plain camera preview with an image-processing pipeline. initCamera builds a camera
 * input, an on-screen endpoint, a YUV output that hands each frame to pushVideoData, and a timed
 * bitmap output whose frames are published as snapshots. addTarget wires the chain: input, then an
 * optional colour filter, then the crop filter, which feeds the screen, the bitmap output and the
 * YUV output (through the flip filter when the input is flipped). changeTarget, changeFilter and
 * switchCamera rebuild that chain, and the buttons set up by initFilter drive it through onClick.
 * stopVideo pauses the input and drops every pipeline object, so filter changes only work between
 * initCamera and stopVideo.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import cn.symetix.gallavia.filter.MyFilter;
import cn.symetix.gallavia.room.message.Snapshot;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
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
import com.garretra.songstudio.LiveSongStudio;

import java.util.ArrayList;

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

/**
 * 这个类管理摄像头View的事件
 */
public class RecordLayoutFilter extends RecordLayoutNoFilter {
    /**
     * Input and output sizes are the same live video size; the YUV output renders at the input
     * size, and both pairs go to initInOutVideo.
     */
    public static final int IN_VIDEO_WIDTH  = VideoUtils.getLiveVideoWidth();
    public static final int IN_VIDEO_HEIGHT = VideoUtils.getLiveVideoHeight();
    public static final int OUT_VIDEO_WIDTH  = VideoUtils.getLiveVideoWidth();
    public static final int OUT_VIDEO_HEIGHT = VideoUtils.getLiveVideoHeight();
    
    private View     record_horizontal_scrollview;
    
    /**
     * changeTime and isChanging debounce changeFilter: a change is ignored while another is
     * running or within 100 ms of the previous one.
     */
    private long changeTime = 0;
    private boolean isChanging = false;
    
    /**
     * Id of the highlighted filter button; onClick ignores taps on it, and it starts as the
     * no-filter button.
     */
    private int selectedFilterViewId = R.id.record_filter1;
    
    private MyCameraPreviewInput       input;
    private YUVOutput                  mYUVOutput;
    private BitmapTimingOutput         mBitmapOutput;
    private ScreenEndpoint             screen;
    
    private CropFilter                 cFilter;
    private FlipFilter                 flipFilter;

    /**
     * Colour filter spliced in front of the crop filter, or null for none; changeTarget clears its
     * targets before replacing it, and switchCamera reuses it.
     */
    private BasicFilter                lastfilter ;
    
    /**
     * Holds the filters for buttons 2 to 7 at indexes 0 to 5; button 1 means no colour filter.
     */
    private ArrayList<BasicFilter> filterList;

    private Snapshot.SnapshotConfig     mSnapshotConfig;
    private Snapshot                    mSnapshot;
    
    public RecordLayoutFilter(Activity activity, Song song, String text, String path, LiveSongStudio.SongStudioMod mod ,boolean videoflag) {
        super(activity, song, text, path, mod , videoflag);
        // The snapshot config may be null; initCamera then uses a 10 s interval and ImageThread
        // never creates a Snapshot.
        mSnapshotConfig = URLUtils.parseUrlToSnapshotConfig(UrlConfig.getConfigUrl("url_snapshot"));
    }
    
    private void initFilter() {
        activity.findViewById(R.id.record_filter1).setOnClickListener(this);
        activity.findViewById(R.id.record_filter2).setOnClickListener(this);
        activity.findViewById(R.id.record_filter3).setOnClickListener(this);
        activity.findViewById(R.id.record_filter4).setOnClickListener(this);
        activity.findViewById(R.id.record_filter5).setOnClickListener(this);
        activity.findViewById(R.id.record_filter6).setOnClickListener(this);
        activity.findViewById(R.id.record_filter7).setOnClickListener(this);
       
        record_horizontal_scrollview = activity.findViewById(R.id.record_horizontal_scrollview);
        activity.findViewById(R.id.btn_filter).setOnClickListener(this);
        // The order of this list must match the indexes used in onClick.
        filterList = new ArrayList<BasicFilter>();
        filterList.add(new MyFilter(activity, 2));
        filterList.add(new SepiaFilter());
        filterList.add(new MyFilter(activity, 7));
        filterList.add(new GreyScaleFilter());
        filterList.add(new SaturationFilter(0.5f));
        filterList.add(new MyFilter(activity, 3));
    }
    
    /**
	 * *********************************************************
	 * 方法描述：初始化摄像头
	 */
	@Override
	public void initCamera() throws Exception {
		// The click listeners and filterList must exist before changeTarget and onClick use them.
		initFilter();
		mVideoShowView.removeAllViews();//摄像头打开时要将图片放置去掉
		ViewGroup.LayoutParams urParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The preview area is the full screen width with a 4:3 height, e.g. a 1080 px wide screen
		// gives 1080*3/4 = 810 px.
		int videoHeight = (UIUtil.getInstance().getmScreenWidth()*3/4);
		int videoWidth = UIUtil.getInstance().getmScreenWidth();
		ViewGroup.LayoutParams pa = mVideoShowView.getLayoutParams();
		pa.height = videoHeight;
		pa.width = videoWidth;
		mVideoShowView.setLayoutParams(pa);
		
		FastImageProcessingView iFastIPView = new FastImageProcessingView(activity);
		FastImageProcessingPipeline pipeline = new FastImageProcessingPipeline();
		iFastIPView.setPipeline(pipeline);
		
		input = new MyCameraPreviewInput(iFastIPView);
		screen = new ScreenEndpoint(pipeline);
		mYUVOutput = new YUVOutput(new YUVOutput.YUVOutputCallback() {
            @Override
            public void yuvDataCreated(byte[] yuvdata) {
                ULog.d("yuvdata", yuvdata.toString());
                pushVideoData(yuvdata, IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT, 0 , 0L, true);
            }
        });
		mBitmapOutput = new BitmapTimingOutput(new BitmapTimingOutput.BitmapOutputCallback() {
            @Override
            public void bitmapCreated(Bitmap bmp) {
                new ImageThread(bmp).start();
            }
        });
		
		// The interval comes from the config in seconds (default 10) and is converted to ms, e.g.
		// 10 becomes 10000.
		int times = mSnapshotConfig != null ? mSnapshotConfig.mTime : 10;
		mBitmapOutput.setIntervalTime(times*1000);
		mBitmapOutput.setRenderSize(240, 180);
		
		mYUVOutput.setRenderSize(IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT);
		
		// 初始化滤镜
		/* crop the region that need to modify size*/
		cFilter = new CropFilter(0.21875f, 0.0f, 0.78125f, 1.0f);
        
        // cFilter and flipFilter must exist before changeTarget, because addTarget locks and
        // clears both before replacing the crop filter.
        flipFilter = new FlipFilter(0);
	    changeTarget(null);
	    // Highlights button 1 to match the no-filter chain just wired.
	    selectedFilterView(selectedFilterViewId, activity.findViewById(R.id.record_filter1));
		// 添加输入目标，输入到显示view中，添加回调函数
	    initInOutVideo(IN_VIDEO_WIDTH, IN_VIDEO_HEIGHT, OUT_VIDEO_WIDTH, OUT_VIDEO_HEIGHT);
	    // The input becomes the root renderer only after its targets are wired, and rendering
	    // starts after that.
	    pipeline.addRootRenderer(input);
		pipeline.startRendering();
		

		// 添加渲染视图显示摄像头数据
		mVideoShowView.addView(iFastIPView, urParams);
		
		// The switch button is shown only when the input reports that it can switch cameras.
		if(input.isCanSwitchCamera()){
			activity.findViewById(R.id.btn_camera_switch).setVisibility(View.VISIBLE);
		}
		activity.findViewById(R.id.btn_filter).setVisibility(View.VISIBLE);
		
		showVideoSize();
	}
	
	private void showVideoSize() {
        if(ULog.showdebug) {
            Toaster.showLongAtCenter(activity, "video: " + OUT_VIDEO_WIDTH + " x " + OUT_VIDEO_HEIGHT);
        }
    }

	/* 重建裁剪滤镜并连接输入、颜色滤镜和各输出目标 */
	private void addTarget(BasicFilter colorFilter) {
	    // Does nothing before initCamera or after stopVideo, because input is null then.
	    if (input != null) {
            // Each target list is cleared while holding that object's lock object.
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
            // A fresh crop filter is built on every rewire so that its rotation follows the
            // current camera orientation: the orientation in degrees divided by 90, e.g. 270 gives
            // 3 quarter turns.
            cFilter = new CropFilter(0.21875f, 0.0f, 0.78125f, 1.0f);
            cFilter.rotateClockwise90Degrees(input.getCameraDisplayOrientation(activity)/90);
            cFilter.addTarget(screen);
            
            ULog.d("Snapshot", "addmBitmapOutput " + SharedPreferencesUtil.getServiceVideoMonitorSupport(activity));
            // The snapshot bitmap output is attached only when the stored preference reports video
            // monitoring support.
            if (SharedPreferencesUtil.getServiceVideoMonitorSupport(activity)) {
                cFilter.addTarget(mBitmapOutput);
            }
           
            // When flipped, YUV frames go from crop to flip to YUV, while the screen and bitmap
            // outputs still take the unflipped crop output.
            if(input.isFlipVertical()) {
                flipFilter.addTarget(mYUVOutput);
                cFilter.addTarget(flipFilter);
            } else {
                cFilter.addTarget(mYUVOutput);
            }
            
            if(colorFilter!=null) {
                colorFilter.addTarget(cFilter);
                input.addTarget(colorFilter);
            } else {
                input.addTarget(cFilter);
            }
        }
	}
	
	private void changeTarget(BasicFilter filter) {
	    // Detaches the previous colour filter from the old crop filter so that it no longer
	    // renders into the discarded chain.
	    if(lastfilter!=null) {
	        synchronized (lastfilter.getLockObject()) {
	            lastfilter.getTargets().clear();
            }
	    }
	    addTarget(filter);
	    lastfilter = filter;
	}
	
	public void changeFilter(BasicFilter filter, View v) {
		// Acts only after initCamera, when no change is in progress, and at least 100 ms after the
		// last change.
		if(input != null && !isChanging && (System.currentTimeMillis() - changeTime) > 100) {
			isChanging = true;
			changeTime = System.currentTimeMillis();
	        selectedFilterView(selectedFilterViewId, v);
	        // The input's lock is held for the whole rewiring; addTarget also locks the input's
	        // lock object inside this block.
	        synchronized (input.getLockObject()) {
	            changeTarget(filter);
	        }
			isChanging = false;
		}
	}
	
	/**
	 * Frees each MyFilter in the list except the one currently in use; when no filter is in use,
	 * all of them are freed.
	 */
	public void freeFilter() {
		for(BasicFilter bf : filterList) {
			if(bf != lastfilter && bf instanceof MyFilter)
				((MyFilter)bf).free();
		}
	}

	@Override
	public void onClick(View v) {
	    // A tap on the highlighted button is dropped before the parent handler sees it.
	    if(selectedFilterViewId == v.getId()) return;
	    
	    super.onClick(v);
	    
		switch (v.getId()) {
		case R.id.btn_filter:
			showOrDismissFilter();
			break;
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
        default:
            break;
		}
	}
	
	public void showOrDismissFilter() {
		// Toggles the filter strip; opening it first dismisses the audio process popup if there is
		// one.
		if(record_horizontal_scrollview.getVisibility() == View.VISIBLE) {
			record_horizontal_scrollview.setVisibility(View.GONE);
		} else {
		    if(tongingPopupWindow != null) {
            	tongingPopupWindow.dismissAudioProcess();
            }
			record_horizontal_scrollview.setVisibility(View.VISIBLE);
		}
	}
	
	private void selectedFilterView(int lastId, View view) {
		
		if(view != null || activity.findViewById(lastId) != null) {
			activity.findViewById(lastId).setBackgroundDrawable(null);
			selectedFilterViewId = view.getId();
			view.setBackgroundResource(R.drawable.filter_selected_bg);
		}
	}
	
	/**
	 * ************************************************
	 * 方法描述： 1.将视屏显示部分View从父布局中移除 2.将预览图片显示 3.释放摄像头
	 * 
	 */
	@Override
	public void stopVideo() {
		if (mOpenVideo) {
			if(input != null) {
				// The input is paused and all pipeline references are cleared, so addTarget and
				// changeFilter do nothing until initCamera runs again.
				input.onPause();
			    input = null;
			    screen = null;
			    mYUVOutput = null;
			    cFilter = null;
			    flipFilter = null;
			    mBitmapOutput = null;
			}
			mStop = true;

			if (mVideoShowView != null) {
			    mVideoShowView.removeAllViews();
			    mVideoShowView.setVisibility(View.GONE);
			}
			if(mPlayImageView != null) {
				mPlayImageView.setVisibility(View.VISIBLE);
			}

			record_horizontal_scrollview.setVisibility(View.GONE);
			activity.findViewById(R.id.btn_filter).setVisibility(View.GONE);
		}
		
	}

	/**
	 * ***************************************************
	 * 方法描述：切换摄像头
	 */
	@Override
	public void switchCamera() {
		// switchPress stops a nested switch; after switching, the chain is rebuilt with the
		// current colour filter so that the crop rotation matches the new camera.
		if (!switchPress) {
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
     * Each snapshot bitmap gets its own thread, which JPEG-compresses it, creates and connects the
     * shared mSnapshot on first use when a config exists, and then publishes the bytes for the
     * current room.
     */
    private class ImageThread extends Thread {
        private Bitmap bitmap;

        public ImageThread(Bitmap bmp) {
            bitmap = bmp;
        }

        @Override
        public void run() {
            byte[] datas = ImageUtil.jpegCompress(bitmap);
            if (mSnapshot == null && mSnapshotConfig != null) {
                mSnapshot = new Snapshot(SimpleLiveRoomActivity.mRoom, mSnapshotConfig.mHost, mSnapshotConfig.mPort);
                mSnapshot.connect();
            }
            // Without a snapshot config no Snapshot is created, so the compressed frame is
            // dropped.
            if (mSnapshot == null) {
                return;
            }
            mSnapshot.setRoom(SimpleLiveRoomActivity.mRoom);
            mSnapshot.publishSnapshot(datas);
        }
    };
}
