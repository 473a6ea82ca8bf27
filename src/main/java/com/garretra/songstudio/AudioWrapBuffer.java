/*
 * Wraps a native buffer from the ffmpeg_jni library, which is loaded once when the class is first
 * used. init allocates the buffer at the given capacity, and dealloc frees it from finalize, so
 * the native memory lives until garbage collection. Every data operation is a native method; only
 * the capacity is kept on the Java side.
 */
package com.garretra.songstudio;

public class AudioWrapBuffer {
    int capacity;

    static {
        System.loadLibrary("ffmpeg_jni");
    }

    public AudioWrapBuffer(int capacity) {
        init(capacity);

        this.capacity = capacity;
    }

    protected void finalize() throws Throwable {
        dealloc();

        super.finalize();
    }

    public int getCapacity() {
        return capacity;
    }

    public native int write(byte[] src_bytes, int length);

    public native int read(byte[] dst_bytes, int length);

    public native int read(byte[] dst_bytes, int length, int position);

    public native int position();

    public native boolean mark(int position);

    public native int readFromMark(byte[] dst_bytes, int length);

    public native int contentSize();

    public native void clear();

    private native void init(int capacity);

    private native void dealloc();
}
