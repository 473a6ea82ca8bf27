/*
 * Collects bytes in a fixed-size heap ByteBuffer and writes them to a RandomAccessFile in batches.
 * Once a put leaves less room than the length just put, a flush is posted 100 ms later on the
 * Handler's thread. The flush writes the filled part at the file channel's current position,
 * clears the buffer and drops isWriting.
 */
package com.garretra.songstudio;

import android.os.Handler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

public class PreviewByteBuffer{
	public int capacity;
	private RandomAccessFile ros;
	private ByteBuffer bbuf1;
	private Handler mHandler;
	/**
	 * True from the moment a flush is scheduled until that flush has finished.
	 */
	public boolean isWriting = false;
	public PreviewByteBuffer(int c, RandomAccessFile randomAccessFil){
		this.capacity = c;
		this.ros = randomAccessFil;
		bbuf1 = ByteBuffer.allocate(c);
		// Handler() binds to the Looper of the constructing thread, so the constructor must run on
		// a thread that has one.
		mHandler = new Handler();
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
	int getCapacity(){
		return capacity;
	}
	public synchronized ByteBuffer getByteBuffer(){
		return bbuf1;
	}

	/**
	 * Returns false when the put overflowed, in which case nothing was copied, or when the data
	 * was stored but too little room is left. Example: capacity 1000, length 300: positions 300,
	 * 600, 900; after the third put only 100 bytes remain, which is less than 300, so a flush is
	 * scheduled and false is returned.
	 */
	public boolean hasCanPut(byte[] src,int offset, int length){
		boolean isCanPut = true;
		try {
			bbuf1.put(src,offset, length);
			if(bbuf1.limit() - bbuf1.position() < length){
				// buffer nearly full: flush it to the file shortly
				isWriting = true;
				mHandler.postDelayed(mUpdateTimeTask, 100);
				isCanPut = false;
			}
		} catch (BufferOverflowException e){
			isCanPut = false;
			e.printStackTrace();
		}catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		}catch (ReadOnlyBufferException e){
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return isCanPut;
	}
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// flip limits the write to the filled bytes; the clear afterwards makes the whole
			// capacity reusable.
			bbuf1.flip();
			try {
				ros.getChannel().write(bbuf1);
			} catch (IOException e1) {
				e1.printStackTrace();

			} catch (IllegalArgumentException myException){
				myException.printStackTrace();
			}
			bbuf1.clear();
			isWriting = false;
		}
	};
}
