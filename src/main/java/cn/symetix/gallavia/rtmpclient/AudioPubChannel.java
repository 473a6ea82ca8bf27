/*
 * Publishes audio. pushdata forwards caller-supplied bytes to manager2 under this channel's cid
 * and sid with the audio flag set, until stopChannel sets shouldStop. start and stop map onto
 * startChannel, which does nothing, and stopChannel. isConnected asks manager2 whether this cid is
 * connected.
 */
package cn.symetix.gallavia.rtmpclient;

import android.text.TextUtils;

public class AudioPubChannel extends Channel implements PubInterface
{

	public AudioPubChannel(String name, String[] params) {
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
		// Missing or unparsable ids fall back to 0 instead of failing the push.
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
		
		// Pushes are dropped silently when manager2 is unset or after a stop.
		if( null != manager2 && !shouldStop )
		{
			manager2.pushdata(cid, sid, true, s, size, t, lp);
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
		
		
		// Only this flag takes effect; the parsed ids are not passed anywhere.
		shouldStop = true;
	}

	@Override
	public boolean isConnected() {
		// Returns false without manager2 or when cid is not a number; an absent cid queries cid 0.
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
			isCon = manager2.isConnected(cid);
		}
		return isCon;
	}


}
