/*
 * Publishes local audio: pushdata hands bytes to manager2.localpushdata by sid with the audio flag
 * true, until stopChannel sets shouldStop. Unlike AudioPubChannel it does not pass the cid, and
 * isConnected does not query manager2.
 */
package cn.symetix.gallavia.rtmpclient;

import android.text.TextUtils;

public class LocalAudioPubChannel extends Channel implements PubInterface
{
	private static final String TAG = "LocalAudioPubChannel";
	public LocalAudioPubChannel(String name, String[] params) {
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
		// The short form sends timestamp 0 and lp false.
		this.pushdata(s, size, 0, false);
	}

	@Override
	public void pushdata(byte[] s, int size, long t, boolean lp) {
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
		// Data is dropped silently when manager2 is unset or after stop.
		if( null != manager2 && !shouldStop )
		{
			manager2.localpushdata(sid, true, s, size, t, lp);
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
		
		
		// Only this flag takes effect; after it, every push is ignored.
		shouldStop = true;
	}

	@Override
	public boolean isConnected() {
		// Reports true once manager2 is set, unless a present cid fails to parse.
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
