/*
 * Captures microphone audio with AudioRecord on its own thread and writes it to a native buffer
 * that render reads from. prepare creates the recorder and resampler; startNode opens the karaoke
 * helper, starts recording and launches run; stopNode ends the loop, waits briefly and notifies
 * the finish listener. Volume and preset changes made while no helper is open are stored and
 * applied when one opens. Failures go to the RecordException callback.
 */
package com.garretra.songstudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.log.SystemDevice;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;
import com.vivo.mediatune.KaraokeMediaHelper;

import java.util.Arrays;

//mic node
public class AudioNodeMic extends AudioNode implements AudioRecord.OnRecordPositionUpdateListener, Runnable {

    public enum RecordErrorException {
        MIC_REUSEED,
        MIC_NOT_ALLOW,
        MIC_ERROR
    }

    AudioRecord mRecord;
    Thread mThread;
    AudioNode.RenderCallback callback;
    /**
     * Capture always runs at this rate; prepare has the native resampler convert to the output
     * format's rate.
     */
    int mInSampleRate = 44100;//fixed
    boolean firstTime = true;
    long skipframes = 0;
    boolean shouldStop = false;
    int inputSampleSize = 2;
    boolean isRunning = false;
    /**
     * Incremented by prepare and startNode; syncStop uses the current value as the message code,
     * so mHandler only stops the session that queued it.
     */
    private int signature = 0;
    private KaraokeMediaHelper mKaraokeHelper = null;

    public interface RecordException {
        void OnException(RecordErrorException exception);
    }

    /**
     * The default handler only logs; setRecordException ignores null so a handler is always in
     * place.
     */
    public RecordException mRecordException = new RecordException() {
        @Override
        public void OnException(RecordErrorException exception) {
            ULog.d("luolei", "inner exception: " + exception);
        }
    };

    public void setRecordException(RecordException recordexcetption) {
        ULog.d("luolei", "set Exception: " + recordexcetption);
        if (recordexcetption != null) {
            this.mRecordException = recordexcetption;
        }
    }

    public AudioNodeMic() {
        setType(AudioNodeType.AudioNodeType_Mic);
        init(4096 * 2);
    }

    @Override
    public void setRenderCallback(int busNum, RenderCallback callback) {
        assert busNum == 0;
        this.callback = callback;
    }

    boolean first = true;

    private int rendercount = 0;
    /**
     * -1 means no preset is pending; setEffectParam stores one here while no helper is open, and
     * the helper start applies it.
     */
    private int initPreMode = -1;
    /**
     * Song (bus 0) and mic (bus 1) volumes held by setInputVolume until a helper opens.
     */
    private float initSongVol = 0.7f;
    private float initRecordVol = 0.7f;

    /**
     * While capturing, frames come from the native buffer; a short read returns at once, skipping
     * the callback and effect. When idle, only the base effect path runs on the buffer as passed
     * in.
     */
    public int render(byte[] outputData, int numberOfFrame) {
        int ret;
        if (!isRunning) {
            ret = super.render(outputData, numberOfFrame);
        } else {
            ret = read(outputData, 0, numberOfFrame);
            if (ret < numberOfFrame) {
                return ret;
            }
            if (callback != null) {
                callback.renderCallback(0, outputData, ret);
            }
            ret = super.render(outputData, ret);
        }
        return ret;
    }

    @Override
    public void setOutputStreamFormat(StreamDescription sd) {
        super.setOutputStreamFormat(sd);
        int sampleFormat;
        // mAudioFormat 0 means 8-bit samples and any other value 16-bit, giving a native frame
        // size of 1 or 2 bytes.
        if (m_streamDescription.mAudioFormat == 0) {
            sampleFormat = 8;
        } else {
            sampleFormat = 16;
        }
        inputSampleSize = sampleFormat / 8;
        setInputFrameSize(inputSampleSize);
    }

    public void prepare() {
        // Clears native buffered data and makes any pending syncStop stale before an existing
        // recorder may be reused.
        reset();
        signature++;

        if (mRecord == null) {
            int sampleFormat, channelMode, audioFormat;
            channelMode = AudioFormat.CHANNEL_IN_MONO;
            if (m_streamDescription.mAudioFormat == 0) {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                sampleFormat = 8;
            } else {
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                sampleFormat = 16;
            }
            inputSampleSize = sampleFormat / 8;
            setInputFrameSize(inputSampleSize);

            int minSize = AudioRecord.getMinBufferSize(mInSampleRate, channelMode, audioFormat);
            // A non-positive minimum means the platform rejects this rate, channel and format; the
            // error is reported, mRecord stays null, and startNode will not launch the thread.
            if (minSize <= 0) {
                ULog.d("AudioNodeMic", "minSize: " + minSize + "; rate: " + mInSampleRate + "; channel: " + channelMode + "; format: " + audioFormat);
                if (mRecordException != null) {
                    mRecordException.OnException(RecordErrorException.MIC_ERROR);
                }
            }

            if (minSize > 0) {
                mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mInSampleRate, channelMode, audioFormat, minSize);
            }
            skipframes = minSize / 2;
            // Runs even when no recorder was created.
            initResample(2, sampleFormat, 1, m_streamDescription.mSampleRate, mInSampleRate);
        } else {
            ULog.d("AudioNodeMic", "Already started");
        }
    }

    @Override
    public void startNode() {
        //初始化引擎
        startVivoKaraoke();
        super.startNode();
        // Per-session reset; bumping signature makes a syncStop queued before this start no longer
        // match.
        firstTime = true;
        reset();
        signature++;
        rendercount = 0;
        ULog.d("luoleistartNode", "mRecord = " + mRecord);
        if (mRecord != null) {
            // On the device flagged by SystemDevice, recording starts on the capture thread in run
            // instead.
            if (!SystemDevice.getInstance().isMeizu3) {
                try {
                    mRecord.startRecording();
                } catch (Exception e) {
                    ULog.d("luoleistartNode", "xxx", e);
                    e.printStackTrace();
                    // A failed start is reported as MIC_REUSEED, yet the thread still starts and
                    // run retries startRecording while the recorder reports stopped.
                    if (mRecordException != null) {
                        mRecordException.OnException(RecordErrorException.MIC_REUSEED);
                    }
                }
            }
            isRunning = true;
            mThread = new Thread(this);
            mThread.setPriority(Thread.MAX_PRIORITY);//max performance
            mThread.start();
        }
    }

    private void startVivoKaraoke() {
        ULog.d("luoleivivo", "startVivoKaraoke");
        // A helper from an earlier start is closed first, so only one device is open.
        if (mKaraokeHelper != null) {
            stopVivoKaraoke();
        }

        mKaraokeHelper = new KaraokeMediaHelper(KShareApplication.getInstance());//音频引擎
        mKaraokeHelper.openKTVDevice();

        mKaraokeHelper.setVoiceOutParam(2);//录入模式
        mKaraokeHelper.setPlayFeedbackParam(1);//设置后台音乐混音模式
        mKaraokeHelper.setKTVNSMode(0);//设置降噪模式  是否开启降噪

        // Applies the preset and volumes stored while no helper existed.
        if (initPreMode >= 0) {
            setEffectParam(initPreMode);//根据情况调用
        }
        setInputVolume(1, initRecordVol);
        setInputVolume(0, initSongVol);
        // If the device does not enter karaoke mode, the helper is closed again, and later volume
        // and preset calls go back to only storing values.
        if (mKaraokeHelper.isKTVMode()) {
            PreferencesUtils.savePrefBooleanWriteable(KShareApplication.getInstance(), "vivo_karaoke", mKaraokeHelper.isKTVMode());
        } else {
            stopVivoKaraoke();
        }
    }

    private void stopVivoKaraoke() {
        ULog.d("luoleivivo", "stopVivoKaraoke");
        if (mKaraokeHelper == null) {
            return;
        }
        // Turns the modes off before closing; nulling the field sends later calls down the storing
        // path.
        mKaraokeHelper.setVoiceOutParam(0);//关闭当种模式
        mKaraokeHelper.setPlayFeedbackParam(0);//关闭当种模式
        mKaraokeHelper.setKTVNSMode(0);//关闭当种模式
        mKaraokeHelper.closeKTVDevice();
        mKaraokeHelper = null;
    }

    private boolean isVivoKaraoke() {
        return mKaraokeHelper != null ? mKaraokeHelper.isKTVMode() : false;
    }

    public void enableEffect(boolean isChecked) {
        ULog.d("luoleivivo", "enableEffect: " + isChecked);
        // With no helper open, the pending preset is cleared. Enabling does nothing here; only
        // disabling applies the original-sound settings.
        if (mKaraokeHelper == null) {
            initPreMode = -1;
            return;
        }
        if (!isChecked) {
            originalSound();
        }
    }

    private void originalSound() {
        if (mKaraokeHelper == null) {
            return;
        }
        // Used when effects are disabled and for ORIGINAL_SOUND or any unlisted preset.
        mKaraokeHelper.setPreModeParam(1);

        mKaraokeHelper.setFbDlyParam(0);//延时
        mKaraokeHelper.setFbGainParam(0);
        mKaraokeHelper.setRoomTypeParam(5);
    }

    public void setEffectParam(int param) {
        ULog.d("luoleivivo", "setEffectParam: " + param);
        int mode = -1;
        if (mKaraokeHelper == null) {
            initPreMode = param;
            return;
        }

        // SMALL_ROOM maps to mode 1 and the three hall and room presets to 4; ORIGINAL_SOUND and
        // any unlisted value leave mode at -1, which falls to originalSound.
        switch (param) {
            case AudioEffect.MUSIC_HALL:
                mode = 4;
                break;
            case AudioEffect.BIG_ROOM:
                mode = 4;
                break;
            case AudioEffect.SMALL_HALL:
                mode = 4;
                break;
            case AudioEffect.SMALL_ROOM:
                mode = 1;
                break;
            case AudioEffect.ORIGINAL_SOUND:
                mode = -1;
                break;
        }

        if (mode > 0) {
            mKaraokeHelper.setPreModeParam(mode);
        } else {
            originalSound();
        }
    }

    public void changeVoicePlayBack(int param) {
        if (mKaraokeHelper != null) {
            mKaraokeHelper.setPlayFeedbackParam(param);
        }
    }

    @Override
    public void setInputVolume(int inBusNumber, float volume) {
        if (mKaraokeHelper != null) {
            int vol;
            switch (inBusNumber) {
                case 0:
                    // Scales to the helper's units with truncation: 0.7 gives (int) 8.4 = 8, and
                    // 1.0 gives 12. Bus 1 sets mic and echo volume to the same value.
                    vol = (int) (volume * 12);
                    mKaraokeHelper.setMusicVolParam(vol);//音乐背景//控制音量单位
                    break;
                case 1:
                    vol = (int) (volume * 12);
                    mKaraokeHelper.setMicVolParam(vol);//设置麦克风音量
                    mKaraokeHelper.setEchoVolParam(vol);//混音音量
                    break;
            }
        } else {
            switch (inBusNumber) {
                case 0:
                    initSongVol = volume;
                    break;
                case 1:
                    initRecordVol = volume;
                    break;
            }
        }
    }

    /**
     * The no-argument Handler binds to the creating thread's looper, so stopNode, including its
     * join, runs on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == signature)
                stopNode();
        }
    };

    public void syncStop() {
        // The stop is posted rather than run here; a prepare or start handled before it makes the
        // code stale, and the message is dropped.
        mHandler.sendEmptyMessage(signature);
    }

    public void stopNode() {
        super.stopNode();
        // shouldStop ends run's loop. The join waits at most one second, after which the finish
        // listener is called even if the thread has not yet exited.
        if (isRunning) {
            shouldStop = true;
            stop();
            try {
                if (mThread != null) {
                    mThread.join(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reset so the next start's loop does not end at once.
            shouldStop = false;
            onFinished();
        }
        //close vivo karaoke
        // The finish listener is called before the vendor device is closed; the device that
        // startNode opened is closed even when capture never ran or has already ended.
        stopVivoKaraoke();
    }

    boolean paused = false;

    /**
     * Only wakes a capture thread waiting in run's paused check; it does not change paused itself.
     */
    public void pause() {
        if (isRunning) {
            synchronized (this) {
                if (paused) {
                    notify();
                }
            }
        }
    }

    private int recorderSize = 0;

    public long getLatency() {
        int audioFormat;
        if (m_streamDescription.mAudioFormat == 0) {
            audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }
        int minSize = AudioRecord.getMinBufferSize(mInSampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat);
        // Buffer length in milliseconds at two bytes per sample, e.g. 3528 bytes gives 3528000 /
        // 88200 = 40 ms; integer division truncates.
        long ret = minSize * 1000 / (mInSampleRate * 2);
        ULog.d("AudioNodeMic", "latency: " + ret + "ms");
        return ret;
    }

    public void onMarkerReached(AudioRecord recorder) {
        ULog.d("AudioNodeMic", "first frame came");
    }

    public void onPeriodicNotification(AudioRecord recorder) {
    }

    //---------native---------
    private native void init(int bufferSize);

    private native int read(byte[] buffer, int offset, int length);

    private native int write(byte[] buffer, int offset, int length);

    public native void reset();

    private native void stop();

    private native void dealloc();

    private native void setInputFrameSize(int inputSampleSize);

    public native void cutBuffer(int bytes);

    @Override
    protected void finalize() throws Throwable {
        dealloc();
        super.finalize();
    }
    //---------native---------

    @Override
    public void run() {
        int bytesPerFrame;
        byte[] buffer = new byte[1024];

        // Bits per sample here; divided by 8 below they give the 1 or 2 bytes per sample that the
        // native writer expects.
        if (m_streamDescription.mAudioFormat == 0) {
            bytesPerFrame = 8;
        } else {
            bytesPerFrame = 16;
        }

        if (mRecord != null) {
            if (SystemDevice.getInstance().isMeizu3) {
                try {
                    mRecord.startRecording();
                } catch (Exception e) {
                    ULog.d("luoleistartNode", "xxx", e);
                    e.printStackTrace();
                    if (mRecordException != null) {
                        mRecordException.OnException(RecordErrorException.MIC_REUSEED);
                    }
                    // A failed start on this device releases the recorder and ends the thread;
                    // with isRunning false, stopNode then skips the finish callback.
                    mRecord.release();
                    mRecord = null;
                    isRunning = false;
                    return;
                }
            }

            inputSampleSize = bytesPerFrame / 8;
            setInputFrameSize(inputSampleSize);
            ULog.d("AudioNodeMic", "Thread start");
            int LastStatue = -100;
            int startCount = 0;
            while (!shouldStop) {
                // Blocks while paused until pause calls notify on this node.
                synchronized (this) {
                    if (paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                int len = 0;
                // A stopped recorder is retried every 200 ms; the 21st attempt, after about 4
                // seconds, ends the loop with MIC_NOT_ALLOW.
                if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                    try {
                        mRecord.startRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startCount++;
                    if (startCount > 20) {
                        shouldStop = true;
                        if (mRecordException != null) {
                            mRecordException.OnException(RecordErrorException.MIC_NOT_ALLOW);
                        }
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    len = mRecord.read(buffer, 0, buffer.length);
                    // Errors are reported only when the read result changes, so a run of identical
                    // negative results triggers one callback.
                    if (LastStatue != len) {
                        if (len < 0) {
                            if (mRecordException != null) {
                                mRecordException.OnException(RecordErrorException.MIC_NOT_ALLOW);
                            }
                        }
                        LastStatue = len;
                    }
                }

                // A zero-length read on an active recorder is retried; on a stopped one it is
                // treated as an error.
                if (len == 0) {
                    if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                        len = -1;
                    } else {
                        continue;
                    }
                }
                // An error becomes a full buffer of silence, so the native buffer keeps receiving
                // data and render keeps getting frames.
                if (len < 0) {
                    Arrays.fill(buffer, (byte) 0);
                    len = buffer.length;
                }
                // Length is passed in samples: 1024 bytes of 16-bit audio is 512.
                write(buffer, 0, len / inputSampleSize);
            }
            try {
                mRecord.stop();
                mRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared so the next prepare creates a new recorder.
            mRecord = null;
            isRunning = false;
            ULog.d("AudioNodeMic", "Thread exit");
        }
    }
}
