/*
 * Publishes local video through manager2.localpushdata by sid with the audio flag false. Frames go
 * out only through the four-argument pushdata. startChannel does nothing, and stopChannel only
 * sets shouldStop, after which pushes are dropped.
 */
package cn.symetix.gallavia.rtmpclient;

import android.text.TextUtils;

public class LocalVideoPubChannel extends Channel implements PubInterface
{

	public LocalVideoPubChannel(String name, String[] params) {
		super(name, params);
	}

	@Override
	public void stop() {
		stopChannel();
	}


	@Override
	public void start() {
		startChannel();
	}

	@Override
	public void pushdata(byte[] s, int size) {
	}

	@Override
	public void pushdata(byte[] s, int size, long t, boolean lp) {
		int sid = 0;
		int cid = 0;
		if( !TextUtils.isEmpty(mFinger.get("sid")) )
		{
			try{
				sid = Integer.parseInt(mFinger.get("sid"));
			}
			catch(Exception e)
			{
				
			}
		}
		
		if( !TextUtils.isEmpty(mFinger.get("cid")) )
		{
			try{
				cid = Integer.parseInt(mFinger.get("cid"));
			}
			catch(Exception e)
			{
				
			}
		}
		
		// A push is dropped silently when manager2 is unset or after stop.
		if( null != manager2 && !shouldStop )
		{
			manager2.localpushdata(sid, false, s, size, t, lp);
		}
	}

	@Override
	public void updateVideoSize(VideoSize in, VideoSize out, int bitrate,
			int quality) {

	}

	@Override
	public void startChannel() {

	}

	@Override
	public void stopChannel() {
		
		int sid = 0;	
		if( !TextUtils.isEmpty(mFinger.get("sid")) )
		{
			try{
				sid = Integer.parseInt(mFinger.get("sid"));
			}
			catch(Exception e)
			{
				
			}
		}
		
		int cid = 0;	
		if( !TextUtils.isEmpty(mFinger.get("cid")) )
		{
			try{
				cid = Integer.parseInt(mFinger.get("cid"));
			}
			catch(Exception e)
			{
				
			}
		}
		
		
		// Only the flag matters; the ids parsed above are not used.
		shouldStop = true;
	}

	@Override
	public boolean isConnected() {
		// True once manager2 is set, unless a present cid fails to parse.
		boolean isCon = false;
		if( null != manager2 )
		{
			int cid = 0;	
			if( !TextUtils.isEmpty(mFinger.get("cid")) )
			{
				try{
					cid = Integer.parseInt(mFinger.get("cid"));
				}
				catch(Exception e)
				{
					return isCon;
				}
			}
			isCon = true;
		}
		return isCon;
	}

}
