// Stand-in for the ffmpeg_jni decoder of com.garretra.songstudio.FFAudioDecoder. It decodes WAV
// files only (RIFF/WAVE, 8- or 16-bit PCM; a "file://" prefix is allowed): ffmpegSetDataSource
// opens the file and reads its header, getCodecFormat reports its rate, channels and sample
// format, and each ffmpegDecodeFrame(count) converts count blocks of 1024 of its frames to the
// format that the caller asked for (rate and channels, 16-bit) into a two-second buffer, which
// getDecodedData reads. As the engine does, it reports through the node's own status: at the
// end of the file ffmpegDecodeFrame returns -1 and sets Completed; for a file it cannot decode
// (missing, or not a WAV of PCM: mp3, aac, m4a...) the codec format is left as it was, and
// ffmpegDecodeFrame returns -1 and sets Error. ffmpegDecoderStop makes it return -1 until the
// next ffmpegDecoderStart; a full buffer holds the decode thread back.
package standin.nativeshadow;

import com.garretra.songstudio.FFAudioDecoder;
import com.garretra.songstudio.StreamDescription;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(FFAudioDecoder.class)
public class ShadowFFAudioDecoder extends ShadowAudioNode {

	@RealObject
	FFAudioDecoder decoder;
	private final Object lock = new Object();
	private RandomAccessFile file;
	private Wav wav;
	private PcmConverter pcm;
	private int outFrameSize = 4;
	private int outRate = 24000;
	private volatile ByteFifo buffer = new ByteFifo(0);
	private long nextFrame;
	private volatile boolean stopped;
	private boolean reported;

	@Implementation
	protected void ffmpegSetDataSource(String url, StreamDescription sd) {
		synchronized (lock) {
			close();
			String path = url != null && url.startsWith("file://") ? url.substring(7) : url;
			try {
				file = path == null ? null : new RandomAccessFile(path, "r");
				wav = file == null ? null : Wav.open(file);
			} catch (IOException e) {
				wav = null;
			}
			outRate = sd.getSampleRate();
			outFrameSize = sd.getChannels() * 2;
			buffer = new ByteFifo(outRate * outFrameSize * 2);
			if (wav != null) {
				pcm = new PcmConverter(wav.rate, wav.channels, wav.bits, outRate, sd.getChannels());
			}
			rewind(0);
		}
	}

	@Implementation
	protected void getCodecFormat(StreamDescription format) {
		if (wav != null) {
			format.setSampleRate(wav.rate);
			format.setChannels(wav.channels);
			format.setAudioFormat(wav.bits == 8 ? StreamDescription.AudioFormat_8BIT
					: StreamDescription.AudioFormat_16BIT);
		}
	}

	@Implementation
	protected void ffmpegDecoderStart() {
		stopped = false;
	}

	@Implementation
	protected void ffmpegDecoderStop() {
		stopped = true;
		buffer.wake();
	}

	@Implementation
	protected void ffmpegDecoderReset() {
		synchronized (lock) {
			rewind(0);
		}
	}

	@Implementation
	protected void seek(double time) {
		synchronized (lock) {
			rewind(Math.max(time, 0));
		}
	}

	@Implementation
	protected int ffmpegDecodeFrame(int count) {
		int status = -1;
		synchronized (lock) {
			if (stopped) {
				return -1;
			}
			if (wav == null) {
				status = FFAudioDecoder.Error;
			} else if (nextFrame >= wav.frames()) {
				status = FFAudioDecoder.Completed;
			} else {
				int frames = (int) Math.min(count * 1024L, wav.frames() - nextFrame);
				int room = (int) Math.ceil(frames * (double) outRate / wav.rate + 1) * outFrameSize;
				if (buffer.free() < room) {
					buffer.awaitRoom(room, 10);
					return 0;
				}
				try {
					byte[] in = new byte[frames * wav.frameSize()];
					file.seek(wav.dataStart + nextFrame * wav.frameSize());
					file.readFully(in);
					nextFrame += frames;
					byte[] out = pcm.convert(in, 0, in.length);
					buffer.write(out, 0, out.length);
					return frames;
				} catch (IOException e) {
					status = FFAudioDecoder.Error;
				}
			}
			if (reported) {
				return -1;
			}
			reported = true;
		}
		decoder.setStatus(status);
		return -1;
	}

	@Implementation
	protected int getDecodedData(byte[] outputData, int frames) {
		return buffer.read(outputData, 0, Math.min(frames * outFrameSize, outputData.length)) / outFrameSize;
	}

	@Implementation
	protected int getBufferUsedSize() {
		return buffer.size();
	}

	@Implementation
	protected double getDuration() {
		return wav == null ? 0 : wav.frames() / (double) wav.rate;
	}

	@Implementation
	protected void ffmpegDecoderRelease() {
		synchronized (lock) {
			close();
		}
	}

	private void rewind(double time) {
		buffer.clear();
		reported = false;
		nextFrame = wav == null ? 0 : Math.min((long) (time * wav.rate), wav.frames());
		if (pcm != null) {
			pcm.reset();
		}
	}

	private void close() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				// nothing left to read from it
			}
		}
		file = null;
		wav = null;
		pcm = null;
	}
}
