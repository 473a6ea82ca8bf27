/*
 * Runs a recording session that mixes a decoded backing track with microphone input, plays the mix
 * to the speaker, and writes audio plus camera frames into a local media file through the RTMP
 * client manager. The decoder feeds mixer1 bus 0 and the mic feeds bus 1. mix1Callback copies each
 * rendered bus into fifo or fifo1, and the encoder's mixer pulls both FIFOs back out through
 * mixCallbackRT, so the speaker's pull paces what the encoder receives. The constructor runs
 * configRealTime; initInOutVideo should set frame sizes before record() opens the output file. A
 * shared FinishListener counts finished nodes and reports completion once the count for the
 * current status is reached.
 */
package com.garretra.songstudio;

import cn.symetix.gallavia.rtmpclient.LocalAudioPubChannel;
import cn.symetix.gallavia.rtmpclient.LocalVideoPubChannel;
import cn.symetix.gallavia.rtmpclient.PubInterface;
import cn.symetix.gallavia.rtmpclient.RtmpClientManager2;
import cn.symetix.gallavia.rtmpclient.VideoPlayerInterface;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.utils.YUVUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalVideoSongStudio extends BaseSongStudio {

	static {
		// Loaded once when the class is initialised, before any instance fields are built.
		System.loadLibrary("ffmpeg_jni");
	}
	private FFAudioDecoder decoder = new FFAudioDecoder();
	private RtmpClientAudioEncoder encoder = new RtmpClientAudioEncoder();
	private RtmpClientVideoEncoder videoencoder = new RtmpClientVideoEncoder();
	private AudioNodeSpeaker speaker = new AudioNodeSpeaker();
	private AudioNodeMixer mixer = new AudioNodeMixer();
	/**
	 * mixer1 is the speaker's input and fills the FIFOs; mixer is the encoder's input and drains
	 * them.
	 */
	private AudioNodeMixer mixer1 = new AudioNodeMixer();
	private AudioNodeMic mic = new AudioNodeMic();
	/**
	 * Receives the effect instead of the mic while previewing or saving, in enableEffect.
	 */
	private AudioNodeStub stub = new AudioNodeStub();

	boolean isHeadPhone = false;
	boolean isRealTime = false;
	/**
	 * A positive value becomes skipFrame, dropping that much leading mic audio; a negative value
	 * is written ahead into fifo1 as zero bytes, delaying the mic track.
	 */
	long skipTime = 0;

	boolean isTimeAdjusted = false;

	/**
	 * Counts every mic frame rendered while ready, skipped ones included; getDuration converts it
	 * through sd_24K.
	 */
	long totalFrame = 0;
	long savedFrame = 0;

	/**
	 * Counts down by each callback's frame count and may go negative. For example, 1000 with
	 * 480-frame callbacks goes 1000, 520, 40, -440: the first three callbacks are skipped and
	 * writing resumes on the fourth.
	 */
	long skipFrame = 0;
	
	boolean imStop = true;
	boolean isReady = false;

	private int mWidth;
	private int mHeight;
	private int mOutWidth;
	private int mOutHeight;

	public static final String TAG = "SongStudio";
	private VideoPlayerInterface mPlayView = null;

	public LiveSongStudio.SongStudioMod mMod = LiveSongStudio.SongStudioMod.Normal;

	AudioEffect effect = new AudioEffect();
	AudioEffect soundEffect = new AudioEffect();
	int latency = 0;
	/**
	 * Bytes per frame of the mixer output format; FIFO reads ask for frames times this many bytes.
	 */
	int mixerFrameSize = 0;

	public String recordFifoFileURL = CommonUtil.getKshareRootPath() + "/recorFifo.mp4";
	File outputFile = new File(recordFifoFileURL);
	FileOutputStream fos = null;

	/**
	 * Bus indices shared by both mixers: songBus selects fifo, any other bus selects fifo1.
	 */
	public final static int songBus = 0;
	public final static int recordBus = 1;

	/**
	 * Song-bus FIFO, and below the mic-bus FIFO. Each holds twice the byte size of 1000 ms in
	 * sd_24K.
	 */
	AudioWrapBuffer fifo;
	AudioWrapBuffer fifo1;

	/**
	 * Encoder-side pull: serves mixer input buses from the FIFOs that mix1Callback fills.
	 */
	AudioNode.RenderCallback mixCallbackRT = new AudioNode.RenderCallback() {
		@Override
		public int renderCallback(int busNum, byte[] outputData, int frames) {
			AudioWrapBuffer ff;
			if (busNum == songBus) {
				ff = fifo;
			} else {
				ff = fifo1;
			}
			if (status == SongStudioStatus.Recording) {
				// wait until the fifo holds a full buffer, unless the decoder has finished and drained
				while ((decoder.getStatus() != 6 || decoder.getBufferUsedSize() >= mixerFrameSize
						* frames)
						&& (ff.contentSize() < mixerFrameSize * frames && status == SongStudioStatus.Recording)) {
					try {
						// Polls every half of one requested buffer's duration until enough data
						// arrives or recording ends.
						Thread.sleep(mixer.getOutputStreamFormat().getMillsByFrame(frames) / 2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Converts the bytes read back into frames. Asking for 480 frames but reading only
				// 300 frames' worth returns 300, which also triggers the stop below.
				int f = ff.read(outputData, mixerFrameSize * frames) / mixerFrameSize;
				// A short read while still recording means the song source has run dry, so capture
				// and playback are stopped along with it.
				if (f < frames && status == SongStudioStatus.Recording) {
					if (mic.isRunning) {
						mic.syncStop();
					}
					speaker.syncStop();
				}
				return f;
			}
			// Outside recording, reports the full frame count without touching the buffer.
			return frames;
		};
	};

	protected boolean recordBufferBus1 = true, songBufferBus1 = true;

	/**
	 * Speaker-side tap: copies what mixer1 rendered on each bus into that bus's FIFO and returns
	 * the frames actually written, which FIFO space limits.
	 */
	AudioNode.RenderCallback mix1Callback = new AudioNode.RenderCallback() {
		@Override
		public int renderCallback(int busNum, byte[] outputData, int frames) {
			int ret = frames;
			if (status == SongStudioStatus.Recording) {
				AudioWrapBuffer ff;
				if (busNum == songBus) {
					ff = fifo;
				} else {
					ff = fifo1;
				}

				// Mic data is kept only once the mic runs and record() has set isReady; the song
				// bus is always stored.
				if (busNum == recordBus) {
					if (mic.isRunning && isReady) {
						totalFrame += frames;

						if (skipFrame > 0) {
							skipFrame -= frames;
						} else {
							ret = ff.write(outputData, frames * mixer1.getSampleSize()) / mixer1.getSampleSize();
						}
					}
				} else if (busNum == songBus) {
					ret = ff.write(outputData, frames * mixer1.getSampleSize()) / mixer1.getSampleSize();
				}
			}
			return ret;
		};
	};

	/**
	 * Returns the frame count unchanged in every status.
	 */
	AudioNode.RenderCallback micCallback = new AudioNode.RenderCallback() {
		@Override
		public int renderCallback(int busNum, byte[] outputData, int frames) {
			int ret = frames;
			if (status == SongStudioStatus.Recording) {
				if (isReady) {
				}
			}
			return ret;
		};
	};

	public LocalVideoSongStudio(Song song, boolean isRealTime) {
		this.song = song;
		this.isRealTime = isRealTime;
		try {
			// mixedSong starts as a copy of song; its recordFileURL names the output file in
			// initRtmpClient. If cloning fails, an empty Song is used.
			mixedSong = (Song) song.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			mixedSong = new Song();
		}

		configRealTime();
	}

	/**
	 * These sizes go to startLocalFile, so they must be set before record().
	 */
	public void initInOutVideo(int width, int height, int outwidth, int outheight) {
		mWidth = width;
		mHeight = height;
		mOutWidth = outwidth;
		mOutHeight = outheight;
	}

	public void attachPlayView(VideoPlayerInterface playview) {
		mPlayView = playview;
	}

	@Override
	public void setSkipTime(long time) {
		skipTime = time;
	}

	/**
	 * Number of finish events from decoder, encoder, mic or speaker nodes since the last
	 * completion.
	 */
	int finishFlag = 0;
	public int savingQuitCount = 3;

	AudioNode.InterruptListener interruptlistener = new AudioNode.InterruptListener() {

		@Override
		public void onInterrupted(AudioNode node, AudioNode.InterruptAction action) {
			if (onInterruptListener != null) {
				onInterruptListener.OnInterrupted(LocalVideoSongStudio.this, action);
			}
		}
	};

	AudioNode.FinishListener flistener = new AudioNode.FinishListener() {

		@Override
		public void onFinished(AudioNode node) {
			ULog.d(TAG, "onFinished status = " + status + " :" + String.valueOf(node.getClass()));
			int quitCount = 0;
			// Saving waits for savingQuitCount events, Previewing for 2, the two nodes play()
			// starts, and any other status for 4.
			switch (status) {
			case Saving:
				quitCount = savingQuitCount;
				break;
			case Previewing:
				quitCount = 2;
				break;
			default:
				quitCount = 4;
				break;
			}
			AudioNode.AudioNodeType type = node.getType();
			switch (type) {
			case AudioNodeType_Decoder:
			case AudioNodeType_Encoder:
			case AudioNodeType_Mic:
			case AudioNodeType_Speaker:
				finishFlag++;
				break;
			default:
				break;
			}
			// On reaching the count, the counter resets and the listener runs before status
			// becomes Stopped.
			if (finishFlag == quitCount) {
				finishFlag = 0;
				if (onFinishListener != null) {
					ULog.d(TAG, "Saving onFinishListener status = " + status);
					onFinishListener.onFinished(LocalVideoSongStudio.this);
				}
				status = SongStudioStatus.Stopped;
			}
		}
	};

	FFAudioDecoder.DecodeListener decodeListener = new FFAudioDecoder.DecodeListener() {

		@Override
		public void onStatusChanged(FFAudioDecoder decoder) {
		}
	};
	StreamDescription sd_24K = new StreamDescription(24 * 1000, 2, 1);
	StreamDescription sd_44K = new StreamDescription(44100, 2, 1);

	/**
	 * Wires listeners, effects and the two mixers once per instance; record() and play() rely on
	 * this graph.
	 */
	void configRealTime() {
		decoder.setFinishListener(flistener);
		decoder.setDecodeListener(decodeListener);
		mixer.setFinishListener(flistener);
		speaker.setFinishListener(flistener);
		encoder.setFinishListener(flistener);
		encoder.setInterruptListener(interruptlistener);
		mic.setFinishListener(flistener);
		effect.attachEffect("reverb");
		effect.setEffectParam(1);
		soundEffect.attachEffect("pitch");
		soundEffect.setPitch(0);
		mic.attachEffect(effect);
		mic.setRenderCallback(0, micCallback);
		mic.setRecordException(mRecordException);

		// Both of mixer1's input buses go through mix1Callback, which tells them apart by busNum.
		mixer1.setOutputStreamFormat(sd_24K);
		mixer1.setInputBusNumber(2);
		mixer1.setRenderCallback(0, mix1Callback);
		mixer1.setRenderCallback(1, mix1Callback);
		mixer1.isDebug = true;

		mixer.setOutputStreamFormat(sd_24K);
		mixer.setInputBusNumber(2);
		// Only bus 1 is set here; record() sets the song bus callback.
		mixer.setRenderCallback(1, mixCallbackRT);
		mixerFrameSize = mixer.getOutputStreamFormat().getSampleSize();

		mic.setOutputStreamFormat(sd_24K);
		speaker.setOutputStreamFormat(sd_24K);
		// The speaker pulls mixer1 and the encoder pulls mixer, so the two paths meet only through
		// the FIFOs.
		speaker.setInputNode(0, mixer1);
		encoder.setInputNode(0, mixer);

		latency = sd_24K.getByteSize(speaker.getLatency() + mic.getLatency());
		latency = sd_24K.getByteSize(1000L);
		// The FIFO capacity is fixed here; record() only clears them.
		fifo = new AudioWrapBuffer(latency * 2);
		fifo1 = new AudioWrapBuffer(latency * 2);
	}

	private PubInterface mAudioInput = null;
	private PubInterface mVideoInput = null;

	private boolean EffectEnable = false;

	FileOutputStream mFile = null;
	FileOutputStream mFile2 = null;
	FileOutputStream mFile3 = null;

	/**
	 * Builds local audio and video publish channels, stops and replaces any previous inputs, then
	 * starts the manager and the local file at mixedSong.recordFileURL with the configured sizes.
	 * Any exception propagates; record() then calls stopRtmpClient and returns.
	 */
	public void initRtmpClient() throws Exception {
		LocalAudioPubChannel audiochannel = new LocalAudioPubChannel("local", null);
		audiochannel.setSid(2);
		audiochannel.setCid(2);
		LocalVideoPubChannel videochannel = new LocalVideoPubChannel("local", null);
		videochannel.setOutQuality(-1, 0);
		videochannel.setSid(2);
		videochannel.setCid(2);

		RtmpClientManager2 manager = RtmpClientManager2.getInstance();
		if (audiochannel != null) {
			ULog.d("luolei", "audiochannel sid: " + audiochannel.getSid() + "; cid: " + audiochannel.getCid());
			if (mAudioInput != null) {
				mAudioInput.stop();
				mAudioInput = null;
			}
			audiochannel.updateManager(manager);
			mAudioInput = audiochannel;
			audiochannel.startChannel();
		}
		if (videochannel != null) {
			ULog.d("luolei", "videochannel sid: " + videochannel.getSid() + "; cid: " + videochannel.getCid());
			if (mVideoInput != null) {
				mVideoInput.stop();
				mVideoInput = null;
			}
			videochannel.updateManager(manager);
			mVideoInput = videochannel;
			videochannel.startChannel();
		}
		manager.startManager();
		manager.startLocalFile(mixedSong.recordFileURL, mWidth, mHeight, mOutWidth, mOutHeight);
	}

	/**
	 * Stops whichever inputs exist, then the manager's connection and local file.
	 */
	public void stopRtmpClient() {

		if (mAudioInput != null) {
			mAudioInput.stop();
		}
		if (mVideoInput != null) {
			mVideoInput.stop();
		}
		RtmpClientManager2.getInstance().stopConnect(-1);
		ULog.d("luolei", "stopLocalFile");
		RtmpClientManager2.getInstance().stopLocalFile();
		ULog.d("luolei", "stopRtmpClient");
	}

	@Override
	public void record() {
		lastPlayTime = 0;
		try {
			initRtmpClient();
		} catch (Exception e) {
			e.printStackTrace();
			stopRtmpClient();
			return;
		}
		// The status is set before the checks below, so the status check further down always
		// passes when record() is called.
		status = SongStudioStatus.Recording;
		// Without real time, bus 1 of mixer1 is disabled; onValueChanged toggles it when
		// headphones change.
		if (!isRealTime) {
			mixer1.disableBus(1, true);
		}
		fifo.clear();
		fifo1.clear();
		effect.reset();
		totalFrame = 0;
		// mixer1's song bus pulls the decoder directly, while mixer's song bus has no input node
		// and is served from fifo by mixCallbackRT.
		mixer1.setInputNode(songBus, decoder);
		mixer.setInputNode(songBus, null);
		mixer.setRenderCallback(songBus, mixCallbackRT);
		decoder.setMod(mMod);
		if (song!=null) {
			decoder.setDataSource(song.fileURL, sd_24K);
		}
		decoder.reset();
		decoder.attachEffect(soundEffect);
		decoder.startNode();

		encoder.setPubChannel(mAudioInput);
		if (mVideoInput != null) {
			videoencoder.setPubChannel(mVideoInput);
			videoencoder.stopNode();
			videoencoder.startNode();
		}

		mic.setRecordException(mRecordException);
		mic.reset();
		enableEffect(EffectEnable);

		stub.attachEffect(null);
		if (status != SongStudioStatus.Previewing && status != SongStudioStatus.Stopped) {
			mixer1.setInputNode(recordBus, mic);

			if (skipTime > 0) {
				skipFrame = sd_24K.getSamples(skipTime);
			} else if (skipTime < 0) {
				// Zero bytes equal to the delay go ahead of any mic data in fifo1.
				byte[] fillData = new byte[sd_24K.getByteSize(-skipTime)];
				fifo1.write(fillData, fillData.length);
			}

			ULog.d(TAG, "skipTime: " + skipTime);
			// Mic frames reach fifo1 from this point on.
			isReady = true;
			speaker.prepare();
			mic.prepare();
			speaker.startNode();
			// Mic and encoder start only on the speaker's first marker, with the mic buffer cut to
			// the speaker's reported position.
			speaker.setOnMarkerListen(new AudioNodeSpeaker.onMarkerListen() {

				@Override
				public void onMarkerFirst(int currentPosition) {
					if (status != SongStudioStatus.Previewing && status != SongStudioStatus.Stopped) {
						ULog.d(TAG, "setOnMarkerListen: status " + String.valueOf(status));
						mic.startNode();
						mic.cutBuffer(currentPosition);
						encoder.startNode();
					}
				}
			});
		}
	}

	public boolean isPlaying() {
		return speaker.isPlaying();
	}

	/**
	 * Ignores null streams; a failed close is only logged.
	 */
	private void closeFile(FileOutputStream file) {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeFile() {
		closeFile(mFile);
		closeFile(mFile2);
		closeFile(mFile3);
	}

	/**
	 * Only the "headphone" key, and only while recording, is handled. Bus 1 of mixer1 ends up
	 * enabled just when real time is on and headphones are present.
	 */
	@Override
	public void onValueChanged(String key, Object value) {
		if(status==SongStudioStatus.Recording){
			if(key.equals("headphone")){
				isHeadPhone = (Boolean) value;
				if(isHeadPhone){
					mic.changeVoicePlayBack(1);
				}else{
					mic.changeVoicePlayBack(0);
				}
				ULog.d("luoleionvaluechanged", "headPhone: "+isHeadPhone+"; isRealTime: "+isRealTime);
				if(!isRealTime){
					mixer1.disableBus(1, true);
				}else{
					if(!isHeadPhone){
						mixer1.disableBus(1, true);
					}else{
						mixer1.disableBus(1, false);
					}
				}
			}
		}
	}

	/**
	 * Stops the RTMP client first, then the nodes the previous status had running. The encoder
	 * gets stop(1) from stop() and stop(0) from retry(). Status is forced to Stopped only when
	 * imStop is true; otherwise the finish listener sets it.
	 */
	private void stop(boolean imStop) {

		ULog.d("SongStudio", "status " + status + " imstop " + imStop);
		SongStudioStatus prevStatus = status;
		closeFile();
		ULog.d(TAG, "luolei stop: " + prevStatus);
		stopRtmpClient();
		switch (prevStatus) {
		case Recording:
			ULog.d(TAG, "prevStatus: Recording ;; stoprtmpclient()");
			stopRtmpClient();
			speaker.stopNode();
			decoder.stopNode();

			mic.stopNode();
			if (!imStop) {
				encoder.stop(1);
			} else {
				encoder.stop(0);
			}
			videoencoder.stopNode();
			mAudioInput.stop();
			break;
		case Previewing:
			speaker.stopNode();
			decoder.stopNode();
			break;
		default:
			break;
		}
		if (imStop) {
			status = SongStudioStatus.Stopped;
		}
	}

	@Override
	public void stop() {
		ULog.d(TAG, "luolei localvideoSong stop");
		stop(false);
	}

	/**
	 * The replacement reverb gets no setEffectParam call, unlike the one in configRealTime.
	 */
	@Override
	public void retry() {
		stop(true);
		effect = new AudioEffect();
		effect.attachEffect("reverb");
		record();
	}

	public void prepareForPlay() {
		speaker.prepare();
		decoder.prepare();
	}

	/**
	 * Previewing is set first, so enableEffect targets the stub. The speaker is rewired to take
	 * the decoder directly, with no mixer in between.
	 */
	public void play(String path) {
		status = SongStudioStatus.Previewing;
		decoder.prepare();
		decoder.setDataSource(path, sd_24K);
		speaker.setOutputStreamFormat(sd_24K);
		speaker.setInputNode(0, decoder);
		speaker.prepare();

		decoder.startNode();
		speaker.startNode();
	}

	/**
	 * Previewing and Saving attach to the stub, every other status to the mic; mic.enableEffect is
	 * called in all cases.
	 */
	@Override
	public void enableEffect(boolean enable) {
		AudioNode node = null;
		switch (status) {
		case Previewing:
		case Saving:
			node = stub;
			break;
		default:
			node = mic;
		}
		EffectEnable = enable;
		if (enable) {
			node.attachEffect(effect);
		} else {
			node.attachEffect(null);
		}
		mic.enableEffect(enable);
	}

	@Override
	public void setVolume(int busNum, float channelVolume) {
		switch (busNum) {
		case 1:
			// With this preference set while recording, both mixers stay at unity on bus 1 and
			// only the mic applies the volume.
			if (status == SongStudioStatus.Recording && PreferencesUtils.loadPrefBooleanWriteable(KShareApplication.getInstance(), "vivo_karaoke", false)) {
				mixer.setInputVolume(busNum, 1f);
				mixer1.setInputVolume(busNum, 1f);
				mic.setInputVolume(busNum, channelVolume);
			} else {
				mixer.setInputVolume(busNum, channelVolume);
				mixer1.setInputVolume(busNum, channelVolume);
				mic.setInputVolume(busNum, channelVolume);
			}
			break;
		default:
			mixer.setInputVolume(busNum, channelVolume);
			mixer1.setInputVolume(busNum, channelVolume);
			mic.setInputVolume(busNum, channelVolume);
			break;
		}

	}

	@Override
	public void setEffectParam(int pname) {
		// A value of 4 turns the effect off; any other value enables it and passes the value to
		// both effect and mic.
		if (pname == 4) {
			enableEffect(false);
		} else {
			enableEffect(true);
			effect.setEffectParam(pname);
			mic.setEffectParam(pname);
		}
	}

	@Override
	public long getDuration() {
		// Before any mic frame is counted, the decoder's duration is scaled by 1000, so 183.5
		// gives 183500; afterwards the counted mic frames are converted by sd_24K.
		return totalFrame == 0 ? (long) (decoder.getDuration() * 1000.0) : sd_24K.getMillsByFrame(totalFrame);
	}

	/**
	 * Crops a frame with a Y plane and interleaved UV rows to nwidth by nheight, starting cut
	 * percent across and from the top rows. With width 640, cut 10 and nwidth 360, adjust is 64;
	 * at 180 or 270 degrees it becomes 640-360-64 = 216. Output is 1.5 times nwidth*nheight bytes,
	 * and 90 and 270 are then rotated.
	 */
	private byte[] cutYUV420(byte[] data, int width, int height, int nwidth, int nheight, int degrees, long cut) {
		byte[] ndata = null;
		int frameSize = width * height;
		int frameSize2 = nwidth * nheight;
		int offset = 0;

		ndata = new byte[(int) (frameSize2 + (nwidth * nheight * 0.5))];
		int adjust = (int) ((width * cut) / 100l);
		if (degrees == 180 || degrees == 270) {
			adjust = width - nwidth - adjust;
			if (adjust < 0) {
				adjust = 0;
			}
		}
		// Rounds down to even, so 65 becomes 64.
		adjust &= ~1;
		for (int j = 0; j < nheight; j++) {// copy Y Plane
			System.arraycopy(data, j * width + adjust, ndata, j * nwidth + offset, nwidth);
		}
		offset += frameSize2;
		// Interleaved UV rows are nwidth bytes long, half the rows of the Y plane; adjust is made
		// even above, so the same adjust keeps chroma aligned with luma.
		for (int j = 0; j < (nheight / 2); j++) {// copy Uv plane
			System.arraycopy(data, j * width + frameSize + adjust, ndata, j * nwidth + offset, nwidth);
		}

		switch (degrees) {
		case 90:
			ndata = YUVUtils.yuv_rotate_90(ndata, nwidth, nheight);
			break;
		case 270:
			ndata = YUVUtils.yuv_rotate_270(ndata, nwidth, nheight);
			break;
		default:
			break;
		}
		return ndata;
	}

	/**
	 * Output size is always 360 by 480.
	 */
	private byte[] processVideoData(byte[] data, int width, int height, int degrees, long cut) {
		int OUT_WIDTH = 360;
		int OUT_HEIGHT = 480;
		return cutYUV420(data, width, height, OUT_WIDTH, OUT_HEIGHT, degrees, cut);
	}

	/**
	 * Crops only when shouldConvert is false. Frames are stamped with the speaker's total playback
	 * time and pushed only when that time is strictly past the last push, while the preview draws
	 * every frame.
	 */
	public void pushVideoData(byte[] data, int datasize, int width, int height, int degrees, long cut, boolean shouldConvert) {
		if (videoencoder == null) {
			return;
		}
		if (status == SongStudioStatus.Recording) {
			int OUT_WIDTH = 360;
			int OUT_HEIGHT = 480;
			byte[] ndata = data;

			if (!shouldConvert) {
				ndata = processVideoData(data, width, height, degrees, cut);
			}
			long playTime = getTotalPlaybackTime();
			long minTime = 0;
			long delaytime = playTime - lastPlayTime;
			if (delaytime > minTime) {
				videoencoder.pushVideo(ndata, playTime,shouldConvert);
				lastPlayTime = playTime;
			}
			if (mPlayView != null) {
				mPlayView.drawFrame(OUT_HEIGHT, OUT_WIDTH, ndata);
			}
		}
	}

	/**
	 * Reset to 0 by record().
	 */
	long lastPlayTime = 0;
	private static long MIN_DELAY_TIME = 30;

	@Override
	public long getCurrentPlaybackTime() {
		return speaker.getCurrentPlaybackTime();
	}

	public long getTotalPlaybackTime() {
		return speaker.getTotalPlaybackTime();
	}

	/**
	 * These position getters always return 0.
	 */
	public long getSongRosLength() {
		return 0L;
	}

	public long getSongRosPointer() {
		return 0L;
	}

	public long getRecordRosLength() {
		return 0L;
	}

	public long getRecordRosPointer() {
		return 0L;
	}

	public long getMillsByByte(long byte1) {

		return sd_24K.getMillsByByte(byte1);
	}

	/**
	 * Converts savedFrame through sd_24K and divides by 1000.
	 */
	public double getSavingProgress() {
		return sd_24K.getMillsByFrame(savedFrame) / 1000.0;
	}

	/**
	 * Does nothing for either argument.
	 */
	@Override
	public void setDelay(long delay, boolean needClear) {
	}

	@Override
	public void setPitch(int pitch) {
		if (soundEffect != null) {
			soundEffect.setPitch(pitch);
		}
	}

	/**
	 * Delegates directly to the decoder.
	 */
	public void seek(double time) {
		decoder.seek(time);
	}

}
