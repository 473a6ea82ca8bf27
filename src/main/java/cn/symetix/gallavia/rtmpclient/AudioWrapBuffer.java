/*
 * Java handle for a natively held audio buffer. The constructor has native code allocate it with
 * capacity cap, and reads, writes, marks and clears all run natively. finalize frees the native
 * storage when the object is collected.
 */
package cn.symetix.gallavia.rtmpclient;

public class AudioWrapBuffer
{
	private native void init(int capacity);
	
	private native void dealloc();
	
	public native int position();
	
	public AudioWrapBuffer(int cap)
	{
		init(cap);
		// The capacity is also kept on the Java side, so getCapacity needs no native call.
		capacity = cap;
	}
	
	public int getCapacity()
	{
		return capacity;
	}
	
	int capacity;
	public native boolean mark(int flag);
	
	public native int read(byte data[], int size);
	public native int read(byte[] data, int offset, int size);
	public native int readFromMark(byte[] data, int size);
	public native int contentSize();
	public native void clear();
	public native int write(byte[] data, int size);

	@Override
	protected void finalize() throws Throwable
	{
		// dealloc runs before super.finalize, during garbage collection.
		dealloc();
		super.finalize();
	}
}
