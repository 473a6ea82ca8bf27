/*
 * Encodes audio pulled from an input node into a file through a native FFmpeg encoder. startNode
 * runs two threads. A render thread pulls 512-frame chunks through render and feeds them to the
 * native encoder, while an encode thread calls the native encode step until it returns a negative
 * value. On a short read the render thread posts the run's signature and the handler calls
 * stop(STOP_FLUSH); stopNode stops at once instead. stop joins the render thread before the native
 * stop and the encode thread after it.
 */
package com.garretra.songstudio;

import android.os.Handler;
import android.os.Message;

import com.garretra.kshare.utils.ULog;

public class FFAudioEncoder extends AudioNode {
	private final static String TAG = "FFAudioEncoder";
	Thread mThread;
	Thread mRenderThread;
	AudioNode mInputNode;
	RenderCallback callback;
	boolean shouldStop = false;
	boolean isRunning = false;
	public final static int STOP_RIGHTNOW = 0;
	public final static int STOP_FLUSH = 1;
	/**
	 * Incremented per run and used as the message code. A leftover message with code 1 is ignored
	 * once run 2 uses code 2.
	 */
	private int signature = 0;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// only react to the end-of-input signal of the current run
			if (msg.what == signature)
				stop(STOP_FLUSH);
		}
	};

	public FFAudioEncoder() {
		setType(AudioNodeType.AudioNodeType_Encoder);
	}

	/**
	 * Without an input node the output format also serves as the input format; the resampler
	 * converts from the input rate to osd's rate.
	 */
	public void setFile(String url, StreamDescription osd) {
		StreamDescription isd = null;
		if (mInputNode != null) {
			isd = mInputNode.getOutputStreamFormat();
		} else {
			ULog.d(TAG, "must set input stream format");
			isd = osd;
		}
		setOutputStreamFormat(osd);
		ffmpegEncoderSetFile(url, isd, osd);
		initResample(2, osd.getSampleSize() * 8 / osd.getChannels(),
				osd.getChannels(), osd.getSampleRate(), isd.getSampleRate());
	}

	@Override
	public int render(byte[] outputData, int frames) {
		int ret = frames;
		if (mInputNode != null) {
			ret = mInputNode.render(outputData, frames);
		}
		if (ret >= frames) {
			if (callback != null) {
				ret = callback.renderCallback(0, outputData, frames);
			}
			ret = super.render(outputData, ret);

		}

		return ret;
	}

	@Override
	public void setRenderCallback(int bus, RenderCallback callback) {
		assert (bus == 0);
		this.callback = callback;
	}

	@Override
	public void setInputNode(int bus, AudioNode iNode) {
		assert (bus == 0);
		mInputNode = iNode;
	}

	@Override
	public void startNode() {
		ULog.d(TAG, "isRunning = " + isRunning);
		if (isRunning == true)
			return;

		signature++;
		ffmpegEncoderStart();
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ULog.d(TAG, "encode thread started");
				while (ffmpegEncodeFrame(4) >= 0) {
				}
				ULog.d(TAG, "encode thread finished");
				mThread = null;
			}
		});

		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
		mRenderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ULog.d(TAG, "encode render thread started");
				int frames = 512;
				while (!shouldStop) {
					int ret = 0;
					// Sized at frames times sampleSize bytes, with a fresh buffer for each chunk.
					byte[] audioData = new byte[frames * sampleSize];
					ret = render(audioData, frames);
					if (ret >= frames) {
						ffmpegEncoderSetData(audioData, frames);
					} else {
						mHandler.sendEmptyMessage(signature);
						break;
					}
				}
				ULog.d(TAG, "encode render thread finished");
				mRenderThread = null;
			}
		});
		mRenderThread.setPriority(Thread.NORM_PRIORITY + 5);

		mRenderThread.start();

		isRunning = true;
	}

	@Override
	public void stopNode() {
		stop(STOP_RIGHTNOW);
	}

	public void stop(int flag) {
		if (isRunning == false)
			return;
		mHandler.removeMessages(STOP_RIGHTNOW);
		try {
			ULog.d(TAG, "action = " + flag);
			// With STOP_FLUSH the flag stays clear, so the join below waits until a short read
			// ends the render thread.
			if (flag == STOP_RIGHTNOW) {
				shouldStop = true;
				ULog.d(TAG, "shouldStop = " + shouldStop);
			}

			// Each thread nulls its own field when it ends, so the field is read once into a local
			// before the check and join.
			Thread renderThread = mRenderThread;
			if (renderThread != null)
				renderThread.join();

			ULog.d(TAG, "Render Thread stopped");
			// Reached only after the render thread has ended, so the render thread hands no more
			// data to the encoder after the stop.
			ffmpegEncoderStop(flag);
			ULog.d(TAG, "stop after ffmpegEncoderStop action flag:" + flag);

			Thread thread = mThread;
			if (thread != null) {
				thread.join();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Both flags are cleared so a later startNode can begin a new run.
		shouldStop = false;
		isRunning = false;
	    onFinished();
		
		ULog.d(TAG, "stop bye");
	}

	/**
	 * Hands data straight to the native encoder, outside the render thread.
	 */
	public void setData(byte[] srcData, int frames) {
		ffmpegEncoderSetData(srcData, frames);
	}

	native private void ffmpegEncoderSetFile(String url, StreamDescription isd,
			StreamDescription osd);

	native public void setRawFile(String file);

	native private void ffmpegEncoderStart();

	native private void ffmpegEncoderStop(int action);

	native private int ffmpegEncodeFrame(int count);

	native private void ffmpegEncoderSetData(byte[] srcData, int frames);

	native public int getBufferRemainSize();

	native public int getBufferUsedSize();

	native private void ffmpegEncoderRelease();

	@Override
	protected void finalize() throws Throwable {
		ffmpegEncoderRelease();
		super.finalize();
	}
}
