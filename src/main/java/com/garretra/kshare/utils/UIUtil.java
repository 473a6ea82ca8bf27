/*
 * Lazily creates one shared instance. On the first getInstance call, that instance reads the
 * default display's metrics through the application's window service, and later density and
 * screen-size calls are served from that snapshot. The class also formats millisecond or second
 * durations as clock strings and reads fixed image sizes from dimension resources.
 */
package com.garretra.kshare.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;

public class UIUtil {
	private static UIUtil instance = null;
	private boolean inited =false;
	private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	
	private UIUtil()
	{
		
	}
	
	public static UIUtil getInstance(){
		if(instance == null){
			instance = new UIUtil();
			// init runs once, so the metrics stay those of the display at the first call and are
			// not refreshed.
			instance.init();
		}
		return instance;
	}
	
	private void init()
	{
		if(!inited)
		{
			WindowManager mWindowManager = (WindowManager) KShareApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
			
			inited = true;
		}
		
	}
	
	public DisplayMetrics getDisplayMetrics(){
		return mDisplayMetrics;
	}
	
	public String makeTimeString(long durationTime){
		// The cast applies before the division, so the milliseconds are narrowed to int first;
		// 125000 ms becomes 125 s and formats as "02:05".
		int totalSeconds = (int)durationTime/1000;
		System.out.println(totalSeconds);
		return makeTimeString(totalSeconds);
	}
	
	public String makeTimeString(int durationTime){
		StringBuffer sb = new StringBuffer();
		
		// Minutes are not capped at 59: 3725 s gives minute 62 and second 5, so the result is
		// "62:05".
		int minute = durationTime/60;
		sb.append(minute<10?"0":"").append(minute);
		
		sb.append(":");
		
		int seconds = durationTime%60;
		sb.append(seconds<10?"0":"").append(seconds);
		
		return sb.toString();
	}
	
	  public String toTime(long time) {

	        time /= 1000;

	        long minute = time / 60;
	        long second = time % 60;
	        // Example: 3725000 ms is 3725 s, which gives minute 62 and second 5, then hour 1 and
	        // minute 2 after the modulo, so the result is "01:02:05"; under an hour the hour field
	        // is left out, as in "02:05".
	        long hour = minute / 60;
	        minute %= 60; 
	        return hour>0? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute, second);
	    }
	/**
	 * 根据屏幕密度调整文字大小
	 */
	public float getTextSizeAjustDensity(float size){
		// A size of zero or less falls back to 15; the result is size times (density - 0.1), so 14
		// at density 2.0 gives 26.6.
		size = size <= 0 ? 15f : size;
		return (float)(size*(getDensity()-0.1));
	}
	
	/**
	 * 屏幕密度
	 * @return
	 */
	public float getDensity(){
		return mDisplayMetrics.density;
	}
	
	/**
	 * 屏幕宽度
	 * @return
	 */
	public int getmScreenWidth(){
		return mDisplayMetrics.widthPixels;
	}
	
	/**
	 * 屏幕高度
	 * @return
	 */
	public int getmScreenHeight(){
		return mDisplayMetrics.heightPixels;
	}
	
	public int getDefaultImageWidth(){
		return KShareApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.hot_item_width_image);
	}
	public int getDefaultImageHeight(){
		return KShareApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.hot_item_height_image);
	}
	public int getDefaultUserHeight(){
		return KShareApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.zone_user_height_image);
	}
	
	public int getDefaultUserWidth(){
		return KShareApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.zone_user_width_image);
	}

}
