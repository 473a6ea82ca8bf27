/*
 * Mixes up to two input buses into one output buffer. Each bus takes frames from an input node, a
 * render callback, or both in turn, into its own scratch buffer. Native doMix then combines them
 * with per-bus volumes in the output format. Bus count, disabled flags and volumes are set by the
 * caller and read on every render.
 */
package com.garretra.songstudio;

import com.garretra.kshare.utils.ULog;

public class AudioNodeMixer extends AudioNode {

    RenderCallback[] callbacks = new RenderCallback[2];
    AudioNode[] mInputNodes = new AudioNode[2];
    int buses = 2;
    float[] volumes = new float[]{1, 1};
    boolean[] disabled = new boolean[]{false, false};
    /**
     * A bus's frames must fit in 32768 bytes, e.g. at 4 bytes per frame at most 8192 frames per
     * render.
     */
    byte[][] inputDatas = new byte[buses][32 * 1024];
    public boolean isDebug = false;

    public AudioNodeMixer() {
        setType(AudioNodeType.AudioNodeType_Mixer);
        initMix(m_streamDescription);
    }

    public AudioNodeMixer(StreamDescription sd) {
        setType(AudioNodeType.AudioNodeType_Mixer);
        setOutputStreamFormat(sd);
        initMix(sd);
    }

    @Override
    public int render(byte[] outputData, int numberOfFrame) {
        int ret = numberOfFrame;
        // Counts buses that are enabled and have a source; doMix gets this count rather than
        // buses.
        int _buses = buses;
        assert buses > 0;
        for (int i = 0; i < buses; i++) {
            if (disabled[i] || (mInputNodes[i] == null && callbacks[i] == null)) {
                _buses--;
            }
        }
        float _volumes[] = new float[buses];
        // Bus i renders into inputDatas[j]; j advances only for enabled buses, so a disabled bus
        // with a source still renders but the next bus overwrites its data.
        for (int i = 0, j = 0; i < buses; i++) {
            if (mInputNodes[i] == null && callbacks[i] == null) {
                continue;
            }
            if (isDebug) {
                ULog.d("mixer: luoleirender: ", i + ": render size: " + numberOfFrame);
            }
            if (mInputNodes[i] != null) {
                ret = mInputNodes[i].render(inputDatas[j], numberOfFrame);
            }
            if (callbacks[i] != null) {
                // When both exist, the callback gets the node's frame count, and its own return
                // becomes ret.
                ret = callbacks[i].renderCallback(i, inputDatas[j], ret);
            }
            // A short bus stops the loop; doMix still runs with ret frames, so the output shrinks
            // to that count.
            if (ret < numberOfFrame) {
                ULog.d("Mixer", "break " + ret + " < " + numberOfFrame);
                break;
            }
            if (!disabled[i]) {
                _volumes[j] = volumes[i];
                j++;
            }
        }
        doMix(outputData, _buses, inputDatas, ret, m_streamDescription, _volumes);

        return super.render(outputData, ret);
    }

    public void setInputBusNumber(int buses) {
        assert buses <= 2;
        this.buses = buses;
    }

    public void disableBus(int busNum, boolean d) {
        assert busNum <= buses - 1;
        disabled[busNum] = d;
    }

    @Override
    public void setRenderCallback(int busNum, RenderCallback callback) {
        assert busNum <= buses - 1;
        this.callbacks[busNum] = callback;
    }

    @Override
    public void setInputNode(int busNum, AudioNode inNode) {
        assert busNum <= buses - 1;
        this.mInputNodes[busNum] = inNode;
    }

    @Override
    public void setInputVolume(int inBusNumber, float volume) {
        assert inBusNumber <= buses - 1;
        volumes[inBusNumber] = volume;
    }

    @Override
    public void setOutputStreamFormat(StreamDescription sd) {
        super.setOutputStreamFormat(sd);
        // The native mixer is set up again for each new format.
        initMix(sd);
    }

    //------------JNI------------
    private native void initMix(StreamDescription format);

    private native void doMix(byte[] outputData, int busCount, byte[][] inputDatas, int numberOfFrame, StreamDescription format, float volume[]);

    private native void destroyMix();

    @Override
    protected void finalize() throws Throwable {
        destroyMix();
        super.finalize();
    }
    //------------JNI------------
}
