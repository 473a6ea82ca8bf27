/*
 * Holds an upload's text and its outcome. doSend and doCrash set the type and clear sendOK before
 * handing the matching API key to doAPI, so each upload starts with sendOK false, even on a reused
 * object.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

/**
 * 日志上传: sends the collected event log (MyLogger's ktvOut.log) or one crash report to the log
 * server. sendOK tells the listener whether the server took it.
 */
public class KgLog extends RequestObj {

	public static final String TYPE_LOG = "log";
	public static final String TYPE_CRASH = "crash";

	/** The log text to send. */
	public String content = "";

	/** TYPE_LOG or TYPE_CRASH, set by doSend / doCrash. */
	public String type = TYPE_LOG;

	/** True once the server answered without error. */
	public boolean sendOK = false;

	public KgLog(String content) {
		this.content = content == null ? "" : content;
	}

	public void doSend() {
		type = TYPE_LOG;
		sendOK = false;
		doAPI(APIKey.APIKEY_SendLog);
	}

	public void doCrash() {
		type = TYPE_CRASH;
		sendOK = false;
		doAPI(APIKey.APIKEY_CrashLog);
	}
}
