/*
 * Drives a graph by pulling: a background thread renders 512-frame blocks from the input node or
 * render callback and discards them. It stops when asked or when a render returns fewer frames.
 */
package com.garretra.songstudio;

import com.garretra.kshare.utils.ULog;

public class AudioNodeSilence extends AudioNode implements Runnable {
    AudioNode mInputNode;
    RenderCallback callback;
    Thread mThread;
    boolean shouldStop;
    boolean isRunning = false;

    public AudioNodeSilence() {
        setType(AudioNodeType.AudioNodeType_Silence);
    }

    public int render(byte[] outputData, int numberOfFrame) {
        int ret = 0;
        if (mInputNode != null) {
            ret = mInputNode.render(outputData, numberOfFrame);
        }
        if (callback != null) {
            // The callback's result replaces the node's, and it is given numberOfFrame, not the
            // node's count.
            ret = callback.renderCallback(0, outputData, numberOfFrame);
        }
        return super.render(outputData, ret);
    }

    public void startNode() {
        if (!isRunning) {
            shouldStop = false;
            mThread = new Thread(this);
            mThread.start();
            isRunning = true;
        }
    }

    public void stopNode() {
        if (isRunning) {
            shouldStop = true;
            try {
                // Waits with no timeout, so this call blocks until the current render returns.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            shouldStop = false;
            isRunning = false;
        }
    }

    @Override
    public void setRenderCallback(int busNum, RenderCallback callback) {
        assert busNum == 0;
        this.callback = callback;
    }

    @Override
    public void setInputNode(int busNum, AudioNode inNode) {
        assert busNum == 0;
        this.mInputNode = inNode;
    }

    @Override
    public void run() {
        ULog.d("AudioNodeSilence", "Thread running");
        while (!shouldStop) {
            int numberOfFrame = 512;
            // A new buffer sized from sampleSize each pass, e.g. 512 frames at 4 bytes is 2048
            // bytes.
            byte[] audioData = new byte[numberOfFrame * sampleSize];
            int ret = render(audioData, numberOfFrame);
            // A short render ends the thread too, but isRunning stays true until stopNode.
            if (ret < numberOfFrame) {
                break;
            }
        }
        ULog.d("AudioNodeSilence", "Thread exit");
    }
}
