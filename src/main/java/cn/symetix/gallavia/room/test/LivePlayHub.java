/*
 * Holds one lazily created instance with a map from client key to client objects, each listing
 * stream objects that pair a client id and stream id with a Running, Stop or Pause state.
 * getHubStreamID returns null for any url, and removeHubStream has no body.
 */
package cn.symetix.gallavia.room.test;

import java.util.ArrayList;
import java.util.HashMap;

public class LivePlayHub {
	private HashMap<String, HubClientObject> mRunClients = new HashMap<String, LivePlayHub.HubClientObject>();
	public enum StreamStat{
		Running,
		Stop,
		Pause
	}
	private static LivePlayHub mInstance = null;
	public class HubStreamID{
		public int mCid;
		public int mSid;
		public HubStreamID(int cid, int sid){
			mCid = cid;
			mSid = sid;
		}
	}
	public class HubClientObject{
		/**
		 * Initial capacity of each client's stream list.
		 */
		private final static int MAX_STREMS = 4;
		public int mCid;
		public ArrayList<HubStreamObject> mStreams = new ArrayList<HubStreamObject>(MAX_STREMS); 
	}
	public class HubStreamObject{
		public int mCid;
		public int mSid;
		public StreamStat mStat;
	}
	public static LivePlayHub getInstance(){
		if (mInstance == null)
			mInstance = new LivePlayHub();
		return mInstance;
	}
	
	public HubStreamID getHubStreamID(String url){
		return null;
	}
	public void removeHubStream(String url){
		
	}
}
