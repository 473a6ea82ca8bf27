// Part of the stand-ins for the native engines (ffmpeg_jni): the resampler that the nodes set up
// with initResample. It turns interleaved PCM (8-bit unsigned or 16-bit little-endian, any rate
// and channel count) into 16-bit little-endian PCM of another rate and channel count, by linear
// interpolation between neighbouring frames. A stream may be fed in pieces: the last frame of a
// piece is held back and leads the next one.
package standin.nativeshadow;

public class PcmConverter {

	private final int inRate;
	private final int inChannels;
	private final int inBytes;
	private final int outRate;
	private final int outChannels;
	private int[] last;
	private double pos;

	public PcmConverter(int inRate, int inChannels, int inBits, int outRate, int outChannels) {
		this.inRate = inRate;
		this.inChannels = inChannels;
		this.inBytes = inBits == 8 ? 1 : 2;
		this.outRate = outRate;
		this.outChannels = outChannels;
	}

	public int inFrameSize() {
		return inChannels * inBytes;
	}

	public int outFrameSize() {
		return outChannels * 2;
	}

	public void reset() {
		last = null;
		pos = 0;
	}

	public byte[] convert(byte[] in, int off, int len) {
		int n = len / inFrameSize();
		if (inRate == outRate && inChannels == outChannels && inBytes == 2) {
			byte[] out = new byte[n * inFrameSize()];
			System.arraycopy(in, off, out, 0, out.length);
			return out;
		}
		int lead = last == null ? 0 : 1;
		int total = n + lead;
		if (total == 0) {
			return new byte[0];
		}
		// the frames of this piece in the output's channels, after the held-back frame
		int[] f = new int[total * outChannels];
		if (lead == 1) {
			System.arraycopy(last, 0, f, 0, outChannels);
		}
		for (int i = 0; i < n; i++) {
			int p = off + i * inFrameSize();
			for (int c = 0; c < outChannels; c++) {
				int v;
				if (outChannels == 1 && inChannels > 1) {
					v = 0;
					for (int k = 0; k < inChannels; k++) {
						v += sample(in, p + k * inBytes);
					}
					v /= inChannels;
				} else {
					v = sample(in, p + (c % inChannels) * inBytes);
				}
				f[(i + lead) * outChannels + c] = v;
			}
		}
		double step = (double) inRate / outRate;
		int count = pos < total - 1 ? (int) Math.ceil((total - 1 - pos) / step) : 0;
		byte[] out = new byte[count * outFrameSize()];
		int o = 0;
		for (int k = 0; k < count; k++, pos += step) {
			int i = (int) pos;
			double frac = pos - i;
			int j = Math.min(i + 1, total - 1);
			for (int c = 0; c < outChannels; c++) {
				int v = (int) Math.round(f[i * outChannels + c] * (1 - frac) + f[j * outChannels + c] * frac);
				out[o++] = (byte) v;
				out[o++] = (byte) (v >> 8);
			}
		}
		pos -= total - 1;
		last = new int[outChannels];
		System.arraycopy(f, (total - 1) * outChannels, last, 0, outChannels);
		return out;
	}

	private int sample(byte[] b, int p) {
		if (inBytes == 1) {
			return ((b[p] & 0xff) - 128) << 8;
		}
		return (short) ((b[p] & 0xff) | (b[p + 1] << 8));
	}
}
