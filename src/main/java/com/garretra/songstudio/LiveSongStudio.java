/*
 * Runs a live karaoke session. It plays a song, captures the singer's voice, mixes the two and
 * publishes the mix over RTMP, with camera frames as an option. The speaker pulls mixer1, whose
 * render callbacks copy the decoded song and the mic data into two fifos. The encoder pulls mixer,
 * whose callbacks drain those fifos and wait until enough data has arrived. The status field, the
 * fifos, isReady, skipFrame and totalFrame are shared between those callbacks and the control
 * methods. A caller constructs the studio (which wires the graph through configRealTime),
 * optionally sets video sizes and a play view, calls record() and later stop() or retry(); the
 * finish listener sets Stopped once enough nodes report completion, while play() is a separate
 * preview path.
 */
package com.garretra.songstudio;

import cn.symetix.gallavia.rtmpclient.AudioPubChannel;
import cn.symetix.gallavia.rtmpclient.Client;
import cn.symetix.gallavia.rtmpclient.NetStream;
import cn.symetix.gallavia.rtmpclient.PubInterface;
import cn.symetix.gallavia.rtmpclient.RtmpClientManager2;
import cn.symetix.gallavia.rtmpclient.VideoPlayerInterface;
import cn.symetix.gallavia.rtmpclient.VideoPubChannel;
import cn.symetix.gallavia.rtmpclient.VideoSize;
import cn.symetix.gallavia.utils.URLUtils;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.utils.YUVUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LiveSongStudio extends BaseSongStudio{
    public static final String TAG = "SongStudio";
    private FFAudioDecoder decoder = new FFAudioDecoder();
    private RtmpClientAudioEncoder encoder = new RtmpClientAudioEncoder();
    private RtmpClientVideoEncoder videoencoder = new RtmpClientVideoEncoder();
    private AudioNodeSpeaker speaker = new AudioNodeSpeaker();
    /**
     * mixer1 is pulled by the speaker and fed by the decoder and mic; mixer has no input nodes of
     * its own, is filled through mixCallbackRT from the fifos, and is pulled by the encoder.
     */
    private AudioNodeMixer mixer = new AudioNodeMixer();
    private AudioNodeMixer mixer1 = new AudioNodeMixer();
    private AudioNodeMic mic = new AudioNodeMic();
    /**
     * The stub takes the reverb instead of the mic during preview and saving.
     */
    private AudioNodeStub stub = new AudioNodeStub();
    boolean isHeadPhone = false ;
    static {
        // Loads the native library when the class is first initialized, before any instance
        // exists; a missing library fails with UnsatisfiedLinkError.
        System.loadLibrary("ffmpeg_jni");
    }

    /**
     * Bus indices used by both mixers and by the fifo choice in the callbacks: bus 0 is the song
     * and goes to fifo, bus 1 is the voice and goes to fifo1.
     */
    public static final int songBus = 0;
    public static final int recordBus = 1;
    boolean isRealTime = false;
    long skipTime = 0;
    boolean isTimeAdjusted = false;
    /**
     * Voice frames seen on mixer1's record bus since record(), including skipped ones; getDuration
     * reads it.
     */
    long totalFrame = 0;
    long savedFrame = 0;
    /**
     * Voice frames still to drop; set from skipTime in record() and counted down by mix1Callback.
     */
    long skipFrame = 0;
    boolean imStop = true;
    /**
     * Set by record() once the mic path is wired; until then mix1Callback ignores voice data.
     */
    boolean isReady = false;

    private int mWidth = 0;
    private int mHeight = 0;
    private int mOutWidth = 0;
    private int mOutHeight = 0;
    /**
     * Stays -1 until initInOutVideo or updateInOutVideo sets it; it is passed with mQuality to
     * each new video channel.
     */
    private int mBitRate = -1;
    private int mQuality = 0;
    /**
     * Milliseconds by which the voice is shifted against the song at the next record(): a positive
     * value drops that much mic audio, a negative one pads the voice fifo with silence.
     */
    @Override
    public void setSkipTime(long time)
    {
        skipTime = time;
    }
    /**
     * Reacts only to the "headphone" key and only while recording; value must then be a non-null
     * Boolean, since it is unboxed. With headphones the mic gets voice playback mode 1, without
     * them mode 0.
     */
    @Override
    public  void onValueChanged(String key, Object value)
    {
        if(status == SongStudioStatus.Recording && (key.equals("headphone"))) {
            isHeadPhone = (Boolean)value;
            if ( isHeadPhone ) {
                mic.changeVoicePlayBack(1);
            } else {
                mic.changeVoicePlayBack(0);
            }
            // The record bus of mixer1 stays disabled in non-real-time sessions; in real-time
            // sessions it is disabled only when no headphones are connected.
            if(!isRealTime)
                mixer1.disableBus(1, true);
            else
                mixer1.disableBus(1, !isHeadPhone);
        }
    }
    /**
     * Wires the node graph once per instance and is called by both constructors. It can use
     * effect, sd_24K and other fields declared further down because all field initializers run
     * before a constructor body. Every node reports to the same finish listener, so flistener
     * counts completions across the whole graph.
     */
    void configRealTime()
    {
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
        mic.setRenderCallback(0, micCallback);
        mic.setRecordException(mRecordException);
        // mixer1 has two input buses, song and record, and both route through mix1Callback, which
        // copies what the buses pull into the fifos.
        mixer1.setOutputStreamFormat(sd_24K);
        mixer1.setInputBusNumber(2);
        mixer1.setRenderCallback(0, mix1Callback);
        mixer1.setRenderCallback(1, mix1Callback);

        // mixer gets mixCallbackRT on the record bus here; record() adds it on the song bus, so
        // both of its buses read from the fifos rather than from input nodes.
        mixer.setOutputStreamFormat(sd_24K);
        mixer.setInputBusNumber(2);
        mixer.setRenderCallback(1, mixCallbackRT);

        // Bytes per frame at the mixer output; the callbacks multiply frame counts by it to get
        // byte counts for the fifos.
        mixerFrameSize = mixer.getOutputStreamFormat().getSampleSize();

        mic.setOutputStreamFormat(sd_24K);
        speaker.setOutputStreamFormat(sd_24K);
        // Playback pulls mixer1 through the speaker and the encoder pulls mixer, so two separate
        // consumers drive the graph.
        speaker.setInputNode(0, mixer1);
        encoder.setInputNode(0, mixer);

        latency = sd_24K.getByteSize(speaker.getLatency() + mic.getLatency());
        // This is the value that sizes the fifos: the byte size of 1000 ms in sd_24K.
        latency = sd_24K.getByteSize(1000);
        // Each fifo holds twice that, the byte size of two seconds, which limits how much song and
        // voice can queue ahead of the encoder.
        fifo = new AudioWrapBuffer(latency  * 2);
        fifo1 = new AudioWrapBuffer(latency  * 2);
    }

    /**
     * Builds a studio that publishes to separate audio and video URLs; openvideo decides whether
     * initRtmpClient sets up a video connection and whether pushVideoData sends frames. A null mod
     * keeps Normal.
     */
    public LiveSongStudio(Song song, boolean isRealTime, String audio, String video, SongStudioMod mod, boolean openvideo) {
        this.song = song;
        this.isRealTime = isRealTime;
        mAudioUrl = audio;
        mVideoUrl = video;
        if(mod != null) mMod = mod;
        mPushVideo = openvideo;
        configRealTime();
    }
    /**
     * Builds a studio from a record URL with params and checksum; mAudioUrl and mVideoUrl stay
     * null here and video pushing stays off.
     */
    public LiveSongStudio(Song song, boolean isRealTime, String url, String params, String checksum, SongStudioMod mod)
    {
        this.song = song;
        this.isRealTime = isRealTime;
        mRecordUrl = url;
        mParams = params;
        mChecksum = checksum;
        if(mod != null) mMod = mod;
        configRealTime();
    }
    private VideoPlayerInterface mPlayView = null;
    public void attachPlayView(VideoPlayerInterface playview) {
        mPlayView = playview;
    }
    /**
     * Stores sizes and quality for the video channel built in the next initRtmpClient call; it
     * does not touch a running channel.
     */
    public void initInOutVideo(int width, int height, int outwidth, int outheight, int bitrate, int quality) {
        mWidth = width;
        mHeight = height;
        mOutWidth = outwidth;
        mOutHeight = outheight;
        mBitRate = bitrate;
        mQuality = quality;
    }
    /**
     * Same as initInOutVideo, but also forwards the new sizes to the live video channel when one
     * exists.
     */
    public void updateInOutVideo(int width, int height, int outwidth, int outheight, int bitrate, int quality) {
        mWidth = width;
        mHeight = height;
        mOutWidth = outwidth;
        mOutHeight = outheight;
        mBitRate = bitrate;
        mQuality = quality;
        if(mVideoInput != null)
            mVideoInput.updateVideoSize(new VideoSize(width, height),
                    new VideoSize(outwidth, outheight), bitrate, quality);
    }
    /**
     * A new video channel gets setInOutSize only when all four dimensions are positive; otherwise
     * that call is skipped.
     */
    public boolean isSetInOutSize() {
        return (mWidth > 0 && mHeight > 0 && mOutWidth > 0 && mOutHeight > 0);
    }

    FFAudioDecoder.DecodeListener decodeListener = new FFAudioDecoder.DecodeListener() {
        @Override
        public void onStatusChanged(FFAudioDecoder decoder) {
        }
    };

    AudioWrapBuffer fifo;
    AudioWrapBuffer fifo1;
    /**
     * Feeds mixer's song and record buses from fifo and fifo1. While recording it holds the
     * encoder's pull until the fifo can supply the full request, then reads it. Outside Recording
     * it returns frames without writing outputData.
     */
    AudioNode.RenderCallback mixCallbackRT = new AudioNode.RenderCallback() {
        @Override
        public int renderCallback(int busNum, byte[] outputData, int frames) {
            AudioWrapBuffer ff = null;
            if(busNum == songBus)
                ff = fifo;
            else
                ff = fifo1;
            if(status == SongStudioStatus.Recording) {
                // wait until the fifo holds enough data, unless the decoder has finished and drained
                while (!(decoder.getStatus() == 6 &&
                                decoder.getBufferUsedSize() < frames * mixerFrameSize) &&
                                ff.contentSize() < frames * mixerFrameSize &&
                                status == SongStudioStatus.Recording) {
                    // Sleeps half a buffer's duration per check, so the fifo is polled about twice
                    // per buffer period; the loop also ends when status leaves Recording, which
                    // releases a waiting encoder on stop(true).
                    long millsByFrame = mixer.getOutputStreamFormat().getMillsByFrame(frames);
                    try {
                        Thread.sleep(millsByFrame/2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // read returns bytes; dividing by the frame size gives frames, so with a 4-byte
                // frame a partial read of 3000 bytes yields 750 frames.
                int f = ff.read(outputData, frames * mixerFrameSize) / mixerFrameSize;
                // A short read while status is still Recording can only follow the decoder
                // condition ending the wait above, and it stops the mic and speaker synchronously.
                if (f < frames && status == SongStudioStatus.Recording) {
                    if (mic.isRunning) {
                        mic.syncStop();
                    }
                    speaker.syncStop();
                }
                // Returning the smaller count tells the mixer how much of the buffer is valid.
                frames = f;
            }
            return frames;
        }
    };
    protected boolean recordBufferBus1 = true;
    protected boolean songBufferBus1 = true;
    /**
     * Runs on each mixer1 bus pull and copies the pulled data into a fifo for mixer to consume. It
     * returns frames unchanged when not recording or when voice data is skipped, and otherwise the
     * number of frames the fifo accepted.
     */
    AudioNode.RenderCallback mix1Callback = new AudioNode.RenderCallback() {
        @Override
        public int renderCallback(int busNum, byte[] outputData, int frames) {
            int ret = frames;

            if( status == SongStudioStatus.Recording)
            {
                AudioWrapBuffer ff = null;
                if(busNum == songBus)
                    ff = fifo;
                else
                    ff = fifo1;
                // Voice data is taken only after the mic is running and record() has set isReady;
                // totalFrame counts these frames even while they are being skipped.
                if (busNum == recordBus) {
                    if (mic.isRunning && isReady) {
                        totalFrame += frames;
                        // skipFrame is consumed in whole callbacks: with skipFrame 1000 and 256
                        // frames per call, four calls (1024 frames) are dropped and it ends at
                        // -24, after which writes resume.
                        if(skipFrame > 0) {
                            skipFrame -= frames;
                        }
                        else
                            ret = ff.write(outputData, frames * mixer1.getSampleSize()) / mixer1.getSampleSize();
                    }
                } else if (busNum == songBus) {
                    // Song data is queued whenever recording, with no gating on the mic.
                    ret = ff.write(outputData, frames * mixer1.getSampleSize()) / mixer1.getSampleSize();
                }
            }
            return ret;
        }
    };

    /**
     * Leaves mic data as it is and reports every frame as processed.
     */
    AudioNode.RenderCallback micCallback = new AudioNode.RenderCallback() {
        @Override
        public int renderCallback(int busNum, byte[] outputData, int frames) {
            int ret = frames;
            if (status == SongStudioStatus.Recording && isReady) {
            }
            return ret;
        }
    };
    /**
     * Counts finish events from speaker, decoder, mic and encoder nodes; it carries across runs
     * and is reset only when it reaches the quit count.
     */
    int finishFlag = 0;
    /**
     * Forwards encoder interruptions to the caller's listener with this studio as the source.
     */
    AudioNode.InterruptListener interruptlistener = new AudioNode.InterruptListener() {

        @Override
        public void onInterrupted(AudioNode node, AudioNode.InterruptAction action) {
            if (onInterruptListener != null) onInterruptListener.OnInterrupted(LiveSongStudio.this, action);
        }
    };

    /**
     * Decides when a session is over. The required count depends on status at the time of each
     * event: 2 for preview, savingQuitCount while saving and 4 otherwise, so a recording ends
     * after four counted events, such as one each from speaker, decoder, mic and encoder. Events
     * from node types not listed are logged but not counted.
     */
    AudioNode.FinishListener flistener = new AudioNode.FinishListener() {
        @Override
        public void onFinished(AudioNode node){
            ULog.d(TAG, "onFinished status = "+status+ " :" + node.getClass());
            int quitCount;
            switch(status) {
                case Previewing:
                    quitCount = 2;
                    break;
                case Saving:
                    quitCount = savingQuitCount;
                    break;
                default:
                    quitCount = 4;
                    break;
            }
            AudioNode.AudioNodeType type = node.getType();
            switch (type) {
                case AudioNodeType_Speaker:
                case AudioNodeType_Decoder:
                case AudioNodeType_Mic:
                case AudioNodeType_Encoder:
                    finishFlag++;
                    break;
                default:
                    break;
            }
            // On reaching quitCount the counter resets for the next session, status becomes
            // Stopped and the finish listener, if set, is notified.
            if(finishFlag == quitCount) // all nodes have finished
            {
                finishFlag = 0;
                status = SongStudioStatus.Stopped;
                if(onFinishListener != null) {
                    ULog.d(TAG, "Saving onFinishListener status = " + status);
                    onFinishListener.onFinished(LiveSongStudio.this);
                }
            }
        }
    };

    /**
     * effect is the reverb applied to the voice through enableEffect; soundEffect is the pitch
     * effect that record() attaches to the decoder, so it changes the song.
     */
    AudioEffect effect = new AudioEffect();
    AudioEffect soundEffect = new AudioEffect();

    int latency = 0;
    private static long MIN_DELAY_TIME = 30;
    int mixerFrameSize = 0;
    public String recordFifoFileURL =  CommonUtil.getKshareRootPath()+"/recorFifo.mp4";
    File outputFile = new File(recordFifoFileURL);
    FileOutputStream fos = null;

    /**
     * The stream format used by the mixers, mic, speaker and decoder, and for the time and size
     * conversions in this class.
     */
    StreamDescription sd_24K = new StreamDescription(24000, 2, 1);
    StreamDescription sd_44K = new StreamDescription(44100, 2, 1);


    /**
     * Shorthand for the record-URL constructor in real-time Normal mode.
     */
    public LiveSongStudio(Song song, String url, String params, String checksum) {
        this(song, true, url, params, checksum, SongStudioMod.Normal);
    }

    /**
     * Swaps the backing track mid-session; works only in Perform mode while recording and only
     * when the decoder reports status 2 or 3. The song field is replaced even when the swap is
     * refused and false is returned, so a later record() plays the new song.
     */
    public boolean ChangeSong(Song song) {
        boolean result = false;
        if (mMod == SongStudioMod.Perform
                && status == SongStudioStatus.Recording) {
            this.song = song;
            if (decoder.getStatus() == 2
                    || decoder.getStatus() == 3
            ) {

                decoder.setMod(mMod);
                // The decoder is stopped, given the new source, reset and restarted in that order;
                // mixer1's song bus keeps pulling from the same decoder object.
                decoder.stopDecoder();
                if (song != null) {
                    decoder.setDataSource(song.fileURL, sd_24K);
                }
                decoder.reset();
                decoder.startNode();
                speaker.changeLastPlaybackHeadPosition();
                result = true;
            }
        }
        return result;
    }

    /**
     * Perform allows ChangeSong during a recording; the value is also passed to the decoder with
     * setMod.
     */
    public enum SongStudioMod {
        Normal, Perform,
    }

    public SongStudioMod mMod = SongStudioMod.Normal;
    public String mRecordUrl = null;
    public String mParams = null;
    public String mChecksum = null;
    public String mAudioUrl = null;
    public String mVideoUrl = null;
    private boolean mPushVideo = false;

    private PubInterface mAudioInput = null;
    private PubInterface mVideoInput = null;
    private PubInterface mOnlyAudioInput = null;

    private boolean EffectEnable = false;
    FileOutputStream mFile = null;
    FileOutputStream mFile2 = null;
    FileOutputStream mFile3 = null;
    /**
     * Builds the RTMP publish graph and starts it. An audio-only connection is always created from
     * mAudioUrl; when video is on, a second connection is built from mVideoUrl in the layout that
     * processURLS reports. New channels replace and stop earlier ones, and the shared manager is
     * started last.
     */
    public void initRtmpClient() throws Exception{
        boolean openvideo = mPushVideo;
        // Each URL is split by URLUtils.UrlProgress; element 0 serves as the client and channel
        // address and element 1 as the stream name.
        String[] monlyaudiourls = URLUtils.UrlProgress(mAudioUrl);
        // Both the audio and the video side of the video connection are taken from mVideoUrl.
        String[] maudiourls = URLUtils.UrlProgress(mVideoUrl);
        String[] mvideourls = URLUtils.UrlProgress(mVideoUrl);
        Client audioclient = null;
        Client videoclient = null;
        NetStream videostream = null;
        VideoPubChannel videochannel = null;
        AudioPubChannel audiochannel = null;
        // The audio-only URL must split into at least two parts, or the method throws before any
        // client is registered.
        if(monlyaudiourls == null || monlyaudiourls.length < 2)
           throw(new Exception());

        // The audio-only publication uses client id 3 with stream id 2.
        AudioPubChannel onlyaudiochannel = new AudioPubChannel(monlyaudiourls[0], null);
        onlyaudiochannel.setSid(2);
        onlyaudiochannel.setCid(3);
        NetStream onlyaudiostream = new NetStream(monlyaudiourls[1], onlyaudiochannel, null, true);
        onlyaudiostream.setSid(2);
        Client onlyaudioclient = new Client(monlyaudiourls[0], null);
        onlyaudioclient.setCid(3);
        onlyaudioclient.addStream(onlyaudiostream);

        if(openvideo) {
            RtmpClientManager2.RTMP_TYPE type = RtmpClientManager2.processURLS(maudiourls, mvideourls);
            ULog.d("luolei", "initRtmpClient processURLS type: " + type);
            audiochannel = new AudioPubChannel(maudiourls[0], null);
            audiochannel.setSid(2);
            audiochannel.setCid(2);

             switch (type) {
                // One stream carries both the audio and the video channel on client 2.
                case ONE_STREAM:
                    if(openvideo) {
                        videochannel = new VideoPubChannel(mvideourls[1], null);
                        videochannel.setSid(2);
                        videochannel.setCid(2);
                        videochannel.setOutQuality(mBitRate, mQuality);
                        if(isSetInOutSize())
                            videochannel.setInOutSize(mWidth, mHeight, mOutWidth, mOutHeight);
                    }
                    NetStream audiostream = new NetStream(maudiourls[1], audiochannel, videochannel, true);
                    audiostream.setSid(2);
                    audioclient = new Client(maudiourls[0], null);
                    audioclient.setCid(2);
                    audioclient.addStream(audiostream);
                    break;
                // One client (cid 2) carries two streams: audio as stream 2 and video as stream 3.
                case ONE_CLIENT:
                    if(openvideo) {
                         videochannel = new VideoPubChannel(mvideourls[1], null);
                        videochannel.setSid(3);
                        videochannel.setCid(2);
                        videochannel.setOutQuality(mBitRate, mQuality);
                        if(isSetInOutSize())
                            videochannel.setInOutSize(mWidth, mHeight, mOutWidth, mOutHeight);
                        videostream = new NetStream(mvideourls[1], null, videochannel, true);
                        videostream.setSid(3);
                    }
                    audiostream = new NetStream(maudiourls[1], audiochannel, null, true);
                    audioclient = new Client(maudiourls[0], null);
                    audiostream.setSid(2);
                    audioclient.setCid(2);
                    audioclient.addStream(audiostream);
                    audioclient.addStream(videostream);
                    break;
                // Video gets its own client with cid 3 while audio stays on client 2.
                case TWO_CLIENT:
                        if(openvideo) {
                            videochannel = new VideoPubChannel(mvideourls[1], null);
                            videochannel.setSid(2);
                            videochannel.setCid(3);
                            videochannel.setOutQuality(mBitRate, mQuality);
                            if(isSetInOutSize())
                                videochannel.setInOutSize(mWidth, mHeight, mOutWidth, mOutHeight);
                            NetStream videostream1 = new NetStream(mvideourls[1], null, videochannel, true);
                            videoclient = new Client(mvideourls[0], null);
                            videostream1.setSid(2);
                            videoclient.setCid(3);
                            videoclient.addStream(videostream1);
                        }
                        audiostream = new NetStream(maudiourls[1], audiochannel, null, true);
                        audioclient = new Client(maudiourls[0], null);
                        audiostream.setSid(2);
                        audioclient.setCid(2);
                        audioclient.addStream(audiostream);
                    break;
                 // Only audio is published on client 2; no video channel is made, so mVideoInput
                 // is left unchanged.
                 case ERROR:
                     audiostream = new NetStream(maudiourls[1], audiochannel, null, true);
                     audiostream.setSid(2);
                     audioclient = new Client(maudiourls[0], null);
                     audioclient.setCid(2);
                     audioclient.addStream(audiostream);
                     break;
                 default:
                     break;
            }
        }
        // Clients are registered with the process-wide manager; stopRtmpClient later stops
        // connections by the cids 2 and 3 set here.
        RtmpClientManager2 manager = RtmpClientManager2.getInstance();
        if(audioclient != null) {
            ULog.d("luolei", "audio client cid: " + audioclient.cid);
            ULog.d("luolei", "audio url 0: " + maudiourls[0]);
            ULog.d("luolei", "audio url 1: " + maudiourls[1]);
            manager.addClient(audioclient);
        }
        if(videoclient != null) {
            ULog.d("luolei", "video client cid: " + videoclient.cid);
            ULog.d("luolei", "video url 0: " + mvideourls[0]);
            ULog.d("luolei", "video url 1: " + mvideourls[1]);
            manager.addClient(videoclient);
        }
        if(onlyaudioclient != null) {
            ULog.d("luolei", "audio client cid: " + onlyaudioclient.cid);
            ULog.d("luolei", "audio url 0: " + monlyaudiourls[0]);
            ULog.d("luolei", "audio url 1: " + monlyaudiourls[1]);
            manager.addClient(onlyaudioclient);
        }

        // A channel left from an earlier call is stopped before being replaced, so each of the
        // three fields holds one channel at a time.
        if(audiochannel != null) {
            ULog.d("luolei", "audiochannel sid: " + audiochannel.getSid() + "; cid: " + audiochannel.getCid());
            if(mAudioInput != null) {
                mAudioInput.stop();
                mAudioInput = null;
            }
            mAudioInput = audiochannel;
            audiochannel.startChannel();
        }
        if(videochannel != null) {
            ULog.d("luolei", "videochannel sid: " + videochannel.getSid() + "; cid: " + videochannel.getCid());
            if(mVideoInput != null) {
                mVideoInput.stop();
                mVideoInput = null;
            }
            mVideoInput = videochannel;
            videochannel.startChannel();
        }
        if(onlyaudiochannel != null) {
            ULog.d("luolei", "onlyaudiochannel sid: " + onlyaudiochannel.getSid() + "; cid: " + onlyaudiochannel.getCid());
            if(mOnlyAudioInput != null) {
                mOnlyAudioInput.stop();
                mOnlyAudioInput = null;
            }
            mOnlyAudioInput = onlyaudiochannel;
            onlyaudiochannel.startChannel();
        }
        manager.startManager();

    }
    /**
     * Stops and clears the three channels, skipping any that are null, then closes connections 2
     * and 3, the client ids used by initRtmpClient.
     */
    public void stopRtmpClient(){
        if(mAudioInput != null) {
            mAudioInput.stop();
            mAudioInput = null;
        }
        if(mVideoInput != null) {
            mVideoInput.stop();
            mVideoInput = null;
        }
        if(mOnlyAudioInput != null) {
            mOnlyAudioInput.stop();
            mOnlyAudioInput = null;
        }
        RtmpClientManager2.getInstance().stopConnect(2);
        RtmpClientManager2.getInstance().stopConnect(3);
        ULog.d("luolei", "stopRtmpClient");
    }
    /**
     * Starts a live recording: sets up publishing, resets buffers and counters, starts the
     * decoder, the video encoder and the speaker; mic and encoder start later, on the speaker's
     * first marker.
     */
    @Override
    public void record() {
        // Resetting lastPlayTime lets the first video frame of this run through the timestamp
        // check in pushVideoData.
        lastPlayTime = 0;
        // A setup failure ends the call before recording starts, and is reported as a network
        // interruption: with no publish channel nothing could be streamed.
        try {
            initRtmpClient();
        } catch (Exception e) {
            e.printStackTrace();
            if (onInterruptListener != null) onInterruptListener.OnInterrupted(this, AudioNode.InterruptAction.NET_Error);
            return;
        }
        status = SongStudioStatus.Recording;

        if(!isRealTime)
            mixer1.disableBus(1, true);
        // Clearing both fifos drops audio left from a previous run, which would otherwise be read
        // ahead of the new song.
        fifo.clear();
        fifo1.clear();
        effect.reset();
        totalFrame = 0;

        // mixer1 pulls the song straight from the decoder, while mixer's song bus has no input
        // node and reads fifo through mixCallbackRT.
        mixer1.setInputNode(songBus, decoder);

        mixer.setInputNode(songBus, null);
        mixer.setRenderCallback(songBus, mixCallbackRT);
        decoder.setMod(mMod);
        if(song != null){
            decoder.setDataSource(song.fileURL, sd_24K);
        }
        decoder.reset();
        // The pitch effect goes on the decoder, so setPitch changes the song, not the voice.
        decoder.attachEffect(soundEffect);
        decoder.startNode();

        // With a video connection the encoder publishes to its audio channel with the audio-only
        // channel as a second target; otherwise only the audio-only channel is used.
        if(mAudioInput != null) {
            encoder.setPubChannel(mAudioInput);
            encoder.setPubChannel2(mOnlyAudioInput);
        }
        else {
            encoder.setPubChannel(mOnlyAudioInput);
        }
        // The video encoder is stopped before being started, so a restart from retry begins from a
        // stopped node.
        if(mVideoInput != null) {
            videoencoder.setPubChannel(mVideoInput);
            videoencoder.stopNode();
            videoencoder.startNode();
        }

        mic.setRecordException(mRecordException);
        mic.reset();
        // Reapplies the stored effect switch; status is Recording here, so the reverb goes to the
        // mic rather than the stub.
        enableEffect(EffectEnable);

        stub.attachEffect(null);


        if (status == SongStudioStatus.Previewing
                || status == SongStudioStatus.Stopped) {
        } else {
            // The mic feeds mixer1's record bus, whose data lands in fifo1 through mix1Callback.
            mixer1.setInputNode(recordBus, mic);
            // adjust fifo
            if(skipTime > 0) {
                // A positive shift becomes a sample count that mix1Callback drops from the start
                // of the voice.
                skipFrame = sd_24K.getSamples(skipTime);
            } else if(skipTime < 0) {
                // A negative shift is prefilled as zero bytes in fifo1, delaying the voice by
                // -skipTime ms relative to the song.
                byte[] fillData = new byte[sd_24K.getByteSize(-skipTime)];
                fifo1.write(fillData, fillData.length);
            }
            ULog.d(TAG, "skipTime: " + skipTime);
            isReady = true;
            speaker.prepare();
            mic.prepare();
            speaker.startNode();
            // Mic and encoder start from the speaker's first marker, so capture and publishing
            // begin relative to playback, and the marker position is passed to mic.cutBuffer. If
            // status has become Previewing or Stopped by then, nothing starts.
            speaker.setOnMarkerListen(new AudioNodeSpeaker.onMarkerListen() {
                @Override
                public void onMarkerFirst(int currentPosition) {
                    if(status == SongStudioStatus.Previewing
                        || status == SongStudioStatus.Stopped) return;
                    ULog.d(TAG, "setOnMarkerListen: status " + status + "; current: " + currentPosition);
                    mic.startNode();
                    mic.cutBuffer(currentPosition);
                    encoder.startNode();
                }
            });
        }
    }
    public boolean isPlaying() {
        return speaker.isPlaying();
    }
    /**
     * Closes one stream if present; an IOException is only logged.
     */
    private void closeFile(FileOutputStream f) {
        if(f != null)
        {
            try {
                f.close();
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
     * Stops the nodes that belong to the status held on entry; in any other status only the file
     * streams are closed.
     */
    private void stop(boolean imStop) {
        ULog.d(TAG, "status " + status + " imstop " + imStop);
        SongStudioStatus pre = status;
        closeFile();
        switch (pre) {
            case Previewing:
                speaker.stopNode();
                decoder.stopNode();
                break;

            case Recording:
                speaker.stopNode();
                decoder.stopNode();
                mic.stopNode();
                // Calling stop() passes 1 (flush) to the encoder and leaves status unchanged for
                // the finish listener to set. retry passes 0 (stop at once) and forces Stopped.
                if (!imStop) {
                    encoder.stop(1);
                } else {
                    encoder.stop(0);
                }
                videoencoder.stopNode();
                stopRtmpClient();
                break;
            default:
                break;
        }
        // While status remains Recording, mixCallbackRT keeps waiting for fifo data and
        // mix1Callback keeps queuing; forcing Stopped ends both.
        if (imStop == true) {
            status = SongStudioStatus.Stopped;
        }
    }

    @Override
    public void stop() {
        stop(false);
    }

    /**
     * Restarts the session: stops everything at once, replaces the reverb with a new instance and
     * records again, and record() reattaches it to the mic when effects are on. skipTime carries
     * over, so the same shift applies again.
     */
    @Override
    public void retry() {
        stop(true);

        effect = new AudioEffect();
        effect.attachEffect("reverb");
        record();
    }

    public void prepareForPlay()
    {
        speaker.prepare();
        decoder.prepare();
    }
    /**
     * Previews a file: the speaker is wired straight to the decoder, bypassing both mixers and
     * fifos, so flistener needs a quit count of 2 to stop. The speaker's input stays the decoder
     * afterwards.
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
     * Switches the reverb on or off. The target is the stub during preview and saving and the mic
     * otherwise; the flag is remembered for record() to reapply, and the mic's own effect switch
     * follows it in every status.
     */
    @Override
    public void enableEffect(boolean enabled) {
        AudioNode c = null;
        switch (status) {
            case Previewing:
            case Saving:

                c = stub;
                break;
            default:
                c = mic;
                break;
        }
        EffectEnable = enabled;
        if (enabled) {
            c.attachEffect(effect);
        }else {
            c.attachEffect(null);
        }
        mic.enableEffect(enabled);
    }

    /**
     * Sets a bus volume on both mixers and the mic. For the record bus while recording, a stored
     * boolean preference holds both mixers at 1.0, so the volume is applied only at the mic.
     */
    @Override
    public void setVolume(int busNum, float volume) {
        switch (busNum) {
            case recordBus:
                if(status == SongStudioStatus.Recording && PreferencesUtils.loadPrefBooleanWriteable(KShareApplication.getInstance(), "vivo_karaoke", false))
                {
                    mixer.setInputVolume(busNum, 1.0f);
                    mixer1.setInputVolume(busNum, 1.0f);
                    mic.setInputVolume(busNum, volume);
                }
                else {
                    mixer.setInputVolume(busNum, volume);
                    mixer1.setInputVolume(busNum, volume);
                    mic.setInputVolume(busNum, volume);
                }
                break;
            case songBus:
            default:
                mixer.setInputVolume(busNum, volume);
                mixer1.setInputVolume(busNum, volume);
                mic.setInputVolume(busNum, volume);
                break;
        }

    }

    /**
     * Parameter 4 turns the reverb off; any other value turns it on and passes the value to both
     * the reverb effect and the mic.
     */
    @Override
    public void setEffectParam(int pname) {
        if (pname == 4) {
            enableEffect(false);
        } else{
            enableEffect(true);
            effect.setEffectParam(pname);
            mic.setEffectParam(pname);
        }
    }

    /**
     * Before any voice frame is counted, reports the decoder's duration scaled by 1000 and
     * truncated, e.g. 183.4567 becomes 183456; afterwards it reports the voice taken so far,
     * converted from totalFrame with sd_24K.
     */
    @Override
    public long getDuration() {
        return (totalFrame == 0 ? (long)(decoder.getDuration() * 1000) : sd_24K.getMillsByFrame(totalFrame));
    }
    /**
     * Crops an nw×nh window from a w×h frame and rotates it for 90 and 270 degrees. Input is read
     * as a w×h luma plane followed by nh/2 rows of w chroma bytes; output is nw×nh×3/2 bytes. Rows
     * come from the top, and cut is a percentage of the width that sets the left edge. The window
     * must fit, nh within h and poff + nw within w, or arraycopy throws.
     */
    private byte[] cutYUV420(byte[] data, int w, int h, int nw, int nh, int degree, long cut) {
        int size = w * h;
        int lenght = (int)((float)nw * (float)nh * (float)3/(float)2);
        byte[] ndata = new byte[lenght];
        // Left offset from the percentage: w 640 and cut 10 give 64; w 352 and cut 5 give 1760 /
        // 100 = 17 in long division.
        int poff = (int)(w * cut / 100);
        int i = 0;
        int j = 0;
        if (degree == 180 || degree == 270) {
            // For 180 and 270 the window is measured from the right edge: w 640, nw 360 and poff
            // 64 give 216, clamped at 0 when the window is wider than the remainder.
            poff = w - nw - poff;
            if(poff < 0) poff = 0;
            // Clearing the low bit keeps the offset even, so the chroma copy starts on a pair
            // boundary; 17 becomes 16.
            poff &= ~1;
            for(i = 0; i < nh; i++)
            {
                System.arraycopy(data, i * w + poff, ndata, i * nw, nw);
            }
            for(j = 0; j < nh/2; j++)
            {
                // Chroma rows are copied at the same horizontal offset, half as many as luma rows.
                System.arraycopy(data, j * w + size + poff, ndata, j * nw + nw * nh, nw);
            }
        } else {
            // No clamp on this path: cut 90 on a 640 width gives 576, and 576 + 360 runs past the
            // row.
            poff &= ~1;
            for(i = 0; i < nh; i++)
            {
                System.arraycopy(data, i * w + poff, ndata, i * nw, nw);
            }
            for(j = 0; j < nh/2; j++)
            {
                System.arraycopy(data, j * w + size + poff, ndata, j * nw + nw * nh, nw);
            }
        }
        // Only 90 and 270 rotate the cropped buffer; 180 changes only where the window is taken.
        switch (degree) {
            case  90:
                 ndata = YUVUtils.yuv_rotate_90(ndata, nw, nh);
                 break;
            case 270:
                ndata = YUVUtils.yuv_rotate_270(ndata, nw, nh);
                break;
            default:
                break;
        }
        return ndata;
    }
    /**
     * Crops each raw frame to a fixed 360×480 window.
     */
    private byte[] processVideoData(byte[] data, int w, int h, int degree, long cut) {
        return cutYUV420(data, w, h, 360, 480, degree, cut);
    }

    /**
     * Timestamp of the last frame handed to the video encoder; a frame needs a strictly later time
     * to be sent.
     */
    long lastPlayTime = 0;
    /**
     * Sends a camera frame while recording with video on. Raw frames (needEncode false) are
     * cropped and rotated first, the rest pass through, and each is stamped with the speaker's
     * total playback time so video follows the song clock.
     */
    public void pushVideoData(byte[] data, int size, int w, int h, int degree, long cut, boolean needEncode) {
        if (mPushVideo && (videoencoder != null) && (status == SongStudioStatus.Recording)) {
            byte[] ndata = data;
            if (!needEncode) {
                ndata = processVideoData(data, w, h, degree, cut);
            }

            long playTime = getTotalPlaybackTime();

            long delaytime = playTime - lastPlayTime;

            // Frames whose time has not advanced are dropped: with lastPlayTime 1000, a frame at
            // 1000 is skipped and one at 1033 is sent.
            if(delaytime > 0) {
                videoencoder.pushVideo(ndata, playTime, needEncode);
                lastPlayTime = playTime;
            }
            // The preview is drawn for every frame, including those not sent.
            if (mPlayView != null) {
                mPlayView.drawFrame(480, 360, ndata);
            }
        }
    }
    @Override
    public long getCurrentPlaybackTime() {
        return speaker.getCurrentPlaybackTime();
    }
    public long getTotalPlaybackTime() {
        return speaker.getTotalPlaybackTime();
    }

    public long getSongRosLength()
    {
        return 0;
    }
    public long getSongRosPointer()
    {
        return 0;
    }

    public long getRecordRosLength()
    {
        return 0;
    }

    public long getRecordRosPointer()
    {
        return 0;
    }

    /**
     * Converts a byte count in sd_24K to milliseconds.
     */
    public long getMillsByByte(long size) {
        return sd_24K.getMillsByByte(size);
    }

    /**
     * Saving progress in seconds, from savedFrame converted to milliseconds and divided by 1000.
     */
    public double getSavingProgress() {
        return sd_24K.getMillsByFrame(savedFrame) / 1000.0;
    }

    public void seek(double t) {
        decoder.seek(t);
    }
    @Override
    public void setDelay(long time, boolean delay) {
    }

    /**
     * Changes the song's pitch, since soundEffect is attached to the decoder in record().
     */
    @Override
    public void setPitch(int pitch) {
        if(soundEffect != null)
            soundEffect.setPitch(pitch);
    }
}
