// Stand-in for the ffmpeg_jni encoder of com.garretra.songstudio.FFAudioEncoder. It writes a WAV
// file (16-bit PCM in the output format given to ffmpegEncoderSetFile), whatever extension the
// caller names (.mp3, .aac, .m4a...): no compressed format is encoded. ffmpegEncoderStart opens
// the file; ffmpegEncoderSetData queues the PCM it is given (in the input format), holding the
// caller back while its two-second buffer is full; each ffmpegEncodeFrame(count) converts up to
// count blocks of 1024 queued frames to the output format and writes them, returning the frames
// written, 0 while it waits for data, and -1 once stopped: after ffmpegEncoderStop(STOP_FLUSH)
// when the queue is empty, after STOP_RIGHTNOW at once (the queue is dropped). The file's header
// gets its sizes when it ends.
package standin.nativeshadow;

import com.garretra.songstudio.FFAudioEncoder;
import com.garretra.songstudio.StreamDescription;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(FFAudioEncoder.class)
public class ShadowFFAudioEncoder extends ShadowAudioNode {

	private String url;
	private StreamDescription in = new StreamDescription();
	private StreamDescription out = new StreamDescription();
	private PcmConverter pcm;
	private volatile Wav.Writer writer;
	private ByteFifo queue = new ByteFifo(0);
	private volatile int stopAction = -1;

	@Implementation
	protected void ffmpegEncoderSetFile(String url, StreamDescription isd, StreamDescription osd) {
		this.url = url != null && url.startsWith("file://") ? url.substring(7) : url;
		in = isd;
		out = osd;
	}

	@Implementation
	protected synchronized void ffmpegEncoderStart() {
		finish();
		stopAction = -1;
		queue = new ByteFifo(in.getSampleRate() * in.getSampleSize() * 2);
		pcm = new PcmConverter(in.getSampleRate(), in.getChannels(), (in.getAudioFormat() + 1) * 8,
				out.getSampleRate(), out.getChannels());
		try {
			writer = url == null ? null : new Wav.Writer(url, out.getSampleRate(), out.getChannels());
		} catch (IOException e) {
			writer = null;
		}
	}

	@Implementation
	protected void ffmpegEncoderSetData(byte[] srcData, int frames) {
		int len = Math.min(frames * in.getSampleSize(), srcData.length);
		int done = 0;
		while (done < len && writer != null && stopAction != FFAudioEncoder.STOP_RIGHTNOW) {
			done += queue.write(srcData, done, len - done);
			if (done < len) {
				queue.awaitRoom(len - done, 10);
			}
		}
	}

	@Implementation
	protected int ffmpegEncodeFrame(int count) {
		byte[] b = new byte[count * 1024 * in.getSampleSize()];
		int n = queue.read(b, 0, b.length);
		synchronized (this) {
			if (writer == null) {
				return -1;
			}
			if (n > 0) {
				byte[] pcmOut = pcm.convert(b, 0, n);
				try {
					writer.write(pcmOut, 0, pcmOut.length);
				} catch (IOException e) {
					finish();
					return -1;
				}
				return n / in.getSampleSize();
			}
			if (stopAction >= 0) {
				finish();
				return -1;
			}
		}
		queue.awaitData(1, 10);
		return 0;
	}

	@Implementation
	protected void ffmpegEncoderStop(int action) {
		if (action == FFAudioEncoder.STOP_RIGHTNOW) {
			queue.clear();
		}
		stopAction = action;
		queue.wake();
	}

	@Implementation
	protected int getBufferRemainSize() {
		return queue.free();
	}

	@Implementation
	protected synchronized void ffmpegEncoderRelease() {
		finish();
	}

	private synchronized void finish() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				// the samples written so far stay in the file
			}
			writer = null;
		}
	}
}
