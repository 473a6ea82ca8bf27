/*
 * Wraps a native FFmpeg decoder as an audio graph node. setDataSource opens the source and sets up
 * resampling, startNode launches a high-priority thread that calls the native decode step until it
 * returns a negative value, and render pulls decoded bytes for downstream nodes. Status changes
 * are posted through mHandler, which stops the node on Completed or Error in Normal mode and then
 * notifies the listener. stopNode, reset(boolean) and stopDecoder halt the native decoder before
 * any join of the decode thread.
 */
package com.garretra.songstudio;

import android.os.Handler;
import android.os.Message;

import com.garretra.kshare.utils.ULog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class FFAudioDecoder extends AudioNode {
	private static final String TAG = "FFAudioDecoder";

	private float volume = 0.8f;
	public static final int Idle = 0;
	public static final int Prepared = 1;
	public static final int Playing = 2;
	public static final int Completed = 3;
	public static final int Full = 4;
	public static final int Error = 5;
	public static final int Stopped = 6;
	int mStatus = Idle;
	Thread mThread;
	RenderCallback callback;
	
	public interface DecodeListener {
		void onStatusChanged(FFAudioDecoder decoder);
	}
	/**
	 * The default listener only logs, and setDecodeListener ignores null, so mListener can always
	 * be called.
	 */
	DecodeListener mListener = new DecodeListener() {
		@Override
		public void onStatusChanged(FFAudioDecoder decoder) {
			ULog.d(TAG, "onStatusChanged " + mStatus);
		}
	};

	public void setDecodeListener(DecodeListener listen) {
		if (listen != null)
			mListener = listen;
	}

	DBuffer mDBuffer = new DBuffer(0);

	public DBuffer getDBuffer() {
		return mDBuffer;
	}

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * constructed the decoder, not on the decode thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only Normal mode stops the node on end or failure, and it passes false so no native
			// reset follows; Perform mode leaves the node alone so render can pad with silence.
			switch (mMod) {
			case Normal:
				if (mStatus == Completed || mStatus == Error) {
					stopNode(false);
				}
				break;
			case Perform:
				break;
			}

			mListener.onStatusChanged(FFAudioDecoder.this);
		}
	};

	public FFAudioDecoder() {
		setType(AudioNodeType.AudioNodeType_Decoder);
	}
	
	@Override
	public void setRenderCallback(int bus, RenderCallback callback) {
		assert(bus == 0);
		this.callback = callback;
	}
	
	@Override
	public void setInputVolume(int bus, float volume){
		this.volume = volume;
	}
	
	/**
	 * With a null sd the node's current output format is reused; otherwise sd becomes the output
	 * format before the source is opened.
	 */
	public void setDataSource(String url, StreamDescription sd) {
		if (null == sd)
			sd = m_streamDescription;
		else
			setOutputStreamFormat(sd);

		ffmpegSetDataSource(url, sd);
		StreamDescription isd = new StreamDescription();
		getCodecFormat(isd);
		ULog.d(TAG, "luolei: in: " + isd.getSampleRate() + "; isd: " + isd);
		ULog.d(TAG, "luolei: out: " + sd.getSampleRate() + "; sd: " + sd);
		// Bits per sample come from the codec format: a sample size of 4 with 2 channels gives
		// 4*8/2 = 16 (integer division). The codec rate is the resampler's input rate and sd's
		// rate its output rate.
		initResample(2, isd.getSampleSize()*8/isd.getChannels(), isd.getChannels(), sd.getSampleRate(), isd.getSampleRate());
	}


	/**
	 * The status is stored before posting, so the handler reads whatever value is current when it
	 * runs, possibly newer than this one.
	 */
	public void setStatus(int status) {
		mStatus = status;
		mHandler.sendEmptyMessage(0);
	}

	public int getStatus() {
		return mStatus;
	}

	private boolean mShoudStop = false;
	public void prepare() {
		setStatus(Prepared);
	}

	private boolean checkStatus() {
		return true;
	}

	@Override
	public int render(byte[] outputData, int frames) {
		int ret = getDecodedData(outputData, frames);
		if (ret < frames) {
			switch (mMod) {
			case Normal:
				return ret;
			case Perform:
				// in perform mode, pad missing data with silence
				ret = frames;
				Arrays.fill(outputData, (byte) 0);
				break;
			}
		}
		if(callback != null){
			// The callback's return replaces the count passed on to the base render.
			ret = callback.renderCallback(0, outputData, frames);
		}
		
		// The default volume is 0.8, so scaling runs unless setInputVolume set 1.0 or more.
		if(volume < 1.0 ){
			filter(outputData, frames, volume);
		}
		ret = super.render(outputData, ret);
		
		return ret;
	}

	@Override
	public void startNode() {
		// Playing is set only by the decode thread after a successful decode step.
		if (mStatus == Playing)
			return;

		super.startNode();
		ffmpegDecoderReset();
		ffmpegDecoderStart();

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ULog.d(TAG, "decode thread started");
				while (ffmpegDecodeFrame(4) >= 0) {
					// Only the first transition to Playing is posted, instead of one handler
					// message per decode step.
					if (mStatus != Playing)
						setStatus(Playing);
				}
				ULog.d(TAG, "decode thread finished");
			}
		});
		
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
	}

	/**
	 * sendSignal true also resets the native decoder and posts Idle before Stopped; the handler
	 * passes false. An already Stopped node gets at most a native reset, with no join and no
	 * second onFinished.
	 */
	private void stopNode(boolean sendSignal) {
		if (mStatus == Stopped) {
			if (sendSignal) {
				ffmpegDecoderReset();
			}
		} else {
			ffmpegDecoderStop();
			if(sendSignal)
			{
				reset();
			}
			
			try {
				// Joins after the native stop so the decode loop sees a negative return and exits;
				// a node whose thread was never started has nothing to join.
				if (mThread != null)
					mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setStatus(Stopped);
			onFinished();
		}
	}

	@Override
	public void stopNode() {
		stopNode(true);
	}

	native private void ffmpegDecoderPrepare();

	native private void ffmpegDecoderStart();

	native public double currentPlaybackTime();

	native public double getDuration();

	native public void seek(double time);

	native public void setRawFile(String file);

	native private int ffmpegDecodeFrame(int count);

	native private void ffmpegDecoderStop();

	native private void ffmpegDecoderReset();

	public void reset() {
		ffmpegDecoderReset();
		setStatus(Idle);
	}
	
	/**
	 * Halts decoding and waits for the thread, but changes no status and calls no onFinished,
	 * unlike stopNode.
	 */
	public void stopDecoder(){
		
		ffmpegDecoderStop();
		
		if (mThread != null) {
			if (mThread.isAlive()) {
				try {
					mThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * With stop true the decoder is halted and its thread joined before the reset; with false only
	 * the reset and Idle status apply.
	 */
	public void reset(boolean stop){
		if(stop)
		{
			ffmpegDecoderStop();
			if (mThread != null) {
				if (mThread.isAlive()) {
					try {
						mThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 
			}
		}
		ffmpegDecoderReset();
		setStatus(Idle);
	}

	native private void ffmpegDecoderRelease();

	public void release() {
		ffmpegDecoderRelease();
	}
	
	@Override
	protected void finalize() throws Throwable {
		ffmpegDecoderRelease();
		super.finalize();
	}

	native private byte[] ffmpegDecoderGetData(int size);

	public native byte[] getDecodedData(int size);

	public native int getDecodedData(byte[] outputData, int frames);

	native private void ffmpegSetDataSource(String url, StreamDescription sd);

	native private void getCodecFormat(StreamDescription format);

	native public int getBufferRemainSize();
	native public int getBufferUsedSize();

	/**
	 * Forwards written bytes into mDBuffer; the ranged write first copies count bytes from offset
	 * into a new array.
	 */
	private class AudioDecoderOutputStream extends OutputStream {

		@Override
		public void write(int oneByte) throws IOException {
			byte[] bs = new byte[1];
			bs[0] = (byte) oneByte;
			mDBuffer.write(bs, -1);
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			mDBuffer.write(buffer, -1);
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			byte[] bs = new byte[count];
			for (int i = 0; i < count; i++) {
				bs[i] = buffer[offset + i];
			}
			mDBuffer.write(bs, offset);
		}

		@Override
		public void flush() throws IOException {
			super.flush();
		}

		@Override
		public void close() throws IOException {
			super.close();
		}

	}
}
