/*
 * Groups the channels and net streams of one connection URL and cid. Channels added through
 * addChannel are deduplicated by name and receive the RtmpClientManager. Streams added through
 * addStream receive the RtmpClientManager2, which each stream passes on to its own channels. stop
 * stops every stream's channels and empties the stream list, leaving mChannels untouched.
 */
package cn.symetix.gallavia.rtmpclient;

import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.List;

public class Client
{
	public Client(String url, String[] params)
	{
		mUrl = url;
		mParams = params;
	}
	
	public Client(String url, String[] params, int cid)
	{
		mUrl = url;
		mParams = params;
		this.cid = cid;
	}
	
	public void setCid(int cid)
	{
		this.cid = cid;
	}
	/**
	 * Linear scan that returns the first stream with this sid, or null.
	 */
	public NetStream findStream(int sid)
	{
		for( int i = 0 ; i < mStreams.size(); i ++)
		{
			NetStream find = mStreams.get(i);
			if( null != find && find.sid == sid )
			{
				return find;
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first stream with this sid.
	 */
	public void removeStream(int sid)
	{
		for(int i = 0; i < mStreams.size(); i++)
		{
			NetStream find = mStreams.get(i);
			if( null != find && find.sid == sid )
			{
				mStreams.remove(i);
				break;
			}
		}
	}
	
	public void stop()
	{
		for(int i = 0; i < mStreams.size(); i ++ )
		{
			NetStream find = mStreams.get(i);
			ULog.d("luoleixxxxxxxxx", "stop stream: " + i);
			if( null != find )
			{
				find.stopChannel();
			}
		}
		mStreams.clear();
	}
	
	public void checkChannels()
	{
		// Both lists start non-null, so this only matters if a list was set to null.
		if( null == mChannels )
		{
			mChannels = new ArrayList<Channel>();
		}
	}
	
	/**
	 * True means the channel may be added: it is non-null and no held channel has the same name by
	 * Channel.equal.
	 */
	public boolean checkChannels(Channel channel)
	{
		checkChannels();
		if( null != channel )
		{
			for( int i = 0; i < mChannels.size(); i ++)
			{
				boolean needAdd = channel.equal(mChannels.get(i));
				if( needAdd )	
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public void checkNetStreams()
	{
		if( null == mStreams )
		{
			mStreams = new ArrayList<NetStream>();
		}
	}
	
	public boolean checkNetStreams(NetStream channel)
	{
		checkNetStreams();
		if( null != channel )
		{
			for( int i = 0; i < mStreams.size(); i ++)
			{
				// Uses equals, which NetStream does not override, so only the very same object
				// counts as a duplicate; two streams with one name can both be added.
				boolean needAdd = channel.equals(mStreams.get(i));
				if( needAdd )	
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public void addChannel(Channel channel)
	{
		boolean needAdd = checkChannels(channel);
		if( needAdd )
			mChannels.add(channel);
	}
	
	public void addStream(NetStream channel)
	{
		boolean needAdd = checkNetStreams(channel);
		if( needAdd )
			mStreams.add(channel);
	}
	
	public int cid;
	/**
	 * Updates every channel already added; a channel added later keeps whatever manager it had.
	 */
	public void updateManager(RtmpClientManager manager)
	{
		checkChannels();
		this.manager = manager;
		for( int i = 0; i < mChannels.size(); i ++)
		{
			mChannels.get(i).updateManager(manager);
		}
	}
	
	/**
	 * Forwards the manager only to streams present now; a stream added later is not updated here.
	 */
	public void updateManager(RtmpClientManager2 manager)
	{
		checkNetStreams();
		this.manager2 = manager;
		for( int i = 0 ; i < mStreams.size(); i ++)
		{
			mStreams.get(i).updateManager(manager);
		}
	}
	
	public String mUrl = "";
	public String[] mParams = null;
	
	private RtmpClientManager manager;
	private RtmpClientManager2 manager2;
	
	List<Channel> mChannels = new ArrayList<Channel>();
	
	List<NetStream> mStreams = new ArrayList<NetStream>();
}
