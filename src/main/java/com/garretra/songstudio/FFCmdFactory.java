/*
 * Builds ffmpeg command lines and wraps each in an FFCmdRunThread. The executable path comes from
 * FFMPEGWrapper's data location, and the three methods differ only in direction and options: raw
 * s16le from a local URL encoded to FLV/AAC for publishing, or a stream decoded to 24 kHz mono
 * 16-bit WAV.
 */
package com.garretra.songstudio;

import android.text.TextUtils;

import cn.symetix.gallavia.utils.FFMPEGWrapper;

public class FFCmdFactory {
	private String ffmpegCommand;
	private FFMPEGWrapper ffWrapper;
	private final String TIME_OUT = "5000";
	public FFCmdFactory() {
		ffWrapper = FFMPEGWrapper.getInstance();
		// The executable sits at the ffmpeg path under FFMPEGWrapper's data_location.
		ffmpegCommand = ffWrapper.data_location + "/ffmpeg";
	}
	
	/**
	 * Mono 24 kHz s16le input is encoded twice in one process: once to pub and once to a file on
	 * external storage.
	 */
	public FFCmdRunThread getAudioInput(String pub, String input) {
		String command = ffmpegCommand + " -probesize 2048 -avioflags direct -flags low_delay -f s16le -ar 24000 -re" +" -analyzeduration 0 -i " + input + " -f flv -vf transpose=1 -vn -acodec  aac  -ar  24000  -ac 1 " + pub + " -f flv -vf transpose=1 -vn -acodec  libvo_aacenc  -ar  24000  -ac 1  /sdcard/1.flv";
		return new FFCmdRunThread(command);
	}
	
	/**
	 * Input is stereo s16le at srate, and output is 64 kbit/s stereo AAC at 24 kHz in FLV; the
	 * command is returned as an argument array.
	 */
	public FFCmdRunThread getAudioInput(String pub, String input, int srate, String params, String checksum) {
		String rtmpconn = "";
		if(!TextUtils.isEmpty(params)) {
			rtmpconn += "S:" + params;
		}
		if(!TextUtils.isEmpty(checksum)) {
			// Only a checksum gives " S:x" with a leading space; both give "S:p S:x".
			rtmpconn += " S:" + checksum;
		}
		String[] commands;
		// With neither params nor checksum, the first array is used, which has no -rtmp_conn
		// option.
		if(TextUtils.isEmpty(rtmpconn)) {
			String command = ffmpegCommand + " -probesize 2048 -avioflags direct -flags low_delay -f s16le -ar " + srate + " -ac 2" +" -re" +" -analyzeduration 0 -i " + input + " -f flv -vf transpose=1 -vn -acodec  libvo_aacenc  -ar  24000  -ab 64k -ac 2  -rw_timeout 1 " + pub;
			commands = new String[] {ffmpegCommand , "-probesize" , "2048" ,
					"-avioflags" , "direct" , "-flags" , "low_delay" , "-f" , "s16le",
					"-ar" , "" + srate, "-ac" , "2", "-re", "-analyzeduration", "0",
					"-i", input, "-f", "flv", "-vf", 
					"transpose=1", "-vn", "-acodec", "libvo_aacenc",
					"-ar", "24000", "-ab", "64k", "-ac", "2", "-rw_timeout", "5000", pub};
		} else {
			String command = ffmpegCommand + " -probesize 2048 -avioflags direct -flags low_delay -f s16le -ar " + srate + " -ac 2" +" -re" +" -analyzeduration 0 -i " + input + " -f flv -vf transpose=1 -vn -acodec  libvo_aacenc  -ar  24000  -ab 64k -ac 2  -rtmp_conn " + rtmpconn + " " + pub;
			// Unlike the first array, this one has no transpose filter and adds -rtmp_conn before
			// -rw_timeout.
			commands = new String[] {ffmpegCommand , "-probesize" , "2048" ,
					"-avioflags" , "direct" , "-flags" , "low_delay" , "-f" , "s16le",
					"-ar" , "" + srate, "-ac" , "2", "-re", "-analyzeduration", "0",
					"-i", input, "-f", "flv", "-vn", 
					"-acodec", "libvo_aacenc", "-ar", "24000", "-ab", "64k", "-ac", "2", "-rtmp_conn", rtmpconn, "-rw_timeout", "5000", pub};
		}
		return new FFCmdRunThread(commands);
	}
	
	/**
	 * Decodes pub to 24 kHz mono 16-bit WAV written to output, so each frame is 2 bytes.
	 */
	public FFCmdRunThread getAudioOutput(String pub, String output) {
		String command = ffmpegCommand + " -re -acodec aac -analyzeduration 0 -vn -itsoffset -2 -i " + pub + " -probesize 2048 -vn -acodec pcm_s16le  -ar 24000  -ac 1 -f wav " + output;
		return new FFCmdRunThread(command);
	}
}
