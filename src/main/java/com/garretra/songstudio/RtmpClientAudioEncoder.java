/*
 * Pulls PCM in blocks of 1024 frames on a dedicated max-priority thread and pushes the bytes to up
 * to two publish channels. A render that returns fewer frames than requested marks the end of the
 * stream and leads, through the main Handler, to a flushing stop. While the primary channel is
 * disconnected, a watchdog thread waits up to 50 × 200 ms for it; if it never connects, the node
 * stops at once and reports NET_Error. All control messages run on the Looper of the thread that
 * created the encoder.
 */
package com.garretra.songstudio;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.symetix.gallavia.rtmpclient.PubInterface;

import com.garretra.kshare.utils.ULog;

public class RtmpClientAudioEncoder extends AudioNode {
    private static final String TAG = "FFCmdAudioEncoder";
    /**
     * Only the primary channel is watched for connection loss; the second channel gets data just
     * while it is connected.
     */
    PubInterface mPubChannel;
    PubInterface mPubChannel2;
    RenderCallback callback;
    AudioNode mInputNode;
    Thread mRenderThread;
    boolean shouldStop = false;
    boolean isRunning = false;

    public RtmpClientAudioEncoder() {
    	super();
        setType(AudioNodeType.AudioNodeType_Encoder);
    }
    
    public void setPubChannel(PubInterface pubchannel) {
    	mPubChannel = pubchannel;
    }
    
    public void setPubChannel2(PubInterface pubchannel) {
    	mPubChannel2 = pubchannel;
    }

    /**
     * Incremented on each start and used as the message code for a normal end of stream; being
     * positive, it cannot collide with the negative control codes.
     */
    private int signature = 0;

    /**
     * filepath is not used. The output format becomes osd, and resampling is from the input node's
     * rate to osd's rate. The second argument is bits per sample: with 16-bit stereo, sampleSize
     * is 4, so 4*8/2 = 16. Without an input node the two rates are equal.
     */
    public void setFile(String filepath, StreamDescription osd) {
        StreamDescription isd;
        if (mInputNode != null) {
            isd = mInputNode.getOutputStreamFormat();
        } else {
            ULog.d(TAG, "must set input stream format");
            isd = osd;
        }
        setOutputStreamFormat(osd);
        initResample(2, osd.getSampleSize() * 8 / osd.getChannels(),
                osd.getChannels(), osd.getSampleRate(), isd.getSampleRate());
    }

    /**
     * If the input node returns fewer frames than requested, that short count is returned at once,
     * skipping the callback and super.render. Example: ask for 1024, get 500, return 500, and the
     * render thread then ends the stream. Otherwise the callback's return value replaces the count
     * passed on to super.render.
     */
    @Override
    public int render(byte[] audioData, int numberOfSamples) {
        int ret = numberOfSamples;
        if (null != mInputNode) {
            ret = mInputNode.render(audioData, numberOfSamples);
        }
        if (ret >= numberOfSamples) {
            if (null != callback) {
            	ret = callback.renderCallback(0, audioData, numberOfSamples);
            }
            
        	ret = super.render(audioData, ret);
        }
        return ret;
    }

    @Override
    public void setRenderCallback(int busNum, RenderCallback callback) {
        // Only bus 0 is supported; any call replaces the single callback.
        assert (busNum == 0);
        this.callback = callback;
    }

    @Override
    public void setInputNode(int busNumber, AudioNode iNode) {
        assert(busNumber == 0);
        mInputNode = iNode;
    }

    /**
     * Negative codes keep these messages apart from the positive signature code.
     */
    private int interrupt_timeout = -1;
    private int interrupt_error = -2;
    private int stopThread = -3;
    private int beginThread = -4;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == signature) {
                stop(STOP_FLUSH, true);
            }
            // On timeout the node stops at once without onFinished and reports a network error
            // instead.
            if (msg.what == interrupt_timeout) {
                stop(STOP_RIGHTNOW, false);
                onInterrupted(InterruptAction.NET_Error);
            }
            if (msg.what == interrupt_error) {
                stop(STOP_RIGHTNOW, false);
                onInterrupted(InterruptAction.Error);
            }
            
            // Setting isConnected makes the watchdog loop exit within one 200 ms sleep before the
            // join; nulling the field lets a later disconnect start a new watchdog.
            if (msg.what == stopThread) {
            	if (mTimeCoutThread != null) {
            		isConnected = true;
                    if (mTimeCoutThread != null) {
						try {
							mTimeCoutThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                    }
                    mTimeCoutThread = null;
            	}
            }
            if (msg.what == beginThread) {
        		beginTimeOutThread();
            }
        }
    };
    
    Thread mTimeCoutThread = null;
    private final int MAXTIME = 50; // 0.2 * 50 = 10s
    /**
     * Set once a timeout has fired and never reset, so after that this instance starts no more
     * watchdogs.
     */
    private boolean mStoped = false;
    private boolean isConnected = false;
    /**
     * Only one watchdog runs at a time. It polls isConnected every 200 ms for up to MAXTIME
     * rounds.
     */
    private void beginTimeOutThread() {
        if (mTimeCoutThread == null && !mStoped) 
        {
        	isConnected = false;
        	mTimeCoutThread = new Thread(new Runnable() {
        		public void run() {
                    int totoltimes = 0;
                	while (!isConnected && totoltimes < MAXTIME) {
						try {
							Thread.sleep(20 * 10);
						} catch (InterruptedException e) {
                            e.printStackTrace();
						}
						totoltimes++;
					}
					if (!isConnected) {
						// The timeout goes through the Handler so that stop runs on the Handler's
						// thread, not on the watchdog thread.
						mHandler.sendEmptyMessage(interrupt_timeout);
						mStoped = true;
					}
                }
            });
        	mTimeCoutThread.start();
        }
    }
    
    /**
     * Only posts a message; the join happens on the Handler thread. The render thread calls this
     * on every block while connected, and repeated messages find the field already null.
     */
    private void stopTimeOutThread() {
    	if (mTimeCoutThread != null) {
            Log.d("luolei", "time thread join begin");
    		mHandler.sendEmptyMessage(stopThread);
    	}
    }
    
    @Override
    public void startNode() {
    	
    	ULog.d(TAG, "isRunning = " + isRunning);
    	// A start while already running is ignored.
    	if (!isRunning) {
	    	signature++;
	        mRenderThread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	                ULog.d(TAG, "encode render thread started");
	                int renderTimes = 1024;
	                while (!shouldStop) {
	                    // One block is sampleSize * 1024 bytes, for example 4096 bytes with 4-byte
	                    // frames; sampleSize is inherited from AudioNode.
	                    byte[] tmpdata = new byte[sampleSize * renderTimes];
	                    int ret = render(tmpdata, renderTimes);
	                    if (mPubChannel != null) {
	    					if (mPubChannel.isConnected()){
	    						stopTimeOutThread();
	    						if (ret > 0) {
	    							// Only the rendered part is pushed: ret frames times
	    							// sampleSize bytes.
	    							mPubChannel.pushdata(tmpdata, sampleSize * ret);
	                    		}
	                        } else {
	                    		// While disconnected, blocks are not sent to the primary channel
	                    		// and the watchdog is requested instead.
	                    		mHandler.sendEmptyMessage(beginThread);
	                        }
	                    }
	                    
	                    if (mPubChannel2 != null) {
	    					if (mPubChannel2.isConnected()) {
	    						if (ret > 0) {
	    							mPubChannel2.pushdata(tmpdata, sampleSize * ret);
	                    		}
	                    	}
	                    }
	                    
	                    // A short render ends the stream: the signature message makes the Handler
	                    // run a flushing stop, and the loop exits.
	                    if (ret < renderTimes) {
	                        mHandler.sendEmptyMessage(signature);
	                        break;
	                    }
	                }
	                ULog.d(TAG, "encode render thread finished");
	                // Cleared so that stop sees no thread left to join.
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
        stop(STOP_RIGHTNOW, true);
    }

    public final static int STOP_RIGHTNOW = 0;
    public final static int STOP_FLUSH = 1;
    /**
     * Also detaches both channels, so a later start pushes nowhere until they are set again.
     */
    public void stop(int action) {
    	stop(action, true);
    	mPubChannel = null;
    	mPubChannel2 = null;
    }
    /**
     * STOP_RIGHTNOW sets shouldStop so the loop exits after its current block. STOP_FLUSH leaves
     * the thread running until it ends on a short render. Either way the caller blocks in join
     * until the thread exits.
     */
    public void stop(int action, boolean onfinished) {
    	if (isRunning) {
        	stopTimeOutThread();
            mHandler.removeMessages(STOP_RIGHTNOW);
            try {
                ULog.d(TAG, "luolei action = " + action);
                if (action == STOP_RIGHTNOW) {
                    shouldStop = true;
                    ULog.d(TAG, "luolei shouldStop = " + shouldStop);
                }
				Thread renderThread = mRenderThread;
				if (renderThread != null) {
					renderThread.join();
				}ULog.d(TAG, "luolei Render Thread stopped");
                ULog.d(TAG,
                        "luolei stop after ffmpegEncoderStop action flag:" + action);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Resetting these flags allows startNode to run again.
            shouldStop = false;
            isRunning = false;
            if (onfinished) {
                onFinished();
            }
            ULog.d(TAG, "stop bye");
    	}
    }

    public void setData(byte[] data, int samplenums) {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
