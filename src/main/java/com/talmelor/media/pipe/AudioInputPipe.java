/*
 * Declares a byte sink that takes single bytes or byte ranges, plus bootstrap, start,
 * readiness-check and close calls.
 */
package com.talmelor.media.pipe;

import java.io.IOException;

public interface AudioInputPipe
{		
	public void writeBootstrap();
	public void write( byte[] b, int off, int len ) throws IOException ;	
	public void write( int data ) throws IOException ;
	public boolean initialized() throws IOException ;
	void start();
	public void close();

}
