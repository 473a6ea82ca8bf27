// Stand-in for the ffmpeg_jni buffer behind com.garretra.songstudio.AudioWrapBuffer, the fifos
// that the song studios pass PCM through between their mixers: a ring of the capacity given to
// init, in bytes. write takes what fits and returns the bytes taken, read gives what is there
// and returns the bytes given, contentSize tells how many are waiting, clear empties it.
package standin.nativeshadow;

import com.garretra.songstudio.AudioWrapBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioWrapBuffer.class)
public class ShadowAudioWrapBuffer {

	private ByteFifo fifo = new ByteFifo(0);

	@Implementation
	protected void init(int capacity) {
		fifo = new ByteFifo(capacity);
	}

	@Implementation
	protected int write(byte[] src_bytes, int length) {
		return fifo.write(src_bytes, 0, length);
	}

	@Implementation
	protected int read(byte[] dst_bytes, int length) {
		return fifo.read(dst_bytes, 0, length);
	}

	@Implementation
	protected int contentSize() {
		return fifo.size();
	}

	@Implementation
	protected void clear() {
		fifo.clear();
	}
}
