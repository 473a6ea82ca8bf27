// Part of the stand-ins for the native engines (ffmpeg_jni, rtmpclient_shared): the WAV files
// they read and write in place of ffmpeg's formats. Wav.open reads the header of a RIFF/WAVE file
// of 8- or 16-bit PCM and tells where its samples lie; Wav.Writer writes 16-bit PCM with a header
// whose sizes are set when it is closed.
package standin.nativeshadow;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Wav {

	public int rate;
	public int channels;
	public int bits;
	public long dataStart;
	public long dataLength;

	public int frameSize() {
		return channels * bits / 8;
	}

	public long frames() {
		return dataLength / frameSize();
	}

	/** The header of the given file, or null if it is not a WAV file of 8- or 16-bit PCM. */
	public static Wav open(RandomAccessFile f) throws IOException {
		byte[] b = new byte[12];
		f.seek(0);
		if (f.read(b, 0, 12) < 12 || !ascii(b, 0, "RIFF") || !ascii(b, 8, "WAVE")) {
			return null;
		}
		Wav w = null;
		long pos = 12;
		while (pos + 8 <= f.length()) {
			f.seek(pos);
			f.readFully(b, 0, 8);
			long size = le(b, 4, 4);
			if (ascii(b, 0, "fmt ") && size >= 16) {
				byte[] fmt = new byte[16];
				f.readFully(fmt);
				int tag = (int) le(fmt, 0, 2);
				w = new Wav();
				w.channels = (int) le(fmt, 2, 2);
				w.rate = (int) le(fmt, 4, 4);
				w.bits = (int) le(fmt, 14, 2);
				// 1 is plain PCM, 0xFFFE the extensible form of it
				if ((tag != 1 && tag != 0xFFFE) || (w.bits != 8 && w.bits != 16) || w.channels < 1
						|| w.rate < 1) {
					return null;
				}
			} else if (ascii(b, 0, "data") && w != null) {
				w.dataStart = pos + 8;
				long rest = f.length() - w.dataStart;
				// a header written while streaming may leave the size at 0 or at its maximum
				w.dataLength = size == 0 || size > rest ? rest : size;
				w.dataLength -= w.dataLength % w.frameSize();
				return w;
			}
			pos += 8 + size + (size & 1);
		}
		return null;
	}

	private static boolean ascii(byte[] b, int off, String s) {
		for (int i = 0; i < 4; i++) {
			if (b[off + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static long le(byte[] b, int off, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	/** Writes 16-bit little-endian PCM of the given rate and channels as a WAV file. */
	public static class Writer {
		private final RandomAccessFile f;
		private final int rate;
		private final int channels;
		private long bytes;

		public Writer(String path, int rate, int channels) throws IOException {
			File file = new File(path);
			file.delete();
			f = new RandomAccessFile(file, "rw");
			this.rate = rate;
			this.channels = channels;
			f.write(header());
		}

		public synchronized void write(byte[] b, int off, int len) throws IOException {
			f.write(b, off, len);
			bytes += len;
		}

		public synchronized void close() throws IOException {
			f.seek(0);
			f.write(header());
			f.close();
		}

		private byte[] header() {
			byte[] h = new byte[44];
			put(h, 0, "RIFF");
			put(h, 4, 36 + bytes, 4);
			put(h, 8, "WAVE");
			put(h, 12, "fmt ");
			put(h, 16, 16, 4);
			put(h, 20, 1, 2);
			put(h, 22, channels, 2);
			put(h, 24, rate, 4);
			put(h, 28, rate * channels * 2, 4);
			put(h, 32, channels * 2, 2);
			put(h, 34, 16, 2);
			put(h, 36, "data");
			put(h, 40, bytes, 4);
			return h;
		}

		private static void put(byte[] b, int off, String s) {
			for (int i = 0; i < 4; i++) {
				b[off + i] = (byte) s.charAt(i);
			}
		}

		private static void put(byte[] b, int off, long v, int n) {
			for (int i = 0; i < n; i++) {
				b[off + i] = (byte) (v >> (8 * i));
			}
		}
	}
}
