/*
 * Runs the on-mic singing screen of a live room: it binds to views in the host activity, builds a
 * LiveSongStudio for the song, and drives a 50 ms handler loop that feeds playback time to the
 * lyric controller and the countdown text. When video is on, it opens a camera and pushes each
 * preview frame into the same studio. The constructor must run initView before initTask and before
 * the popup window is built, because both use views that initView finds. record() or changeSong()
 * starts singing, headset broadcasts switch the studio's headphone mode, and onStop stops the
 * loop, the receiver, the camera and the studio.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.symetix.gallavia.room.getmic.SongStudioActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.FFMPEGWrapper;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.MMAlert.OnAlertSelectId;
import com.garretra.kshare.widget.TongingPopupWindow;
import com.garretra.songstudio.AudioNodeMic;
import com.garretra.songstudio.BaseSongStudio;
import com.garretra.songstudio.BaseSongStudio.OnFinishListener;
import com.garretra.songstudio.BaseSongStudio.OnInterruptListener;
import com.garretra.songstudio.BaseSongStudio.SongStudioStatus;
import com.garretra.songstudio.LiveSongStudio;
import com.garretra.songstudio.LiveSongStudio.SongStudioMod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

@SuppressLint("ValidFragment")
public class RecordLayoutNoFilter implements OnClickListener, KalaOKLyricView.SeekToCallback, OnTouchListener,
        OnPreparedListener, OnCompletionListener, OnErrorListener, RecordLayout {
    /**
     * Interval in milliseconds between refreshes of the timer and lyrics, so the loop runs about
     * 20 times a second.
     */
    private static final long DELAY_TIME = 50;
    private static final String TAG = "RecordMusicActivity";
    /**
     * Width or height bound used by the preview-size scan in calculateCameraViewSize.
     */
    private static int MAX_VIDEO = 320;

    private View headsetNoticeView;
    private HeadsetPlugReceiver headsetPlugReceiver;

    private TextView mTimerTextLeft;
    private ImageButton mEffectBtn, mCameraSwitchBtn;
    /**
     * Song length in milliseconds; updateSchedule replaces any value under 1000 with the studio's
     * duration.
     */
    private long totalTime = 0;// 毫秒
    private Song mSong;
    private LiveSongStudio mSongStudio;

    private LinearLayout mVideoViewLayout;
    protected FrameLayout mVideoShowView;
    protected View mPlayImageView;
    public boolean isReRecord = false;
    public boolean canEnd = false;
    private boolean canRealTime = true;
    private String mRecordUrl, mVideoUrl;
    public boolean mOpenVideo = false;
    protected boolean mStop = false;

    /**
     * Stays Normal unless the constructor gets a non-null mode; Perform mode enables song changes
     * and shows total playback time.
     */
    private SongStudioMod mMod = SongStudioMod.Normal;

    private Camera mCamera = null;
    int mDegrees = 0;
    /**
     * Camera id to open next; switchCamera toggles it between 0 and 1, and getCameraInstance
     * forces it to 0 when only one camera exists.
     */
    int INITCAMERANUM = 1;
    /**
     * Id of the camera that is actually open; onPreviewFrame reads it to choose the frame
     * rotation.
     */
    int CameraNum = 1;

    /**
     * Percentage of the preview height, from 0 to 43, that is hidden by shifting the preview up
     * and is also passed with every frame to the studio.
     */
    private long mVideoCut = 0;

    /**
     * Reposts itself every DELAY_TIME until onStop removes it, so it is the only thing that keeps
     * the timer text and lyrics moving.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mSongStudio != null) {
                updateSchedule();
            }

            // Reposting happens even while the studio is null, so the loop keeps running until
            // onStop removes it.
            mHandler.postDelayed(this, DELAY_TIME);
        }
    };

    /**
     * Tick counter that limits the playback-time log in updateSchedule to one line per 102 ticks.
     */
    private int i = 0;
    protected Activity activity;
    public static final int DISMESS_AUDIO_PROCESS = 4002;
    private final int STATUS_UPDATE_LYRC = 3006;


    private final int RECORD_FINISH = 3008;

    private final int STATUS_ERROR_NOT_ALLOW = 5002;
    private final int STATUS_ERROR_USED = 5003;
    private final int STATUS_ERROR_MIC_INIT = 5004;

    /**
     * Built with no looper argument, so it is bound to the looper of the thread that constructs
     * this object; the error codes sent from recordingException are handled here, and the toasts
     * and dialogs run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STATUS_UPDATE_LYRC:
                    updateSchedule();
                    break;
                case DISMESS_AUDIO_PROCESS:
                    if (tongingPopupWindow != null) {
                        tongingPopupWindow.dismissAudioProcess();
                    }
                    break;
                case STATUS_ERROR_NOT_ALLOW:
                    Toaster.showLong(activity,
                            R.string.record_not_allow_alert_info);
                    break;
                case STATUS_ERROR_USED:
                    showException(R.string.record_exception_exit_alert_info);
                    break;
                case STATUS_ERROR_MIC_INIT:
                    showException(R.string.record_exception_error_init);
                    break;
            }
        }
    };

    private TextView mRoomPeopleNum;
    private Button mDownMicBtn, mGetSongBtn;
    protected TongingPopupWindow tongingPopupWindow;

    /**
     * Everything is set up here, and no later call is needed before record(). The fields must be
     * set before initView, because initView reads mMod to decide whether the song button is shown.
     */
    public RecordLayoutNoFilter(Activity activity, Song song, String url,
                                String video, SongStudioMod mod, boolean openvideo) {
        this.activity = activity;
        mSong = song;
        mRecordUrl = url;
        mVideoUrl = video;
        mOpenVideo = openvideo;


        // A null mode keeps the Normal default for this class, but the raw mod, which may be null,
        // is still what goes to the studio below.
        if (mod != null) {
            mMod = mod;
        }

        initView(activity);
        initTask();
        if (null == song) {
            ULog.d(TAG, "song = null");
        }
        if (mSongStudio == null) {
            mSongStudio = new LiveSongStudio(mSong, false, mRecordUrl, mVideoUrl, mod,
                    mOpenVideo);
            // Mic failures come back through this callback and are turned into handler messages by
            // recordingException.
            mSongStudio.setRecordException(new AudioNodeMic.RecordException() {

                @Override
                public void OnException(
                        AudioNodeMic.RecordErrorException errorType) {
                    recordingException(errorType);
                }
            });
        }

        // Needs mLyricView, so it can only be built after initView has run.
        tongingPopupWindow = new TongingPopupWindow(activity, mSongStudio,
                mLyricView);
        tongingPopupWindow.isLyricViewUp = false;
        // Starts the refresh loop before recording; beginRecord later removes and reposts it so
        // that only one chain runs.
        mHandler.postDelayed(mUpdateTimeTask, DELAY_TIME);

        // Camera failures are only logged, so the screen carries on with audio alone when no
        // camera can be opened.
        try {
            initVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("NewApi")
    public Camera getCameraInstance() {
        Camera c = null;
        try {
            int num = Camera.getNumberOfCameras();
            if (num > 1) {
                c = Camera.open(INITCAMERANUM);
                CameraNum = INITCAMERANUM;
                mCameraSwitchBtn.setVisibility(View.VISIBLE);
            } else if (num == 1) {
                INITCAMERANUM = 0;
                c = Camera.open(INITCAMERANUM);
                CameraNum = INITCAMERANUM;
                mCameraSwitchBtn.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Toaster.showShortAtCenter(activity, "摄像头无法打开");
        }
        return c;
    }

    /**
     * Sizes the preview container to the screen width at a 3:4 ratio, then adds a CameraView that
     * is shifted upward by mVideoCut percent. For example, width 1080 gives height 1440, and a cut
     * of 21 gives a top margin of -(1440*21/100) = -302. It throws when no camera opens, so that
     * initVideo's caller can give up on video.
     */
    public void initCamera() throws Exception {
        android.view.ViewGroup.LayoutParams pa = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 3:4
        int height = UIUtil.getInstance().getmScreenWidth() * 4 / 3;
        int width = UIUtil.getInstance().getmScreenWidth();

        pa = mVideoShowView.getLayoutParams();
        pa.height = height;
        pa.width = width;

        FrameLayout.LayoutParams pa2 = new FrameLayout.LayoutParams(width,
                height);
        int mMargins = (int) (0 - height * mVideoCut / 100);
        pa2.setMargins(0, mMargins, 0, 0);
        mVideoShowView.setLayoutParams(pa);
        mVideoShowView.removeAllViews();
        mCamera = getCameraInstance();
        if (mCamera == null) {
            throw new Exception();
        }

        // The returned rotation is kept in mDegrees because every preview frame is tagged with it.
        mDegrees = setCameraDisplayOrientation(activity, CameraNum, mCamera);
        calculateCameraViewSize(mDegrees);

        CameraView views = new CameraView(activity, mCamera);
        mVideoShowView.addView(views, pa2);

    }

    @SuppressLint("NewApi")
    public static int setCameraDisplayOrientation(Activity activity,
                                                  int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        int result = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        ULog.d(TAG, "initCamera camera orientation: " + result);
        camera.setDisplayOrientation(result);
        return result;
    }

    @SuppressLint("NewApi")
    private void calculateCameraViewSize(int degrees) {
        Parameters parameters = mCamera
                .getParameters();
        List<Size> previewSizes = mCamera.getParameters()
                .getSupportedPreviewSizes();
        Size psize = null;
        int i = 0, privSize = 0;
        for (i = 0; i < previewSizes.size(); i++) {
            psize = previewSizes.get(i);
            ULog.i("RecordMusicActivityinitCamera", "PreviewSize,width: " + psize.width
                    + " height" + psize.height);
            if (privSize > 0) {
                if (privSize > psize.width
                        && (psize.width <= MAX_VIDEO || psize.height <= MAX_VIDEO))
                    break;
                if (privSize < psize.width
                        && (psize.width >= MAX_VIDEO || psize.height >= MAX_VIDEO))
                    break;
            }
            privSize = psize.width;
        }

        psize.width = 640;
        psize.height = 480;
        // These settings go to the local Parameters object and only reach the camera through the
        // setParameters call at the end of this method.
        parameters
                .setPreviewFrameRate(20);
        parameters
                .setPreviewSize(640, 480);
        List<Size> pictureSizes = mCamera.getParameters()
                .getSupportedPictureSizes();
        List<Integer> previewFormats = mCamera.getParameters()
                .getSupportedPreviewFormats();
        List<Integer> previewFrameRates = mCamera.getParameters()
                .getSupportedPreviewFrameRates();
        List<int[]> previewFrameFpsRates =
                mCamera.getParameters()
                        .getSupportedPreviewFpsRange();
        for (i = 0; i < previewFrameFpsRates.size(); i++) {
            int[] fpsRates = previewFrameFpsRates
                    .get(i);
            for (int j = 0; j < fpsRates.length; j++) {
                ULog.i(TAG, "initCamera  " + i + ": fpsRates: " + fpsRates[j]);
            }
        }
        ULog.i("RecordMusicActivityinitCamera", "cyy support parameters is ");
        for (i = 0; i < pictureSizes.size(); i++) {
            Size psize1 = pictureSizes.get(i);
            ULog.i("RecordMusicActivityinitCamera", "PictrueSize,width: " + psize1.width
                    + " height" + psize1.height);
        }
        for (i = 0; i < previewSizes.size(); i++) {
            Size psize1 = previewSizes.get(i);
            ULog.i("RecordMusicActivityinitCamera", "PreviewSize,width: " + psize1.width
                    + " height" + psize1.height);
        }
        for (i = 0; i < previewFormats.size(); i++) {
            Integer pf = previewFormats.get(i);
            ULog.i("RecordMusicActivityinitCamera", "previewformates:" + pf);
        }
        for (i = 0; i < previewFrameRates.size(); i++) {
            Integer pf = previewFrameRates.get(i);
            ULog.i(TAG, "previewFrameRates: " + pf);
        }
        mCamera.setParameters(
                parameters);
    }

    /**
     * Surface that shows the live preview and receives every preview frame, which it forwards to
     * the studio through pushVideoData.
     */
    class CameraView extends SurfaceView implements SurfaceHolder.Callback,
            PreviewCallback {
        private SurfaceHolder mHolder;
        private Camera mCamera;
        private int mWidth = 0, mHeight = 0;

        public CameraView(Context context, Camera camera) {
            super(context);
            mCamera = camera;
            mHolder = getHolder();
            mHolder.addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ULog.d(TAG, "surfaceCread");
            if (mCamera != null) {
                try {
                    mCamera.startPreview();
                } catch (Exception e) {
                    ULog.d(TAG, "Error setting camera preview: " + e.getMessage());
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            ULog.d(TAG, "surfaceChanged: " + width + " x " + height + "; format: "
                    + format);
            mWidth = width;
            mHeight = height;
            // Nothing can be attached until both a surface and a camera exist.
            if (mHolder.getSurface() == null || mCamera == null) {
                return;
            }

            // The preview may not be running yet, so a failure to stop it is ignored.
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
            }
            try {
                // The frame callback and display are set before startPreview so that the first
                // frames already reach onPreviewFrame.
                mCamera.setPreviewCallback(this);
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();

            } catch (Exception e) {
                ULog.d(TAG, "Error starting camera preview: " + e.getMessage());
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            int width = 640, height = 480, degrees = mDegrees;

            if (CameraNum == 1) {
                degrees = (360 - mDegrees) % 360;
            }
            if (camera != null) {
                Size size = camera.getParameters().getPreviewSize();
                width = size.width;
                height = size.height;
            }
            pushVideoData(data, width, height, degrees, mVideoCut, false);
        }
    }// callback class

    /**
     * Hands one raw frame and its byte count to the studio; frames are dropped when no studio
     * exists.
     */
    public void pushVideoData(byte[] data, int width, int height, int degrees,
                              long cut, boolean shouldConvert) {
        if (mSongStudio != null) {
            mSongStudio.pushVideoData(data, data.length, width, height, degrees, cut, shouldConvert);
        }
    }

    public void initInOutVideo(int width, int height, int owidth, int oheight) {
        if (mSongStudio != null) {
            mSongStudio.initInOutVideo(width, height, owidth, oheight, 300000, 0);
        }
    }

    /**
     * Does nothing when video was not requested. The preview callback is cleared before stopping
     * and releasing so that no frame arrives for a released camera; the preview area is then
     * hidden and the play image shown.
     */
    public void stopVideo() {
        if (!mOpenVideo)
            return;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mStop = true;
        if (mVideoShowView != null) {
            mVideoShowView.removeAllViews();
            mVideoShowView.setVisibility(View.GONE);
        }
        if (mPlayImageView != null) {
            mPlayImageView.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Does nothing unless video was requested. The layout views are looked up only on the first
     * call and reused afterwards, which lets switchCamera call this again after stopVideo. It
     * throws whatever initCamera throws.
     */
    public void initVideo() throws Exception {

        if (!mOpenVideo)
            return;


        mStop = false;
        if (mVideoViewLayout == null) {
            mVideoViewLayout = (LinearLayout) activity
                    .findViewById(R.id.room_video_layout);
        }
        if (mVideoShowView == null) {
            mVideoShowView = (FrameLayout) activity
                    .findViewById(R.id.room_video_show_layout);

        }
        mVideoShowView.setVisibility(View.VISIBLE);
        mVideoShowView.removeAllViews();
        mVideoViewLayout.setVisibility(View.VISIBLE);
        mVideoViewLayout.removeAllViews();

        mPlayImageView = activity
                .findViewById(R.id.player_image_play);
        if(mPlayImageView!=null) mPlayImageView.setVisibility(View.GONE);


        mVideoCut = SharedPreferencesUtil.getServiceVideoCut(activity);
        // A stored cut outside 0 to 43 resets to 0, so 50 becomes 0 and 30 stays 30.
        if (mVideoCut < 0 || mVideoCut > 43) {
            mVideoCut = 0;
        }
        // Debug builds ignore the stored value and use a fixed cut.
        if (ULog.debug) {
            mVideoCut = 0x15;
        }
        initCamera();

    }

    private MediaPlayer mediaPlayer = null;

    @Override
    public void record() {


        initTotalTime();
        mLyricView.setAnimation(AnimationUtils.loadAnimation(activity,
                R.anim.slide_in_from_bottom));
        mLyricView.setVisibility(View.VISIBLE);
        if (mSongStudio != null) {
            mSongStudio.record();
        }
        beginRecord();

        initHeadSetReceive();
    }

    @Override
    public void changeSong(Song song) {
        if (mMod == SongStudioMod.Perform && song != null) {
            mSong = song;
            lyricContent = "";
            initTask();
            initTotalTime();
            if (mSongStudio != null) {
                mSongStudio.ChangeSong(mSong);
            }
            mLyricView.setAnimation(AnimationUtils.loadAnimation(activity,
                    R.anim.slide_in_from_bottom));
            mLyricView.setVisibility(View.VISIBLE);
            beginRecord();
        }
    }

    /**
     * A fresh MediaPlayer each call; the listener is set before the synchronous prepare(), stores
     * the duration and releases the player, or the next call releases it if it is still held.
     */
    private void initTotalTime() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ULog.d(TAG, "mSong: " + mSong);
        // With no song the length stays 0, and updateSchedule then falls back to the studio's
        // duration.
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

                    if (mediaPlayer == mp) {
                        mediaPlayer = null;
                    }
                }
            });
            // A failed prepare is only printed, which leaves totalTime as it was and the player
            // for the next call to release.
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
    }

    /**
     * Requires initView to have run, because it hides the network-lyric views. A null song is
     * replaced with a placeholder song that has an empty sound file and a blank lyric path, so no
     * lyric download starts and the lyric view shows the empty-lyric text.
     */
    private void initTask() {
        if (mLyricView != null) {
            mLyricView.setError("");
            mLyricView.postInvalidate();
        }


        if (null == mSong) {
            mSong = new Song();
            mSong.fileURL = FFMPEGWrapper.getEmptySound();
            mSong.lyric_path = "";
            lyric = "";
        } else {
            lyric = mSong.lyric_path;
        }
        ULog.d(TAG, "lyric: " + lyric);
        initLyricData();
        mShowNetLyricButton.setVisibility(View.GONE);
        mLyricNetView.setVisibility(View.GONE);
    }

    /**
     * Reuses lyrics already downloaded for this song and only goes to the network when none are
     * cached.
     */
    private void initLyricData() {
        ULog.d(TAG, "lyricContent: " + lyricContent);
        if (!TextUtils.isEmpty(lyricContent)) {
            LyricManager.getInstance().setCurrentLyric(lyricContent);
            bindLyricRender();
        } else {
            getLyricByApi(lyric);
        }
    }

    private void updateEmptyLyric() {
        if (mLyricView != null) {
            mLyricView.setError("爱唱");
            mLyricView.postInvalidate();
        }
    }

    /**
     * The download started here takes the URL from the lyric field, not from the argument; the
     * argument only decides between downloading and showing the empty-lyric text.
     */
    private void getLyricByApi(String lyricURL) {
        if (!("").equals(lyricURL) && null != lyricURL) {
            KShareUtil.runAsyncTask(lyric, mLyricListener,
                    CommonUtil.getSongLyricPath());

        } else {
            ULog.d(TAG, "歌词url为空");
            updateEmptyLyric();
        }
    }

    @Override
    public void setOnFinishListener(OnFinishListener mOnFinishListener) {
        if (mSongStudio != null) {
            mSongStudio.setOnFinishListener(mOnFinishListener);
        }
        this.mOnFinishListener = mOnFinishListener;
    }

    @Override
    public void setOnInterruptListener(OnInterruptListener interruptlistener) {
        if (mSongStudio != null) {
            mSongStudio.setOnInterruptListener(interruptlistener);
        }
    }

    /**
     * Removing before reposting keeps a single refresh chain; without it the loop posted by the
     * constructor and this one would both run, doubling the update rate.
     */
    private void beginRecord() {
        mLyricView.play();
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, DELAY_TIME);
        canEnd = true;
    }

    private View mLyricNetView;
    private TextView mLyricNetTextView;
    private TextView mShowNetLyricButton;
    private KalaOKLyricView mLyricView;
    private String lyric;
    protected String lyricContent;

    /**
     * Every view comes from the host activity's layout, so that layout must contain all of these
     * ids or the calls that follow them fail.
     */
    private void initView(Activity activity) {
        mTimerTextLeft = (TextView) activity
                .findViewById(R.id.room_time_left_text);

        mTimerTextLeft.setVisibility(View.VISIBLE);

        mRoomPeopleNum = (TextView) activity.findViewById(R.id.room_people_num);

        mDownMicBtn = (Button) activity.findViewById(R.id.btn_down_mic);
        mDownMicBtn.setVisibility(View.VISIBLE);
        mDownMicBtn.setOnClickListener(this);
        mGetSongBtn = (Button) activity.findViewById(R.id.btn_getsong);
        mGetSongBtn.setVisibility(View.GONE);
        if (mMod == SongStudioMod.Perform) {
            mGetSongBtn.setVisibility(View.VISIBLE);
        }
        mGetSongBtn.setOnClickListener(this);


        mCameraSwitchBtn = (ImageButton) activity
                .findViewById(R.id.btn_camera_switch);
        mCameraSwitchBtn.setVisibility(View.GONE);
        mCameraSwitchBtn.setOnClickListener(this);


        mEffectBtn = (ImageButton) activity.findViewById(R.id.btn_record_setting);
        mEffectBtn.setVisibility(View.VISIBLE);
        mEffectBtn.setOnClickListener(this);

        mLyricView = (KalaOKLyricView) activity
                .findViewById(R.id.recordmusic_lyricsview_lyric);
        // Sets the background alpha to 100 out of 255, so the video shows through behind the
        // lyrics.
        mLyricView.getBackground().setAlpha(100);
        mLyricView.setSeekToCallback(this);
        mLyricNetView = activity.findViewById(R.id.lyric_for_net_layout);
        mLyricNetTextView = (TextView) activity
                .findViewById(R.id.lyric_net_textview);
        mLyricNetView.setVisibility(View.GONE);

        mShowNetLyricButton = (TextView) activity
                .findViewById(R.id.show_net_lyric);
        mShowNetLyricButton.getPaint().setFlags(
                Paint.UNDERLINE_TEXT_FLAG
        );

        headsetNoticeView = activity.findViewById(R.id.record_headset_notice);
    }

    /**
     * Called from the refresh loop. Until the song length reaches 1000 ms it keeps asking the
     * studio for it, then moves the lyrics to the current playback time. In Normal mode the text
     * shows time left, clamped at 0: with a total of 180000 and a current time of 185000 it shows
     * 0. Perform mode shows the studio's total playback time instead.
     */
    private void updateSchedule() {
        long miliseconds, lastedtime;
        if (totalTime < 1000) {
            totalTime = mSongStudio.getDuration();
            ULog.d(TAG, "totaltime = " + totalTime);
        }
        miliseconds = mSongStudio.getCurrentPlaybackTime();
        if (i == 0) {
            ULog.d(TAG, "miliseconds: " + miliseconds);
        }
        // The counter runs from 0 to 101 and then resets, so the log above fires every 102 ticks,
        // about every 5.1 seconds at 50 ms.
        if (i++ > 100) {
            i = 0;
        }
        LyricController.getInstance().updateByTime(miliseconds);

        lastedtime = totalTime - miliseconds;
        if (lastedtime < 0) {
            lastedtime = 0;
        }
        if (mMod == SongStudioMod.Perform) {

            long total = mSongStudio.getTotalPlaybackTime();
            mTimerTextLeft.setText(UIUtil.getInstance()
                    .toTime(total));
        } else {
            mTimerTextLeft.setText(UIUtil.getInstance()
                    .toTime(lastedtime));
        }
        // The listener count comes from the static room object and is shown only while that object
        // is set.
        if (SimpleLiveRoomActivity.mRoom != null) {
            mRoomPeopleNum
                    .setText(SimpleLiveRoomActivity.mRoom.onlineusers + "人");
        }
    }

    /**
     * Lets outside code queue one of the handler's codes, such as DISMESS_AUDIO_PROCESS, so that
     * it is handled on the handler's thread.
     */
    public void handleMessage(int what) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        mHandler.sendMessage(message);
    }

    @Override
    public void onStop() {
        mHandler.removeCallbacks(mUpdateTimeTask);

        if (tongingPopupWindow != null) {
            tongingPopupWindow.dismissAudioProcess();
        }

        mGetSongBtn.setVisibility(View.GONE);
        mDownMicBtn.setVisibility(View.GONE);

        mCameraSwitchBtn.setVisibility(View.GONE);

        mEffectBtn.setVisibility(View.GONE);
        mLyricView.setVisibility(View.GONE);
        mLyricNetView.setVisibility(View.GONE);
        mShowNetLyricButton.setVisibility(View.GONE);
        mTimerTextLeft.setVisibility(View.GONE);
        mRoomPeopleNum.setVisibility(View.GONE);
        ULog.d(TAG, "RecordMusicActivity onStop");
        LyricController.getInstance().removeRender(mLyricView);
        unregisterReceiver();
        headsetPlugReceiver = null;
        stopVideo();
        ULog.d("luolei", "RecordMusicActivity onStop stop");
        mSongStudio.stop();
        tongingPopupWindow = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void seekTo(int position) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    private int error_num = 0;
    private BaseSongStudio.OnFinishListener mOnFinishListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.record_bg_face:
                if (tongingPopupWindow != null) {
                    tongingPopupWindow.showOrDismissAudioProcess();
                }
                break;
            case R.id.btn_camera_switch:
                switchCamera();
                break;
            case R.id.btn_record_setting:
                if (tongingPopupWindow != null) {
                    tongingPopupWindow.showOrDismissAudioProcess();
                }
                break;
            case R.id.btn_getsong:// 换歌单点

                if (activity != null && !activity.isFinishing()) {
                    SongStudioActivity.launch(activity, activity.getResources()
                            .getString(R.string.singing));
                }
                break;
            case R.id.btn_down_mic:
                MMAlert.showMyAlertDialog(
                        activity,
                        activity.getString(R.string.alert),
                        activity.getString(R.string.room_down_mic_dialog_tip),
                        R.string.ok, R.string.cancel, new OnAlertSelectId() {
                            @Override
                            public void onClick(int whichButton) {
                                switch (whichButton) {
                                    // Only the button reported as 102 acts. The status is set to
                                    // Recording before the listener is called, so the listener
                                    // sees an active session and can finish it.
                                    case 102: {

                                        if (mOnFinishListener != null && mSongStudio != null) {
                                            mSongStudio.status = SongStudioStatus.Recording;
                                            mOnFinishListener.onFinished(mSongStudio);
                                        }
                                        break;
                                    }
                                }
                            }
                        });
                break;
        }// switch end
    }// onClick end

    boolean switchPress = false;

    /**
     * The flag ignores nested calls while a switch is in progress. The id flips between 0 and 1
     * before video restarts; on a device with one camera, getCameraInstance sets it back to 0.
     * Restart failures are ignored and leave video stopped.
     */
    public void switchCamera() {
        if (!switchPress) {
            switchPress = true;
            stopVideo();
            if (INITCAMERANUM == 0) {
                INITCAMERANUM = 1;
            } else {
                INITCAMERANUM = 0;
            }
            try {
                initVideo();
            } catch (Exception e) {

            }
            switchPress = false;
        }
    }

    /**
     * Second lyric source: the downloaded bytes are decoded as UTF-8 and shown as plain text, and
     * an empty body changes nothing.
     */
    private OnKHttpRequestListener mNetLyricListener = new OnKHttpRequestListener() {

        @Override
        public void requestFinished(KHttpRequest httpRequest) {
            byte[] bs = httpRequest.getResponseData();
            String lyricNetContent;
            try {
                lyricNetContent = new String(bs, 0, bs.length, "UTF-8");
                ULog.i(TAG, lyricNetContent);
                if (!TextUtils.isEmpty(lyricNetContent)) {
                    initNetLyric(lyricNetContent);
                }
            } catch (UnsupportedEncodingException e) {

            }
        }
    };
    /**
     * Main lyric source. The decoded text is cached in lyricContent even when parsing fails, so a
     * later initTask reuses that text instead of downloading again.
     */
    private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {

        @Override
        public void requestFinished(KHttpRequest httpRequest) {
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
            error_num++;
            if (error_num < 3) {
                initTask();
            } else {
                int erro = httpRequest.getErrno();
                if (erro == 404) {
                    setError("爱唱");
                } else {
                    setError("歌词获取失败...");
                }
                if (mSong != null) {
                    getLyricNet(mSong.getNetLyrc());
                }
            }
        }
    };

    /**
     * Does nothing beyond a log line when the URL is null or empty.
     */
    private void getLyricNet(String lyricURL) {
        if (!("").equals(lyricURL) && null != lyricURL) {
            KShareUtil.runAsyncTask(lyricURL, mNetLyricListener,
                    CommonUtil.getSongLyricPath());
        } else {
            ULog.d(TAG, "歌词url为空");
        }
    }

    /**
     * Hides the karaoke view and shows a link that opens the plain-text lyrics. Tapping the text
     * closes it and brings the link back. It returns early if any of the three views is missing.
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

    /**
     * Shows the message inside the lyric view and redraws it; it does nothing while the view is
     * null.
     */
    private void setError(String error) {
        if (mLyricView != null) {
            ULog.d(TAG, error);
            mLyricView.setError(error);
            mLyricView.postInvalidate();
        }
    }

    /**
     * Loads the parsed lyric into the controller, registers the view as a renderer, and rewinds to
     * time 0; from then on the refresh loop moves it forward.
     */
    private void bindLyricRender() {
        if (mLyricView != null) {
            LyricController.getInstance().onLyricChangge(LyricManager
                    .getInstance().getCurrentLyric());
            LyricController.getInstance().addRender(mLyricView);
            mLyricView.postInvalidate();
            LyricController.getInstance().updateByTime(0);
        }
    }

    private void initHeadSetReceive() {
        // Registers the receiver at most once; the field is cleared only in onStop, so later calls
        // before then do nothing.
        if (headsetPlugReceiver == null) {
            headsetPlugReceiver = new HeadsetPlugReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            activity.registerReceiver(headsetPlugReceiver, filter);
            ULog.d(TAG, "registerReceiver");
        }
    }

    /**
     * Exceptions are swallowed so that onStop can call this even when nothing was registered, for
     * example before record() has been called.
     */
    private void unregisterReceiver() {
        try {
            activity.unregisterReceiver(headsetPlugReceiver);
        } catch (Exception e) {
        }

    }

    /**
     * Reacts to the standard headset-plug broadcast: state 0 (unplugged) shows the tip and turns
     * off the studio's headphone mode. State 1 (plugged) turns it back on only while canRealTime
     * is true, and intents without a state extra are ignored.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    ULog.d(TAG, "registerReceiver onReceive");
                    showHeadsetTip();
                    mSongStudio.onValueChanged("headphone", false);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    if (canRealTime) {
                        mSongStudio.onValueChanged("headphone", true);
                    }

                }

            }
        }
    }

    /**
     * Runs a 7-second countdown with 1-second ticks. The notice slides in on the tick whose
     * remaining time is strictly between 5000 and 6000 ms, about one second in, and slides out
     * when the countdown finishes. Nothing is touched once the activity is finishing.
     */
    private void showHeadsetTip() {
        CountDownTimer countDownTimer = new CountDownTimer(7000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (activity != null && !activity.isFinishing()) {
                    if (millisUntilFinished > 5000
                            && millisUntilFinished < 6000
                            && headsetNoticeView != null) {
                        headsetNoticeView.setAnimation(AnimationUtils
                                .loadAnimation(activity,
                                        R.anim.slide_in_from_top));
                        headsetNoticeView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (activity != null && !activity.isFinishing()) {
                    if (headsetNoticeView != null) {
                        headsetNoticeView.setAnimation(AnimationUtils
                                .loadAnimation(activity,
                                        R.anim.slide_out_to_top));
                        headsetNoticeView.setVisibility(View.GONE);
                        // The view is dropped after the first tip, so later unplug events show
                        // nothing.
                        headsetNoticeView = null;
                    }
                }

            }
        };
        countDownTimer.start();
    }

    /**
     * A null error is treated as the mic being in use. Each error becomes a handler code, so the
     * toast or dialog is raised on the handler's thread; values not listed here are ignored.
     */
    private void recordingException(AudioNodeMic.RecordErrorException exception) {
        if (exception == null) {
            exception = AudioNodeMic.RecordErrorException.MIC_REUSEED;
        }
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
        }
    }

    /**
     * Shows the message with the give-up choices from the array resource and no extra callback
     * data.
     */
    private void showException(int error) {
        MMAlert.showAlertListView(activity, activity.getString(error), activity
                        .getResources().getStringArray(R.array.give_up_record_item), null,
                false, new OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        switch (whichButton) {
                            // The one option (index 0) closes the activity.
                            case 0:// 放弃录歌
                                activity.finish();
                                break;
                        }
                    }
                });
    }
}
