/*
 * Keeps a Java list of clients, each with its streams keyed by cid and sid, and mirrors it into
 * the rtmpclient_shared library. Before the manager runs, addClient only records a client.
 * startManager then runs initManager once, which calls native init and registers each recorded
 * connection and its streams. The background thread then calls startconnect(-1) once and idles.
 * After isRunning is set, addClient registers and starts a connection at once. stopConnect and
 * stopStream tear down the Java objects first and then the native side.
 */
package cn.symetix.gallavia.rtmpclient;

import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.List;

public class RtmpClientManager2 implements Runnable {

	private native String getmessage();
	private native void init();
	private native void startconnect(int cid);
	private native void addconnect(int cid, String url);
	public native boolean isConnected(int cid, boolean isInput);
	private native void stopconnect(int cid);
	private native void stopstream(int cid, int sid);
	private native void addstream(int cid, int sid, String name, boolean isInput, int bufferTime);
	private native void addInputStream(int cid, int sid, String name, int width, int height, int owidth, int oheight, int bitrate, int quality);
	public native void changeInputConfig(int cid, int sid, boolean isInput, int width, int height, int owidth, int oheight, int bitrate, int quality);
	public native void setBuffer(int cid, int sid, boolean isInput, int bufferTime);
	public native byte[] getdata(int cid, int sid, boolean isInput, long playtime, VideoSize outsize);
	public native void rungetdata(int cid, int sid, boolean isInput);
	public native void pushdata(int cid, int sid, boolean isInput, byte[] data, int datasize, long pts, boolean keyframe);
	public native void localpushdata(int cid, boolean isInput, byte[] data, int size, long pts, boolean keyframe);
	public native void startLocalFile(String fileName, int width, int height, int bitrate, int framerate);
	public native void stopLocalFile();
	public native int  pulldata(int cid, int sid, byte[] data, int datasize, boolean isInput);
	public native DataSizeTime  pulldatatime(int cid, int sid, byte[] data, int datasize, boolean isInput);
	
	public static final int C_OUTPUT_0 = 0;
	public static final int C_OUTPUT_1 = 1;
	public static final int C_OUTPUT_2 = 2;
	public static final int C_OUTPUT_3 = 3;
	public static final int C_INPUT_0 = 2;
	public static final int C_INPUT_1 = 3;
	public static final int STREAM_0 = 0;
	public static final int STREAM_1 = 1;
	public static final int STREAM_2 = 2;
	public static final int STREAM_3 = 3;
	
	public static RTMP_TYPE processURLS(String[] urlSty1, String[] urlsty2) {
		if (urlSty1 != null && urlSty1.length >=2 ) {
			if (urlsty2 != null && urlsty2.length >= 2) {
				if (urlSty1[0].equalsIgnoreCase(urlsty2[0]) && urlSty1[1].equalsIgnoreCase(urlsty2[1])) {
					return RTMP_TYPE.ONE_STREAM;
				} else if (urlSty1[0].equals(urlsty2[0]) && !urlSty1[1].equals(urlsty2[1])) {
					return RTMP_TYPE.ONE_CLIENT;
				} else {
					return RTMP_TYPE.TWO_CLIENT;
				}
			}
		}
		
		return RTMP_TYPE.ERROR;
	}
	
	private static RtmpClientManager2 mInstanceManager = null;
	/**
	 * Creates the single instance on the first call with a plain null check and returns that
	 * object on every later call.
	 */
	public static RtmpClientManager2 getInstance() {
		if (mInstanceManager == null) {
			mInstanceManager = new RtmpClientManager2();
		}
		return mInstanceManager;
	}
	
	List<Client> mClients = new ArrayList<Client>();
	Thread mThread = null;
	
	public void addClient(Client c) {
		// A client whose cid is already present is ignored, so each cid maps to at most one
		// client.
		if (c == null || findClient(c.cid) != null)
			return;
		c.updateManager(this);
		mClients.add(c);
		// Before the manager runs, initManager registers this client. Afterwards this branch must
		// add the connection, its streams and the start itself.
		if (isRunning) {
			addconnect(c.cid, c.mUrl);
			if (c.mStreams != null) {
				for (int j = 0; j < c.mStreams.size(); j++) {
					NetStream stream = c.mStreams.get(j);
					AddStream(c.cid, stream);
				}
			}
			startconnect(c.cid);
		}
	}
	
	/**
	 * Picks the native call by stream kind. An input stream whose video channel has in/out sizes
	 * set goes to addInputStream with those sizes, bitrate and quality. An output stream with an
	 * audio channel passes that channel's buffer time. Any other stream passes -1 as buffer time.
	 * A null stream is skipped.
	 */
	private void AddStream(int cid ,NetStream stream) {
		if (stream != null) {
			if (stream.isInput && stream.videoChannel != null && stream.videoChannel.isSetInOutSize()) {
				addInputStream(cid, stream.getSid(), stream.name, stream.videoChannel.width, stream.videoChannel.height, stream.videoChannel.owidth, stream.videoChannel.oheight, stream.videoChannel.bitrate, stream.videoChannel.quality);
			} else if (!stream.isInput && stream.audioChannel != null) {
				addstream(cid, stream.getSid(), stream.name, stream.isInput, stream.audioChannel.mBufferTime);
			} else {
				addstream(cid, stream.getSid(), stream.name, stream.isInput, -1);
			}
		}
	}
	
	/**
	 * Only drops the client from the Java list; the native connection is closed by stopconnect in
	 * stopConnect.
	 */
	public void removeClient(Client c) {
		if (c == null || mClients == null)
			return;
		mClients.remove(c);
	}
	
	public Client findClient(int cid) {
		for (int i = 0; i < mClients.size(); i++) {
			Client c = mClients.get(i);
			if (c != null && c.cid == cid) {
				return c;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns from the first client with this cid; null when no such client exists or it has no
	 * stream with this sid.
	 */
	public NetStream findStream(int cid, int sid) {
		for (int i = 0; i < mClients.size(); i++) {
			Client c = mClients.get(i);
			if (c != null && c.cid == cid) {
				return c.findStream(sid);
			}
		}
		
		return null;
	}
	
	public void stopConnect(int cid) {
		ULog.d("rtmplogxxxxxxxxx", "stop connect cid: " + cid);
		// A negative cid stops every client, closes each native connection, then empties the list.
		if (cid < 0) {
			ULog.d("rtmplogxxxxxxxxx", "mClients: " + mClients.size());
			for (int j = 0; j < mClients.size(); j++) {
				Client c = mClients.get(j);
				if (c != null) {
					ULog.d("rtmplogxxxxxxxxx", "stop connect client cid: " + c.cid + "; url: " + c.mUrl);
					c.stop();
					stopconnect(c.cid);
				}
			}
			
			mClients.clear();
		} else {
			Client c = findClient(cid);
			ULog.d("rtmplog stopconnect", "cid: " + cid + "; client: " + c);
			if (c != null) {
				c.stop();
				stopconnect(cid);
				removeClient(c);
			}
		}
		
	}
	
	/**
	 * Queries the output side only, because isInput is false.
	 */
	public boolean isConnected(int cid) {
		return isConnected(cid, false);
	}
	
	private boolean isInit = false;
	/**
	 * isInit is set before the native init, so startManager calls this at most once. Connections
	 * are only added here; they are started later by startconnect(-1) in run.
	 */
	public void initManager() {
		isInit = true;
		init();
		for (int i = 0; i < mClients.size(); i++) {
			Client c = mClients.get(i);
			if (c != null) {
				ULog.d("rtmplog", "addclient : " + c.cid + "; url: " + c.mUrl);
				addconnect(c.cid, c.mUrl);
				if (c.mStreams != null) {
					for (int j = 0; j < c.mStreams.size(); j++) {
						NetStream stream = c.mStreams.get(j);
						AddStream(c.cid, stream);
					}
				}
			}
		}
	}
	
	/**
	 * Stops the stream's channel before removing it, so its thread sees shouldStop before the
	 * native stream goes away. Nothing happens if the cid is unknown.
	 */
	public void stopStream(int cid, int sid) {
		Client c = findClient(cid);
		if (c != null) {
			NetStream stream = c.findStream(sid);
			if (stream != null) {
				stream.stopChannel();
			}
			c.removeStream(sid);
			stopstream(cid, sid);
		}
	}
	
	public void addStream(int cid, NetStream stream) {
		// A null stream, or a sid already under this cid, is ignored. The client must already
		// exist or the stream is dropped.
		if (stream == null || findStream(cid, stream.sid) != null)
			return;
		Client c = findClient(cid);
		if (c != null) {
			c.addStream(stream);
			stream.updateManager(this);
			AddStream(cid, stream);
		}
	}
	
	private boolean mStop = false;
	private boolean isRunning = false;
	public boolean isRunning() {
		return isRunning;
	}
	
	public void startManager() {
		// A second call while running returns at once, so only one thread is started.
		if (isRunning == true)
			return;
		if (!isInit) {
			initManager();
		}
		mStop = false;
		mThread = new Thread(this);
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
		// isRunning turns true only after the thread has started, so addClient calls made before
		// this point rely on initManager having registered clients.
		isRunning = true;
	}
	@Override
	public void run() {
		ULog.d("rtmplog", "manager start run");
		startconnect(-1);
		while (!mStop) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static enum RTMP_TYPE {
		ONE_STREAM,
		ONE_CLIENT,
		TWO_CLIENT,
		ERROR;
	}
	
	static {
		System.loadLibrary("rtmpclient_shared");
	}
}
