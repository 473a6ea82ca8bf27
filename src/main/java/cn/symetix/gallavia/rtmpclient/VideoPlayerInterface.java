/*
 * Implementers take frames through drawFrame and report their own size through getwidth and
 * getheight.
 */
package cn.symetix.gallavia.rtmpclient;

/**
 * A view that shows video frames. Frames are YUV420 semi-planar (NV21): the Y plane, then
 * interleaved V/U bytes at half resolution, width * height * 3 / 2 bytes in all.
 */
public interface VideoPlayerInterface {

	/**
	 * Shows one frame of the given size; may be called from any thread.
	 */
	public void drawFrame(int width, int height, byte[] frame);

	public int getwidth();

	public int getheight();
}
