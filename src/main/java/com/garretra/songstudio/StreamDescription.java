/*
 * Describes a stream format: audio sample rate, channel count and sample format, plus video width,
 * height and frame rate. Helpers convert between milliseconds, bytes and frames. Bytes per sample
 * are taken as the format code plus one.
 */
package com.garretra.songstudio;

public class StreamDescription {
    int mSampleRate;
    int mAudioFormat;
    int mChannels;
    int mType;
    int mWidth;
    int mHeight;
    int mFramerate;
    /**
     * The codes equal bytes per sample minus one, which getSampleSize relies on.
     */
    public static final int AudioFormat_8BIT = 0;
    public static final int AudioFormat_16BIT = 1;
    public StreamDescription() {
        //16bit 2channel 24kHz
        mSampleRate = 24000;
        mAudioFormat = StreamDescription.AudioFormat_16BIT;
        this.mChannels = 2;
        this.mType = 0;
        this.mWidth = 240;
        this.mHeight = 240;
        this.mFramerate = 20;
    }
    /**
     * Video fields and mType keep the defaults set by this().
     */
    public StreamDescription(int sampleRate, int channels, int fmt) {
        this();
        mSampleRate = sampleRate;
        mChannels = channels;
        mAudioFormat = fmt;
    }
    public int getSampleRate() {
        return mSampleRate;
    }
    
    public String toString() {
    	return "rate: " + mSampleRate + "; channel: " + mChannels + "; fmt: " + mAudioFormat;
    }
    
    public void setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
    }
    public int getAudioFormat() {
        return mAudioFormat;
    }
    public void setAudioFormat(int audioFormat) {
        this.mAudioFormat = audioFormat;
    }
    public int getChannels() {
        return mChannels;
    }
    public void setChannels(int channels) {
        this.mChannels = channels;
    }
    /**
     * Bytes per frame: 2 channels × (1 + 1) = 4 for 16-bit stereo.
     */
    public int getSampleSize() {
        return mChannels * (mAudioFormat + 1);
    }
    /**
     * The product is computed in long because mills is long. Example: 24000 * 2 * 2 * 100 / 1000 =
     * 9600 bytes for 100 ms.
     */
    public int getByteSize(long mills) {
        return (int) (mSampleRate * mChannels * (mAudioFormat + 1) * mills / 1000);
    }
    /**
     * Counts frames per channel, not individual channel samples.
     */
    public int getSamples(long mills) {
        return (int) (mSampleRate * mills / 1000);
    }
    public long getMillsByFrame(long frames) {
        // Integer division truncates: 1000 frames at 24000 Hz gives 41 ms.
        return (frames * 1000) / mSampleRate;
    }
    public long getMillsByByte(long byteNum) {
        // Example: 9600 bytes at the defaults gives 9600000 / 96000 = 100 ms.
        return byteNum * 1000 / (getSampleSize() * mSampleRate);
    }
    
    /**
     * A trailing partial frame is discarded.
     */
    public int getFramesByByte(int audioDataSize) {
    	int posbyBytes =audioDataSize / getSampleSize();
    	return posbyBytes;
    }
}
