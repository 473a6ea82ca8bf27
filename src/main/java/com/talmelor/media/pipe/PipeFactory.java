/*
 * Builds ffmpeg command lines and wraps them in pipe objects. Every command starts with the ffmpeg
 * binary under the FFMPEGWrapper data location. Input pipes read from pipe:0 (ffmpeg's standard
 * input) or from a given address, and publish FLV to the target string appended as the last token.
 * The output pipe reads from the publisher string and writes to pipe:1, ffmpeg's standard output.
 * The output pipe is built either from a single command string or from an argument array, and the
 * array form keeps values that contain spaces as single arguments.
 */
package com.talmelor.media.pipe;

import android.text.TextUtils;
import android.util.Log;

import cn.symetix.gallavia.utils.FFMPEGWrapper;

public class PipeFactory
{

	private String ffmpegCommand;

	private FFMPEGWrapper ffWrapper = FFMPEGWrapper.getInstance();


	public PipeFactory()
	{		
		// The path is fixed once, when the object is built, so a later change to data_location
		// does not reach an existing factory.
		ffmpegCommand=ffWrapper.data_location + "/ffmpeg";
	}

	
	public AudioInputPipe getADPCMAudioInputPipe( String publisherString )
	{

		// -re reads input at its native rate. Audio is encoded as adpcm_swf at 11025 Hz mono.
		String command = this.ffmpegCommand + " -re -analyzeduration 0 -i pipe:0 -vn -acodec adpcm_swf"
				+ " -ar 11025 -ac 1 -f flv " + publisherString;
	
		return newAudioInputPipe(command);
	}
	
	public AudioInputPipe getADPCMAudioInputPipeWithTCP( String publisherString ,String address)
	{
		// The input is headerless signed 16-bit little-endian PCM read from the given address
		// instead of standard input.
		String command = this.ffmpegCommand +" -f s16le -re -analyzeduration 0"
				+ " -i "+address
				+ " -vn -acodec adpcm_swf"
				+ " -ar 11025 -ac 1 -f flv " + publisherString;
		
		return newAudioInputPipe(command);
	}
	
	public AudioInputPipe getNellymoserAudioInputPipe( String publisherString )
	{

		// The Nellymoser output is 8000 Hz mono at 16 kbit/s, and muxdelay/muxpreload 0 remove the
		// muxer's start delay.
		String command = this.ffmpegCommand + " -re -analyzeduration 0 -muxdelay 0 -muxpreload 0 -i pipe:0 -vn -acodec nellymoser -ar 8000 -ac 1 -ab 16k -f flv " + publisherString;
		return newAudioInputPipe(command);
	}
	

	public AudioInputPipe getAACAudioInputPipe( String publisherString ) throws Exception
	{
		// The AAC output is 24000 Hz mono at 16 kbit/s.
		String command = this.ffmpegCommand + " -re" +
				" -strict experimental" +
				" -strict -2" +
				" -analyzeduration 0" +
				" -i pipe:0 -vn" +
				" -acodec aac" +
				" -strict -2" +
				" -ac 1" +
				" -ar 24000" +
				" -ab 16k" +
				" -f flv " + publisherString;


		return newAudioInputPipe(command);
	}

	
	public AudioOutputPipe getAudioOutputPipe( 
			String publisherString, int audioFileFormat ,String codecName,String sourceCodec,String params,String checksumInfo )
	{
		AudioOutputPipe pre=null;
		
		String command = null;
		String[]	cmds=null;
		String command_end = "" ;

		String rtmpconn = "";
		// Builds the -rtmp_conn value. For example, params "abc" and checksum "x1" give "S:abc
		// S:x1". A checksum alone gives " S:x1", with a leading space, which still counts as
		// non-empty.
		if(!TextUtils.isEmpty(params)){
			rtmpconn = rtmpconn +"S:"+params;
		}

		if(!TextUtils.isEmpty(checksumInfo)){
			rtmpconn = rtmpconn +" S:"+checksumInfo;
		}

		if( audioFileFormat == 1 ) 
		{
			if(codecName.equals("pcm_s16le"))
				command_end+="pcm_s16le -ar 24000 -ac 1";
				command_end +=" -f wav pipe:1";
		}
		// A null sourceCodec throws NullPointerException here.
		if(sourceCodec.equals("aac")){
			if(TextUtils.isEmpty(rtmpconn)) {
				command = this.ffmpegCommand + " -re -acodec aac " + "-analyzeduration 0 " +
						"-vn -itsoffset -2  " +
						"-i " + publisherString +
						" -vn -acodec ";
				// The array always decodes to pcm_s16le at 24000 Hz mono WAV on standard output,
				// whatever audioFileFormat and codecName say, and keeps publisherString as one
				// argument.
				String[] temp = {ffmpegCommand, "-re", "-acodec", "aac", "-analyzeduration", "0",
						"-vn", "-itsoffset", "-2",
						"-i", publisherString, "-vn", "-acodec", "pcm_s16le",
						"-ar", "24000", "-ac", "1", "-f", "wav", "pipe:1"};
				cmds = temp;
			}else{
				command = this.ffmpegCommand + " -re -acodec aac " + "-analyzeduration 0 " +
						"-vn -itsoffset -2  " +
						"-rtmp_conn " + rtmpconn +
						" -i " + publisherString +
						" -vn -acodec ";
				// rtmpconn is one array element, so "S:abc S:x1" reaches ffmpeg as a single value
				// with its space intact.
				String[] temp = {ffmpegCommand, "-re", "-acodec", "aac", "-analyzeduration", "0",
						"-vn", "-itsoffset", "-2",
						"-rtmp_conn",rtmpconn,
						"-i", publisherString, "-vn", "-acodec", "pcm_s16le",
						"-ar", "24000", "-ac", "1", "-f", "wav", "pipe:1"};
				cmds = temp;
			}
		}else if(sourceCodec.equals("nellymoser")){
			if(TextUtils.isEmpty(rtmpconn)) {
				// Options placed before -i apply to the input: they force Nellymoser decoding at
				// 8000 Hz mono and shift its timestamps by -5 seconds.
				command = this.ffmpegCommand + " -re " + "-analyzeduration 0 " +
						"-vn -itsoffset -5 " +
						"-acodec nellymoser " +
						"-ar 8000 -ac 1 " + //nellymoser 8000 1
						" -i " + publisherString +
						" -vn -acodec ";
			}else{
				command = this.ffmpegCommand + " -re " + "-analyzeduration 0 " +
						"-vn -itsoffset -5 " +
						"-acodec nellymoser " +
						"-ar 8000 -ac 1 " + //nellymoser 8000 1
						" -rtmp_conn " +rtmpconn+
						" -i " + publisherString +
						" -vn -acodec ";
				// Only the rtmp_conn value stays whole. The text around it is split on whitespace,
				// so a publisherString with spaces would split. If command_end is empty, the
				// argument list ends at "-acodec".
				cmds = argsAround(this.ffmpegCommand + " -re -analyzeduration 0 -vn -itsoffset -5 -acodec nellymoser -ar 8000 -ac 1 -rtmp_conn",
						rtmpconn, "-i " + publisherString + " -vn -acodec " + command_end);
			}
		}else if(sourceCodec.equals("adpcm_swf")){
			if(TextUtils.isEmpty(rtmpconn)) {
				command = this.ffmpegCommand + " -re " + "-acodec adpcm_swf "
						+ " -i " + publisherString +
						" -vn -acodec ";
			}else{
				command = this.ffmpegCommand + " -re " + "-acodec adpcm_swf "
						+ " -rtmp_conn " +rtmpconn
						+ " -i " + publisherString +
						" -vn -acodec ";
				cmds = argsAround(this.ffmpegCommand + " -re -acodec adpcm_swf -rtmp_conn",
						rtmpconn, "-i " + publisherString + " -vn -acodec " + command_end);
			}
		}else{
			// Any other codec, including an empty string, is rejected.
			throw new UnsupportedOperationException("no support dor source codec ["+sourceCodec+"]" );
		}
		
		// The aac branch and any branch with an rtmp_conn value fill cmds. The others finish the
		// string with command_end, which stays empty unless audioFileFormat is 1.
		if(cmds !=null){
			AudioOutputPipe subscriber = new FFMPEGAudioOutputPipe(cmds);
			pre=subscriber;

		}else{
			// Only string commands get command_end appended here. For format 1 with codecName
			// pcm_s16le, the command ends "-acodec pcm_s16le -ar 24000 -ac 1 -f wav pipe:1".
			command += command_end ;
			Log.d("AudioSubscriber", command);
			AudioOutputPipe subscriber = new FFMPEGAudioOutputPipe(command);
			pre = subscriber;
		}
		return pre;
	}
	
	private FFMPEGAudioInputPipe newAudioInputPipe( String command )
	{
		FFMPEGAudioInputPipe pipe = new FFMPEGAudioInputPipe(command);
		return pipe ;
	}

	/**
	 * Joins split head tokens, the unsplit value, and split tail tokens. For example, head "a -b",
	 * value "S:x S:y" and tail "-i u" give [a, -b, S:x S:y, -i, u]. An empty tail would contribute
	 * one empty-string element.
	 */
	private static String[] argsAround( String head, String value, String tail )
	{
		String[] a = head.trim().split("\\s+");
		String[] b = tail.trim().split("\\s+");
		String[] all = new String[a.length + 1 + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		all[a.length] = value;
		System.arraycopy(b, 0, all, a.length + 1, b.length);
		return all;
	}

	/**
	 * Reads video from standard input with audio dropped, and publishes 25 fps, 100 kbit/s,
	 * 320x240 FLV.
	 */
	public AudioInputPipe getVideoInputPipe( String publisherString )
	{
		String command = this.ffmpegCommand + " -re -i pipe:0 -an " +
				"-r 25 -f flv -b 100k " +
				"-s 320x240 " + publisherString;
		FFMPEGAudioInputPipe pipe = new FFMPEGAudioInputPipe(command);
		return pipe ;
	}
	
	public AudioInputPipe getVideoSourceInputPipe( String publisherString,int width,int height,int rate)
	{
		// Raw NV21 frames of width x height arrive at the given frame rate. transpose=1 rotates
		// them 90 degrees clockwise before flv1 encoding, and audio is dropped.
		String command = this.ffmpegCommand + " -f rawvideo -video_size "+width+"x"+height +
				" -pixel_format nv21" +
				" -framerate "+rate +
				" -i pipe:0 " +			
				"-f flv "+
				"-vf transpose=1 "+//纠正方向
				"-vcodec flv1 "+
				"-an "+publisherString;
		FFMPEGAudioInputPipe pipe = new FFMPEGAudioInputPipe(command);
		return pipe;
	}

	public AudioInputPipe getVideoSourceInputPipeWithTCP( String publisherString,int width,int height,int rate,String socket)
	{
		// Same as the previous method, but the frames come from the socket address instead of
		// standard input.
		String command = this.ffmpegCommand + " -f rawvideo -video_size "+width+"x"+height +
				" -pixel_format nv21" +
				" -framerate "+rate +
				" -i "+socket +
				" -f flv "+
				"-vf transpose=1 "+//纠正方向
				"-vcodec flv1 " +
				"-an "+publisherString;
		FFMPEGAudioInputPipe pipe = new FFMPEGAudioInputPipe(command);
		return pipe;
	}


	public AudioInputPipe getVideoAudioInputPipeWithTCP( String publisherString,int width,int height,int rate,String addr,String audioaddr)
	{
		// Takes two inputs, raw NV21 video from addr and raw s16le audio from audioaddr, each with
		// its own probe size. They are muxed into one FLV stream with flv1 video and adpcm_swf
		// 11025 Hz mono audio.
		String command = this.ffmpegCommand + " -f rawvideo -video_size "+width+"x"+height
				+" -probesize 20480 "
				+" -pixel_format nv21"
				+" -framerate "+rate
				+" -i "+addr
				+ " -probesize 2048"
				+	" -f s16le -re -analyzeduration 0 -i "+audioaddr
				+" -f flv"
				+ " -vf transpose=1 "+"-vcodec flv1"//纠正方向
				+	" -acodec adpcm_swf -ar 11025 -ac 1 "+publisherString;
		FFMPEGAudioInputPipe pipe = new FFMPEGAudioInputPipe(command);
		return pipe;
	}

}
