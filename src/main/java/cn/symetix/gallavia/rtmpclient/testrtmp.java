/*
 * Declares one native method, nadd, backed by the rtmpclient_shared library, which is loaded when
 * the class initializes.
 */
package cn.symetix.gallavia.rtmpclient;

public class testrtmp {
	public native int nadd(int add1, int add2);
	static {
		System.loadLibrary("rtmpclient_shared");
	}
}
