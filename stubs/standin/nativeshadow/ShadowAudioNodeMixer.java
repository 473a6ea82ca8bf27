// Stand-in for the ffmpeg_jni mixer of com.garretra.songstudio.AudioNodeMixer: doMix sums the
// PCM of the buses it is given, each scaled by its volume, and clips the sum to the sample range
// (16-bit little-endian, or 8-bit unsigned for format 0). With no bus the output is silence.
// initMix and destroyMix keep nothing: the format comes with each doMix.
package standin.nativeshadow;

import com.garretra.songstudio.AudioNodeMixer;
import com.garretra.songstudio.StreamDescription;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioNodeMixer.class)
public class ShadowAudioNodeMixer extends ShadowAudioNode {

	@Implementation
	protected void doMix(byte[] outputData, int busCount, byte[][] inputDatas, int numberOfFrame,
			StreamDescription format, float volume[]) {
		boolean eight = format.getAudioFormat() == StreamDescription.AudioFormat_8BIT;
		int bytes = eight ? 1 : 2;
		int n = Math.min(Math.max(numberOfFrame, 0) * format.getSampleSize(), outputData.length) / bytes;
		for (int i = 0; i < n; i++) {
			double sum = 0;
			for (int b = 0; b < busCount; b++) {
				byte[] in = inputDatas[b];
				if (in == null || (i + 1) * bytes > in.length) {
					continue;
				}
				int v = eight ? ((in[i] & 0xff) - 128) : (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
				sum += v * volume[b];
			}
			if (eight) {
				outputData[i] = (byte) (Math.max(-128, Math.min(127, Math.round(sum))) + 128);
			} else {
				putSample(outputData, 2 * i, sum);
			}
		}
	}
}
