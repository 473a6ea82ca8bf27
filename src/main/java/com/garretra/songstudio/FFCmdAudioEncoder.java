/*
 * Encodes PCM audio and publishes it by feeding an external ffmpeg process through a loopback TCP
 * socket. startNode opens a local NIOServer and starts a high-priority render thread that connects
 * to it, launches ffmpeg to read raw s16le from that port, and loops pulling 512-frame blocks
 * through render and writing them to the socket. While the loop runs it restarts ffmpeg when its
 * thread dies, up to fixed limits, and it reports the end or a failure to the Handler with message
 * codes. The Handler calls stop, which closes ffmpeg, the socket and the server, joins the render
 * thread and resets the flags.
 */
package com.garretra.songstudio;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Message;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ULog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 音频编码器--FFMPEG命令行
 */
public class FFCmdAudioEncoder extends AudioNode {
	private final static String TAG = "FFCmdAudioEncoder";

	RenderCallback callback;
	AudioNode mInputNode;

	/**
	 * Indicate the encoder to stop immediately
	 */
	public static final int STOP_RIGHTNOW = 0;
	/**
	 * Indicate the encoder to stop until all the data has been consumed
	 */
	public static final int STOP_FLUSH = 1;

	Thread mThread;
	Thread mRenderThread;
	boolean shouldStop = false;  //tells the render thread to stop
	boolean isRunning = false;  //check record is running
	/**
	 * Incremented on each start and used as the message code for "input ran out"; it is at least
	 * 1, so it never equals the negative codes below.
	 */
	private int signature = 0;
	/**
	 * -1 and -2 are Handler message codes for "too many ffmpeg timeouts" and "too many other
	 * ffmpeg exits".
	 */
	private int interrupt_timeout = -1;
	private int interrupt_error = -2;

	public FFCmdAudioEncoder() {
		setType(AudioNodeType.AudioNodeType_Encoder);
	}
	
	private String mPubString = "rtmp://192.168.1.200/mytv/tx";
	private String mParams = null;
	private String mChecksum = null;
	/**
	 * The params and checksum end up in ffmpeg's -rtmp_conn option when the render thread builds
	 * the command.
	 */
	public void setPubUrl(String url, String params, String checksum) {
		mPubString = url;
		mParams = params;
		mChecksum = checksum;
		if (mInputNode != null) {
			StreamDescription isd = mInputNode.getOutputStreamFormat();
			ULog.d(TAG, String.format("rate: %d; chanle: %d",
					isd.getSampleRate(), isd.getChannels()));
		}

	}

	/**
	 * Without an input node, osd serves as both source and target format, so both sample rates
	 * match.
	 */
	public void setFile(String fileName, StreamDescription osd) {
		StreamDescription isd;
		if (mInputNode != null) {
			isd = mInputNode.getOutputStreamFormat();
		} else {
			ULog.d(TAG, "must set input stream format");
			isd = osd;
		}

		setOutputStreamFormat(osd);
		initResample(AudioFormat.ENCODING_PCM_16BIT,
				osd.getSampleSize() * 8 / osd.getChannels(),
				osd.getChannels(), osd.getSampleRate(), isd.getSampleRate());
		
	}

	/**
	 * Short input returns early, skipping the callback and super.render; a full block may then be
	 * replaced by the callback's count before super.render processes it.
	 */
	public int render(byte[] data, int frames) {
		/* get data from callback or Input Node*/
		int ret = frames;
		if (mInputNode != null) {
			ret = mInputNode.render(data, frames);
			
		}
		if (ret < frames) {
			return ret;
		}
		
		if (callback != null) {
			ret = callback.renderCallback(0, data, frames);
		} 

		ret = super.render(data, ret);
		
		return ret;
	}

	public void setRenderCallback(int bus, RenderCallback cb) {
		assert (bus == 0);
		callback = cb;
	}

	public void setInputNode(int bus, AudioNode iNode) {
		assert (bus == 0);
		mInputNode = iNode;
	}
	public void setData(byte[] srcData, int frames) {

	}

	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	private FFCmdRunThread mFFThread = null;
	private int mPort = -1;
	private NIOServer mAudioServer = null;
	private Socket mAudioSocket = null;
	private void initServer() {
		if(mAudioServer != null) {
			mAudioServer.stop();
			mAudioServer = null;
		}
		
		mAudioServer = new NIOServer();
		mAudioServer.start();
		mPort = mAudioServer.getLocalPort();
	}


	@Override
	public void startNode() {
		ULog.d(TAG, "isRunning = "+isRunning);
		if(!isRunning){
			// A new code for each run, matched by the Handler.
			signature++;
			initServer();
			//启动渲染线程
			mRenderThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ULog.d(TAG, "encode render thread started");
					
					mAudioSocket = null;
					try {
						// Connects to the server started in startNode; a failure leaves the socket
						// and output stream null.
						mAudioSocket = new Socket("127.0.0.1", mPort, true);
					} catch (IOException e) {
						e.printStackTrace();
					}
					OutputStream mAudioOut = null;
					if(mAudioSocket != null) {
						try {
							mAudioOut = mAudioSocket.getOutputStream();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Without an input node, a default StreamDescription supplies the sample rate
					// given to ffmpeg.
					StreamDescription isd;
					if (mInputNode != null) {
						 isd = mInputNode.getOutputStreamFormat();
						 ULog.d(TAG, String.format("rate: %d; chanle: %d",
								 isd.getSampleRate(), isd.getChannels()));
					} else {
						 isd = new StreamDescription();
					}
					mFFThread = ffFactory.getAudioInput(mPubString, "tcp://127.0.0.1:" + mPort, isd.getSampleRate(), mParams, mChecksum);
					mFFThread.start();
					
					int timeout_count = 0;
					int ffmpeg_error = 0;
					// Sent once at launch, with both counters still 0.
					MobclickAgent.onEvent(KShareApplication.getInstance(), "ffmpeg_error", "" + mFFThread.getProcessRet() + "_" + timeout_count + "_" + ffmpeg_error);
					
					while(!shouldStop){
						int readSize = 512;
						// For example, with a 4-byte sampleSize each block is 4*512 = 2048 bytes.
						byte[] tmp = new byte[FFCmdAudioEncoder.this.sampleSize * readSize];
						int ret = render(tmp, readSize);
						if (ret >= readSize) {
							FFCmdRunThread ffThread = mFFThread;
							if(ffThread == null) {
								break;
							}
							// A dead ffmpeg thread is relaunched with the same command; timeouts
							// and other exits are counted separately and never reset.
							if(!ffThread.isAlive()) {
								//增加统计判断是否异常退出，异常退出则重试
								MobclickAgent.onEvent(KShareApplication.getInstance(), "ffmpeg_error", "" + ffThread.getProcessRet() + "_" + timeout_count + "_" + ffmpeg_error);
								if(ffThread.getProcessRet() == FFCmdRunThread.TIME_OUT) {
									// 超时退出
									timeout_count++;
									// Two timeout retries are allowed; the third timeout ends the
									// loop with the timeout code.
									if(timeout_count > 2) {
										ULog.d("FFCmdRunThread", "ffcmd runthread end timeout");
										mHandler.sendEmptyMessage(interrupt_timeout);
										break;
									}
									ULog.d("FFCmdRunThread", "ffcmd retry timeout ");
									mFFThread = ffFactory.getAudioInput(mPubString, "tcp://127.0.0.1:" + mPort, isd.getSampleRate(), mParams, mChecksum);
									mFFThread.start();
									
								} else {
									ffmpeg_error++;
									// Three retries are allowed; the fourth other exit ends the
									// loop with the error code.
									if(ffmpeg_error > 3) {
										ULog.d("FFCmdRunThread", "ffcmd interrupt end");
										mHandler.sendEmptyMessage(interrupt_error);
										break;
									}
									ULog.d("FFCmdRunThread", "ffcmd retry error");
									mFFThread = ffFactory.getAudioInput(mPubString, "tcp://127.0.0.1:" + mPort, isd.getSampleRate(), mParams, mChecksum);
									mFFThread.start();
								}
								
							}
							try {
								// A failed connection leaves mAudioOut null, and the data is then
								// dropped.
								if(mAudioOut != null) {
									mAudioOut.write(tmp);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							// A short block means the input ran out, so the Handler is asked to
							// stop with flushing, and onFinished runs.
							mHandler.sendEmptyMessage(signature);
							break;
						}
					}

					ULog.d(TAG, "encode render thread finished");
					// stop copies this field before joining, so clearing it here does not break a
					// join in progress.
					mRenderThread = null;
				}
			});
			mRenderThread.setPriority(Thread.MAX_PRIORITY);
			mRenderThread.start();
			isRunning = true;
		}
	}

	@Override
	public void stopNode() {
		stop(STOP_RIGHTNOW , true);
	}

	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == signature){
				// The three tests are independent, but the codes never overlap, so at most one
				// matches.
				stop(STOP_FLUSH,true);
			}
			if(msg.what == interrupt_timeout) {
				// 网络中断
				stop(STOP_RIGHTNOW ,false);
				onInterrupted(InterruptAction.NET_Error);
			}
			if(msg.what == interrupt_error) {
				// 编码异常
				stop(STOP_RIGHTNOW ,false);
				onInterrupted(InterruptAction.Error);
			}
		}
	};

	private FFCmdFactory ffFactory = new FFCmdFactory();
	
	public void stop(int action) {
		this.stop(action, true);
	}
	
	/**
	 * Does nothing unless a run is active, so repeated calls are harmless.
	 */
	public void stop(int action, boolean finish) {
		if (isRunning) {
			/* first stop the data source */
			mHandler.removeMessages(0);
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
			if(mAudioServer != null) {
				mAudioServer.stop();
				mAudioServer = null;
			}

			try {
				ULog.d(TAG, "action = "+action);
				// STOP_FLUSH leaves shouldStop false, so the join waits for the render thread to
				// leave its loop by itself.
				if(action == STOP_RIGHTNOW){
					shouldStop = true;
					ULog.d(TAG, "shouldStop = "+shouldStop);
				}
				
				// The field is read once because the render thread sets it to null when it exits.
				Thread renderThread = mRenderThread;
				if(renderThread != null){
					renderThread.join();
				}
				
				ULog.d(TAG, "Render Thread stopped");
				
				ULog.d(TAG, "stop after ffmpegEncoderStop action flag:"+action);

				if (mThread != null) {
					mThread.join();
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Both flags are cleared so a later startNode can begin a new run.
			shouldStop = false;
			isRunning = false;
			if (finish) {
				onFinished();
			}
			ULog.d(TAG, "stop bye");
		}
	}
}
