/*
 * Wraps the rtmpclient_shared native library behind a list of clients and one background thread.
 * Each added client is told about this manager before it is stored. startManager starts a thread
 * that calls native init("") and then sleeps in 50 ms steps until mStop is set. The Handler, which
 * runs on the thread that built this object, maps each RtmpClientMessage text to a MessageType.
 */
package cn.symetix.gallavia.rtmpclient;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RtmpClientManager implements Runnable {

	private native void getmessage();
	private native void init(String config);
	private native void start(String config);
	public native byte[] getdata(int sid);
	public native int  pulldata(int sid, byte[] data, int datasize);
	List<Client> mClients = new ArrayList<Client>();
	Thread mThread = null;
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null && msg.obj instanceof RtmpClientMessage) {
				RtmpClientMessage rtmpMsg = (RtmpClientMessage)msg.obj;
				// Matching ignores case, so "STREAM_CREATE" gives OnStreamCreate, while null,
				// empty or unknown text gives NoSurpport.
				MessageType type = MessageType.getMessageType(rtmpMsg.msg);
				switch (type) {
				case OnStreamCreate:
					for (int i = 0; i < mClients.size(); i++) {
						
					}
					break;

				default:
					break;
				}
			}
		}
	};
	
	/**
	 * A null client is ignored; duplicates are not checked, so adding the same client twice stores
	 * it twice.
	 */
	public void addClient(Client c) {
		if (c == null)
			return;
		c.updateManager(this);
		mClients.add(c);
	}
	
	public void initManager() {
		init("");
	}
	
	private boolean mStop = false;
	public void startManager() {
		mStop = false;
		mThread = new Thread(this);
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
	}
	@Override
	public void run() {
		Log.d("rtmplog", "run start");
		init("");
		Log.d("rtmplog", "init end");
		while (!mStop) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public enum MessageType {
		OnStreamCreate("stream_create"),
		NoSurpport("_____no_surpport");
		private String key = "";
		private MessageType(String key) {
			this.key = key;
		}
		
		public String getKey() {
			return key;
		}
		
		/**
		 * Walks every constant and compares keys case-insensitively. Any failure to match falls
		 * through to NoSurpport, so callers always get a non-null value.
		 */
		public static MessageType getMessageType(String msg) {
			if (!TextUtils.isEmpty(msg)) {
				for (MessageType type : MessageType.values()) {
					if (msg.equalsIgnoreCase(type.getKey())) {
						return type;
					}
				}
			}
			
			return NoSurpport;
		}
	}
	
	private class RtmpClientMessage {
		public String msg;
		public HashMap<String, String> extendObj;
	}
	
	static {
		// Runs when the class is first initialized, before any native method here can be called.
		System.loadLibrary("rtmpclient_shared");
	}
}
