/*
 * Pulls PCM audio from an input node, a render callback or both, and streams it into an Android
 * AudioTrack on a background thread. prepare builds the track through initAudioPlayer and starts
 * the thread. The thread sleeps in 10 ms steps until startNode calls play, then renders 1024
 * frames at a time and writes them to the track. stopNode stops the track, raises shouldStop and
 * joins the thread for up to one second. syncStop posts that stop through mHandler, tagged with
 * the current signature, so a request sent before a later start is ignored. Playback times are the
 * track's head position divided by the sample rate.
 */
package com.garretra.songstudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garretra.kshare.utils.ULog;

public class AudioNodeSpeaker extends AudioNode implements Runnable, AudioTrack.OnPlaybackPositionUpdateListener {
    /**
     * Set to 1 by onMarkerReached once the first frame has played, and back to 0 by stopNode.
     */
    int mStatus = 0;
    AudioTrack mPlayer;
    RenderCallback callback;
    AudioNode mInputNode;
    Thread mThread;
    /**
     * Polled by run on each pass; stopNode sets it to end the loop and clears it again after the
     * join.
     */
    boolean shouldStop;
    /**
     * True only between startNode and stopNode; prepare, startNode, pause and stopNode all check
     * it.
     */
    boolean isRunning = false;
    /**
     * Incremented by each startNode and used as the message code in syncStop, so mHandler ignores
     * stop requests posted before the latest start.
     */
    private int signature = 0;
    private int minBufferSize = 0;

    public AudioNodeSpeaker() {
        super();

        setType(AudioNodeType.AudioNodeType_Speaker);
    }

    interface onMarkerListen {
        void onMarkerFirst(int markerPostion);
    }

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

        // The callback runs when there is no input node or the input node filled the whole
        // request; a short read is returned as is so the caller can wait.
        if (mInputNode == null || ret >= frames) {
            if (callback != null) {
                // The callback gets the same buffer the input node wrote into, and its return
                // value replaces ret.
                ret = callback.renderCallback(0, outputData, frames);
            }
        }

        return ret;
    }

    public void prepare() {
        if (!isRunning) {
            initAudioPlayer();
            mThread = new Thread(this);
            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();
        }
    }

    private int minSize;

    private void initAudioPlayer() {
        if (mPlayer != null) {
            // A previous track is released before a new one is built.
            mPlayer.release();
            mPlayer = null;
        }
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
        minBufferSize = AudioTrack.getMinBufferSize(m_streamDescription.mSampleRate, channel, format);
        // The track buffer is five times the platform minimum; for example, a minimum of 3840
        // bytes gives a 19200-byte buffer.
        minSize = minBufferSize * 5;
        mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, m_streamDescription.mSampleRate, channel, format,
                minSize, AudioTrack.MODE_STREAM);
        // A marker at frame 1 fires onMarkerReached as soon as the first frame has been played.
        mPlayer.setNotificationMarkerPosition(1);
        // Periodic callbacks every 512 frames go to onPeriodicNotification, which does nothing.
        mPlayer.setPositionNotificationPeriod(512);
        mPlayer.setPlaybackPositionUpdateListener(this);
    }

    public void startNode() {
        if (!isRunning) {
            lastTotalPlayTime = 0L;
            signature++;
            // Requires prepare to have run so that mPlayer is not null; a track that failed to
            // initialize is rebuilt every 50 ms with no retry limit, so this can block the caller.
            while (mPlayer.getState() != AudioTrack.STATE_INITIALIZED) {
                initAudioPlayer();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            mPlayer.play();

            ULog.d("AudioNodeSpeaker", "state" + mPlayer.getPlayState());
            isRunning = true;
        }
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the speaker, and stopNode then runs on that thread.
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
            markerListen.onMarkerFirst(track.getPlaybackHeadPosition());
        }
    }

    public void pause() {
        if (isRunning && mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Both this and isStopped dereference mPlayer, so they may only be called after prepare.
     */
    public boolean isPlaying() {
        return (mPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    public boolean isStopped() {
        return (mPlayer.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    }

    /**
     * Unlike pause, this does not check isRunning, so it can resume a paused track directly.
     */
    public void play() {
        if (mPlayer != null) {
            mPlayer.play();
        }
    }

    /**
     * 通过Handler在其所在线程停止
     */
    public void syncStop() {
        mHandler.sendEmptyMessage(signature);
    }

    public void stopNode() {
        if (isRunning) {
            // Stopping the track first makes run's play-state check fail, so the thread drops to
            // its 10 ms idle sleeps and then sees shouldStop.
            mPlayer.stop();
            shouldStop = true;

            try {
                // Waits at most one second; the flags below are reset even if the thread has not
                // ended, and the track is kept until the next initAudioPlayer releases it.
                mThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mStatus = 0;

            shouldStop = false;
            isRunning = false;
            onFinished();
        }
    }

    @Override
    public void setRenderCallback(int bus, RenderCallback callback) {
        // Only bus 0 is supported; the assertion is checked only when assertions are enabled.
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
    private long lastPlaybackHeadPosition = 0;
    private long lastTotalPlayTime = 0;
    private long lastSystemTime = 0;

    @Override
    public void run() {
        ULog.d("AudioNodeSpeaker", "Thread running");

        // Raises the OS thread priority to the urgent-audio level, in addition to the Java
        // priority set in prepare.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        boolean first = true;

        int size = 1024;
        // size is counted in frames, so the buffer holds 1024 frames of sampleSize bytes each.
        byte[] audioData = new byte[size * sampleSize];
        int sleepCount = 0;
        while (!shouldStop) {
            // 播放器正在播放时
            if (mPlayer != null && mPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Counts requested frames, including any that a short render did not fill.
                writeSize += size;
                // 通过回调函数获得数据
                int ret = render(audioData, size);
                if (ret < size) {
                    // sleepCount is compared before it is incremented, so the loop ends on the
                    // 52nd short render in a row, after about half a second of 10 ms waits; the
                    // partial data from earlier short renders is still written below.
                    if (sleepCount++ > 50) {
                        break;
                    } else {
                        Log.d("Speaker", "no enough data: " + size + "; sleepcount: " + sleepCount);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    sleepCount = 0;
                }

                if (first) {

                    first = false;
                }

                // Writes ret frames as ret*sampleSize bytes; in stream mode this call blocks while
                // the track buffer is full.
                mPlayer.write(audioData, 0, sampleSize * ret);
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Leaving through the short-render limit stops the track here but leaves isRunning true,
        // so stopNode is still needed before startNode can run again.
        mPlayer.stop();
        Log.e("AudioNodeSpeaker", "Thread exit");
    }

    // 记录当前播放位置作为计时起点
    public void changeLastPlaybackHeadPosition()
    {
        if(mPlayer != null){
            lastPlaybackHeadPosition = mPlayer.getPlaybackHeadPosition();
        }
    }

    public long getCurrentPlaybackTime() {

        if (mPlayer != null) {
            // Example: head at 88200 frames, mark at 44100, rate 44100 gives 1000 ms; a negative
            // result, as when a rebuilt track's head restarts at 0 below the mark, is returned as
            // 0.
            long playTime = (long) (((double) (mPlayer.getPlaybackHeadPosition() - lastPlaybackHeadPosition) / (double) m_streamDescription.getSampleRate()) * 1000);
            return playTime<0?0:playTime;
        }

        return 0;
    }
    public long getTotalPlaybackTime(){
        if (mPlayer != null) {
            // Counts from the start of the track and ignores the mark: 22050 frames at 44100 Hz
            // gives 500 ms.
            long playTime = (long) ((double) mPlayer.getPlaybackHeadPosition() / (double) m_streamDescription.getSampleRate() * 1000);
            return playTime;
        }

        return 0;

    }
}
