// Stand-in for the ffmpeg_jni side of com.garretra.songstudio.AudioNodeMic: the buffer between
// the capture thread and the graph. write takes the samples that the Java side read from
// AudioRecord (under Robolectric its silence), converts them with the resampler set up by
// initResample (44.1 kHz mono to the node's output format) and keeps them; read gives whole
// output frames, waiting a little for the capture thread when too few are there; cutBuffer drops
// the given number of bytes from the front; reset empties the buffer, stop wakes any waiting
// thread. The buffer holds the init size in bytes (at least one 1024-frame block).
package standin.nativeshadow;

import com.garretra.songstudio.AudioNodeMic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioNodeMic.class)
public class ShadowAudioNodeMic extends ShadowAudioNode {

	private ByteFifo fifo = new ByteFifo(8192);
	private int inputSampleSize = 2;
	private volatile boolean stopped;

	@Implementation
	protected void init(int bufferSize) {
		fifo = new ByteFifo(Math.max(bufferSize, 1024 * node.getOutputStreamFormat().getSampleSize()));
	}

	@Implementation
	protected void setInputFrameSize(int inputSampleSize) {
		this.inputSampleSize = inputSampleSize;
	}

	@Implementation
	protected int write(byte[] buffer, int offset, int length) {
		if (converter == null) {
			return 0;
		}
		byte[] out = converter.convert(buffer, offset, Math.min(length * inputSampleSize, buffer.length - offset));
		int done = 0;
		// a full buffer holds the capture thread back a little, then the rest is dropped
		for (int tries = 0; done < out.length && tries < 5 && !stopped; tries++) {
			done += fifo.write(out, done, out.length - done);
			if (done < out.length) {
				fifo.awaitRoom(out.length - done, 10);
			}
		}
		return length;
	}

	@Implementation
	protected int read(byte[] buffer, int offset, int length) {
		int frameSize = node.getOutputStreamFormat().getSampleSize();
		int want = Math.min(length * frameSize, buffer.length - offset);
		want -= want % frameSize;
		for (int tries = 0; fifo.size() < want && tries < 10 && !stopped; tries++) {
			fifo.awaitData(want, 10);
		}
		int n = Math.min(fifo.size(), want);
		return fifo.read(buffer, offset, n - n % frameSize) / frameSize;
	}

	@Implementation
	protected void reset() {
		stopped = false;
		fifo.clear();
		if (converter != null) {
			converter.reset();
		}
	}

	@Implementation
	protected void stop() {
		stopped = true;
		fifo.wake();
	}

	@Implementation
	protected void cutBuffer(int bytes) {
		fifo.skip(bytes);
	}
}
