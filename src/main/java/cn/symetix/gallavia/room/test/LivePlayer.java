/*
 * Plays a live room's audio, and video when available, by turning a pair of stream URLs into RTMP
 * clients, streams and channels and handing them to the shared RtmpClientManager2 singleton.
 * open() splits the URLs, chooses a live type and either a picture view or a GL video view, then
 * calls startSubscribeRtmpClient() to build and start the connections. closeVideo() and
 * openVideo() later add or remove only the video part while audio keeps playing. Channel listener
 * callbacks post message codes to mHander, which updates the progress bars, the toggle button and
 * the picture view, or stops and reopens playback. The client ids actually connected are kept in
 * mUseClientID0 and mUseClientID1 so stopSubscribe() knows which connections to end.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.symetix.gallavia.player.PlayImageView;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.rtmpclient.AudioChannel;
import cn.symetix.gallavia.rtmpclient.Client;
import cn.symetix.gallavia.rtmpclient.GLVideoPlayView;
import cn.symetix.gallavia.rtmpclient.NetStream;
import cn.symetix.gallavia.rtmpclient.RtmpClientManager2;
import cn.symetix.gallavia.rtmpclient.VideoPlayChannel;
import cn.symetix.gallavia.rtmpclient.VideoPlayerInterface;
import cn.symetix.gallavia.rtmpclient.VideoSize;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.talmelor.media.AudioSubscriber;
import com.garretra.kshare.Session;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener of the external video toggle button; setLiveType() registers
 * it whenever a button is set.
 */
public class LivePlayer implements View.OnClickListener {
	
	private Activity mContext = null;
	private PlayImageView mPicView = null;
	
	/**
	 * AUDIO means there is no usable video URL, VIDEO_CLOSE means video exists but is not being
	 * shown, and VIDEO_OPEN means video is playing; setLiveType() maps each to the button's
	 * visibility and selected state.
	 */
	enum LIVE_TYPE {
		AUDIO, VIDEO_CLOSE, VIDEO_OPEN	
	}
    private ViewGroup mViewGroup;
	private ProgressBar mLoading;
	private ProgressBar mVideoLoading;
	private ImageView mButton;
    private View mView;
    private ViewGroup mRootView;
    /**
     * Starts as AUDIO, so a button set before open() is hidden.
     */
    private LIVE_TYPE mLiveType = LIVE_TYPE.AUDIO;
    /**
     * The URLs and mix flag from the last open() are kept so RETRY_PLAYING and BEGIN_PLAYING can
     * reopen with the same arguments; open() sets a URL to null when UrlProgress gives fewer than
     * two parts for it.
     */
    private String mAudioUrl = null;
    private String mVideoUrl = null;
    private boolean mIsMix = false;
    private User mUser = null;
    
    // 视频扩展区域
    private VideoSize mVideoSize = new VideoSize(320, 240);

    /**
     * Zero means no width is known yet, and getInstanceVideoView() then substitutes the screen
     * width.
     */
    private int mViewWidth = 0;
    
    /**
     * Ids given to new Client objects: mClientID0 for the audio (or combined) connection,
     * mClientID1 for a separate video connection.
     */
    private int mClientID0 = 0;
    private int mClientID1 = 1;
    /**
     * Stay at -1 until a client with the matching id is added; stopSubscribe() only stops ids
     * above -1.
     */
    private int mUseClientID0 = -1;
    private int mUseClientID1 = -1;
    /**
     * Passed to every new AudioChannel through setBuffer().
     */
    private int mBufferTime = -1;
    
    /**
     * The channels currently playing; a replaced channel is stopped before the new one is stored.
     */
    private AudioChannel mAudioChannel = null;
    private VideoPlayChannel mVideoChannel = null;
    
    private static List<PlayClient> CurrentPlayClients = new ArrayList<PlayClient>();
    
    private static class PlayClient {
    	public String mClientId;
    	public String mClientUrl;
    	public String mAudioStreamId;
    	public String mAudioStreamName;
    	public String mVideoStreamId;
    	public String mVideoStreamName;
    }
    
    /**
     * Stores the value for channels built later and applies it at once to the audio channel
     * already running, if any.
     */
    public void setBufferTime(int buffertime) {
    	mBufferTime = buffertime;
    	
    	if(mAudioChannel != null) {
    		mAudioChannel.setBuffer(mBufferTime);
    	}
    }
    
    private static final String TAG = "LivePlayer";
    
	/**
	 * Message codes handled by mHander; callbacks post these instead of touching views directly.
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
	private static final int BEGIN_PLAYING = 110;
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that constructs this LivePlayer, and every view change requested by a callback runs there.
	 */
	private Handler mHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case HIDE_PROGRESS:
				if(mLoading != null) {
					mLoading.setVisibility(View.GONE);
				}
				break;
			case SHOW_PROGRESS:
				if(mLoading != null) {
					mLoading.setVisibility(View.VISIBLE);
				}
				break;
			case BEGIN_SHOW_PIC:
				if(mPicView != null) {
					// arg1 holds the uid parsed with Integer.parseInt, so it is turned back into a
					// string, e.g. uid "10086" becomes 10086 and then "10086" again.
					String uid = "" + msg.arg1;
					mPicView.initData("" + uid);
				}
				break;
			// Hides the video area and disables the toggle until VIDEO_PLAYING reverses both, so
			// the user cannot switch while video is still loading.
			case VIDEO_LOADING:
				if(mButton != null) {
					mButton.setClickable(false);
				}
				if(mViewGroup != null) {
					mViewGroup.setVisibility(View.INVISIBLE);
				}
				if(mVideoLoading != null) {
					mVideoLoading.setVisibility(View.VISIBLE);
				}
				break;
			case VIDEO_PLAYING:
				if(mButton != null) {
					mButton.setClickable(true);
				}
				if(mViewGroup != null) {
					mViewGroup.setVisibility(View.VISIBLE);
				}
				if(mVideoLoading != null) {
					mVideoLoading.setVisibility(View.GONE);
				}
				break;
			// close() runs first so the connections recorded in mUseClientID0/1 are stopped before
			// open() registers new clients; while recording, the player only stops.
			case RETRY_PLAYING:
				ULog.d("luoleixxxxxxxxx", "Retry_Playing");
				close();
				if(!isRecording())
				{
				ULog.d("luoleixxxxxxxxx", "Retry_Playing open: " + mAudioUrl);
				open(mAudioUrl, mVideoUrl, mIsMix);
				}
				break;
			// Posted by SubscribeListener.OnFinish when the audio subscriber ends.
			case STOP_PLAYING:
				ULog.d("luoleixxxxxxxxx", "Stop_Playing");
				stopSubscribe();
				break;
			case HIDE_VIDEO_PROGRESS:
				if(mVideoLoading != null) {
					mVideoLoading.setVisibility(View.GONE);
				}
				break;
			case SHOW_ERROR_PLAY_AUDIO:
				Toaster.showShortToast("无法初始化音频设备");
				break;
			// Reopens with the stored URLs like RETRY_PLAYING, but without closing first.
			case BEGIN_PLAYING:
				if(!isRecording()) {
					ULog.d("luoleixxxxxxxxx", "Begin_Playing");
				open(mAudioUrl, mVideoUrl, mIsMix);
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * While true, retries and BEGIN_PLAYING do not reopen, and startSubscribeRtmpClient() stops
	 * the current connections before adding new ones.
	 */
	private boolean isRecording = false;
	/**
	 * When isCheck is true, isSupportGLView() returns isSupport without querying the device.
	 */
	boolean isCheck = false;
	boolean isSupport = false;

	/**
	 * Inflating the layout replaces whatever the given view group held; cid0 and cid1 become the
	 * client ids used for every later connection.
	 */
	public LivePlayer(Activity context, ViewGroup viewgroup, VideoSize videoSize, int width, int cid0, int cid1, User user) {
		mRootView = viewgroup;
		mContext = context;
		mVideoSize = videoSize;
		mViewWidth = width;
		mClientID0 = cid0;
		mClientID1 = cid1;
		initUser(user);
		initView();
	}
	
	/**
	 * Falls back from the given user to SimpleLiveRoomActivity.mMicUser and then to a new User
	 * carrying the current account uid, so mUser is never null afterwards.
	 */
	private void initUser(User user) {
		mUser = user;
		if(mUser == null) {
			mUser = SimpleLiveRoomActivity.mMicUser;
		}
		if(mUser == null) {
			mUser = new User();
			mUser.mUid = Session.getCurrentAccount().uid;
		}
	}
	
	/**
	 * Both progress bars and the layout's own video button start hidden; toggling uses the button
	 * passed to setVideoButton() instead.
	 */
	private void initView() {
		mView = ViewGroup.inflate(mContext, R.layout.view_live_player, null);
		mViewGroup = (ViewGroup)mView.findViewById(R.id.live_player_view_group);
		mLoading = (ProgressBar)mView.findViewById(R.id.live_player_loading);
		mLoading.setVisibility(View.GONE);
		mView.findViewById(R.id.live_player_video_button).setVisibility(View.GONE);
		
		mVideoLoading = (ProgressBar)mView.findViewById(R.id.live_player_video_loading);
		mVideoLoading.setVisibility(View.GONE);
		mRootView.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mRootView.addView(mView, params);
	}
	
	/**
	 * Applies the current live type right away so the new button's visibility and selected state
	 * match what is playing.
	 */
	public void setVideoButton(ImageView button) {
		this.mButton = button;
		setLiveType(mLiveType);
	}
	
	/**
	 * Element 0 of each UrlProgress result is given to Client and element 1 to NetStream and the
	 * channels; RtmpClientManager2.processURLS() decides whether audio and video share a stream,
	 * share a client, or use two clients.
	 */
	public void startSubscribeRtmpClient(String uid, String audiourl, String videourl, boolean openvideo, boolean isMix) {
		RtmpClientManager2.RTMP_TYPE type;
		String[] maudiourls;
		String[] mvideourls;
		// In mix mode with video shown and a video URL present, audio and video are both taken
		// from the video URL.
		if(openvideo && isMix && !TextUtils.isEmpty(videourl)) {
			ULog.d(TAG, "stream is isMix: " + isMix);
			maudiourls = URLUtils.UrlProgress(videourl);
			mvideourls = URLUtils.UrlProgress(videourl);
		} else {
			maudiourls = URLUtils.UrlProgress(audiourl);
			mvideourls = URLUtils.UrlProgress(videourl);
		}
		// Without at least two audio URL parts nothing is built or stopped, and earlier playback
		// continues.
		if(maudiourls == null || maudiourls.length < 2) {
			return;
		}
		// The audio channel always uses stream id 0 on client mClientID0, in every layout.
		AudioChannel audiochannel = new AudioChannel(maudiourls[1], null, 0, mClientID0);
		audiochannel.setBuffer(mBufferTime);
		VideoPlayChannel videochannel = null;
		NetStream videostream = null;
		NetStream audiostream = null;
		Client audioclient = null;
		Client videoclient = null;
		type = RtmpClientManager2.processURLS(maudiourls, mvideourls);
		switch (type) {
		// One NetStream with sid 0 carries both the audio and the video channel, so closeVideo()
		// cannot separate them later.
		case ONE_STREAM:
			if(openvideo) {
				videochannel = new VideoPlayChannel(mvideourls[1], null, 0, mClientID0, getInstanceVideoView());
			}
			audiostream = new NetStream(maudiourls[1], audiochannel, videochannel, 0);
			audioclient = new Client(maudiourls[0], null, mClientID0);
			audioclient.addStream(audiostream);
			mUseClientID0 = mClientID0;
			break;
		// One connection with two streams: audio on sid 0 and video on sid 1; closeVideo() stops
		// stream 1 of mClientID0 in this layout.
		case ONE_CLIENT:
			if(openvideo) {
				videochannel = new VideoPlayChannel(mvideourls[1], null, 1, mClientID0, getInstanceVideoView());
				videostream = new NetStream(mvideourls[1], null, videochannel, 1);
			}
			audiostream = new NetStream(maudiourls[1], audiochannel, null, 0);
			audioclient = new Client(maudiourls[0], null, mClientID0);
			audioclient.addStream(audiostream);
			audioclient.addStream(videostream);
			mUseClientID0 = mClientID0;
			break;
		// Video gets its own connection mClientID1 with sid 0, so closeVideo() stops that whole
		// connection and leaves audio alone.
		case TWO_CLIENT:
			if(openvideo) {
				videochannel = new VideoPlayChannel(mvideourls[1], null, 0, mClientID1, getInstanceVideoView());
				NetStream videostream1 = new NetStream(mvideourls[1], null, videochannel, 0);
				videoclient = new Client(mvideourls[0], null, mClientID1);
				videoclient.addStream(videostream1);
				mUseClientID1 = mClientID1;
			}
			
			audiostream = new NetStream(maudiourls[1], audiochannel, null, 0);
			audioclient = new Client(maudiourls[0], null, mClientID0);
			audioclient.addStream(audiostream);
			mUseClientID0 = mClientID0;
			break;
		// Audio only: the channel is built, but video is never played in this layout.
		case ERROR:
			audiostream = new NetStream(maudiourls[1], audiochannel, null);
			audiostream.setSid(0);
			audioclient = new Client(maudiourls[0], null);
			audioclient.setCid(mClientID0);
			audioclient.addStream(audiostream);
			mUseClientID0 = mClientID0;
			break;
		default:
			break;
		}
		
		// While recording, the existing connections are stopped before the new clients are
		// registered with the manager.
		if(isRecording()) {
			stopSubscribe(true);
		}
		RtmpClientManager2 manager = RtmpClientManager2.getInstance();
		if(audioclient != null) {
			ULog.d(TAG, "audio client cid: " + audioclient.cid);
			ULog.d(TAG, "audio url 0: " + maudiourls[0]);
			ULog.d(TAG, "audio url 1: " + maudiourls[1]);
			manager.addClient(audioclient);
		}
		if(videoclient != null) {
			ULog.d(TAG, "video client cid: " + videoclient.cid);
			ULog.d(TAG, "video url 0: " + mvideourls[0]);
			ULog.d(TAG, "video url 1: " + mvideourls[1]);
			manager.addClient(videoclient);
		}
		// The previous audio channel is stopped before replacement; the listener carries the uid
		// so the picture view can be filled once audio plays.
		if(audiochannel != null) {
			if(mAudioChannel != null) {
				mAudioChannel.stopChannel();
				mAudioChannel = null;
			}
			mAudioChannel = audiochannel;
			audiochannel.startChannel(true);
			mAudioChannel.setListener(new SubscribeListener(uid));
		}
		if(videochannel != null) {
			if(mVideoChannel != null) {
				mVideoChannel.stopChannel();
				mVideoChannel = null;
			}
			mVideoChannel = videochannel;
			// The video channel is linked to the audio channel just stored above, so mAudioChannel
			// must be set before this point.
			mVideoChannel.setAudioChannel(mAudioChannel);
			mVideoChannel.setListener(new VideoPlayListener());
			videochannel.startChannel();
		}
		// Started only after every client has been added.
		manager.startManager();
	}
	
	public boolean isRecording(){
		return isRecording;
	}
	
	/**
	 * Stops current playback whichever value is set; reopening is left to open() or the handler.
	 */
	public void setRecording(boolean isRecording){
		this.isRecording = isRecording;
		stopSubscribe();
	}
	
	public void stopSubscribe() {
		stopSubscribe(true);
	}
	/**
	 * Skips sending when the same message is already pending, so a burst of loading or playing
	 * callbacks collapses into one view update.
	 */
	private void showOrHideLoading(boolean ishide) {
		if(mHander != null) {
			if(ishide) {
				if(!mHander.hasMessages(HIDE_PROGRESS)) {
					mHander.obtainMessage(HIDE_PROGRESS).sendToTarget();
				}
			} else {
				if(!mHander.hasMessages(SHOW_PROGRESS)) {
					mHander.obtainMessage(SHOW_PROGRESS).sendToTarget();
				}
			}
		}
	}
	
	/**
	 * With clearvideo, the video or picture views are removed; then the recorded connections are
	 * stopped and both progress bars are hidden.
	 */
	public void stopSubscribe(boolean clearvideo) {
        if(clearvideo && mViewGroup != null) {
        	mViewGroup.setVisibility(View.GONE);
        	mViewGroup.removeAllViews();
        }
			ULog.d("luolei stopSubscribe", "cid0 = " + mUseClientID0 + "; cid1 = " + mUseClientID1);
        if(mUseClientID0 > -1) {
        	RtmpClientManager2.getInstance().stopConnect(mUseClientID0);
        }
        if(mUseClientID1 > -1) {
        	RtmpClientManager2.getInstance().stopConnect(mUseClientID1);
        }
		showOrHideLoading(true);
		if(mHander != null) {
			mHander.obtainMessage(HIDE_VIDEO_PROGRESS).sendToTarget();
		}
	}
	/**
	 * Audio callbacks: they toggle the loading bar, request the picture once, and turn errors into
	 * a retry or a toast.
	 */
	private class SubscribeListener implements AudioSubscriber.OnSubscriberListener{
		private String mUid = "";
		private boolean mHasPlayed = false;
		
		public SubscribeListener(String uid) {
			this.mUid = uid;
		}
	    @Override
		public void OnFinish(AudioSubscriber sub) {
			if(sub != null && mHander != null) {
				mHander.obtainMessage(STOP_PLAYING).sendToTarget();
			}
		}

		/**
		 * Code 100 only shows a toast and does not retry; any other code posts RETRY_PLAYING,
		 * which closes and reopens playback.
		 */
		@Override
		public void OnError(AudioSubscriber sub, int errcode) {
			// 100: the audio device could not be created
            if(errcode == 100) {
            	if(mHander != null) {
            		mHander.obtainMessage(SHOW_ERROR_PLAY_AUDIO).sendToTarget();
            	}
            } else {
				if(mHander != null) {
					mHander.obtainMessage(RETRY_PLAYING).sendToTarget();
				}
            }
		}
	    
		@Override
		public void OnLoading(AudioSubscriber sub) {
			showOrHideLoading(false);
		}

		/**
		 * The picture is requested only on the first play of this listener; mHasPlayed is set
		 * before parsing, so a non-numeric uid skips the picture for good.
		 */
		@Override
		public void OnPlaying(AudioSubscriber sub) {
			showOrHideLoading(true);
			if (!mHasPlayed) {
				mHasPlayed = true;
			if(mPicView != null && mHander != null) {
				Message msg = mHander.obtainMessage(BEGIN_SHOW_PIC);
				msg.what = BEGIN_SHOW_PIC;
				try{
					msg.arg1 = Integer.parseInt(mUid);
				} catch(Exception e) {
					return;
				}
				mHander.sendMessage(msg);
			}
		}
		}
	};
	
	/**
	 * Reads the room activity's static video state rather than this player's live type.
	 */
	public boolean isPlayVideo() {
		return SimpleLiveRoomActivity.isVideoOpen();
	}
	
	/**
	 * reqGlEsVersion holds the major version in its high 16 bits and the minor version in its low
	 * 16 bits, so 0x00020000 is OpenGL ES 2.0: 0x00030000 passes and 0x00010001 fails. A null
	 * context returns false.
	 */
	private boolean isSupportGLView() {
		if(isCheck) {
			return isSupport;
		}
		if(mContext == null) {
			return false;
		}
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		if(info.reqGlEsVersion >= 0x00020000) {
			isSupport = true;
		} else {
			isSupport = false;
		}
		return isSupport;
	}

	
	/**
	 * Registers this object as the click listener each time; the selected state marks video as on.
	 */
	private void setLiveType(LIVE_TYPE type) {
		mLiveType = type;
		if(mButton != null) {
			mButton.setClickable(true);
	        mButton.setOnClickListener(this);
			switch(mLiveType) {
			case AUDIO:
				mButton.setVisibility(View.GONE);
				break;
			case VIDEO_OPEN:
				mButton.setVisibility(View.VISIBLE);
				mButton.setSelected(true);
				break;
			case VIDEO_CLOSE:
				mButton.setVisibility(View.VISIBLE);
				mButton.setSelected(false);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Acts only with a video URL in VIDEO_OPEN while the manager runs; otherwise the live type
	 * stays unchanged. For ONE_STREAM and ERROR nothing is stopped, but the type still becomes
	 * VIDEO_CLOSE and the video views are cleared.
	 */
	private void closeVideo() {
		if(!TextUtils.isEmpty(mVideoUrl) && mLiveType == LIVE_TYPE.VIDEO_OPEN) {
			String[] maudiourls = URLUtils.UrlProgress(mAudioUrl);
			String[] mvideourls = URLUtils.UrlProgress(mVideoUrl);
			if(maudiourls == null || maudiourls.length < 2) {
				return;
			}
			RtmpClientManager2.RTMP_TYPE type = RtmpClientManager2.processURLS(maudiourls, mvideourls);
			RtmpClientManager2 manager = RtmpClientManager2.getInstance();
			if(manager.isRunning()) {
				ULog.d("luolei", "closeVideo processURLS type: " + type);
				switch (type) {
				case ONE_STREAM:
					ULog.e(TAG, "not support close video: " + mAudioUrl + "; " + mVideoUrl);
					break;
				case ONE_CLIENT:
					manager.stopStream(mClientID0, 1);
					break;
				case TWO_CLIENT:
					manager.stopConnect(mClientID1);
					break;
				case ERROR:
					ULog.e(TAG, "not support close video: " + mAudioUrl + "; " + mVideoUrl);
					break;
				default:
					break;
				}
				setLiveType(LIVE_TYPE.VIDEO_CLOSE);
				if(mViewGroup != null) {
					mViewGroup.removeAllViews();
					mViewGroup.setVisibility(View.GONE);
				}
			}
			
		}
	}
	
	/**
	 * Any earlier picture view has its timer cancelled before a new one fills the area; mView is
	 * re-added to the root at full size, undoing the fixed size set by getInstanceVideoView().
	 */
	private void openPicInfo(String uid) {
    	mViewGroup.setVisibility(View.VISIBLE);
    	mViewGroup.removeAllViews();
    	if(mPicView != null) {
    		mPicView.cancelTimer();
    		mPicView = null;
    	}
    	mPicView = new PlayImageView(mContext);
    	mPicView.setScaleType(ImageView.ScaleType.MATRIX);
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	mViewGroup.addView(mPicView, params);
    	
		mRootView.removeAllViews();
		mRootView.addView(mView, params);
	}
	
	/**
	 * Cancels the picture timer before removing the view so it no longer updates a detached view.
	 */
	private void closePicInfo(String uid) {
		if(mPicView != null) {
			mPicView.cancelTimer();
    		mViewGroup.removeAllViews();
    		mPicView = null;
    	}
	}
	
	/**
	 * Height keeps the video aspect ratio with integer division: width 720 and size 320x240 give
	 * 720*240/320 = 540. mView is then re-added to the root at that fixed size.
	 */
	private VideoPlayerInterface getInstanceVideoView(){
		mViewGroup.setVisibility(View.VISIBLE);
    	mViewGroup.removeAllViews();
		GLVideoPlayView views = new GLVideoPlayView(mContext);

		if(mViewWidth == 0) {
			mViewWidth = UIUtil.getInstance().getmScreenWidth();
		}
		int width = mViewWidth;
		int height = width * mVideoSize.height / mVideoSize.width;
		
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mViewGroup.addView(views, layout);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
    	
		mRootView.removeAllViews();
		mRootView.addView(mView, params);
		return views;
	}
	
	/**
	 * Mirrors closeVideo(): ONE_CLIENT adds a sid 1 stream to the existing client mClientID0, and
	 * TWO_CLIENT adds a new client mClientID1 with sid 0. The type becomes VIDEO_OPEN before the
	 * switch, so ONE_STREAM and ERROR also flip it.
	 */
	private void openVideo() {
		if(!TextUtils.isEmpty(mVideoUrl) && mLiveType == LIVE_TYPE.VIDEO_CLOSE) {
			String[] maudiourls = URLUtils.UrlProgress(mAudioUrl);
			String[] mvideourls = URLUtils.UrlProgress(mVideoUrl);
			RtmpClientManager2.RTMP_TYPE type;
			RtmpClientManager2 manager;
			NetStream videostream = null;
			VideoPlayChannel videochannel = null;
			if(maudiourls == null || maudiourls.length < 2) {
				return;
			}
			manager = RtmpClientManager2.getInstance();
			if(manager.isRunning()) {
				setLiveType(LIVE_TYPE.VIDEO_OPEN);
				type = RtmpClientManager2.processURLS(maudiourls, mvideourls);
				Log.d("luolei", "openVideo processURLS type: " + type);
				switch (type) {
				case ONE_STREAM:
					ULog.e(TAG, "not support close video: " + mAudioUrl + "; " + mVideoUrl);
					break;
				case ONE_CLIENT:
					videochannel = new VideoPlayChannel(mvideourls[1], null);
					videochannel.attachPlayView(getInstanceVideoView());
					videochannel.setSid(1);
					videochannel.setCid(mClientID0);
					videostream = new NetStream(mvideourls[1], null, videochannel);
					videostream.setSid(1);
					manager.addStream(mClientID0, videostream);
					mUseClientID0 = mClientID0;
					break;
				case TWO_CLIENT:
					videochannel = new VideoPlayChannel(mvideourls[1], null);
					videochannel.attachPlayView(getInstanceVideoView());
					videochannel.setSid(0);
					videochannel.setCid(mClientID1);
					videostream = new NetStream(mvideourls[1], null, videochannel);
					Client videoclient = new Client(mvideourls[0], null);
					videostream.setSid(0);
					videoclient.setCid(mClientID1);
					videoclient.addStream(videostream);
					manager.addClient(videoclient);
					mUseClientID1 = mClientID1;
					break;
				case ERROR:
					Log.e(TAG, "not support close video: " + mAudioUrl + "; " + mVideoUrl);
					break;
				default:
					break;
				}
				if(videochannel != null) {
					Log.d("luolei", "videochannel sid: " + videochannel.getSid() + "; cid: " + videochannel.getCid());
					if(mVideoChannel != null) {
						mVideoChannel.stopChannel();
						mVideoChannel = null;
					}
					mVideoChannel = videochannel;
					mVideoChannel.setAudioChannel(mAudioChannel);
					mVideoChannel.setListener(new VideoPlayListener());
					videochannel.startChannel();
				}
			}
			
		}
	}
	
	/**
	 * Resizes mView only while video is shown, but always stores the width for the next video
	 * view, e.g. width 480 with 16x9 gives height 270. A zero videoSize.width throws
	 * ArithmeticException from the integer division.
	 */
	public void updateVideoSize(VideoSize videoSize, int width) {
		mVideoSize = videoSize;
		int height = width * videoSize.height / videoSize.width;

		boolean isopen = isPlayVideo();
		if(isopen) {
			ViewGroup.LayoutParams params = mView.getLayoutParams();
			params.height = height;
			params.width = width;
			mView.setLayoutParams(params);
		}
		
		mViewWidth = width;
	}
	
	/**
	 * Keeps mIsMix from the last open(); the reopen happens on the handler's thread through
	 * RETRY_PLAYING.
	 */
	public void resetOpen(String audiourl, String videourl) {
		mAudioUrl = audiourl;
		mVideoUrl = videourl;
		mHander.obtainMessage(RETRY_PLAYING).sendToTarget();
		ULog.d(TAG, "resetOpen audio: " + audiourl + "; video: " + videourl);
	}
	
	/**
	 * Validates the URLs, picks the live type and the picture or video view, then starts the
	 * subscription; the stored fields also feed later retries.
	 */
	public void open(String audiourl, String videourl, boolean isMix) {

		mAudioUrl = audiourl;
		mVideoUrl = videourl;
		mIsMix = isMix;
		
		String[] maudios;
		String[] mvideos;
		boolean openvideo = isPlayVideo();
		ULog.d(TAG, "choseMessageProcess open 001 + " + openvideo);
		maudios = URLUtils.UrlProgress(audiourl);
		mvideos = URLUtils.UrlProgress(videourl);
		if(mvideos == null || mvideos.length < 2) {
			mVideoUrl = null;
		}
		// If the audio URL is unusable, the method returns without stopping anything already
		// playing.
		if(maudios == null || maudios.length < 2) {
			mAudioUrl = null;
		}
		if(TextUtils.isEmpty(mAudioUrl)) {
			ULog.e(TAG, "audio url null");
			return;
		}
		
		ULog.d(TAG, "choseMessageProcess open 002; video: " + mVideoUrl);
		// Devices without OpenGL ES 2.0 fall back to audio only.
		if(!isSupportGLView()) {
			Toaster.showLongAtCenter(mContext, "抱歉，您的设备暂时不支持视频");
			mVideoUrl = null;
		}
		
		// With no video the live type is AUDIO; with video, the room's video setting chooses
		// VIDEO_OPEN (no picture) or VIDEO_CLOSE (picture shown).
		if(TextUtils.isEmpty(mVideoUrl)) { //audio
			mLiveType = LIVE_TYPE.AUDIO;
			openPicInfo(mUser.mUid);
		} else if(openvideo) { // video open
			mLiveType = LIVE_TYPE.VIDEO_OPEN;
			closePicInfo(mUser.mUid);
		} else { // video close
			mLiveType = LIVE_TYPE.VIDEO_CLOSE;
			openPicInfo(mUser.mUid);
		}
		
		ULog.d(TAG, "choseMessageProcess open 004; livetype: " + mLiveType);
		setLiveType(mLiveType);
		
		startSubscribeRtmpClient(mUser.mUid, mAudioUrl, mVideoUrl, openvideo, isMix);
		ULog.d("SocketRouter", "choseMessageProcess open 006");
	}
	
	public void close() {
		stopSubscribe();
	}

	/**
	 * Does the same as the button click, but the flag gives the wanted state; nothing happens in
	 * AUDIO or when the state already matches.
	 */
	public void CloseOrOpenVideo(boolean onlyaudio) {
		if(mLiveType == LIVE_TYPE.VIDEO_CLOSE && !onlyaudio) {// open video
			closePicInfo(mUser.mUid);
			openVideo();
		} else if(mLiveType == LIVE_TYPE.VIDEO_OPEN && onlyaudio) {// close video
			closeVideo();
			openPicInfo(mUser.mUid);
			if(mPicView != null) {
				if(!TextUtils.isEmpty(mUser.mUid)) {
					// openPicInfo() just created a new PlayImageView, so it must be given the uid
					// again; a non-numeric uid leaves it empty.
					Message msg = mHander.obtainMessage(BEGIN_SHOW_PIC);
					msg.what = BEGIN_SHOW_PIC;
					try{
						msg.arg1 = Integer.parseInt(mUser.mUid);
					} catch(Exception e) {
						return;
					}
					mHander.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Video callbacks: VIDEO_LOADING is sent only on the first loading event of this listener, and
	 * VIDEO_PLAYING on every playing event.
	 */
	private class VideoPlayListener implements AudioSubscriber.OnSubscriberListener{
		private boolean isLoading = false;

	    @Override
		public void OnFinish(AudioSubscriber sub) {
		}

		@Override
		public void OnError(AudioSubscriber sub, int errcode) {
		}
	    
		@Override
		public void OnLoading(AudioSubscriber sub) {
			if(!isLoading && mHander != null) {
				isLoading = true;
				mHander.obtainMessage(VIDEO_LOADING).sendToTarget();
			}
		}

		@Override
		public void OnPlaying(AudioSubscriber sub) {
			if(mHander != null) {
				mHander.obtainMessage(VIDEO_PLAYING).sendToTarget();
			}
		}
	};

	/**
	 * Toggles video between shown and hidden based on the current live type; clicks in AUDIO do
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		if(v != null && v == mButton) {
			if(mLiveType == LIVE_TYPE.VIDEO_CLOSE) {// open video
				closePicInfo(mUser.mUid);
				openVideo();
			} else if(mLiveType == LIVE_TYPE.VIDEO_OPEN) {// close video
				closeVideo();
				openPicInfo(mUser.mUid);
				if(mPicView != null) {
					if(!TextUtils.isEmpty(mUser.mUid)) {
						Message msg = mHander.obtainMessage(BEGIN_SHOW_PIC);
						msg.what = BEGIN_SHOW_PIC;
						try{
							msg.arg1 = Integer.parseInt(mUser.mUid);
						} catch(Exception e) {
							return;
						}
						mHander.sendMessage(msg);
					}
				}
			}
		}
	}

}
