/*
 * Plain holder of two public fields that the reader fills and callers read directly; toString only
 * formats them.
 */
package cn.symetix.gallavia.rtmpclient;

/**
 * What RtmpClientManager2.pulldatatime read: how many bytes it put into the buffer and the stream
 * time of that data in milliseconds (0 or less when the stream gave none).
 */
public class DataSizeTime {

	public int size;
	public long time;

	public DataSizeTime() {
	}

	public DataSizeTime(int size, long time) {
		this.size = size;
		this.time = time;
	}

	@Override
	public String toString() {
		return "size: " + size + "; time: " + time;
	}
}
