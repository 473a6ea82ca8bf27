/*
 * Declares only the calls a publishing channel answers; pushes come in two forms, one with no
 * timestamp or key flag and one carrying both, and video parameters change through
 * updateVideoSize.
 */
package cn.symetix.gallavia.rtmpclient;

/**
 * An outgoing (publishing) channel that encoders push their data into.
 */
public interface PubInterface {

	public void start();

	public void stop();

	/**
	 * True while the channel's client is connected, so data pushed now is sent.
	 */
	public boolean isConnected();

	/**
	 * Pushes size bytes of data with no timestamp.
	 */
	public void pushdata(byte[] data, int size);

	/**
	 * Pushes size bytes of data stamped pts (milliseconds); keyframe marks a video key frame.
	 */
	public void pushdata(byte[] data, int size, long pts, boolean keyframe);

	/**
	 * Changes the size frames come in at, the size they are sent at, the bit rate and the quality.
	 */
	public void updateVideoSize(VideoSize in, VideoSize out, int bitrate, int quality);
}
