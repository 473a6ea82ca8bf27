/*
 * Contract shared by audio sources such as FFMPEGAudioOutputPipe; the format getters mean
 * something only once initialized has returned true.
 */
package com.talmelor.media.pipe;

import java.io.IOException;

/**
 * Byte source for decoded audio: started, polled until its stream format is known, then read in
 * chunks until it ends, and closed. read returns 0 while no data has arrived yet and -1 at the end.
 */
public interface AudioOutputPipe
{
	void start();
	public boolean initialized() throws IOException ;
	public int getSampleRate();
	public int getChannelConfig();
	public int getEncoding();
	public int read( byte[] buffer ) throws IOException ;
	public void close();
}
