// Stand-in for the device's audio output behind android.media.AudioTrack, in place of Robolectric's
// own shadow (which takes the bytes but plays nothing in time). It plays at the track's sample rate:
// the head position runs with the device's clock (SystemClock, the one the main looper's posts
// and the media player keep) while the track plays, never past what was written; a
// write waits while more than a tenth of a second is queued unplayed, as a full device buffer
// does; the notification marker and the position period fire through the track's own event
// path (its listener's handler) once the head reaches them; the playback rate is the sample rate.
// Stop and flush drop what is queued; play after stop starts the head from zero again. The minimum
// buffer is 20 ms of the format.
package standin.nativeshadow;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

@Implements(AudioTrack.class)
public class ShadowSpeakerTrack {

	private static final int EVENT_MARKER = 3;
	private static final int EVENT_NEW_POS = 4;

	@RealObject
	AudioTrack track;

	private long written;
	private long played;
	private long lastNanos;
	private boolean running;
	private boolean stopped;
	private int marker;
	private boolean markerFired;
	private int period;
	private long nextPeriod;

	@Implementation
	protected void native_start() {
		synchronized (this) {
			if (stopped) {
				written = 0;
				played = 0;
				markerFired = false;
				nextPeriod = period;
				stopped = false;
			}
			lastNanos = SystemClock.uptimeMillis() * 1000000L;
			running = true;
		}
	}

	@Implementation
	protected void native_pause() {
		synchronized (this) {
			advance();
			running = false;
		}
	}

	@Implementation
	protected void native_stop() {
		synchronized (this) {
			advance();
			running = false;
			stopped = true;
			written = played;
		}
	}

	@Implementation
	protected void native_flush() {
		synchronized (this) {
			advance();
			written = played;
		}
	}

	@Implementation
	protected int native_get_playback_rate() {
		// Always the sample rate here, so a rate set through setPlaybackRate is not reported back
		// as it would be on a real track.
		return track.getSampleRate();
	}

	@Implementation
	protected int native_set_marker_pos(int position) {
		synchronized (this) {
			marker = position;
			markerFired = false;
		}
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_marker_pos() {
		return marker;
	}

	@Implementation
	protected int native_set_pos_update_period(int frames) {
		synchronized (this) {
			period = frames;
			nextPeriod = advanceHead() + frames;
		}
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_pos_update_period() {
		return period;
	}

	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
		// A fixed 20 ms of PCM, whereas a real device reports a size from its own output hardware.
		return sampleRate / 50 * channelCount * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
	}

	@Implementation
	protected int native_get_position() {
		int head;
		synchronized (this) {
			head = (int) advanceHead();
		}
		notifyPosition();
		return head;
	}

	/**
	 * Format and isBlocking are ignored, so every write waits while more than the limit is queued
	 * and returns the full size, whereas a real AudioTrack write in non-blocking mode returns at
	 * once.
	 */
	@Implementation
	protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format,
			boolean isBlocking) {
		int frameSize = Math.max(1, track.getChannelCount()
				* (track.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2));
		long queueLimit = Math.max(1, track.getSampleRate() / 10);
		synchronized (this) {
			written += sizeInBytes / frameSize;
		}
		// wait while the queue is over the limit, as a full buffer makes a device's write wait
		while (true) {
			long queued;
			boolean playing;
			synchronized (this) {
				queued = written - advanceHead();
				playing = running;
			}
			notifyPosition();
			if (!playing || queued <= queueLimit) {
				break;
			}
			try {
				Thread.sleep(Math.max(1, (queued - queueLimit) * 1000 / track.getSampleRate()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return sizeInBytes;
	}

	private void advance() {
		if (running) {
			long now = SystemClock.uptimeMillis() * 1000000L;
			long frames = (now - lastNanos) * track.getSampleRate() / 1000000000L;
			if (frames > 0) {
				played = Math.min(written, played + frames);
				lastNanos += frames * 1000000000L / track.getSampleRate();
			}
			if (played == written) {
				lastNanos = now;
			}
		}
	}

	private long advanceHead() {
		advance();
		return played;
	}

	/** Fires the marker once and the period events that the head has passed. */
	private void notifyPosition() {
		boolean fireMarker = false;
		int periods = 0;
		synchronized (this) {
			if (marker > 0 && !markerFired && played >= marker) {
				markerFired = true;
				fireMarker = true;
			}
			while (period > 0 && played >= nextPeriod) {
				nextPeriod += period;
				periods++;
			}
		}
		if (fireMarker) {
			post(EVENT_MARKER);
		}
		for (int i = 0; i < periods; i++) {
			post(EVENT_NEW_POS);
		}
	}

	private void post(int what) {
		try {
			Method m = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class,
					int.class, int.class, Object.class);
			m.setAccessible(true);
			m.invoke(null, new WeakReference<AudioTrack>(track), what, 0, 0, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
