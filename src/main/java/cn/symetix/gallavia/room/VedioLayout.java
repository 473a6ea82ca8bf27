/*
 * Connects a room screen's audio and optional video playback to RTMP subscriptions and keeps the
 * activity's views in step with them. openVideoAudio checks the URLs, decides whether video should
 * play and sets the toggle button, then calls startSubscribeRtmpClient. That method groups
 * channels, streams and clients according to the RTMP_TYPE of the URL pair and starts the shared
 * RtmpClientManager2 singleton. Listener callbacks post message codes to mHander, which changes
 * views and runs stop and retry on its own thread. mPlayStatus, mAudioUrl, mVideoUrl and uid are
 * shared by openVideoAudio, the retry path, onClick and openVideo/closeVideo. openVideo and
 * closeVideo act only after a subscription has started the manager.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.symetix.gallavia.http.netconfig.NetUseConfigSetting;
import cn.symetix.gallavia.player.PlayImageView;
import cn.symetix.gallavia.rtmpclient.AudioChannel;
import cn.symetix.gallavia.rtmpclient.Client;
import cn.symetix.gallavia.rtmpclient.GLVideoPlayView;
import cn.symetix.gallavia.rtmpclient.NetStream;
import cn.symetix.gallavia.rtmpclient.RtmpClientManager2;
import cn.symetix.gallavia.rtmpclient.VideoPlayChannel;
import cn.symetix.gallavia.rtmpclient.VideoPlayerInterface;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.talmelor.media.AudioSubscriber;
import com.garretra.kshare.utils.NetWorkUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

/**
 * The lint warning is suppressed because mHander is an anonymous Handler subclass that holds a
 * reference to this layout.
 */
@SuppressLint("HandlerLeak")
public class VedioLayout implements AbstractActivity, View.OnClickListener 
{
    /**
     * Message codes for mHander. Listeners, stop methods and onClick post them, and handleMessage
     * switches on them, so each value only needs to be distinct.
     */
    private static final int HIDE_PROGRESS = 101;

    private static final int SHOW_PROGRESS = 102;
    private static final int BEGIN_SHOW_PIC = 103;

    private static final int VIDEO_LOADING = 104;

    private static final int VIDEO_PLAYING = 105;
    private static final int RETRY_PLAYING = 106;
    private static final int STOP_PLAYING = 107;
    private static final int HIDE_VIDEO_PROGRESS = 108;
    private static final int SHOW_ERROR_PLAY_AUDIO = 109;

    private static final String TAG = VedioLayout.class.getName();
    
    /**
     * AUDIO means no usable video URL, so the video button is hidden. VIDEO_CLOSE and VIDEO_OPEN
     * track whether video is subscribed, and setPlayStatus mirrors them into the button's selected
     * state.
     */
    enum PLAY_STATUS
    {
    	AUDIO, VIDEO_CLOSE, VIDEO_OPEN
    };
    
    private Activity activity;
    volatile boolean runAudioThread = true;
    private boolean isRecording = false;

    /**
     * Read before a retry and in openVideoAudio; a retry is skipped while this is true.
     */
    public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Any call tears down the current subscription and hides the video area, whether the flag is
	 * set to true or to false.
	 */
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
		stopSubscribe();
	}

	private ProgressBar mLoadingProgress = null;
    private ProgressBar mVideoLoadingProgress = null;

    private LinearLayout mVideoViewLayout = null;
    
    /**
     * Once the user has clicked it, its selected state is the video on/off choice that isPlayVideo
     * returns.
     */
    private  View roomPlayVideoButton;
    View mCloseVideo, mOpenVideo;
    
    /**
     * After the first click on the video button this stays true, so isPlayVideo stops consulting
     * the network settings.
     */
    public boolean isClickedVideoBtn = false;
    
    /**
     * Views are looked up at once, so the activity's content view must already be set. mHander
     * binds to the Looper of the thread that runs this constructor.
     */
    public VedioLayout(Activity activity) {
		this.activity = activity;
		initLayout(activity);
	}
    
    /**
     * These views are fetched once. roomPlayVideoButton is later used without null checks in
     * openVideoAudio, setPlayStatus and showPlayVideoBtn.
     */
    private void initLayout(Activity activity) {
    	roomPlayVideoButton = (View)activity.findViewById(R.id.room_video_button);
        mLoadingProgress = (ProgressBar) activity.findViewById(R.id.room_live_loading);
        mVideoLoadingProgress = (ProgressBar) activity.findViewById(R.id.room_video_live_loading);
    }

    /**
     * Each call clears the container and adds a fresh GLVideoPlayView, so a view attached to an
     * earlier channel is dropped. The box is screen width by three quarters of it: 1080 gives 1080
     * x 810. Multiplying before dividing keeps the integer result exact for widths divisible by 4.
     */
    private VideoPlayerInterface getInstanceVideoView() {
        if (this.mVideoViewLayout == null)
            this.mVideoViewLayout = (LinearLayout) activity.findViewById(R.id.room_video_layout);
        this.mVideoViewLayout.setVisibility(View.VISIBLE);
        this.mVideoViewLayout.removeAllViews();
        VideoPlayerInterface view = new GLVideoPlayView(activity);
        int height = UIUtil.getInstance().getmScreenWidth() * 3 / 4;
        int width = UIUtil.getInstance().getmScreenWidth();
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(width, height);
        ULog.d("luolei", "videoview size: " + layout.width + " x " + layout.height);
        mVideoViewLayout.addView((View) view, layout);
        
        return view;
    }

    private String uid = null;
    private AudioChannel mAudioChannel = null;
    private VideoPlayChannel mVideoChannel = null;
    /**
     * Parsed URL arrays are indexed with the client URL at [0] and the stream name at [1]. Audio
     * always uses client id 0 and stream id 0. Video shares audio's NetStream (ONE_STREAM), takes
     * stream id 1 on client 0 (ONE_CLIENT), or gets its own client 1 (TWO_CLIENT). Those ids are
     * what closeVideo and openVideo later address.
     */
    public void startSubscribeRtmpClient(final String uid,
										    String audiourl,
                                            String videourl,
                                            boolean openvideo)
    {
        // Kept for the retry handler and for onClick's picture request.
        this.uid = uid;
        //0, 1, 2 ===> clientid, sid, cid
        String[] maudiourls = URLUtils.UrlProgress(audiourl);
        String[] mvideourls = URLUtils.UrlProgress(videourl);
        // When the audio URL cannot be split into two parts, nothing is built and any channels
        // from an earlier call stay as they are.
        if (maudiourls == null || maudiourls.length < 2) {
            return;
        }
        AudioChannel audiochannel = new AudioChannel(maudiourls[1], null);
        VideoPlayChannel videochannel = null;
        NetStream audiostream = null, videostream = null;
        Client audioclient = null, videoclient = null;
        audiochannel.setSid(0);
        audiochannel.setCid(0);
        // The type decided from both parsed URLs chooses which of the layouts below is built.
        RtmpClientManager2.RTMP_TYPE type = RtmpClientManager2.processURLS(maudiourls, mvideourls);
        ULog.d("luolei", "startSubscribeRtmpClient processURLS type: " + type);
        switch (type) {
        // When openvideo is false, videochannel stays null and the single stream carries audio
        // only.
        case ONE_STREAM:
            if (openvideo) {
                videochannel = new VideoPlayChannel(mvideourls[1], null);
                videochannel.attachPlayView(getInstanceVideoView());
                videochannel.setSid(0);
                videochannel.setCid(0);
            }
            audiostream = new NetStream(maudiourls[1], audiochannel, videochannel);
            audiostream.setSid(0);
            audioclient = new Client(maudiourls[0], null);
            audioclient.setCid(0);
            audioclient.addStream(audiostream);
            break;
        // Video becomes stream id 1 on the same client id 0. closeVideo's stopStream(0, 1) and
        // openVideo's addStream(0, ...) rely on this pairing.
        case ONE_CLIENT:
            if (openvideo) {
                videochannel = new VideoPlayChannel(mvideourls[1], null);
                videochannel.attachPlayView(getInstanceVideoView());
                videochannel.setSid(1);
                videochannel.setCid(0);
                videostream = new NetStream(mvideourls[1], null, videochannel);
                videostream.setSid(1);
            }
            audiostream = new NetStream(maudiourls[1], audiochannel, null);
            audioclient = new Client(maudiourls[0], null);
            audiostream.setSid(0);
            audioclient.setCid(0);
            
            audioclient.addStream(audiostream);
            audioclient.addStream(videostream);
            break;
        // Video gets a separate client with id 1, which closeVideo's stopConnect(1) targets.
        case TWO_CLIENT:
            if (openvideo) {
                videochannel = new VideoPlayChannel(mvideourls[1], null);
                videochannel.attachPlayView(getInstanceVideoView());
                videochannel.setSid(0);
                videochannel.setCid(1);
                videostream = new NetStream(mvideourls[1], null, videochannel);
                videoclient = new Client(mvideourls[0], null);
                videostream.setSid(0);
                videoclient.setCid(1);
                videoclient.addStream(videostream);
            }
            audiostream = new NetStream(maudiourls[1], audiochannel, null);
            audioclient = new Client(maudiourls[0], null);
            audiostream.setSid(0);
            audioclient.setCid(0);
            audioclient.addStream(audiostream);
            break;
        // Only audio is set up here, even when openvideo is true.
        case ERROR:
            audiostream = new NetStream(maudiourls[1], audiochannel, null);
            audiostream.setSid(0);
            audioclient = new Client(maudiourls[0], null);
            audioclient.setCid(0);
            audioclient.addStream(audiostream);
            
            break;
        }
        
        // The singleton is shared with openVideo, closeVideo and both stopSubscribe overloads.
        RtmpClientManager2 manager = RtmpClientManager2.getInstance();
        if (audioclient != null) {
            ULog.d("luolei", "audio client cid: " + audioclient.cid);
            ULog.d("luolei", "audio url 0: " + maudiourls[0]);
            ULog.d("luolei", "audio url 1: " + maudiourls[1]);
            manager.addClient(audioclient);
        }
        if (videoclient != null) {
            ULog.d("luolei", "video client cid: " + videoclient.cid);
            ULog.d("luolei", "video url 0: " + mvideourls[0]);
            ULog.d("luolei", "video url 1: " + mvideourls[1]);
            manager.addClient(videoclient);
        }
        
        if (audiochannel != null) {
            ULog.d("luolei", "audiochannel sid: " + audiochannel.getSid() + "; cid: " + audiochannel.getCid());
            // The previous audio channel is stopped before it is replaced, so this object holds
            // only one audio channel at a time.
            if (mAudioChannel != null) {
                mAudioChannel.stopChannel();
                mAudioChannel = null;
            }
            mAudioChannel = audiochannel;
            audiochannel.startChannel(true);
            // The listener carries this call's uid, which later drives the one-time picture
            // request in OnPlaying.
            mAudioChannel.setListener(new SubscribeListener(uid));
        }
        
        if (videochannel != null) {
            ULog.d("luolei", "videochannel sid: " + videochannel.getSid() + "; cid: " + videochannel.getCid());
            if (mVideoChannel != null) {
                mVideoChannel.stopChannel();
                mVideoChannel = null;
            }
            mVideoChannel = videochannel;
            // This links to mAudioChannel, so it has to run after mAudioChannel was replaced
            // above; otherwise the video would be paired with the stale channel.
            mVideoChannel.setAudioChannel(mAudioChannel);
            mVideoChannel.setListener(new VideoPlayListener());
            videochannel.startChannel();
        }
        
        // Started last, after every client is registered and both channels are running.
        manager.startManager();
    }
    
    /**
     * Callable from any thread; only the posted message touches the views. The hasMessages check
     * collapses repeated loading callbacks into at most one pending message of each kind.
     */
    private void showOrHideLoading(boolean hide) {
        if (mHander != null) {
            if (hide) {
                if (!mHander.hasMessages(HIDE_PROGRESS))
                    mHander.obtainMessage(HIDE_PROGRESS).sendToTarget();
            }
            else {
                if (!mHander.hasMessages(SHOW_PROGRESS))
                    mHander.obtainMessage(SHOW_PROGRESS).sendToTarget();
            }
        }
    }
    /**
     * Same as stopSubscribe(true), so the video container is hidden and emptied as well.
     */
    public void stopSubscribe() {
        stopSubscribe(true);
    }
    /**
     * Hides the video area when cleanVideo is true, asks the manager to stop with argument -1,
     * then posts messages hiding both progress bars. mAudioChannel and mVideoChannel stay
     * referenced and are stopped only when a later subscription replaces them.
     */
    public void stopSubscribe(boolean cleanVideo) {
        if (cleanVideo && this.mVideoViewLayout != null) {
            this.mVideoViewLayout.setVisibility(View.GONE);
            this.mVideoViewLayout.removeAllViews();
        }
        RtmpClientManager2.getInstance().stopConnect(-1);
        showOrHideLoading(true);
        if (mHander != null)
            mHander.obtainMessage(HIDE_VIDEO_PROGRESS).sendToTarget();
    }
    private void stopSubscribe(AudioSubscriber audio) {
        if (audio != null) {
            try {
                audio.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RtmpClientManager2.getInstance().stopConnect(-1);
        if (this.mVideoViewLayout != null) {
            this.mVideoViewLayout.setVisibility(View.GONE);
            this.mVideoViewLayout.removeAllViews();
        }
    }
    
    /**
     * The view is looked up lazily because closePlayPic sets showPicView to null; the next call
     * fetches it again.
     */
    private void isShowPicView(boolean ishow) {
        if (showPicView == null)
            showPicView = (PlayImageView) activity.findViewById(R.id.player_image_play);
        if (ishow) {
            showPicView.setVisibility(View.VISIBLE);
        } else {
            showPicView.setVisibility(View.GONE);
        }
        ULog.d(TAG, "showPicView ishow = " + ishow);
    }

    /**
     * Null between closePlayPic and the next isShowPicView, which is why the BEGIN_SHOW_PIC paths
     * check it.
     */
    private PlayImageView showPicView;

    /**
     * Runs on the Looper of the thread that created this object. Every view change requested by
     * listener callbacks passes through here.
     */
    private Handler mHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_PROGRESS:
                    if (mLoadingProgress != null) {
                        mLoadingProgress.setVisibility(View.GONE);
                    }
                    break;

                case SHOW_PROGRESS:
                    if (mLoadingProgress != null) {
                        mLoadingProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                // arg1 carries the uid as an int and it is turned back into a string, so "1234"
                // arrives as "1234" but "007" arrives as "7".
                case BEGIN_SHOW_PIC:
                    if (showPicView != null) {
                        int uid = msg.arg1;
                        showPicView.initData("" + uid);
                    }
                    break;
                // The button is disabled while video loads so the user cannot toggle mid-load.
                // INVISIBLE keeps the container's space in the layout, unlike GONE.
                case VIDEO_LOADING:
                        if (roomPlayVideoButton != null) {
                            roomPlayVideoButton.setClickable(false);
                        }
                        if (mVideoViewLayout != null) {
                            mVideoViewLayout.setVisibility(View.INVISIBLE);
                        }
                        if (mVideoLoadingProgress != null) {
                            mVideoLoadingProgress.setVisibility(View.VISIBLE);
                        }
                    break;
                // Reverses VIDEO_LOADING: the button is clickable again and the video shows in
                // place of the spinner.
                case VIDEO_PLAYING:
                    if (roomPlayVideoButton != null) {
                        roomPlayVideoButton.setClickable(true);
                    }
                    if (mVideoViewLayout != null) {
                        mVideoViewLayout.setVisibility(View.VISIBLE);
                    }
                    if (mVideoLoadingProgress != null) {
                    	mVideoLoadingProgress.setVisibility(View.GONE);
                    }
                    break;
                case STOP_PLAYING:
                    stopSubscribe();
                    break;
                // Tears everything down, then rebuilds from the stored uid and URLs unless
                // recording. isPlayVideo is evaluated again, so the retry follows the current
                // button or settings choice.
                case RETRY_PLAYING:
                	stopSubscribe();
                    if (! isRecording())
                        startSubscribeRtmpClient(uid, mAudioUrl, mVideoUrl, isPlayVideo());
                    break;
                case HIDE_VIDEO_PROGRESS:
                    if (mVideoLoadingProgress != null) {
                        mVideoLoadingProgress.setVisibility(View.GONE);
                    }
                    break;
                // Posted only for OnError code 100, which shows a toast and does not retry.
                case SHOW_ERROR_PLAY_AUDIO:
                	Toaster.showShortToast("无法初始化音频设备");
                	break;
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    /**
     * Cache flags for isSupportGLView: when isCheck is true, the stored isSupport is returned
     * without querying the device.
     */
    boolean isCheck = false;
    boolean isSupport = false;

    /**
     * reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES 2.0.
     * Returns false when there is no activity.
     */
    private boolean isSupportGLView() {
        if (isCheck) {
            return isSupport;
        }
        if (activity != null) {
            ActivityManager activityManager = (ActivityManager) activity
                    .getSystemService(Context.ACTIVITY_SERVICE);

            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

            // OpenGL ES 2.0 or later
            isSupport = configurationInfo.reqGlEsVersion >= 0x20000;

            return isSupport;
        }
        return false;
    }

    /**
     * Cancels the picture view's timer and drops the reference so the next isShowPicView looks it
     * up again; stop set to true also ends the subscription.
     */
    private void closePlayPic(boolean stop) {
        if (showPicView != null) {
            showPicView.cancelTimer();
        }
        showPicView = null;
        ULog.d(TAG, "showPicView cancelTimer");
        if (stop) stopSubscribe();
    }
    
    /**
     * mPlayStatus starts as AUDIO. The two URLs are the last ones passed to openVideoAudio, set to
     * null when they do not parse, and reused by the retry path, openVideo and closeVideo.
     */
    private PLAY_STATUS mPlayStatus = PLAY_STATUS.AUDIO;
    private String mAudioUrl = null;
    private String mVideoUrl = null;

	private void showVideoPlayer(boolean openvideo) {
		
	}
	
	/**
	 * The openvideo argument is overwritten by isPlayVideo(), so the caller's value has no effect.
	 */
	public void openVideoAudio(String uid,
								String audiourl, 
								String videourl, 
								boolean openvideo) {
		this.mAudioUrl = audiourl;
		this.mVideoUrl = videourl;
    	openvideo = isPlayVideo();
        ULog.d(TAG, "openvideo = : " + openvideo);
        // While recording, the current subscription and video area are torn down first.
        if (isRecording()) {
            stopSubscribe(true);
        }
        String maudios[] = URLUtils.UrlProgress(audiourl);
        String mvideos[] = URLUtils.UrlProgress(videourl);
        // A URL that does not split into at least two parts is set to null, so the steps below
        // treat it as absent.
        if (mvideos == null || mvideos.length < 2) {
        	mVideoUrl = null;
        }
        if (maudios == null || maudios.length < 2) {
            mAudioUrl = null;
        }
        // Without an audio URL nothing else happens: the button is not updated and no subscription
        // starts, even if the video URL is valid.
        if (TextUtils.isEmpty(mAudioUrl)) {
            ULog.e(TAG, "audio url null");
        } else {
            // Devices below OpenGL ES 2.0 get a toast and lose the video URL, which sends them
            // down the audio-only branch.
            if (! isSupportGLView()) {
                Toaster.showLongAtCenter(activity, "抱歉，您的设备暂时不支持视频");
                mVideoUrl = null;
            } 
            // Audio only: the picture view is shown and the status is set directly, leaving the
            // button's selected state untouched.
            if (TextUtils.isEmpty(mVideoUrl)) {
            	isShowPicView(true);
            	mPlayStatus = PLAY_STATUS.AUDIO;
            } else {
                // closePlayPic(true) stops any running subscription before the new one starts.
                // When video is closed, the picture view is shown again right after.
                closePlayPic(true);
            	if (openvideo) {
            		setPlayStatus(PLAY_STATUS.VIDEO_OPEN);
            	} else {
            		isShowPicView(true);
            		setPlayStatus(PLAY_STATUS.VIDEO_CLOSE);
            	}
                showVideoPlayer(openvideo);
            }
            // 判断是否显示视频显示控制按钮
            showPlayVideoBtn(mPlayStatus != PLAY_STATUS.AUDIO);
            
            roomPlayVideoButton.setClickable(true);
            roomPlayVideoButton.setOnClickListener(this);
            startSubscribeRtmpClient(uid, this.mAudioUrl, this.mVideoUrl, openvideo);
        }
    }
	
	/**
	 * Selected means video open and not selected means closed; AUDIO leaves the selection as it
	 * is.
	 */
	private void setPlayStatus(PLAY_STATUS mPlayStatus) {
		this.mPlayStatus = mPlayStatus;
		if (mPlayStatus == PLAY_STATUS.VIDEO_OPEN) {
			roomPlayVideoButton.setSelected(true);
		}
		if (mPlayStatus == PLAY_STATUS.VIDEO_CLOSE) {
			roomPlayVideoButton.setSelected(false);
		}
	}
	
	/**
	 * Only acts when a video URL exists, video is open and the manager is running. ONE_STREAM
	 * leaves the video and the status as they are. ERROR leaves the stream running, but the
	 * status still changes to VIDEO_CLOSE.
	 */
	public void closeVideo() {
		if (!TextUtils.isEmpty(mVideoUrl) && mPlayStatus == PLAY_STATUS.VIDEO_OPEN) {
	        //0, 1, 2 ===> clientid, sid, cid
	        String[] maudiourls = URLUtils.UrlProgress(mAudioUrl);
	        String[] mvideourls = URLUtils.UrlProgress(mVideoUrl);
	        if (maudiourls == null || maudiourls.length < 2) {
	            return;
	        }

	        RtmpClientManager2.RTMP_TYPE type = RtmpClientManager2.processURLS(maudiourls, mvideourls);
	        RtmpClientManager2 manager = RtmpClientManager2.getInstance();
	        // If the manager is not running, nothing changes and the status stays VIDEO_OPEN.
	        if (manager.isRunning()) {
	            ULog.d("luolei", "closeVideo processURLS type: " + type);
	            switch (type) {
	            case ONE_STREAM:
	                ULog.e(TAG, "not support close video: " + mAudioUrl + "; " + mVideoUrl);
	                return;
	            case ONE_CLIENT:
	                // Stops stream id 1 on client id 0, the id pair ONE_CLIENT gave the video.
	                manager.stopStream(0, 1);
	                break;
	            case TWO_CLIENT:
	                // Disconnects client id 1, which carries only the video in TWO_CLIENT.
	                manager.stopConnect(1);
	                break;
	            case ERROR:
	                ULog.e(TAG, "not support close video: " + mAudioUrl + "; " + mVideoUrl);
	                break;
	            }
	            setPlayStatus(PLAY_STATUS.VIDEO_CLOSE);
	            if (mVideoViewLayout != null) {
	                mVideoViewLayout.removeAllViews();
	                mVideoViewLayout.setVisibility(View.GONE);
	            }
	        }
		}
	}
	
	/**
	 * Mirrors closeVideo: acts only with a video URL, status VIDEO_CLOSE and a running manager.
	 * ONE_STREAM and ERROR build no channel, yet the status still becomes VIDEO_OPEN.
	 */
	public void openVideo() {
		if (!TextUtils.isEmpty(mVideoUrl) && mPlayStatus == PLAY_STATUS.VIDEO_CLOSE) {
	        //0, 1, 2 ===> clientid, sid, cid
	        String[] maudiourls = URLUtils.UrlProgress(mAudioUrl);
	        String[] mvideourls = URLUtils.UrlProgress(mVideoUrl);
	        if (maudiourls == null || maudiourls.length < 2) {
	            return;
	        }

	        VideoPlayChannel videochannel = null;
	        NetStream videostream = null;
	        Client videoclient = null;

	        RtmpClientManager2 manager = RtmpClientManager2.getInstance();
	        if (manager.isRunning()) {
	            RtmpClientManager2.RTMP_TYPE type = RtmpClientManager2.processURLS(maudiourls, mvideourls);
	            Log.d("luolei", "openVideo processURLS type: " + type);
	            switch (type) {
	            case ONE_STREAM:
	                ULog.e(TAG, "not support close video: " + mAudioUrl + "; " + mVideoUrl);
	                break;
	            case ONE_CLIENT:
	                videochannel = new VideoPlayChannel(mvideourls[1], null);
	                videochannel.attachPlayView(getInstanceVideoView());
	                videochannel.setSid(1);
	                videochannel.setCid(0);
	                videostream = new NetStream(mvideourls[1], null, videochannel);
	                videostream.setSid(1);
	                // Added to the existing client 0 as stream id 1, matching the ONE_CLIENT
	                // layout of startSubscribeRtmpClient.
	                manager.addStream(0, videostream);
	                break;
	            case TWO_CLIENT:
	                videochannel = new VideoPlayChannel(mvideourls[1], null);
	                videochannel.attachPlayView(getInstanceVideoView());
	                videochannel.setSid(0);
	                videochannel.setCid(1);
	                videostream = new NetStream(mvideourls[1], null, videochannel);
	                videoclient = new Client(mvideourls[0], null);
	                videostream.setSid(0);
	                videoclient.setCid(1);
	                videoclient.addStream(videostream);
	                manager.addClient(videoclient);
	                break;
	            case ERROR:
	                Log.e(TAG, "not support close video: " + mAudioUrl + "; " + mVideoUrl);
	                break;
	            }
	            
	            if (videochannel != null) {
	                Log.d("luolei", "videochannel sid: " + videochannel.getSid() + "; cid: " + videochannel.getCid());
	                // Any earlier video channel is stopped before it is replaced, and the new one
	                // is linked to the current audio channel.
	                if (mVideoChannel != null) {
	                    mVideoChannel.stopChannel();
	                    mVideoChannel = null;
	                }
	                mVideoChannel = videochannel;
	                mVideoChannel.setAudioChannel(mAudioChannel);
	                mVideoChannel.setListener(new VideoPlayListener());
	                videochannel.startChannel();
	            }
	            setPlayStatus(PLAY_STATUS.VIDEO_OPEN);
	        }
		}
	}
	
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Stops the picture timer and the whole subscription.
        closePlayPic(true);
    }

    @Override
    public void onClick(View v) {
        // Toggles video for the room button. isClickedVideoBtn is set first, so from now on
        // isPlayVideo follows the button's selected state.
        switch (v.getId()) {
        case R.id.room_video_button:
        	isClickedVideoBtn = true;
        	if (mPlayStatus == PLAY_STATUS.VIDEO_CLOSE) {
        		// Opens video and drops the picture view without stopping audio, because
        		// closePlayPic gets false.
        		openVideo();
        		closePlayPic(false);
        	} else if (mPlayStatus == PLAY_STATUS.VIDEO_OPEN) {
        		// After closing video the picture view is shown and, when uid is numeric, a
        		// picture load is posted. A non-numeric uid breaks out of the switch from the
        		// catch, which also skips the log line below.
        		closeVideo();
        		isShowPicView(true);
                    if (showPicView != null && !TextUtils.isEmpty(uid)) {
                        Message msg = mHander.obtainMessage();
                        msg.what = BEGIN_SHOW_PIC;
                        try {
                            msg.arg1 = Integer.parseInt(uid);
                        } catch (Exception e) {
                            break;
                        }

                        mHander.sendMessage(msg);
                    }
        	}
            ULog.d(TAG, "roomPlayVideoButton =" +roomPlayVideoButton.isSelected());
            break;
        }
    }
    
    /**
     * GONE also removes the button's space from the layout.
     */
    public void showPlayVideoBtn(boolean isShow) {
    	if (isShow) {
    		roomPlayVideoButton.setVisibility(View.VISIBLE);
    	} else {
    		roomPlayVideoButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Once the button has been clicked, its selected state decides. Otherwise the stored setting
     * decides: 0 plays unless on a 3G network, 1 always plays, 2 never plays, and any other value
     * gives false.
     */
    public boolean isPlayVideo() {
        boolean isPlayVideo = false;
        if (isClickedVideoBtn) {
        	isPlayVideo = roomPlayVideoButton.isSelected();
        } else {
            int type = NetUseConfigSetting.getPlayVedioType(activity);
            switch (type) {
                case 0:
                    if (!NetWorkUtil.is3GNetwork(activity)) {
                        isPlayVideo = true;
                    }
                    break;
            case 1:
            	isPlayVideo = true;
                break;
            case 2:
                isPlayVideo = false;
                break;
            }
        }
        return isPlayVideo;
    }
    
    /**
     * Clears both URLs and resets the status, so openVideo and closeVideo do nothing afterwards,
     * then stops the picture timer and the subscription.
     */
    public void closeVedioOrAudio() {
    	mAudioUrl = null;
    	mVideoUrl = null;
    	mPlayStatus = PLAY_STATUS.AUDIO;
        closePlayPic(true);
    }
    
    /**
     * Receives audio channel callbacks and turns them into handler messages. mUid is fixed when
     * the listener is created, one listener per subscription.
     */
    private class SubscribeListener implements AudioSubscriber.OnSubscriberListener {
        private String mUid = "";
        private boolean mHasPlayed = false;

        public SubscribeListener(String uid) {
            mUid = uid;
        }

        @Override
        public void OnLoading(AudioSubscriber sub) {
            showOrHideLoading(false);
        }

        @Override
        public void OnFinish(AudioSubscriber sub) {
            // A null subscriber is ignored; otherwise the handler stops the whole subscription.
            if (sub != null) {
                if (mHander != null)
                    mHander.obtainMessage(STOP_PLAYING).sendToTarget();
            }
        }

        @Override
        public void OnError(AudioSubscriber sub, int errorcode) {
            // Code 100 only shows a toast. Every other code posts RETRY_PLAYING, which rebuilds
            // the whole subscription.
            if (errorcode == 100) {
                if (mHander != null)
                    mHander.obtainMessage(SHOW_ERROR_PLAY_AUDIO).sendToTarget();
            } else {
                if (mHander != null) {
                    mHander.obtainMessage(RETRY_PLAYING).sendToTarget();
                }
            }
        }

        @Override
        public void OnPlaying(AudioSubscriber sub) {
            showOrHideLoading(true);
            // The picture load is posted only on the first OnPlaying of this listener. A retry
            // creates a new listener, so each restart posts once more. A non-numeric uid skips it.
            if (!mHasPlayed) {
                mHasPlayed = true;
                if (showPicView != null && mHander != null) {
                    Message msg = mHander.obtainMessage();
                    msg.what = BEGIN_SHOW_PIC;
                    try {
                        msg.arg1 = Integer.parseInt(mUid);
                    } catch (Exception e) {
                        return;
                    }

                    mHander.sendMessage(msg);
                }
            }
        }

    }
    
    /**
     * isLoading makes VIDEO_LOADING post at most once per listener, even after OnPlaying; errors
     * and finish are ignored for video.
     */
    private class VideoPlayListener implements AudioSubscriber.OnSubscriberListener {   
        private boolean isLoading = false;
        @Override
        public void OnLoading(AudioSubscriber player) {
            if (isLoading) return;
            if (mHander != null) {
                isLoading = true;
                mHander.obtainMessage(VIDEO_LOADING).sendToTarget();
            }
        }

        @Override
        public void OnPlaying(AudioSubscriber player) {
            // Posted on every OnPlaying, re-enabling the button and hiding the video spinner.
            if (mHander != null) {
                mHander.obtainMessage(VIDEO_PLAYING).sendToTarget();
            }
        }

        @Override
        public void OnError(AudioSubscriber player, int errorcode) {
        }

        @Override
        public void OnFinish(AudioSubscriber player) {
        }
        
    }

}
