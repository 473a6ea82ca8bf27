/*
 * Runs a record, preview and save pipeline built from audio nodes, with the shared status field
 * choosing what every render callback does. While recording, the decoder's song and the mic's
 * voice enter mixer1, which plays to the speaker; mix1Callback copies both buses into fifo and
 * fifo1, mixCallbackRT drains them into mixer for the encoder, and the double PreviewByteBuffers
 * collect data for two pcm files. Preview reopens those files read-only and plays them through
 * mixer1, the recording offset by totalDelayPos. Save reroutes mixer to read the files and starts
 * the encoder 500 ms later. record() must run first because it creates the files and buffers that
 * saveBuffer, preview and save rely on.
 */
package com.garretra.songstudio;

import android.os.Handler;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;

public class SongStudio extends BaseSongStudio {
	public static final String TAG = "SongStudio";

	static {
		// Runs once, when the class is initialised, before any field initialiser or constructor of
		// SongStudio.
		System.loadLibrary("ffmpeg_jni");

	}
	/**
	 * Bus indices shared by mixer, mixer1 and the callbacks: bus 0 carries the song, bus 1 the
	 * voice.
	 */
	public  static final int songBus = 0;
	public static final int recordBus = 1;

	/**
	 * Fixed paths: record() deletes and recreates both files, so each new take replaces the
	 * previous one.
	 */
	private static final String RecordFilePath = CommonUtil.getKshareRootPath() + "/rec.pcm";
	private static final String songPcmFilePath = CommonUtil.getKshareRootPath() + "/song.pcm";

	/**
	 * fifo holds song-bus data and fifo1 record-bus data; configRealTime sizes both to ten times
	 * the byte size of 1000 ms of 24 kHz audio.
	 */
	AudioWrapBuffer fifo;
	AudioWrapBuffer fifo1;

	/**
	 * Byte offset of the voice relative to the song, set by setDelay: positive skips into the
	 * recorded file, negative puts leading silence before it.
	 */
	private long totalDelayPos;

	protected String FILEMODE = "rw";
	protected String READMODE  = "r";

	private RandomAccessFile recordRos = null;

	private PreviewByteBuffer recordBuffer1 = null;

	private PreviewByteBuffer recordBuffer2 = null;

	private PreviewByteBuffer songBuffer1 = null;

	private PreviewByteBuffer songBuffer2 = null;

	private RandomAccessFile songRos = null;

	private FFAudioDecoder decoder = new FFAudioDecoder();
	private FFAudioEncoder encoder = new FFAudioEncoder();
	private AudioNodeSpeaker speaker = new AudioNodeSpeaker();
	private AudioNodeMixer mixer = new AudioNodeMixer();
	private AudioNodeMixer mixer1 = new AudioNodeMixer();
	private AudioNodeMic mic = new AudioNodeMic();
	private AudioNodeStub stub = new AudioNodeStub();
	boolean isHeadPhone = false;
	boolean isRealTime = false;
	/**
	 * skipTime is stored by setSkipTime and read by record(); skipFrame counts mic frames still to
	 * drop, totalFrame counts mic frames seen while recording, and savedFrame counts frames passed
	 * on while saving.
	 */
	long skipTime = 0;
	boolean isTimeAdjusted = false;
	long totalFrame = 0;
	long savedFrame = 0;
	long skipFrame = 0;
	boolean imStop = true;
	boolean isReady = false;

	@Override
	public void setSkipTime(long time) {
		skipTime = time;
	}

	@Override
	public void onValueChanged(String event, Object data) {
		// Applies only while recording: the headphone state sets mic playback to 1 or 0 and
		// decides whether the voice bus of mixer1, which feeds the speaker, is muted. Not
		// real-time, the voice is muted either way; real-time, it is heard only with headphones.
		if (status == SongStudioStatus.Recording) {
			if (event.equals("headphone")) {
				isHeadPhone = (Boolean) data;
				if (isHeadPhone) {
					mic.changeVoicePlayBack(1);
				} else {
					mic.changeVoicePlayBack(0);
				}

				if (!isRealTime) {
					mixer1.disableBus(recordBus,true);
				} else {

					if (!isHeadPhone) {
						mixer1.disableBus(recordBus,true);
					} else {
						mixer1.disableBus(recordBus,false);
					}
				}
			}
		}
	}

	/**
	 * effect carries the reverb applied to the voice; soundEffect carries the pitch shift that
	 * record() attaches to the decoder.
	 */
	AudioEffect effect = new AudioEffect();
	AudioEffect soundEffect = new AudioEffect();

	int latency = 0;
	/**
	 * Bytes per frame of mixer's output format, set in configRealTime before any callback divides
	 * by it.
	 */
	int mixerFrameSize = 0;

	public String recordFifoFileURL = CommonUtil.getKshareRootPath() + "/recorFifo.mp4";
	File outputFile = new File(recordFifoFileURL);
	FileOutputStream fos = null;

	/**
	 * Feeds the encoder mixer: while recording it drains the fifos filled by
	 * mixer1, while saving it reads the recorded pcm file.
	 */
	AudioNode.RenderCallback mixCallbackRT = new AudioNode.RenderCallback() {

		@Override
		public int renderCallback(int busNum, byte[] outputData, int frames) {
			// Saving: bytes read from the recorded file pass through the fifo before output, so
			// any silence already queued there comes out first. With mixerFrameSize 4 and frames
			// 1024, each call asks for 4096 bytes, and 2048 bytes read back give readFrames 512.
			AudioWrapBuffer ff = busNum == songBus ? fifo : fifo1;
			int readFrames;
			if (status == SongStudioStatus.Saving) {
				int f = 0;
				try {
					f = recordRos.read(outputData, 0, mixerFrameSize * frames);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (f > 0) {
					ff.write(outputData, f);
				}
				f = ff.read(outputData, mixerFrameSize * frames);
				readFrames = f / mixerFrameSize;
				ULog.d(TAG, "decoder.status: " + decoder.getStatus() + "; encoder.status: ");
				// throttle until the encoder has room and the decoder has data
				while (decoder.getStatus() != 6 && readFrames == frames
						&& (encoder.getBufferRemainSize() < frames * 5 * mixerFrameSize
								|| decoder.getBufferUsedSize() < frames * 5)
						&& status == SongStudioStatus.Saving) {
					try {
						Thread.sleep(mixer.getOutputStreamFormat().getMillsByFrame(frames) / 2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				savedFrame += readFrames;
				// A short block on the voice bus, with decoder status not 6, sets decoder status
				// to 3.
				if (readFrames < frames && busNum == recordBus && decoder.getStatus() != 6) {
					decoder.setStatus(3);
				}
			} else if (status == SongStudioStatus.Recording) {
				// wait for enough data in the fifo unless the decoder is done
				while ((decoder.getStatus() != 6 || decoder.getBufferUsedSize() >= mixerFrameSize * frames)
						&& ff.contentSize() < mixerFrameSize * frames
						&& status == SongStudioStatus.Recording) {
					try {
						Thread.sleep(mixer.getOutputStreamFormat().getMillsByFrame(frames) / 2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				readFrames = ff.read(outputData, mixerFrameSize * frames) / mixerFrameSize;
				// A short read while still recording stops the mic, if it is running, and the
				// speaker.
				if (readFrames < frames && status == SongStudioStatus.Recording) {
					if (mic.isRunning) {
						mic.syncStop();
					}
					speaker.syncStop();
				}
			} else {
				// Any other state reports a full block without touching outputData.
				readFrames = frames;
			}
			return readFrames;
		}
	};

	protected boolean recordBufferBus1 = true;
	protected boolean songBufferBus1 = true;

	/**
	 * Speaker mixer callback: while recording it copies data into the fifos and
	 * preview buffers, while previewing or saving it reads the pcm files.
	 */
	AudioNode.RenderCallback mix1Callback = new AudioNode.RenderCallback() {

		@Override
		public int renderCallback(int busNum, byte[] outputData, int frames) {
			// Returns the number of frames handled; the byte counts from the fifo or the files are
			// divided by mixer1's sample size.
			int ret = frames;
			if (status == SongStudioStatus.Recording) {
				AudioWrapBuffer ff = busNum == songBus ? fifo : fifo1;
				if (busNum == recordBus) {
					// Voice frames count only once isReady is set and the mic is running. Dropping
					// works in whole blocks: skipFrame 2400 with frames 1024 goes 1376, 352, -672,
					// so three blocks are dropped and writing resumes with the fourth.
					if (mic.isRunning && isReady) {
						totalFrame += frames;
						if (skipFrame > 0) {
							skipFrame -= frames;
						} else {
							ret = ff.write(outputData, mixer1.getSampleSize() * frames) / mixer1.getSampleSize();
						}
					}
				} else if (busNum == songBus) {
					// Song data goes to the fifo and is offered to the active song buffer; when
					// hasCanPut reports false, the flag flips so the next block goes to the other
					// buffer.
					ret = ff.write(outputData, mixer1.getSampleSize() * frames) / mixer1.getSampleSize();
					// alternate between the two buffers once one is full
					if (songBufferBus1) {
						if (songBuffer1 != null
								&& !songBuffer1.hasCanPut(outputData, 0, mixer1.getSampleSize() * frames)) {
							songBufferBus1 = false;
						}
					} else if (songBuffer2 != null
							&& !songBuffer2.hasCanPut(outputData, 0, mixer1.getSampleSize() * frames)) {
						songBufferBus1 = true;
					}
				}
			} else if (status == SongStudioStatus.Previewing || status == SongStudioStatus.Saving) {
				// A seek requested by seekToPosition is applied here, on the render thread, and
				// then cleared, so it happens once; a requested position of 0 counts as no
				// request. The division by 4 and multiplication by 4 round down to a 4-byte
				// boundary, so 10003 becomes 10000.
				if (seekPos > 0) {
					try {
						ULog.d(TAG, "totalDelayPos :" + totalDelayPos);
						// keep positions on a 4-byte boundary
						recordRos.getChannel().position((seekPos + totalDelayPos) / 4 * 4);
						songRos.getChannel().position(seekPos / 4 * 4);
					} catch (IOException e) {
						e.printStackTrace();
					}
					seekPos = 0;
				}
				try {
					if (busNum == recordBus) {
						// While the song position plus the delay is below zero, the voice has not
						// started yet and the whole output array is zeroed. Example: delay -4800
						// bytes, song pointer 1000, sum -3800, silence.
						if (songRos.getFilePointer() + totalDelayPos >= 0) {
							ret = recordRos.read(outputData, 0, mixer1.getSampleSize() * frames);
						} else {
							// recording not reached yet: output silence
							ret = frames * mixer1.getSampleSize();
							for (int i = 0; i < outputData.length; i++) {
								outputData[i] = 0;
							}
						}
					} else if (busNum == songBus) {
						ret = songRos.read(outputData, 0, mixer1.getSampleSize() * frames);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// At end of file read returns -1, which becomes 0 frames; otherwise bytes become
				// frames.
				if (ret < 0) {
					ret = 0;
				} else {
					ret /= mixer1.getSampleSize();
				}
			}
			return ret;
		}
	};

	AudioNode.RenderCallback micCallback = new AudioNode.RenderCallback() {

		@Override
		public int renderCallback(int busNum, byte[] outputData, int frames) {
			// Leaves the audio untouched and always returns frames; while recording and ready it
			// offers each mic block to the active record buffer and switches buffers when that one
			// reports it cannot take the block.
			int ret = frames;
			if (status == SongStudioStatus.Recording && isReady) {
				// alternate between the two buffers once one is full
				if (recordBufferBus1) {
					if (recordBuffer1 != null
							&& !recordBuffer1.hasCanPut(outputData, 0, mixer1.getSampleSize() * frames)) {
						recordBufferBus1 = false;
					}
				} else if (recordBuffer2 != null
						&& !recordBuffer2.hasCanPut(outputData, 0, mixer1.getSampleSize() * frames)) {
					recordBufferBus1 = true;
				}
			}
			return ret;
		}
	};

	AudioNode.RenderCallback stubCallback = new AudioNode.RenderCallback() {

		@Override
		public int renderCallback(int busNum, byte[] outputData, int frames) {
			// Saving: the same file-through-fifo1 path as mixCallbackRT, so the leading silence
			// that save() queues for a negative delay comes first; it waits only on encoder room.
			// Previewing: it reads the voice file, with silence before the delay point, but
			// applies no pending seek.
			int ret = frames;
			if (status == SongStudioStatus.Saving) {
				int f = 0;
				try {
					f = recordRos.read(outputData, 0, mixerFrameSize * frames);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (f > 0) {
					fifo1.write(outputData, f);
				}
				f = fifo1.read(outputData, mixerFrameSize * frames);
				ret = f / mixerFrameSize;
				while (ret == frames
						&& encoder.getBufferRemainSize() < frames * 5 * mixerFrameSize
						&& status == SongStudioStatus.Saving) {
					try {
						Thread.sleep(mixer.getOutputStreamFormat().getMillsByFrame(frames) / 2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				savedFrame += ret;
			} else if (status == SongStudioStatus.Previewing) {
				try {
					if (songRos.getFilePointer() + totalDelayPos >= 0) {
						ret = recordRos.read(outputData, 0, mixer1.getSampleSize() * frames);
					} else {
						ret = frames * mixer1.getSampleSize();
						for (int i = 0; i < outputData.length; i++) {
							outputData[i] = 0;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (ret < 0) {
					ret = 0;
				} else {
					ret /= mixer1.getSampleSize();
				}
			}
			return ret;
		}
	};

	/**
	 * finishFlag counts finished nodes; savingQuitCount is the number needed while saving, and
	 * save() sets it to 2.
	 */
	int finishFlag = 0;
	public int savingQuitCount = 3;

	/**
	 * Counts finished nodes and reports the studio as finished once all
	 * expected nodes are done.
	 */
	AudioNode.FinishListener flistener = new AudioNode.FinishListener() {

		@Override
		public void onFinished(AudioNode node) {
			ULog.d(TAG, "onFinished status = " + status + " :" + String.valueOf(node.getClass())
					+ "; savingQuitCount: " + savingQuitCount);
			int quitCount = 4;
			ULog.d(TAG, "before finishFlag = " + finishFlag + "; quitCount: " + quitCount);
			switch (status) {
			case Previewing:
				ULog.d(TAG, "status previewing: return");
				return;
			case Saving:
				quitCount = savingQuitCount;
				break;
			default:
				quitCount = 4;
				break;
			}
			switch (node.getType()) {
			case AudioNodeType_Speaker:
			case AudioNodeType_Decoder:
			case AudioNodeType_Mic:
			case AudioNodeType_Encoder:
				finishFlag++;
				break;
			default:
				break;
			}
			ULog.d(TAG, "finishFlag = " + finishFlag + "; quitCount: " + quitCount);
			if (finishFlag == quitCount) {
				finishFlag = 0;
				if (onFinishListener != null) {
					ULog.d(TAG, "Saving onFinishListener status = " + status);
					onFinishListener.onFinished(SongStudio.this);
				}
				try {
					if (recordRos != null) {
						recordRos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					recordRos = null;
				}
				try {
					if (songRos != null) {
						songRos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					songRos = null;
				}
				status = SongStudioStatus.Stopped;
			}
		}
	};

	StreamDescription sd_24K = new StreamDescription(24000, 2, 1);
	StreamDescription sd_44K = new StreamDescription(44100, 2, 1);

	/**
	 * Called once from the constructor to build the fixed part of the graph: finish listeners on
	 * the nodes, the mic callback, mixer1 with two buses feeding the speaker, and mixer feeding
	 * the encoder.
	 */
	void configRealTime() {
		decoder.setFinishListener(flistener);
		mixer.setFinishListener(flistener);
		speaker.setFinishListener(flistener);
		encoder.setFinishListener(flistener);
		mic.setFinishListener(flistener);
		effect.attachEffect("reverb");
		effect.setEffectParam(1);
		soundEffect.attachEffect("pitch");
		soundEffect.setPitch(0);
		// config mic
		mic.setRenderCallback(0, micCallback);
		mic.setRecordException(mRecordException);
		// config mixer1
		mixer1.setOutputStreamFormat(sd_24K);
		mixer1.setInputBusNumber(2);
		mixer1.setRenderCallback(songBus, mix1Callback);
		mixer1.setRenderCallback(recordBus, mix1Callback);

		// config mixer

		mixer.setOutputStreamFormat(sd_24K);
		mixer.setInputBusNumber(2);
		mixer.setRenderCallback(recordBus, mixCallbackRT);
		mixerFrameSize = mixer.getOutputStreamFormat()
				.getSampleSize();
		// config mic
		mic.setOutputStreamFormat(sd_24K);
		// config speaker
		speaker.setOutputStreamFormat(sd_24K);
		speaker.setInputNode(0, mixer1);
		// config encoder
		encoder.setInputNode(0, mixer);

		latency = (int) (sd_24K.getByteSize(speaker.getLatency()
				+ mic.getLatency()));
		// This assignment sets the fifo capacity: the byte size of 1000 ms in sd_24K, times ten.
		latency = (int) (sd_24K.getByteSize(1000));
		fifo = new AudioWrapBuffer(latency*10);
		fifo1 = new AudioWrapBuffer(latency*10);

	}

	/**
	 * mixedSong is a clone of song, and its recordFileURL is where the encoder writes; if cloning
	 * fails, a new Song is used instead.
	 */
	public SongStudio(Song song,boolean isRealTime) {
		super();
		this.song = song;
		this.isRealTime = isRealTime;
		try {
			mixedSong = (Song) song.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			mixedSong = new Song();
		}
		configRealTime();
	}

	public SongStudio(Song song) {
		// Defaults to real-time mode.
		this(song,true);
	}

	@Override
	public void record() {

		try {

			File songfile = new File(songPcmFilePath);
			if (songfile.exists()) {
				songfile.delete();
			}
			File file = new File(RecordFilePath);
			if (file.exists()) {
				file.delete();
			}

			songRos = new RandomAccessFile(songPcmFilePath, FILEMODE);
			recordRos = new RandomAccessFile(RecordFilePath, FILEMODE);

			recordBuffer1 = new PreviewByteBuffer(512*1000, recordRos);
			recordBuffer2 = new PreviewByteBuffer(512*1000, recordRos);
			songBuffer1 = new PreviewByteBuffer(512*1000, songRos);
			songBuffer2 = new PreviewByteBuffer(512*1000, songRos);

		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return;
		}

		status = SongStudioStatus.Recording;

		if (!isRealTime) {
			mixer1.disableBus(recordBus,true);
		}

		// Clears data left over from an earlier take before the nodes start pulling.
		fifo.clear();
		fifo1.clear();

		effect.reset();
		totalFrame = 0;

		// config mixer

		mixer1.setInputNode(songBus, decoder);
		mixer.setInputNode(songBus, null);
		mixer.setRenderCallback(songBus, mixCallbackRT);
		// configure decoder
		decoder.setDataSource(song.fileURL, sd_24K);
		decoder.reset();
		decoder.attachEffect(soundEffect);
		decoder.startNode();
		// config encoder
		encoder.setFile(mixedSong.recordFileURL, sd_24K);
		// config mic
		mic.setRecordException(mRecordException);
		mic.reset();

		enableEffect(EffectEnable);

		stub.attachEffect(null);

		if (!(status == SongStudioStatus.Previewing || status == SongStudioStatus.Stopped)) {

			mixer1.setInputNode(recordBus, mic);

			// Positive skipTime drops that many mic frames; negative skipTime queues its byte
			// length of zeros in fifo1, so the voice enters the mix that much later.
			if (skipTime > 0) {
				skipFrame = sd_24K.getSamples(skipTime);
			} else if (skipTime < 0) {
				byte[] fillData = new byte[sd_24K.getByteSize(-skipTime)];
				fifo1.write(fillData, fillData.length);
			}
			ULog.d(TAG, "skipTime: " + skipTime);

			// Opens the gate in mix1Callback and micCallback for voice data.
			isReady = true;
			speaker.prepare();
			mic.prepare();

			speaker.startNode();

			// The mic and encoder start only on the speaker's first marker, and cutBuffer gets the
			// speaker position reported there.
			speaker.setOnMarkerListen(new AudioNodeSpeaker.onMarkerListen() {

				@Override
				public void onMarkerFirst(int currentPosition) {
					if ((status == SongStudioStatus.Previewing || status == SongStudioStatus.Stopped)) {
						return;
					}
					ULog.d(TAG, "setOnMarkerListen: status " + status);
					mic.startNode();
					mic.cutBuffer(currentPosition);
					encoder.startNode();

				}
			});

		}
	}

	/**
	 * Each buffer is flipped to read mode, written to its file channel at the channel's current
	 * position, then cleared; null buffers are skipped, and records are written before songs.
	 */
	public void saveBuffer() {
		try {
			if (recordBuffer1 != null) {

				((Buffer) recordBuffer1.getByteBuffer()).flip();
				recordRos.getChannel().write(recordBuffer1.getByteBuffer());
				((Buffer) recordBuffer1.getByteBuffer()).clear();
			}
			if (recordBuffer2 != null) {

				((Buffer) recordBuffer2.getByteBuffer()).flip();
				recordRos.getChannel().write(recordBuffer2.getByteBuffer());
				((Buffer) recordBuffer2.getByteBuffer()).clear();
			}
			if (songBuffer1 != null) {

				((Buffer) songBuffer1.getByteBuffer()).flip();
				songRos.getChannel().write(songBuffer1.getByteBuffer());
				((Buffer) songBuffer1.getByteBuffer()).clear();
			}
			if (songBuffer2 != null) {

				((Buffer) songBuffer2.getByteBuffer()).flip();
				songRos.getChannel().write(songBuffer2.getByteBuffer());
				((Buffer) songBuffer2.getByteBuffer()).clear();
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	public boolean isWritingByteBuffer() {

		// Always false before the first record(), since all four buffers must exist.
		return recordBuffer1 != null
				&& recordBuffer2 != null
				&& songBuffer1 != null
				&& songBuffer2 != null
				&& (recordBuffer1.isWriting || recordBuffer2.isWriting
						|| songBuffer1.isWriting || songBuffer2.isWriting);
	}

	/**
	 * 播放试听
	 */
	public void preview() {
		// stop() does not set Stopped, and both files are reopened read-only with the song at
		// position 0. A stored delay is reapplied, so the voice file is positioned relative to the
		// song.
		stop();

		fifo.clear();
		fifo1.clear();
		effect.reset();
		try {
			if (recordRos != null) {
				recordRos.close();
			}
			recordRos = new RandomAccessFile(RecordFilePath, READMODE);
		} catch (IOException e1) {

			e1.printStackTrace();
		}
		try {
			if (songRos != null) {
				songRos.close();
			}
			songRos = new RandomAccessFile(songPcmFilePath, READMODE);
			songRos.getChannel().position(0);
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		ULog.d(TAG, "totaldealyTime: " + totalDelayTime);
		if (totalDelayTime!=0) {
			setDelay(totalDelayTime,true);
		}
		status = SongStudioStatus.Previewing;

		enableEffect(EffectEnable);
		mic.attachEffect(null);
		// config mixer1
		mixer1.setInputNode(recordBus, stub);
		stub.setRenderCallback(songBus, stubCallback);
		mixer1.disableBus(recordBus,false);
		mixer1.setRenderCallback(songBus, mix1Callback);
		mixer1.setRenderCallback(recordBus, null);
		mixer1.setInputNode(songBus, null);

		// config speaker
		speaker.prepare();
		speaker.startNode();

	}

	public boolean isPlaying() {
		return speaker.isPlaying();
	}

	public void previewPause() {

		// Once the speaker has stopped, both methods restart preview from the beginning, because
		// preview() reopens the files.
		if (speaker.isStopped()) {
			preview();
		} else {
			speaker.pause();
		}
	}

	public void previewPlay() {

		if (speaker.isStopped()) {
			preview();
		} else {
			speaker.play();
		}
	}

	/**
	 * 停止
	 */
	private void stop(boolean imStop) {

		// Previewing stops only the speaker; Recording stops speaker, decoder and mic and passes 0
		// or 1 to encoder.stop. Only imStop true sets Stopped here, so stop() leaves the status
		// for flistener to count under.
		ULog.d(TAG, "status " + status + " imstop " + imStop);
		switch (status) {
		case Previewing:
			speaker.stopNode();
			break;
		case Recording:

			speaker.stopNode();
			decoder.stopNode();
			mic.stopNode();
			if (imStop) {
				encoder.stop(0);
			} else {
				encoder.stop(1);
			}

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
		stop(false);
	}

	@Override
	public void retry() {
		// Builds a new reverb effect without the parameter configRealTime set; record() then
		// attaches it through enableEffect.
		stop(true);
		effect = new AudioEffect();

		effect.attachEffect("reverb");
		record();
	}

	public void save() {

		// Resets the finish count before stop() so that nodes stopping now are counted from zero.
		finishFlag = 0;
		ULog.d(TAG, "save stop");
		stop();
		ULog.d(TAG, "save stop end");

		fifo.clear();
		fifo1.clear();
		savedFrame = 0;
		status = SongStudioStatus.Saving;
		// While saving, two counted finishes end the pass and close the files.
		savingQuitCount = 2;
		try {
			if (recordRos != null) {
				recordRos.close();
			}
			recordRos = new RandomAccessFile(RecordFilePath, READMODE);
			// Negative delay: its byte length of zeros is queued in fifo1. Positive delay: that
			// many bytes of the voice file are skipped.
			if (totalDelayPos < 0) {
				fifo1.clear();
				byte[] addData = new byte[(int) -totalDelayPos];
				fifo1.write(addData, addData.length);
			} else if (totalDelayPos > 0){
				recordRos.skipBytes((int) totalDelayPos);
			}
		} catch (IOException e1) {

			e1.printStackTrace();
		}
		try {
			if (songRos != null) {
				songRos.close();
			}
			songRos = new RandomAccessFile(songPcmFilePath, READMODE);

		} catch (IOException e1) {

			e1.printStackTrace();
		}

		// Both fifos are cleared again here, so the leading silence for a negative delay is
		// written into fifo1 once more.
		fifo.clear();
		fifo1.clear();
		if (totalDelayPos < 0) {
			byte[] leadData = new byte[(int) -totalDelayPos];
			fifo1.write(leadData, leadData.length);
		}

		enableEffect(EffectEnable);
		mic.attachEffect(null);

		// config mixer
		mixer.setInputNode(recordBus, stub);
		stub.setRenderCallback(songBus, stubCallback);

		mixer.disableBus(recordBus,false);
		mixer.setRenderCallback(songBus, mix1Callback);
		mixer.setRenderCallback(recordBus, null);
		mixer.setInputNode(songBus, null);

		// The encoder file is set and the node started after 500 ms, on mHandler's thread.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				encoder.setFile(mixedSong.recordFileURL, sd_24K);
				encoder.startNode();
			}
		}, 500);

		ULog.d(TAG, "save staring");
	}

	/**
	 * Created during construction, so it is bound to the Looper of the constructing thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Pending preview seek in bytes of the song file; set by seekToPosition and consumed by
	 * mix1Callback.
	 */
	private int seekPos = 0;

	@Override
	public void setDelay(long seekDelayTime,boolean isInitRosPosition) {

		// With no voice file open, the delay is not even stored.
		if (recordRos == null) {
			return;
		}
		totalDelayTime = seekDelayTime;
		totalDelayPos = sd_24K.getByteSize(seekDelayTime);

		ULog.d(TAG, "seek totalDelayPos :" + totalDelayPos);
		ULog.d(TAG, "seekDelayTime :" + seekDelayTime);
		ULog.d(TAG, "totalDelayTime :" + totalDelayTime);
		try {

			synchronized (recordRos) {
				// This local seekPos shadows the field, so a pending preview seek is untouched.
				// With song pointer 48000: delay -50000 gives -2000 and a seek to 0; delay 4002
				// gives 52002, rounded to 52000.
				long seekPos = songRos.getFilePointer() + totalDelayPos;
				if (seekPos < 0) {
					recordRos.seek(0);
				} else {
					recordRos.seek((seekPos / 4) * 4);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void seekToPosition(int position) {
		// Outside preview any pending seek is dropped. In preview, a position is accepted only if
		// position plus delay falls within the voice file; otherwise it is ignored.
		if (status != SongStudioStatus.Previewing) {
			seekPos = 0;
		} else {
			try {
				if (recordRos != null && position + totalDelayPos < recordRos.length() && position + totalDelayPos >= 0) {
					seekPos = position;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			ULog.d(TAG, "PositionseekToPosition" + position);
		}

	}

	/**
	 * Remembered so that record, preview and save can apply the same choice again after the graph
	 * changes.
	 */
	private boolean EffectEnable = false;

	@Override
	public void enableEffect(boolean enabled) {
		// In preview and save the voice flows through stub, so the effect goes there; otherwise it
		// goes on the mic, and mic.enableEffect is always called.
		AudioNode node = mic;
		switch (status) {
		case Previewing:
		case Saving:
			node = stub;
			break;
		default:
			break;
		}
		EffectEnable = enabled;
		if (enabled) {
			node.attachEffect(effect);
		} else {
			node.attachEffect(null);
		}
		mic.enableEffect(enabled);
	}

	/**
	 * 设置音量
	 * 
	 * @param busId
	 * @param value
	 */
	@Override
	public void setVolume(int busId, float value) {

		switch (busId) {
		case recordBus:
			// Recording the voice bus with a stored preference set leaves both mixers at 1.0 and
			// applies the value only on the mic; every other case puts the same value on all three
			// nodes.
			if (status == SongStudioStatus.Recording && PreferencesUtils.loadPrefBooleanWriteable(KShareApplication.getInstance(), "vivo_karaoke", false)) {
				mixer.setInputVolume(busId, 1.0f);
				mixer1.setInputVolume(busId, 1.0f);
				mic.setInputVolume(busId, value);
				break;
			}
			mixer.setInputVolume(busId, value);
			mixer1.setInputVolume(busId, value);
			mic.setInputVolume(busId, value);
			break;
		default:
			mixer.setInputVolume(busId, value);
			mixer1.setInputVolume(busId, value);
			mic.setInputVolume(busId, value);
			break;
		}
	}

	@Override
	public void setEffectParam(int pname) {
		// Value 4 turns the effect off; any other value turns it on and goes to both the effect
		// and the mic.
		if (pname == 4) {
			enableEffect(false);
		} else {
			enableEffect(true);
			effect.setEffectParam(pname);
			mic.setEffectParam(pname);
		}

	}

	@Override
	public void setPitch(int pitch) {
		// soundEffect is attached to the decoder in record(), so pitch changes affect the song.
		if (soundEffect != null) {
			soundEffect.setPitch(pitch);
		}
	}

	@Override
	public long getDuration() {
		// Before any voice frame is counted, it uses the decoder's duration in seconds, so 180.5
		// gives 180500 ms.
		return totalFrame == 0 ? (long) (decoder.getDuration() * 1000)
				: (long) sd_24K.getMillsByFrame(totalFrame);
	}

	@Override
	public long getCurrentPlaybackTime() {
		return speaker.getCurrentPlaybackTime();
	}

	public long getSongRosLength() {
		// These getters return 0 when no file is open or on an IOException, so 0 does not tell
		// those apart from an empty file.
		if (songRos != null) {
			try {
				return songRos.length();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public long getSongRosPointer() {
		try {
			if (songRos != null) {
				return songRos.getFilePointer();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public long getRecordRosLength() {
		try {
			if (recordRos != null) {
				return recordRos.length();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public long getRecordRosPointer() {
		try {
			if (recordRos != null) {
				return recordRos.getFilePointer();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public long getMillsByByte(long byteSize) {
		return sd_24K.getMillsByByte(byteSize);
	}

	public double getSavingProgress() {
		// Seconds of audio passed on since save() reset savedFrame.
		return (double) sd_24K.getMillsByFrame(savedFrame) / 1000.0;
	}

	public void seek(double time) {

		// Moves only the decoder; preview position is set through seekToPosition.
		decoder.seek(time);
	}

}
