/*
 * Reads the active network from the system connectivity service and records the result in public
 * static fields that callers share: NO_NETWORK, ONLYWAP and networkType. isSwitch3GNetwork also
 * saves the last seen network type in preferences under "net_type", so each call reports a change
 * since the previous call rather than the current state. Each query calls getNetworkInfo again,
 * and the flags change only when one of these methods runs.
 */
package com.garretra.kshare.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {
	 public static boolean ONLYWAP=false;
	 public static boolean NO_NETWORK=true;
	 public static boolean MOBLE_NET=false;
	
	/**
	 * Starts as Wi-Fi and is updated only by isSwitch3GNetwork, and only when a network is
	 * available.
	 */
	public static int networkType=ConnectivityManager.TYPE_WIFI; 
	
	public static NetworkInfo getNetworkInfo(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active; every method here checks for that before use.
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		return netinfo;
	}
	
	public static boolean isSwitch3GNetwork(Context context){
		boolean isSwitchTo3G=false;
		NetworkInfo mNetworkInfo =getNetworkInfo(context);
	        if (mNetworkInfo != null &&mNetworkInfo.isAvailable())  
	        {  
	             int type=mNetworkInfo.getType();
             networkType=type;
	             ULog.d("NetApnChangeReceiver", "type="+type);
	             
	             ULog.d("NetApnChangeReceiver","PreferencesUtils type="+PreferencesUtils.loadPrefInt(context,"net_type", ConnectivityManager.TYPE_WIFI));
	            
	             // The stored type defaults to Wi-Fi, so a first check on mobile counts as a
	             // switch. Example: stored Wi-Fi, now mobile, so mobile is saved and true is
	             // returned; the next call on mobile finds no change and returns false.
	             if(type!=PreferencesUtils.loadPrefInt(context,"net_type", ConnectivityManager.TYPE_WIFI)){
	            	 PreferencesUtils.savePrefInt(context,"net_type",type);
		             if(type==ConnectivityManager.TYPE_MOBILE){
		            	 isSwitchTo3G=true;
		             }
	             }
	        }
	    else
	        {
	        ULog.d("NetApnChangeReceiver", "has no Connectivity--not is available");
	        }
	    return isSwitchTo3G;
	}
	
	public static boolean is3GNetwork(Context context){
		boolean is3gNet=false;
		NetworkInfo mNetworkInfo =getNetworkInfo(context);
	        if (mNetworkInfo != null &&mNetworkInfo.isAvailable())  
	        {  
	             int type=mNetworkInfo.getType();
	             if(type==ConnectivityManager.TYPE_MOBILE){
            		 is3gNet=true;
	             }
	        }
	    else
	        {
	        ULog.d("NetApnChangeReceiver", "has no Connectivity--not is available");
	        }
	    return is3gNet;
	} 
	
	/**
	 * 判断是否有网络
	 */
	public static boolean isNetworkState(Context context){
		boolean flag=true;
		NetworkInfo networkinfo=getNetworkInfo(context);
		// Only a null NetworkInfo sets NO_NETWORK and returns false.
		if(networkinfo==null){
			NO_NETWORK=true;
			flag=false;
		}else{
			NO_NETWORK=false;
		}
		return flag;
	}
	
	public static void getNetWorkInfoType(Context context){
		NetworkInfo networkinfo=getNetworkInfo(context);
		if(networkinfo!=null){
			NO_NETWORK=false;
		    if("WIFI".equals(networkinfo.getTypeName())){
                ONLYWAP=false;
            }
		    
		    if(networkinfo.getTypeName().equalsIgnoreCase("MOBILE")){  
	            // On a mobile network the extra info names the access point: cmwap, 3gwap or ctwap
	            // set ONLYWAP, and any other value, including null, clears it. Types other than
	            // Wi-Fi and mobile leave ONLYWAP as it was.
	            if(!"cmwap".equalsIgnoreCase(networkinfo.getExtraInfo())&&!"3gwap".equalsIgnoreCase(networkinfo.getExtraInfo())&&!"ctwap".equalsIgnoreCase(networkinfo.getExtraInfo())){  
	                ONLYWAP=false;  
	            }else{  
	                ONLYWAP=true;  
	            }  
	        }  
		}else{
			System.out.println("无网络!");
			NO_NETWORK=true;	
		}
	}
	
}
