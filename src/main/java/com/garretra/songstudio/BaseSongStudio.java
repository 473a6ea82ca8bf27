/*
 * Shared state and contract for a singing session: the current status, the song and the mixed
 * song, the accumulated delay, a quit count used while saving, and listeners for finish and
 * interrupt events. Subclasses implement recording control, mix volume, pitch, voice effects,
 * delay, skip time and timing. The setters here only store the listeners and the record exception
 * for the subclasses to use.
 */
package com.garretra.songstudio;

import com.garretra.kshare.requestobjs.Song;

public abstract class BaseSongStudio {

    /**
     * Possible session states; status starts at Initted.
     */
    public static enum SongStudioStatus {

        Initted, Stopped, Recording, Previewing, Saving
    }


    public interface OnFinishListener {

        void onFinished(BaseSongStudio songstudio);
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    public void setOnInterruptListener(OnInterruptListener l) {
        this.onInterruptListener = l;
    }

    /**
     * A null argument is ignored, so an exception set earlier stays in place.
     */
    public void setRecordException(AudioNodeMic.RecordException recordexception) {
        if (recordexception != null)
            mRecordException = recordexception;
    }

    public SongStudioStatus status = SongStudioStatus.Initted;
    public Song song;
    public long totalDelayTime = 0;
    //保存歌曲时的退出次数
    public int savingQuitCount = 3;


    /**
     * 设置录音的时间补偿
     *
     * @param delayTime
     * @param needSave  是否需要保存这里的设置
     */
    public abstract void setDelay(long delayTime, boolean needSave);

    public abstract void setSkipTime(long skipTime);

    public abstract long getDuration();


    public abstract long getCurrentPlaybackTime();

    /**
     * Stored by setOnFinishListener and package-private, so classes in this package can read it;
     * nothing in this class invokes it.
     */
    OnFinishListener onFinishListener = null;

    public abstract void onValueChanged(String key, Object value);

    /**
     * 开始
     */
    public abstract void record();

    /**
     * 停止录音
     */
    public abstract void stop();


    /**
     * 设定混音
     *
     * @param type   0:伴奏 1:人声
     * @param volume
     */
    public abstract void setVolume(int type, float volume);

    /**
     * 设定自动调音
     *
     * @param value
     */
    public abstract void setPitch(int value);

    /**
     * 开启或者关闭变声效果
     *
     * @param enabled
     */
    public abstract void enableEffect(boolean enabled);

    /**
     * 设定变声参数
     *
     * @param index
     */
    public abstract void setEffectParam(int index);

    /**
     * 重唱
     */
    public abstract void retry();

    /**
     * Interrupt事件
     */
    OnInterruptListener onInterruptListener = null;

    public interface OnInterruptListener {
        /**
         * Receives the session together with an AudioNode.InterruptAction value.
         */
        void OnInterrupted(BaseSongStudio songstudio, AudioNode.InterruptAction action);
    }

    public AudioNodeMic.RecordException mRecordException = null;

    /****当前的混音歌曲*****/
    public Song mixedSong;

}
