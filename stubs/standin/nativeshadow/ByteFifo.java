// Part of the stand-ins for the native engines (ffmpeg_jni): the ring buffer that the native
// nodes keep their PCM in (decoded song, mic capture, data waiting for the encoder, the studio's
// fifos). Writes take what fits, reads give what is there; a thread may wait for data or room.
package standin.nativeshadow;

public class ByteFifo {

	private final byte[] buf;
	private int head;
	private int size;

	public ByteFifo(int capacity) {
		buf = new byte[Math.max(capacity, 0)];
	}

	public synchronized int write(byte[] src, int off, int len) {
		int n = Math.max(0, Math.min(Math.min(len, src.length - off), buf.length - size));
		for (int i = 0; i < n; i++) {
			buf[(head + size + i) % buf.length] = src[off + i];
		}
		size += n;
		notifyAll();
		return n;
	}

	public synchronized int read(byte[] dst, int off, int len) {
		int n = Math.max(0, Math.min(Math.min(len, dst.length - off), size));
		for (int i = 0; i < n; i++) {
			dst[off + i] = buf[(head + i) % buf.length];
		}
		skip(n);
		return n;
	}

	public synchronized int skip(int len) {
		int n = Math.max(0, Math.min(len, size));
		if (n > 0) {
			head = (head + n) % buf.length;
			size -= n;
		}
		notifyAll();
		return n;
	}

	public synchronized void clear() {
		head = 0;
		size = 0;
		notifyAll();
	}

	public synchronized int size() {
		return size;
	}

	public synchronized int free() {
		return buf.length - size;
	}

	/** Waits up to ms milliseconds for at least the given number of bytes (or a wake). */
	public synchronized void awaitData(int bytes, long ms) {
		if (size < bytes) {
			pause(ms);
		}
	}

	/** Waits up to ms milliseconds for room for the given number of bytes (or a wake). */
	public synchronized void awaitRoom(int bytes, long ms) {
		if (buf.length - size < bytes) {
			pause(ms);
		}
	}

	public synchronized void wake() {
		notifyAll();
	}

	private void pause(long ms) {
		try {
			wait(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
