/*
 * Pairs an audio channel and a video channel under a stream name and sid, so a Client can stop or
 * re-point both together. stopChannel stops whichever channels are present, and updateManager
 * stores manager2 and forwards it to both. Either channel may be null and is then skipped.
 */
package cn.symetix.gallavia.rtmpclient;

import android.text.TextUtils;

import com.garretra.kshare.utils.ULog;

public class NetStream
{
	public NetStream(String n, Channel audio, Channel video)
	{
		name = n;
		audioChannel = audio;
		videoChannel = video;
		isInput = false;
	}
	
	public NetStream(String n, Channel audio, Channel video, int sid)
	{
		name = n;
		audioChannel = audio;
		videoChannel = video;
		isInput = false;
		
		this.sid = sid;
	}
	
	/**
	 * With this constructor sid stays 0; only this constructor can mark a stream as input.
	 */
	public NetStream(String n, Channel audio, Channel video, boolean isinput)
	{
		name = n;
		audioChannel = audio;
		videoChannel = video;
		isInput = isinput;
	}
	public String name;
	public boolean isInput = false;
	Channel audioChannel = null;
	Channel videoChannel = null;
	
	public void setSid(int sid)
	{
		this.sid = sid;
	}
	
	public int getSid()
	{
		return sid;
	}
	
	/**
	 * Public and read directly by Client.findStream and removeStream.
	 */
	public int sid = 0;
	/**
	 * Replaces one slot; the new channel gets manager2 only on the next updateManager call.
	 */
	public void setChannel(boolean isAudio, Channel channel)
	{
		if( isAudio )
		{
			audioChannel = channel;
		}
		else
		{
			videoChannel = channel;
		}
	}
	
	public void stopChannel()
	{
		ULog.d("luoleixxxxxxxxx", "stopChannel: ");
		if( null != audioChannel )
		{
			ULog.d("luoleixxxxxxxxx", "stopChannel: audio");
			audioChannel.stopChannel();
		}
		if( null != videoChannel )
		{
			ULog.d("luoleixxxxxxxxx", "stopChannel: video");
			videoChannel.stopChannel();
		}
	}
	
	public void stopAudioChannel()
	{
		if( null != audioChannel )
		{
			ULog.d("luoleixxxxxxxxx", "stopChannel: audio");
			audioChannel.stopChannel();
		}
	}
	
	public void stopVideoChannel()
	{
		if( null != videoChannel )
		{
			ULog.d("luoleixxxxxxxxx", "stopChannel: video");
			videoChannel.stopChannel();
		}
	}
	
	/**
	 * Compares by name, and empty names never match. Client.addStream uses equals instead, so this
	 * check is not applied there.
	 */
	public boolean equal(NetStream channel)
	{
		if( null == channel || TextUtils.isEmpty(channel.name) || TextUtils.isEmpty(this.name))
		{
			return false;
		}
		return this.name.equals(channel.name);
	}
	
	public void updateManager(RtmpClientManager2 man)
	{
		this.manager2 = man;
		if(null != audioChannel )
		{
			audioChannel.updateManager(man);
		}
		if(null != videoChannel )
		{
			videoChannel.updateManager(man);
		}
	}
	public RtmpClientManager2 manager2;
}
