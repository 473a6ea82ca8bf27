/*
 * Plays a remote audio stream by having an external ffmpeg process decode it and pulling the raw
 * bytes over a loopback TCP connection. setDataSource stores the source URL and sets up
 * resampling, and startNode opens a local NIOServer on a free port and starts the ffmpeg thread,
 * which writes WAV output to that port. After a fixed pause it connects a client socket to the
 * same port, and render then fills caller buffers from that socket. Every status change goes
 * through setStatus and the Handler, which tears the node down on Completed or Error and then
 * notifies the listener.
 */
package com.garretra.songstudio;

import android.os.Handler;
import android.os.Message;

import com.garretra.kshare.utils.ULog;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * FFMPEG命令行
 *
 */
public class FFCmdAudioDecoder extends AudioNode {
	private static final String TAG = "FFCmdAudioDecoder";
	/**
	 * Written by setInputVolume; no other code in this class reads it.
	 */
	private float volume = 0.8f;
	public static interface DecodeListener {
		public void onStatusChanged(FFCmdAudioDecoder aDecoder);
	}

	/**
	 * Holds one of the status constants below; the Handler reads it when a message is handled, not
	 * when it is posted.
	 */
	int mStatus = Idle;
	private FFCmdFactory ffFactory = new FFCmdFactory();
	
	/**
	 * Replaced by setDataSource and passed to getAudioOutput as ffmpeg's input.
	 */
	private String mPubString = "rtmp://192.168.1.200/mytv/tx";

	public FFCmdAudioDecoder() {
		setType(AudioNodeType.AudioNodeType_Decoder);
	}
	/**
	 * The default listener only logs the current status.
	 */
	DecodeListener mListener = new DecodeListener() {
		@Override
		public void onStatusChanged(FFCmdAudioDecoder aDecoder) {
			ULog.d(TAG, "onStatusChanged " + mStatus);
		}
	};

	DBuffer mDBuffer = new DBuffer(0);

	public DBuffer getDBuffer() {
		return mDBuffer;
	}

	public void setRenderCallback(int bus, RenderCallback cb) {
		assert (bus == 0);
		callback = cb;
	}

	public static final int Idle = 0 ;
	public static final int Prepared = 1 ;
	public static final int Playing = 2 ;
	public static final int Completed = 3 ;
	public static final int Full = 4 ;
	public static final int Error = 5 ;
	public static final int Stopped = 6 ;
	/*
	 * 0 - Idle 1 - Prepared 2 - Playing 3 - Completed 4 - Full 5 - Error 6 -
	 * Stopped
	 */
	Thread mThread;
	RenderCallback callback;

	@Override
	public void setInputVolume(int bus, float value) {
		volume = value;
	}

	/**
	 * A null format falls back to the node's current m_streamDescription; a non-null one becomes
	 * the new output format first.
	 */
	public void setDataSource(final String path, StreamDescription aFormat) {
		mPubString = path;
		if (aFormat == null) {
			aFormat = m_streamDescription;
		} else {
			setOutputStreamFormat(aFormat);
		}

		StreamDescription isd = new StreamDescription();
		// The first argument, 2, equals Android's ENCODING_PCM_16BIT; bits per channel come from
		// bytes per frame, e.g. a 4-byte stereo frame gives 4*8/2 = 16.
		initResample(2, aFormat.getSampleSize() * 8 / aFormat.getChannels(),
				aFormat.getChannels(), aFormat.getSampleRate(),
				isd.getSampleRate());

	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * A no-arg Handler is bound to the Looper of the thread that constructs the decoder, so status
	 * callbacks run on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stopped is not in this test, so the setStatus(Stopped) posted by stopNode does not
			// start another teardown.
			if (mStatus == FFCmdAudioDecoder.Completed
					|| mStatus == FFCmdAudioDecoder.Error) {
				FFCmdAudioDecoder.this.stopNode(false);
			}
			mListener.onStatusChanged(FFCmdAudioDecoder.this);

		}
	};

	/**
	 * Only stores the value and posts an empty message, so the listener runs later and sees
	 * whatever mStatus holds at that moment.
	 */
	public void setStatus(int aStatus) {
		mStatus = aStatus;
		mHandler.sendEmptyMessage(0);
	}

	public int getStatus() {
		return mStatus;
	}

	public void prepare() {
		setStatus(Prepared);
	}
	private boolean checkStatus() {
		return true;
	}

	/**
	 * Returns aFrameCount only when the whole byte count was read; end of stream, an IOException
	 * or no connection all return 0.
	 */
	public int render(byte[] aData, int aFrameCount) {
		
		ULog.d(TAG, "render begin : " + mAudioInput);

		if (mAudioInput != null) {
			int ret = aFrameCount;
			int hasread = 0;
			// For example, 512 frames of 2-byte samples need 1024 bytes.
			int byteCount = aFrameCount * m_streamDescription.getSampleSize();
			// InputStream.read may return fewer bytes than asked for, so it is called repeatedly
			// until the buffer is full; this blocks while ffmpeg produces no data.
			while(hasread < byteCount) {
				try {
					int readCount = mAudioInput.read(aData, hasread, (byteCount - hasread));
					if (readCount < 0) {
						// stream ended before the buffer was filled
						return 0;
					}
					hasread += readCount;
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
			}
			return ret;
		}
		
		return 0;
	}

	private boolean mShoudStop = false;
	@Override
	public void startNode() {
		// Calling it again while Playing does nothing.
		if (mStatus != FFCmdAudioDecoder.Playing) {
			super.startNode();
			// The server must be started first so mPort is known when ffmpeg's TCP output URL is
			// built.
			initServer();
			mFFThread = ffFactory.getAudioOutput(mPubString, "tcp://127.0.0.1:" + mPort);
			mFFThread.start();
			
			try {
				// A 3-second pause lets the ffmpeg thread run before the client socket connects to
				// the same port.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			mAudioSocket = null;
			try {
				// If this fails, mAudioInput stays null and render returns 0.
				mAudioSocket = new Socket("127.0.0.1", mPort, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(mAudioSocket != null) {
				try {
					mAudioInput = mAudioSocket.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Playing is set even when the connection failed.
			setStatus(FFCmdAudioDecoder.Playing);
			
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ULog.d(TAG, "decode thread started");
					
				}
			});
		}
	}
	
	/**
	 * The Stopped check makes a second call do nothing; resources are closed in order: ffmpeg
	 * thread, socket, input stream, then server.
	 */
	private void stopNode(boolean needReset) {
		if (mStatus != FFCmdAudioDecoder.Stopped) {

			if(mFFThread != null) {
				mFFThread.close();
				mFFThread = null;
			}
			if(mAudioSocket != null) {
				try {
					mAudioSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mAudioSocket = null;
			}
			if(mAudioInput != null) {
				try {
					mAudioInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mAudioInput = null;
			}
			if(mAudioServer != null) {
				mAudioServer.stop();
				mAudioServer = null;
			}
			
			// With needReset, Idle is posted before Stopped, so two messages reach the Handler.
			if (needReset) {
				reset();
			}
			try {
				if (mThread != null) {
					mThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// onFinished runs on the calling thread right after the status message is posted.
			setStatus(FFCmdAudioDecoder.Stopped);
			onFinished();
		}

	}
	
	@Override
	public void stopNode() {
		stopNode(true);
	}

	public void reset() {
		// to Idle
		setStatus(0);
	}

	public void release() {

	}

	/**
	 * ffmpeg 播放
	 * 
	 * 增加mAudioServer socket server
	 * 	获得mPort
	 * 启动ffmpeg，输入流 rtmp url，输出流 tcp://127.0.0.1 + mPort
	 * 
	 * render 从 mAudioInput 读取数据
	 */
	private FFCmdRunThread mFFThread = null;
	private int mPort = -1;
	private NIOServer mAudioServer = null;
	private Socket mAudioSocket = null;
	private InputStream mAudioInput = null;
	/**
	 * Any earlier server is stopped before a new one takes a fresh local port.
	 */
	private void initServer() {
		if(mAudioServer != null) {
			mAudioServer.stop();
			mAudioServer = null;
		}
		
		mAudioServer = new NIOServer();
		mAudioServer.start();
		mPort = mAudioServer.getLocalPort();
	}
}
