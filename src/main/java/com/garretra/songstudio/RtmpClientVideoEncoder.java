/*
 * Relays encoded video frames to one publish channel through a small queue. pushVideo enqueues a
 * frame with its timestamp and convert flag, and drops it when no channel is set or 10 frames are
 * already waiting. A max-priority thread polls the queue, sleeping 50 ms when it is empty, and
 * hands each frame to pushdata. stopNode joins that thread and throws away any queued frames.
 */
package com.garretra.songstudio;

import cn.symetix.gallavia.rtmpclient.PubInterface;

import com.garretra.kshare.utils.ULog;

import java.util.LinkedList;
import java.util.Queue;

public class RtmpClientVideoEncoder {

    PubInterface mPubChannel;
    Thread mPushThread;
    boolean shouldStop = false;
    boolean isRunning = false;
    /**
     * Every access locks on the queue itself, because LinkedList is not thread-safe.
     */
    Queue<DataHolder> mQueueBuffer = new LinkedList<DataHolder>();

    public RtmpClientVideoEncoder() {
    }

    public void setPubChannel(PubInterface pubchannel) {
        mPubChannel = pubchannel;
    }

    /**
     * The array is stored by reference, so the caller must not refill it before it has been
     * pushed.
     */
    public void pushVideo(byte[] data, long timestamp, boolean shouldConvert) {
        synchronized (mQueueBuffer) {
            if (mPubChannel != null && mQueueBuffer.size() < 10) {
                mQueueBuffer.offer(new DataHolder(data, timestamp,
                        shouldConvert));
            } else {
                ULog.d("luoleipushvideodata",
                        "pubchannel == null || queue.size > 10");
            }
        }
    }

    public void cleanBuffer() {
        synchronized (mQueueBuffer) {
            mQueueBuffer.clear();
        }
    }

    public void startNode() {
        if (!isRunning) {
            mPushThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Frames are polled under the lock but pushed outside it, so a slow pushdata
                    // does not block pushVideo.
                    while (!shouldStop) {
                        DataHolder holder = null;
                        try {
                            synchronized (mQueueBuffer) {
                                holder = mQueueBuffer.poll();
                            }
                        } catch (Exception e) {
                            ULog.e("luoleipushvideodata", "holder: "
                                    + holder + "Exception: ", e);
                        }
                        if (holder == null) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // A frame polled after the channel was set to null is dropped.
                        if (mPubChannel != null && holder != null) {
                            mPubChannel.pushdata(holder.data,
                                    holder.data.length, holder.timestamp,
                                    holder.convert);
                        }
                    }
                }
            });
            mPushThread.setPriority(Thread.MAX_PRIORITY);
            mPushThread.start();
            isRunning = true;
        }
    }
    
    private long minDelayTime = 0;
    

    /**
     * Always returns 0, whatever minDelayTime holds.
     */
    public long getMinDealyTime() {
    	if (minDelayTime > 0) {
    		
    	}
    	return 0;
    }

    /**
     * Joins first and then clears the queue, so frames that arrive during shutdown are discarded
     * too.
     */
    public void stopNode() {
        if (isRunning) {
            try {
                shouldStop = true;
                if (mPushThread != null) {
                    mPushThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cleanBuffer();
            shouldStop = false;
            isRunning = false;
        }
    }

    private class DataHolder {
        public DataHolder(byte[] data, long timestamp, boolean shouldConvert) {
            this.data = data;
            this.timestamp = timestamp;
            this.convert = shouldConvert;
        }

        public byte[] data;
        public long timestamp = 0;
        public boolean convert = false;
    }
    
}
