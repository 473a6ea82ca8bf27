/*
 * Streams PCM audio from an input node, a render callback or both into an Android AudioTrack on
 * its own thread. prepare builds the track with a buffer of five platform minimums, registers the
 * marker callbacks and starts the thread. The thread idles until startNode calls play, then
 * renders into its buffer and writes the result, repeating partial writes until every returned
 * byte is in. stopNode stops the track, raises shouldStop, waits for the thread with no timeout
 * and releases the track. syncStop posts the stop to mHandler tagged with the current signature,
 * so a request posted before a later startNode is ignored.
 */
package com.garretra.songstudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.garretra.kshare.utils.ULog;

public class CopyOfAudioNodeSpeaker extends AudioNode implements Runnable, AudioTrack.OnPlaybackPositionUpdateListener {
    /**
     * Becomes 1 when the first-frame marker fires and 0 again in stopNode.
     */
    int mStatus = 0;
    AudioTrack mPlayer;
    RenderCallback callback;
    AudioNode mInputNode;
    Thread mThread;
    boolean shouldStop;
    /**
     * Set by startNode and cleared by stopNode; prepare, startNode, pause and stopNode check it.
     */
    boolean isRunning = false;

    public CopyOfAudioNodeSpeaker() {
        super();

        setType(AudioNodeType.AudioNodeType_Speaker);
    }

    interface onMarkerListen {
        void onMarkerFirst();
    }

    private static final String TAG = "CopyOfAudioNodeSpeaker";
    private onMarkerListen markerListen = null;

    public int getStatus() {
        return mStatus;
    }

    @Override
    public int render(byte[] outputData, int frames) {
        int ret = 0;

        if (mInputNode != null) {
            ret = mInputNode.render(outputData, frames);
        }

        // The callback runs only when there is no input node or the node filled the whole request;
        // a short read from the node is returned unchanged.
        if (mInputNode == null || ret >= frames) {
            if (callback != null) {
                ret = callback.renderCallback(0, outputData, frames);
            }
        }

        return ret;
    }

    public void prepare() {

        if (!isRunning) {
            int channel;
            if (m_streamDescription.mChannels == 1) {
                channel = AudioFormat.CHANNEL_OUT_MONO;
            } else {
                channel = AudioFormat.CHANNEL_OUT_STEREO;
            }

            int format;

            if (m_streamDescription.mAudioFormat == 0) {
                format = AudioFormat.ENCODING_PCM_8BIT;
            } else {
                format = AudioFormat.ENCODING_PCM_16BIT;
            }
            shouldStop = false;
            // Five times the platform minimum; for example, a 3840-byte minimum gives a 19200-byte
            // track buffer.
            minSize = AudioTrack.getMinBufferSize(m_streamDescription.mSampleRate, channel, format) * 5;
            mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, m_streamDescription.mSampleRate, channel, format,
                    minSize, AudioTrack.MODE_STREAM);
            ULog.d(TAG, "mPlayer: " + m_streamDescription.mSampleRate + "; channel: " + channel + "; format: " + format);
            // Frame 1 as the marker makes onMarkerReached fire right after playback really begins.
            mPlayer.setNotificationMarkerPosition(1);
            mPlayer.setPositionNotificationPeriod(512);
            mPlayer.setPlaybackPositionUpdateListener(this);

            // The thread starts before startNode plays the track and waits in 10 ms sleeps until
            // then.
            mThread = new Thread(this);
            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();
        }

    }

    private int minSize;

    public void startNode() {
        if (!isRunning) {
            // A new signature per start means stop messages posted by syncStop before this point
            // no longer match in mHandler.
            signature++;
            mPlayer.play();

            ULog.d("AudioNodeSpeaker", "state" + mPlayer.getPlayState());
            isRunning = true;
        }
    }

    private int signature = 0;

    /**
     * Bound to the looper of the constructing thread, so a stop requested through syncStop runs on
     * that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == signature) {
                stopNode();//停止发送线程
            }
        }
    };

    @Override
    public void onPeriodicNotification(AudioTrack track) {

    }

    public void setOnMarkerListen(onMarkerListen listen) {
        markerListen = listen;
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        mStatus = 1;

        ULog.d("AudioNodeSpeaker",
                "AudioNodeSpeaker onMarkerReached current frames : "
                        + track.getPlaybackHeadPosition());

        if (markerListen != null) {
            markerListen.onMarkerFirst();
        }
    }

    public void pause() {
        // Only a running node is paused; play below resumes without that check.
        if (isRunning && mPlayer != null)
            mPlayer.pause();
    }

    public boolean isPlaying() {
        return (mPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    public boolean isStopped() {
        return (mPlayer.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    }

    public void play() {
        if (mPlayer != null)
            mPlayer.play();
    }

    /**
     * 通过Handler在其所在线程停止
     */
    public void syncStop() {
        mHandler.sendEmptyMessage(signature);
    }

    public void stopNode() {
        ULog.d("AudioNodeSpeaker", "stopNode");
        if (isRunning) {
            mPlayer.stop();
            shouldStop = true;

            try {
                // No timeout, so stopNode blocks until run has left its loop; releasing the track
                // only after that keeps run's final stop from acting on a released track, and
                // prepare must build a new track before the next startNode.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mPlayer.release();
            mStatus = 0;

            shouldStop = false;
            isRunning = false;
            onFinished();
        }
    }

    @Override
    public void setRenderCallback(int bus, RenderCallback callback) {
        assert (bus == 0);
        this.callback = callback;
    }

    @Override
    public void setInputNode(int bus, AudioNode iNode) {
        assert (bus == 0);
        mInputNode = iNode;
    }

    public long getLatency() {
        int channel;
        if (m_streamDescription.mChannels == 1) {
            channel = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            channel = AudioFormat.CHANNEL_OUT_STEREO;
        }

        int format;
        if (m_streamDescription.mAudioFormat == 0) {
            format = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            format = AudioFormat.ENCODING_PCM_16BIT;
        }

        int minSize = AudioTrack.getMinBufferSize(m_streamDescription.mSampleRate, channel, format);
        // 返回的是毫秒数
        long ret = minSize * 1000 / (m_streamDescription.mSampleRate * m_streamDescription.getSampleSize());

        ULog.d("AudioNodeSpeaker", "latency: " + ret + "ms");
        return ret;

    }

    public int writeSize = 0;


    @Override
    public void run() {
        ULog.d("AudioNodeSpeaker", "Thread running");

        boolean first = true;

        int size = 1024;
        // Holds 1024 frames of sampleSize bytes each.
        byte[] audioData = new byte[size * sampleSize];
        while (!shouldStop) {
// 播放器正在播放时
            if (mPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                writeSize += size;
// 通过回调函数获得数据
                int ret = render(audioData, size * sampleSize);
                ULog.d(TAG, "ret: " + ret);
                if (first) {

                    first = false;
                }

                int haswrite = 0;
                // AudioTrack.write may accept fewer bytes than given, so this repeats until ret
                // bytes are written; a negative error code ends the loop.
                while (haswrite < ret) {
                    int written = mPlayer.write(audioData, haswrite, ret - haswrite);
                    if (written < 0) {
                        break;
                    }
                    haswrite += written;
                    ULog.d(TAG, "haswrite: " + haswrite);
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs once shouldStop ends the loop.
        mPlayer.stop();
        ULog.d("AudioNodeSpeaker", "Thread exit");
    }

    public long getCurrentPlaybackTime() {
        // Counts from the creation of the track: 44100 frames at 44100 Hz gives 1000 ms, and 0 is
        // returned before prepare.
        return mPlayer != null ?
                (long) ((double) mPlayer.getPlaybackHeadPosition() / (double) m_streamDescription.getSampleRate() * 1000) :
                0;
    }
}
