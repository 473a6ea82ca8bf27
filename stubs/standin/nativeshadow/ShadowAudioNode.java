// Stand-in for the ffmpeg_jni side of com.garretra.songstudio.AudioNode, the base of the audio
// graph's nodes (and the whole native side of the nodes without a shadow of their own: the stub
// and the speaker). initResample keeps the conversion that a node asks for (the mic uses it); an
// attached effect (AudioEffect: reverb, pitch) passes the PCM through unchanged, no effect is
// computed; filter scales 16-bit samples by a gain, with clipping.
// robolectric.properties has Robolectric instrument the package com.garretra.songstudio
// (instrumentedPackages): in an instrumented class System.loadLibrary does nothing, so the
// studios' and buffers' static loads of ffmpeg_jni pass, and a native method without an
// @Implementation here does nothing and returns 0 or null. That is all that defaultInit,
// resetResample, deallocResample, attachOutbusEffect, AudioEffect's methods and DBuffer's need:
// they set up or free native state that this stand-in does not have.
package standin.nativeshadow;

import com.garretra.songstudio.AudioNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioNode.class)
public class ShadowAudioNode {

	@RealObject
	AudioNode node;
	PcmConverter converter;

	@Implementation
	protected void initResample(int channels, int sampleSize, int outChannels, int outSampleRate, int sampleRate) {
		// (2, input bits, input channels, output rate, input rate), as the nodes call it; the
		// output has the node's own channel count
		converter = new PcmConverter(sampleRate, outChannels, sampleSize, outSampleRate,
				node.getOutputStreamFormat().getChannels());
	}

	@Implementation
	protected int doEffect(byte[] outputdata, int numberofframe) {
		return numberofframe;
	}

	/** Scales the frames' 16-bit samples (two channels a frame, as the nodes' output) by gain. */
	@Implementation
	protected static void filter(byte[] left, int frameNumber, float gain) {
		int n = Math.min(frameNumber * 4, left.length) / 2;
		for (int i = 0; i < n; i++) {
			int v = (short) ((left[2 * i] & 0xff) | (left[2 * i + 1] << 8));
			putSample(left, 2 * i, v * gain);
		}
	}

	static void putSample(byte[] b, int p, double v) {
		int s = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
		b[p] = (byte) s;
		b[p + 1] = (byte) (s >> 8);
	}
}
