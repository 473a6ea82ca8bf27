/*
 * Holds an int tag returned by the native dbufferAlloc and passes it to every native call, so
 * reads, writes and seeks all address the buffer that the tag identifies. The ffmpeg_jni library
 * loads with the class, and dbufferFree releases the buffer only when the object is finalized.
 */
package com.garretra.songstudio;

public class DBuffer {
    private int tag;

    static {
        System.loadLibrary("ffmpeg_jni");
    }

    public DBuffer(int buffer_size) {
        tag = dbufferAlloc(buffer_size);
    }

    protected void finalize() throws Throwable {
        dbufferFree(tag);

        super.finalize();
    }

    public int write(byte[] src_bytes, int length) {
        return dbufferWrite(tag, src_bytes, length);
    }

    public int read(byte[] dst_bytes, int length) {
        return dbufferRead(tag, dst_bytes, length);
    }

    public int seekTo(int position) {
        return dbufferSeekTo(tag, position);
    }

    private native int dbufferAlloc(int buffer_size);

    private native void dbufferFree(int tag);

    private native int dbufferWrite(int tag, byte[] src_bytes, int length);

    private native int dbufferRead(int tag, byte[] dst_bytes, int length);

    private native int dbufferSeekTo(int tag, int position);
}
