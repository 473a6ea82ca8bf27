/*
 * Runs a native FFmpeg decoder as an audio graph node for playback. setDataSource opens the source
 * and sets the resampler, startNode starts a decode thread, and render passes full reads through
 * the callback, volume scaling and base render. The decode thread decodes until the native step
 * fails, then retries every 10 ms, so only stopNode, by setting the volatile mShoudStop, ends it.
 * Status changes go through mHandler, which stops the node on Completed or Error in any mode and
 * then notifies the listener.
 */
package com.garretra.songstudio;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garretra.kshare.utils.ULog;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Same decoder node as FFAudioDecoder but for playback: its decode thread polls until stopped and short
 * reads are returned without processing.
 */
public class FFAudioDecoderPlay extends AudioNode {
	private static final String TAG = "FFAudioDecoderPlay";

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
		void onStatusChanged(FFAudioDecoderPlay decoder);
	}
	DecodeListener mListener = new DecodeListener() {
		@Override
		public void onStatusChanged(FFAudioDecoderPlay decoder) {
			ULog.d(TAG, "onStatusChanged " + mStatus);
		}
	};

	DBuffer mDBuffer = new DBuffer(0);

	public DBuffer getDBuffer() {
		return mDBuffer;
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This join runs on the handler's thread and returns because stopNode sets mShoudStop
			// before joining.
			if (mStatus == Completed || mStatus == Error) {
				stopNode(false);
			}

			mListener.onStatusChanged(FFAudioDecoderPlay.this);
		}
	};

	public FFAudioDecoderPlay() {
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
	
	public void setDataSource(String url, StreamDescription sd) {
		if (null == sd)
			sd = m_streamDescription;
		else
			setOutputStreamFormat(sd);

		ffmpegSetDataSource(url, sd);
		StreamDescription isd = new StreamDescription();
		getCodecFormat(isd);
		// Bit width and channel count come from the output format sd: sample size 4 with 2
		// channels gives 4*8/2 = 16. The input rate still comes from the codec.
		initResample(2, sd.getSampleSize()*8/sd.getChannels(), sd.getChannels(), sd.getSampleRate(), isd.getSampleRate());
	}


	public void setStatus(int status) {
		mStatus = status;
		mHandler.sendEmptyMessage(0);
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * Volatile so the decode thread sees the write made by stopNode on another thread.
	 */
	private volatile boolean mShoudStop = false;
	public void prepare() {
		setStatus(Prepared);
	}

	private boolean checkStatus() {
		return true;
	}

	@Override
	public int render(byte[] outputData, int frames) {
		int ret = getDecodedData(outputData, frames);
		if (ret >= frames) {
		    if(callback != null)
		        ret = callback.renderCallback(0, outputData, frames);
			
			Log.d(TAG, "decorder render ret = "+ret);
			// Default volume is 0.8, so scaling applies until setInputVolume sets 1.0 or more.
			if(volume < 1.0 ){
				filter(outputData, frames, volume);
			}
			ret = super.render(outputData, ret);
		}

		return ret;
	}

	@Override
	public void startNode() {
		if (mStatus == Playing)
			return;

		super.startNode();
		ffmpegDecoderReset();
		ffmpegDecoderStart();
		// Cleared before the thread starts so a flag left set by an earlier stop does not end the
		// new thread at once.
		mShoudStop = false;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ULog.d(TAG, "decode thread started");
				// mShoudStop is tested first, so once it is set no further native decode step
				// begins.
				while (!mShoudStop && ffmpegDecodeFrame(4) >= 0) {
					if (mStatus != Playing)
						setStatus(Playing);
				}
				// keep polling the decoder after it first runs dry
				while (!mShoudStop) {
					if (ffmpegDecodeFrame(4) < 0) {
						try {
							// A failed step sleeps and retries instead of ending the thread.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					ULog.d(TAG, "decode thread run");
					if (mStatus != Playing)
						setStatus(Playing);
				}
			}
		});
		
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
	}

	/**
	 * sendSignal true also resets the native decoder and posts Idle before Stopped; the handler
	 * passes false. An already Stopped node gets only a native reset, with no join or onFinished.
	 */
	private void stopNode(boolean sendSignal) {
		if (mStatus == Stopped) {
			if (sendSignal) {
				ffmpegDecoderReset();
			}
		} else {
			mShoudStop = true;
			ffmpegDecoderStop();
			if(sendSignal) reset();
			try {
				// The decode thread's loops end once mShoudStop is set, so this join returns.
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
