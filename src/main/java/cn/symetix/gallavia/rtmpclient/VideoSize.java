/*
 * Mutable pair with public fields, so a caller can hand one in and read back the size written into
 * it; the no-argument form starts at 0 x 0.
 */
package cn.symetix.gallavia.rtmpclient;

/**
 * Width and height of a video frame in pixels. RtmpClientManager2.getdata fills the fields of the
 * one it is given with the size of the frame it returns.
 */
public class VideoSize {

	public int width;
	public int height;

	public VideoSize() {
	}

	public VideoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + " x " + height;
	}
}
