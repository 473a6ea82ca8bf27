/*
 * Base for every audio or video channel. It holds the name and params, video input/output sizes
 * and bitrate, the two manager references that move data, and the mFinger map of string ids.
 * Subclasses implement startChannel and stopChannel, read sid and cid from mFinger with 0 as the
 * fallback, and use shouldStop as their stop flag.
 */
package cn.symetix.gallavia.rtmpclient;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 如果添加一个元素类型，需要继承Channel，并实现其中的抽象函数
 */
public abstract class Channel
{
	/**
	 * 视频分辨率和码率属性
	 */
	public int width = 0;
	public int height = 0;
	public int owidth = 0;
	public int oheight = 0;
	public int bitrate = 300 * 1000;
	public int quality = 0;
	
	/**
	 * 推送流开始的时候缓冲区大小
	 */
	public int mBufferTime = -1;
	
	/**
	 * 设置输出大小
	 * @param width
	 * @param height
	 * @param owidth
	 * @param oheight
	 */
	public void setInOutSize(int width, int height, int owidth, int oheight)
	{
		this.width = width;
		this.height = height;
		this.owidth = owidth;
		this.oheight = oheight;
	}
	
	/**
	 * 设置输出的视频质量
	 * @param bitrate
	 * @param quality
	 */
	public void setOutQuality(int bitrate, int quality)
	{
		this.bitrate = bitrate;
		this.quality = quality;
	}
	
	/**
	 * 是否已经设置
	 * @return
	 */
	public boolean isSetInOutSize()
	{
		// All four sizes must be positive; the zero defaults mean unset.
		return width > 0 && height > 0 && owidth > 0 && oheight > 0;
	}
	
	/**
	 * 设置Buffer
	 */
	public void setBuffer(int t)
	{
		// The value is kept even when manager2 is null, and it is always forwarded with the audio
		// flag true, whatever the channel's kind.
		mBufferTime = t;	
		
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
		if( null != manager2 )
		{
			manager2.setBuffer(cid, sid, true,  t);
			
		}
	}
	
	public void updateManager(RtmpClientManager man)
	{
		this.manager = man;
	}
	
	public void updateManager(RtmpClientManager2 man)
	{
		this.manager2 = man;
	}
	
	public Channel(String name, String[] params)
	{
		mChannelName = name;
		mChannelParams = params;
	}
	
	public String mChannelName = "";
	public String[] mChannelParams = null;
	public RtmpClientManager manager;
	public RtmpClientManager2 manager2;
	
	public abstract void startChannel();
	public abstract void stopChannel();
	
	public void setSid(int id)
	{
		// Ids are stored as decimal strings; getSid and getCid return null until they are set.
		mFinger.put("sid", "" + id);
	}
	
	public void setCid(int id)
	{
		mFinger.put("cid", "" + id);
	}
	
	public String getCid()
	{
		return mFinger.get("cid");
	}
	
	public String getSid()
	{
		return mFinger.get("sid");
	}
	
	public boolean equal(Channel channel)
	{
		// Channels compare by name only. An empty or null name on either side never matches, so
		// unnamed channels are never treated as duplicates.
		if( null == channel || TextUtils.isEmpty(channel.mChannelName) || TextUtils.isEmpty(this.mChannelName))
		{
			return false;
		}
		return this.mChannelName.equals(channel.mChannelName);
	}
	
	/**
	 * Holds the ids under the keys "sid" and "cid".
	 */
	public Map<String, String> mFinger = new HashMap<String, String>();
	
	public boolean shouldStop = false;
}
