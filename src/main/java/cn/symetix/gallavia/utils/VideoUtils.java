/*
 * Picks video frame sizes for the device's video level, read from
 * SystemDevice.getMachineVideoLever(). Live sizes are 4:3 and local sizes are square. Each getter
 * reads the level on its own, so a caller that pairs a width with a height makes two separate
 * reads.
 */
package cn.symetix.gallavia.utils;

import com.garretra.kshare.log.SystemDevice;

public class VideoUtils {
	/**
	 * Local preview sizes are square at each level; for example, Mid gives 300x300.
	 */
	private final static int Low_Local_Video_Width = 240;
	private final static int Low_Local_Video_Height = 240;
	private final static int Mid_Local_Video_Width = 300;
	private final static int Mid_Local_Video_Height = 300;
	private final static int High_Local_Video_Width = 360;
	private final static int High_Local_Video_Height = 360;
	
	// 低分辨率
	private final static int Low_Live_Video_Width = 240;
	private final static int Low_Live_Video_Height = 180;
	// 中分辨率
	private final static int Mid_Live_Video_Width = 320;
	private final static int Mid_Live_Video_Height = 240;
	// 高分辨率
	private final static int High_Live_Video_Width = 320;
	private final static int High_Live_Video_Height = 240;
	
	/**
	 * 直播视频宽
	 * */
	public static int  getLiveVideoWidth() {
		// Stays 0 when the level matches none of Low, Mid or High, so callers can receive a zero
		// dimension.
		int ret = 0;
		switch (SystemDevice.getMachineVideoLever()) {
			case Low:
				
				ret = Low_Live_Video_Width;
				break;
			case Mid:
				ret = Mid_Live_Video_Width;
				break;
			case High:
				ret = High_Live_Video_Width;
				break;
	
			default:
				break;
		}

		return ret;
	}
	
	/**
	 * 直播视频高
	 * */
	public static int  getLiveVideoHeight() {
		int ret = 0;
		switch (SystemDevice.getMachineVideoLever()) {
			case Low:
				ret = Low_Live_Video_Height;
				break;
			case Mid:
				ret = Mid_Live_Video_Height;
				break;
			case High:
				ret = High_Live_Video_Height;
				break;
	
			default:
				break;
		}

		return ret;
	}
	
	/**
	 * 本地视频宽
	 * */
	public static int  getLocalVideoWidth() {
		// Same mapping as the live getters, but from the square local table; for example, High
		// returns 360.
		int ret = 0;
		switch (SystemDevice.getMachineVideoLever()) {
			case Low:
				ret = Low_Local_Video_Width;
				break;
			case Mid:
				ret = Mid_Local_Video_Width;
				break;
			case High:
				ret = High_Local_Video_Width;
				break;
	
			default:
				break;
		}

		return ret;
	}
	
	/**
	 * 本地视频高
	 * */
	public static int  getLocalVideoHeight() {
		int ret = 0;
		switch (SystemDevice.getMachineVideoLever()) {
			case Low:
				ret = Low_Local_Video_Height;
				break;
			case Mid:
				ret = Mid_Local_Video_Height;
				break;
			case High:
				ret = High_Local_Video_Height;
				break;
	
			default:
				break;
		}

		return ret;
	}
}
