/*
 * Streams audio from a pipe obtained through PipeFactory into an AudioTrack on its own thread. run
 * opens the pipe and sizes a track from the pipe's sample rate, channel config and encoding. It
 * then loops, reading chunks and writing them to the track until stopped, and tells the listener
 * when reads move between loading and playing. A static field records the newest track, so an
 * older running subscriber leaves its loop once a newer one starts.
 */
package com.talmelor.media;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.talmelor.media.pipe.AudioOutputPipe;
import com.talmelor.media.pipe.PipeFactory;
import com.garretra.kshare.utils.ULog;

import java.io.IOException;

public class AudioSubscriber extends Thread {
	public static final String TAG = "AudioSubscriber";

	public int overallBytesReceived = 0;

	/**
	 * Checked at the top of each loop pass; set by shutdown, or when this subscriber's track is no
	 * longer the newest.
	 */
	boolean shouldStop = false;

	private AudioOutputPipe pipe;

	public String mUrl, mParams, mChecksum;

	public OnSubscriberListener mListener = null;

	private PipeFactory pipeFactory;

	/**
	 * Shared by every instance: holds the track of the most recently started subscriber.
	 */
	private static AudioTrack lastaudioTrack = null;
	private AudioTrack audioTrack;
	enum Status {
		STOP, PLAY, Load, NORMAL
	}

	public void setListener(OnSubscriberListener listener) {
		this.mListener = listener;
	}

	public static interface OnSubscriberListener {
		public void OnFinish(AudioSubscriber subscriber);

		public void OnError(AudioSubscriber subscriber, int error);

		public void OnLoading(AudioSubscriber subscriber);

		public void OnPlaying(AudioSubscriber subscriber);
	}

	public AudioSubscriber(String url, String params, String checksum) {
		this.pipeFactory = new PipeFactory();

		this.mUrl = url;
		this.mParams = params;
		this.mChecksum = checksum;
	}

	/**
	 * Replaces any existing pipe, then blocks, polling once a second, until the new pipe reports
	 * initialized, because run needs its audio format to build the track.
	 */
	private void startPipe() throws IOException {
		if (this.pipe != null) {
			this.pipe.close();
		}
		this.pipe = pipeFactory.getAudioOutputPipe(this.mUrl, 1, "pcm_s16le", "aac",
				this.mParams, this.mChecksum);
		this.pipe.start();
		while (!this.pipe.initialized()) {
			ULog.i(TAG, "[ run() ] pipe not yet running, waiting.");
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		Status lastStatus = Status.NORMAL;
		// One-element arrays record whether a catch block already sent a terminal callback, so the
		// code after the try does not send a second.
		final boolean[] hasCalledOnError = { false };
		final boolean[] hasCalledOnFinish = { false };
		this.shouldStop = false;
		try {
			this.startPipe();

			// The track buffer is six times the platform minimum and the read buffer three times;
			// a minimum of 4096 bytes gives a 24576-byte track buffer and 12288-byte reads.
			int minBufferSize = AudioTrack.getMinBufferSize(this.pipe.getSampleRate(), this.pipe.getChannelConfig(), this.pipe.getEncoding());
			this.audioTrack
					= new AudioTrack(AudioManager.STREAM_MUSIC,
					this.pipe.getSampleRate(), this.pipe.getChannelConfig(),
					this.pipe.getEncoding(), minBufferSize*6,
							AudioTrack.MODE_STREAM);

			if (lastaudioTrack != null) {
				synchronized (lastaudioTrack) {
					lastaudioTrack = null;
				}
			}
			// only the most recently created track keeps playing; older subscribers stop
			lastaudioTrack = this.audioTrack;
			ULog.d("AudioSubscriber", "buffer length [" + minBufferSize + "]");

			// Throttles the periodic log: it logs when counter is 0, counts up to 51, then resets,
			// so one log per 52 reads.
			int counter = 0;


			int bufferLength = minBufferSize * 3;
			byte[] buffer = new byte[bufferLength];
			int len = -1;
			while (!this.shouldStop) {
				len = this.pipe.read(buffer);
				if (len < bufferLength) {
					ULog.d("AudioSubscriber", "pipe.read: len : " + len + "; shouldStop: " + this.shouldStop + "; thread: "+ currentThread().getId() + "; audioTrack: " + this.audioTrack);
				}
				if (counter == 0) {
					ULog.d("AudioSubscriber", "pipe.read: len : " + len + "; shouldStop: " + this.shouldStop + "; thread: "+ currentThread().getId() + "; audioTrack: " + this.audioTrack);
				}
				if (counter > 50) {
					counter = 0;
				} else {
					counter += 1;
				}
				// lastStatus makes OnLoading fire only on entering the empty-read state, not on
				// every empty read.
				if (len == 0) {
					// We obviously do not have enough data in the pipe yet,
					// just sleep for a short time
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					if (this.mListener != null && lastStatus != Status.Load) {
						mListener.OnLoading(this);
					}
					lastStatus = Status.Load;
				} else {
					// Any non-zero read counts here, so a -1 read still sends OnPlaying on a
					// transition just before it becomes an IOException.
					if (this.mListener != null && lastStatus != Status.PLAY) {
						this.mListener.OnPlaying(this);
					}
					lastStatus = Status.PLAY;
					if (len == -1) {
						ULog.d("AudioSubscriber", "pipe.read: len : " + len +"; throw IOException");
						throw new IOException();
					}
					// Another subscriber has created a newer track, so this one exits and releases
					// its own.
					if (!audioTrack.equals(lastaudioTrack)) {
						this.shouldStop = true;
						ULog.d("AudioSubscriber", "currentaudio: " + audioTrack + "; lastaudio: " + lastaudioTrack);
						ULog.d("AudioSubscriber", "currentaudio != lastaudiotrack end; thread: "+ currentThread().getId());
						break;
					}
					// You might want a few more safety checks here, you
					// might infinitely loop in rare cases.
					if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
						ULog.d("AudioSubscriber", "audioTrack play");
						for (int offset = 0; offset < len; offset += audioTrack
								.write(buffer, offset, len - offset));
						audioTrack.play();
					} else {
						for (int offset = 0; offset < len; offset += audioTrack
								.write(buffer, offset, len - offset));
					}
				}
			}
			this.cleanAudioTrack();

		} catch (IOException ioe) {
			ULog.e(TAG, "[ run() ]", ioe);
			this.cleanAudioTrack();
			if (this.mListener != null) {
				this.mListener.OnError(this, 0);
			}
			hasCalledOnError[0] = true;
		} catch (Exception e) {
			ULog.e("AudioSubscriber", "[ run() exception ]", e);
			this.cleanAudioTrack();
			if (this.mListener != null) {
				this.mListener.OnFinish(this);
			}
			hasCalledOnFinish[0] = true;
		}
		// cleanAudioTrack nulls the field, so this repeat after a catch block does nothing more.
		this.cleanAudioTrack();
		if (!hasCalledOnFinish[0] && !hasCalledOnError[0] && this.mListener != null) {
			this.mListener.OnFinish(this);
		}
		if (this.pipe != null) {
			this.pipe.close();
			this.pipe = null;
		}
		ULog.i(TAG, "[ run() ] done");
	}

	private void cleanAudioTrack() {
		if (this.audioTrack != null) {
			this.audioTrack.stop();
			this.audioTrack.release();
			this.audioTrack = null;
		}
	}

	/**
	 * Sets the flag the run loop checks each pass and closes the pipe early; run closes the pipe
	 * itself only if it is still set.
	 */
	public void shutdown() {
		this.shouldStop = true;
		if (this.pipe != null) {
			this.pipe.close();
			this.pipe = null;
		}
	}
}
