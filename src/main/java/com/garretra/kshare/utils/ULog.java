/*
 * Wraps android.util.Log so that every method except the three-argument e writes only while the
 * static debug flag is true; d, e and i also pass the message to processLog.
 */
package com.garretra.kshare.utils;

import android.util.Log;

public class ULog {
	
	public static boolean debug=false;
	public static boolean showdebug=false;
	public static void ds(String tag,String msg){
		if (debug) {
			Log.e(tag, msg);
			// Builds a Throwable at this point so that the log shows the call stack leading to ds.
			Log.e(tag, Log.getStackTraceString(new Throwable()));
		}
	}
	public static void d(String tag,String msg){
		if (debug) {
			Log.e(tag, msg);
			processLog(tag, msg);
		}
		
	}
	
	public static void e(String tag, String msg) {
		if (debug) {
			Log.e(tag, msg);
			processLog(tag, msg);
		}
	}
	
	public static void e(String tag,String msg, Throwable tr){
		// Unlike the other methods, this one logs whatever the debug flag is set to.
		Log.e(tag, msg, tr);
	}
	
	public static void i(String tag, String msg){
		if (debug) {
			Log.i(tag, msg);
			processLog(tag, msg);
		}
	}
	
	public static  void d(String tag,String msg,Throwable tr){
		if (debug) {
			Log.d(tag, msg,tr);
			processLog(tag, msg);
		}
	}
	
	
	public static void processLog(String tag,String msg){
	}
	
	
	
}
