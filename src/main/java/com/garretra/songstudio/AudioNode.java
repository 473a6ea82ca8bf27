/*
 * Base class for nodes in an audio graph: subclasses override render to fill a byte buffer with
 * frames, and override the start, stop and bus methods, which do nothing here. render applies an
 * attached native effect in place and reports a frame count. Listeners hear of completion or
 * interruption only if one is set. The output stream format sets sampleSize, which callers use to
 * size buffers.
 */
package com.garretra.songstudio;

public class AudioNode {
    public static final int Quality_Default = 0;
    public static final int Quality_Low = 1;
    public static final int Quality_Medium = 2;
    public static final int Quality_High = 3;

    protected LiveSongStudio.SongStudioMod mMod = LiveSongStudio.SongStudioMod.Normal;

    public interface FinishListener {
        void onFinished(AudioNode node);
    }

    public interface InterruptListener {
        void onInterrupted(AudioNode node, InterruptAction action);
    }

    enum AudioNodeType {
        AudioNodeType_Unknown,
        AudioNodeType_Speaker,
        AudioNodeType_Mic,
        AudioNodeType_Silence,
        AudioNodeType_Mixer,
        AudioNodeType_Decoder,
        AudioNodeType_Encoder,
        AudioNodeType_Stub
    }

    public enum InterruptAction {
        NET_Error,
        Error,
        No
    }

    //End callback for utilize
    protected FinishListener mFinishListener = null;
    protected InterruptListener mInterruptListener = null;
    private AudioEffect mEffect;

    private AudioNodeType mType = AudioNodeType.AudioNodeType_Unknown;
    protected StreamDescription m_streamDescription = new StreamDescription();
    /**
     * Computed from the default description at construction; setOutputStreamFormat recomputes it
     * so the two stay in step.
     */
    protected int sampleSize = m_streamDescription.getSampleSize();

    public void setType(AudioNodeType type) {
        mType = type;
    }

    public AudioNodeType getType() {
        return mType;
    }

    public void setFinishListener(FinishListener l) {
        mFinishListener = l;
    }

    public void setInterruptListener(InterruptListener l) {
        mInterruptListener = l;
    }

    /**
     * The node passes itself, so one listener can serve several nodes.
     */
    protected void onFinished() {
        if (mFinishListener != null) {
            mFinishListener.onFinished(this);
        }
    }

    protected void onInterrupted(InterruptAction action) {
        if (mInterruptListener != null) {
            mInterruptListener.onInterrupted(this, action);
        }
    }

    //interface to control the mode of process data
    protected void setMod(LiveSongStudio.SongStudioMod mod) {
        mMod = mod;
    }

    //bus interface
    public void setInputBusNumber(int buses) {
    }

    /**
     * Keeps sampleSize derived from the new format; overriding subclasses call this first so the
     * cached size is updated before they read the format.
     */
    public void setOutputStreamFormat(StreamDescription sd) {
        m_streamDescription = sd;
        sampleSize = m_streamDescription.getSampleSize();
    }

    public int getSampleSize(){
        return sampleSize;
    }

    public StreamDescription getOutputStreamFormat() {
        return m_streamDescription;
    }

    public void setInputStreamFormat(int busNum, StreamDescription sd) {

    }

    /**
     * Returns numberOfFrame whatever doEffect reports, so subclasses pass in the frame count they
     * actually produced.
     */
    public int render(byte[] outputData, int numberOfFrame) {
        if (mEffect != null) {
            doEffect(outputData,numberOfFrame);
        }
        return numberOfFrame;
    }

    public void startNode() {

    }

    public void stopNode() {

    }

    public void setRenderCallback(int busNum, RenderCallback callback) {
    }

    public void setInputNode(int busNum, AudioNode inNode) {

    }

    public void setInputVolume(int busNum, float volume) {

    }

    //Callback
    public interface RenderCallback {
        int renderCallback(int inBusNumber, byte[] outputData, int numberOfFrame);
    }

    /**
     * Keeps the Java reference so render knows to call doEffect, and also hands the effect to the
     * native side for the output bus.
     */
    public void attachEffect(AudioEffect native_effect) {
        this.mEffect = native_effect;
        attachOutbusEffect(native_effect);
    }

    private native void attachOutbusEffect(AudioEffect effect);

    private native int doEffect(byte[] outputdata,int numberofframe);

    @Override
    protected void finalize() throws Throwable {
        // Frees native resampler state before the superclass finalizer runs.
        deallocResample();
        super.finalize();
    }

    //------------JNI------------
    //init and dealloc
    protected native void defaultInit();

    protected native void initResample(int channels, int sampleSize, int outChannels, int outSampleRate, int sampleRate);

    protected native void resetResample();

    protected native void deallocResample();

    //parse data
    protected static native void filter(byte[] left, int frameNumber, float gain);
    //------------JNI------------
}
