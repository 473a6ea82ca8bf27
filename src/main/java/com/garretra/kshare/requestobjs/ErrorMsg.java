/*
 * Pairs an integer error code with its message text.
 */
package com.garretra.kshare.requestobjs;

public class ErrorMsg 
{
	public int mError;
	public String mErrorMsg = "";
	
	public ErrorMsg(int err,String msg)
	{
		mError = err;
		mErrorMsg = msg;
	}
}
