// Stand-in for the rtmpclient_shared library behind cn.symetix.gallavia.rtmpclient
// .RtmpClientManager2. There is no RTMP server here: a connection registered with addconnect is
// accepted by startconnect (cid -1: all of them) without going anywhere, and isConnected is true
// until stopconnect. What is published (pushdata) goes nowhere. A stream that is played (added
// with isInput false) gives silence: pulldatatime fills the caller's buffer with zero PCM (24 kHz,
// 2 channels, 16-bit, as AudioChannel plays it) at the pace of real time since the stream
// started, with the stream time of that data in ms; no video frames come (getdata gives null). The local file (startLocalFile, localpushdata) is a
// WAV file of the audio pushed to it, taken as 24 kHz, 2-channel, 16-bit PCM, the format of the
// studios' mixers; video frames pushed to it are dropped. Native methods not listed here
// (pushdata, rungetdata, getdata, setBuffer, changeInputConfig, getmessage) do nothing.
package standin.nativeshadow;

import cn.symetix.gallavia.rtmpclient.DataSizeTime;
import cn.symetix.gallavia.rtmpclient.RtmpClientManager2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(RtmpClientManager2.class)
public class ShadowRtmpClientManager2 {

	/** Bytes of silence a stream gives a millisecond: 24000 frames/s of 4 bytes. */
	private static final int BYTES_PER_MS = 96;

	public static class Stream {
		public final String name;
		public final boolean isInput;
		long startedAt = -1;
		long delivered;

		Stream(String name, boolean isInput) {
			this.name = name;
			this.isInput = isInput;
		}
	}

	public static class Connection {
		public final String url;
		public boolean connected;
		public final Map<Integer, Stream> streams = new HashMap<Integer, Stream>();

		Connection(String url) {
			this.url = url;
		}
	}

	private final Map<Integer, Connection> connections = new HashMap<Integer, Connection>();
	private Wav.Writer localFile;

	@Implementation
	protected synchronized void init() {
		connections.clear();
	}

	@Implementation
	protected synchronized void addconnect(int cid, String url) {
		connections.put(cid, new Connection(url));
	}

	@Implementation
	protected synchronized void startconnect(int cid) {
		for (Map.Entry<Integer, Connection> e : connections.entrySet()) {
			Connection c = e.getValue();
			if ((cid < 0 || e.getKey() == cid) && c.url != null && c.url.length() > 0) {
				c.connected = true;
				for (Stream s : c.streams.values()) {
					start(s);
				}
			}
		}
	}

	@Implementation
	protected synchronized boolean isConnected(int cid, boolean isInput) {
		Connection c = connections.get(cid);
		return c != null && c.connected;
	}

	@Implementation
	protected synchronized void stopconnect(int cid) {
		connections.remove(cid);
	}

	@Implementation
	protected synchronized void addstream(int cid, int sid, String name, boolean isInput, int bufferTime) {
		add(cid, sid, new Stream(name, isInput));
	}

	@Implementation
	protected synchronized void addInputStream(int cid, int sid, String name, int width, int height,
			int owidth, int oheight, int bitrate, int quality) {
		add(cid, sid, new Stream(name, true));
	}

	@Implementation
	protected synchronized void stopstream(int cid, int sid) {
		Connection c = connections.get(cid);
		if (c != null) {
			c.streams.remove(sid);
		}
	}

	@Implementation
	protected synchronized DataSizeTime pulldatatime(int cid, int sid, byte[] data, int datasize,
			boolean isInput) {
		Stream s = stream(cid, sid);
		if (s == null || s.isInput || s.startedAt < 0) {
			return new DataSizeTime(0, 0);
		}
		long due = (System.currentTimeMillis() - s.startedAt) * BYTES_PER_MS - s.delivered;
		int n = (int) Math.max(0, Math.min(Math.min(datasize, data.length), due));
		n -= n % 4;
		Arrays.fill(data, 0, n, (byte) 0);
		long time = s.delivered / BYTES_PER_MS;
		s.delivered += n;
		return new DataSizeTime(n, time);
	}

	@Implementation
	protected synchronized void startLocalFile(String fileName, int width, int height, int bitrate,
			int framerate) {
		stopLocalFile();
		try {
			localFile = fileName == null ? null : new Wav.Writer(fileName, 24000, 2);
		} catch (IOException e) {
			localFile = null;
		}
	}

	@Implementation
	protected synchronized void localpushdata(int cid, boolean isInput, byte[] data, int size, long pts,
			boolean keyframe) {
		if (localFile == null || !isInput) {
			return;
		}
		try {
			localFile.write(data, 0, Math.min(size, data.length));
		} catch (IOException e) {
			stopLocalFile();
		}
	}

	@Implementation
	protected synchronized void stopLocalFile() {
		if (localFile != null) {
			try {
				localFile.close();
			} catch (IOException e) {
				// what was written stays in the file
			}
			localFile = null;
		}
	}

	private void add(int cid, int sid, Stream s) {
		Connection c = connections.get(cid);
		if (c != null) {
			c.streams.put(sid, s);
			if (c.connected) {
				start(s);
			}
		}
	}

	private void start(Stream s) {
		if (s.startedAt < 0) {
			s.startedAt = System.currentTimeMillis();
		}
	}

	private Stream stream(int cid, int sid) {
		Connection c = connections.get(cid);
		return c == null ? null : c.streams.get(sid);
	}
}
