/*
 * A playback channel that runs its own thread to poll decoded YUV420 frames from a manager and
 * draw them on a VideoPlayerInterface. Each loop fetches a frame using the sid and cid from
 * mFinger, which default to 0 when absent or unparsable. With manager2, the audio channel's play
 * time is passed along. The frame height is fitted to the view's aspect, the frame is cropped, and
 * it is drawn. Loading, playing and finish events go to the listener. stopChannel only sets
 * shouldStop, and the loop then ends with OnFinish.
 */
package cn.symetix.gallavia.rtmpclient;

import android.text.TextUtils;

import com.talmelor.media.AudioSubscriber;
import com.garretra.kshare.utils.ULog;

public class VideoPlayChannel extends Channel implements Runnable{

	private VideoPlayerInterface mPlayView = null;
	boolean isRunning = false;
	public AudioSubscriber.OnSubscriberListener mListener = null;
	private AudioChannel mAudio = null;
	public VideoPlayChannel(String name, String[] finger) {
		super(name, finger);
	}
	
	public VideoPlayChannel(String name, String[] finger, int sid, int cid, VideoPlayerInterface playview) {
		super(name, finger);
		setSid(sid);
		setCid(cid);
		attachPlayView(playview);
	}
	
	public void setListener(AudioSubscriber.OnSubscriberListener listener) {
		mListener = listener;
	}
	
	/**
	 * Only the first view is kept; later calls leave it unchanged.
	 */
	public void attachPlayView(VideoPlayerInterface playview) {
		if (mPlayView == null)
			mPlayView = playview;
	}
	
	public void setAudioChannel(AudioChannel audio) {
		mAudio = audio;
	}
	
	// Crops the YUV420 frame to the new size: copies the Y plane, then the chroma planes
	private byte[] processYuvData(int width, int height, int nwidth, int nheight, byte[] data) {
    	if ( nwidth != width || nheight != height) {
            byte[] rgba = null;
            int frameSize=width*height;;
            // Example: a 640x480 frame cut to 640x360 gives new_frameSize 230400 and a 345600-byte
            // result. Chroma is copied from offset 307200 for 115200 bytes.
            int new_frameSize= (nwidth > width ? width : nwidth) * (nheight > height ? height : nheight);
            rgba= new byte[(int)(new_frameSize*1.5)];
            
            System.arraycopy(data, 0, rgba, 0, new_frameSize);
            System.arraycopy(data, frameSize, rgba, new_frameSize, (int)( new_frameSize*0.5));
            data = rgba;
        }
        
        return data;
	}
	
	private int mUpdateHeight = 0;
	private int mViewHeight = 0;
	private int mViewWidth = 0;
	private int mHeight = 0;
	private int mWidth = 0;
	/**
	 * Caches the fitted height and reuses it while view size and frame size stay the same.
	 * Otherwise the height becomes width times the view's height/width ratio. Example: a 640x480
	 * frame on a 1920x1080 view gives 640*0.5625 = 360.
	 */
	private int updateNewHeight(int width, int height) {
		if (mPlayView != null) {
			int vwidth = mPlayView.getwidth();
			int vheight = mPlayView.getheight();
			if (mUpdateHeight != 0 && mViewHeight == vheight &&  mViewWidth == vwidth && mHeight == height && mWidth == width) {
				height = mUpdateHeight;
			} else {
				mViewHeight = vheight;
				mViewWidth = vwidth;
				mHeight = height;
				mWidth = width;
				int nwidht = width, nheight = height;
				if (vwidth > 0 && vheight > 0) {
					float scrol = (float)vheight / (float)vwidth,
							nscrol = (float)nheight / (float)nheight;
					if (scrol != nscrol) {
						nheight = (int)(nwidht * scrol);
					}
				}
				mUpdateHeight = nheight;
				height = mUpdateHeight;
			}
		}
		
		return height;
	}
	
	private void drawFrame(int width, int height, byte[] yuv420data) {
		if (mPlayView != null) {
			int nwidth = width;
			int nheight = updateNewHeight(width, height);
			// The height is clamped to the frame's height, so the frame is only ever cropped,
			// never enlarged. A tall view that asks for 1137 rows of a 480-row frame gets 480.
			if (nheight > height) {
				nheight = height;
			}
			
			byte[] data = processYuvData(width, height, nwidth, nheight, yuv420data);
			mPlayView.drawFrame(nwidth, nheight, data);
		}
	}
	
	public void beginShow() {
		
	}
	
	Thread mThread;
	@Override
	public void run() {
		isRunning = true;
		int num = 0;
		int sid = 0;
		int cid = 0;
		if (!TextUtils.isEmpty(mFinger.get("sid"))) {
			try {
				sid = Integer.parseInt(mFinger.get("sid"));
			} catch (Exception e) {
			}
		}
		
		if (!TextUtils.isEmpty(mFinger.get("cid"))) {
			try {
				cid = Integer.parseInt(mFinger.get("cid"));
			} catch (Exception e) {
			}
		}
		
		AudioChannel.Status status = AudioChannel.Status.NORMAL;
		int readSizeCount = -1;
		// status starts as NORMAL, so OnLoading always fires once at startup when a listener is
		// set.
		if (mListener != null && status != AudioChannel.Status.Load){
			mListener.OnLoading(null);
		}
		status = AudioChannel.Status.Load;
		try {
			// Waits 500 ms before the first poll.
			Thread.sleep(500);
		} catch (Exception e2) {
		}
		while (!shouldStop) {
			long timebegin = System.currentTimeMillis();
			byte[] data = null;
			if (num == 0) {
				ULog.d("rtmplog", "video channel run data null " + shouldStop + "; cid = " + cid + "; sid: " + sid);
			}
			if (manager != null)
				data = manager.getdata(sid);
			VideoSize outsize = new VideoSize();
			// When both managers are set, manager2's frame replaces the one from manager.
			if (manager2 != null) {
				long playtime = 0;
				if (mAudio != null)
					playtime = mAudio.getPlayTime();
				data = manager2.getdata(cid, sid, false, playtime, outsize);
			}
			
			if (num == 0) {
				if (data == null) {
					ULog.d("rtmplog", "video channel run data null");
				} else {
					ULog.d("rtmplog", "video channel run datasize: " + data.length);
				}
			}
			// num cycles through 0..121, so the periodic logs appear once every 122 loops.
			if (num > 120) {
				num = 0;
			} else {
				num++;
			}
			
			if (data != null && data.length > 0) {
				if (mListener != null && status != AudioChannel.Status.PLAY){
					mListener.OnPlaying(null);
				}
				readSizeCount = 0;
				status = AudioChannel.Status.PLAY;
				int width, height;
				if (num == 0) {
					ULog.d("rtmplog", "video channel run datasize: " + data.length + "; " + outsize.getWidth() + " x " + outsize.getHeight() + "; cid: " + cid + "; sid: " + sid);
				}
				// Falls back to 320x240 when the native call leaves outsize without a positive
				// size.
				if (outsize.getWidth() > 0 && outsize.getHeight() > 0) {
					width = outsize.getWidth();
					height = outsize.getHeight();
				} else {
					width = 320;
					height = 240;
				}
				
				drawFrame(width, height, data);
				// Paces drawing to about one frame per 30 ms. If fetching and drawing took longer,
				// the loop goes straight on.
				long sleeptime = 30 - (System.currentTimeMillis() - timebegin);
				if (sleeptime > 0) {
					try {
						Thread.sleep(sleeptime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			} else {
				// readSizeCount is reset to 0 by each frame, so OnLoading fires again only after
				// more than 5 consecutive empty polls, each followed by a 5 ms sleep.
				if (++readSizeCount > 5 || readSizeCount == -1) {
					if (mListener != null && status != AudioChannel.Status.Load){
						mListener.OnLoading(null);
					}
					status = AudioChannel.Status.Load;
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (mListener != null) {
			mListener.OnFinish(null);
		}
		
		isRunning = false;
	}

	@Override
	public void stopChannel() {
		ULog.d("rtmplog", "stop channel: " + shouldStop);
		shouldStop = true;
	}

	@Override
	public void startChannel() {
		mThread = new Thread(this);
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
	}

}
