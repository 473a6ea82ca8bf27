/*
 * Requests the machine configuration and, once the request reports Finished, copies five entries
 * of the static config map into preferences through SharedPreferencesUtil. The map is shared by
 * every instance and is only read in this class. Each entry is skipped when it is empty, and a
 * numeric entry is also skipped when it does not parse as a long. initMachineConfig() sends the
 * request on a fresh instance, while updateConfig() sends it on the current one.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import cn.symetix.gallavia.utils.SharedPreferencesUtil;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;

import java.util.HashMap;

public class MachineConfig extends RequestObj {
    
    /**
     * Static, so every MachineConfig reads the same key/value pairs.
     */
    public static HashMap<String, String> config = new HashMap<String, String>();
    
    public static void initMachineConfig() {
        MachineConfig urlConfig = new MachineConfig();
        urlConfig.doAPI(APIKey.APIKey_Machine_Config);
    }
    
    /**
     * Only the Finished status triggers the copying. super.afterRequest is called in every case,
     * and its result is what this method returns.
     */
    @Override
	public boolean afterRequest(RequestStatus prevStatus) {
    	
    	if (RequestStatus.Finished == prevStatus) {
    		
	        String agentTime = config.get("adjustment");
	        if (!TextUtils.isEmpty(agentTime)) {
	          
        		try {
        			// A value that is not numeric is skipped and the remaining settings still apply.
        			long delay = Long.parseLong(agentTime);
    				// The value is saved only while the stored delta is still 0, so the first
    				// usable adjustment wins. Later responses do not overwrite it. The same number
    				// goes into both the local and the service delta.
    				if (SharedPreferencesUtil.getDeltaTime(KShareApplication.getInstance()) == 0) { // 设置默认的时间
    					SharedPreferencesUtil.saveDeltaTime(delay, KShareApplication.getInstance());
    					SharedPreferencesUtil.saveServiceDeltaTime(delay, KShareApplication.getInstance());
    				}
        		} catch (NumberFormatException e) {
        		}
    	     }
    	        
            String videoSupport = config.get("up_video");
            if (!TextUtils.isEmpty(videoSupport)) {
            	try {
                    // Exactly "0" disables video upload support. Any other non-empty value, such
                    // as "1", enables it.
                    if (videoSupport.equalsIgnoreCase("0")) {
                    	SharedPreferencesUtil.saveServiceVideoSupport(KShareApplication.getInstance(), false);
                    } else {
                    	SharedPreferencesUtil.saveServiceVideoSupport(KShareApplication.getInstance(), true);
                    }
            	} finally {
    			}
            }

            String videoDelay = config.get("video_adjust");
            if (!TextUtils.isEmpty(videoDelay)) {
            	try {
        			// A value that does not parse is ignored, and the previously saved delta
        			// stays.
        			long delay = Long.parseLong(videoDelay);
                    SharedPreferencesUtil.saveServiceVideoDeltaTime(delay, KShareApplication.getInstance());
            	} catch (NumberFormatException e) {
    			}
            }
            
            String videocut = config.get("video_cut");
            if (!TextUtils.isEmpty(videocut)) {
            	try {
        			long cut = Long.parseLong(videocut);
                    SharedPreferencesUtil.saveServiceVideoCut(cut, KShareApplication.getInstance());
            	} catch (NumberFormatException e) {
    			}
            }
            
            String videoMonitor = config.get("monitor");
            if (!TextUtils.isEmpty(videoMonitor)) {
            	try {
                    // As with up_video, only "0" turns monitoring off.
                    if (videoMonitor.equalsIgnoreCase("0")) {
                    	SharedPreferencesUtil.saveServiceVideoMonitorSupport(KShareApplication.getInstance(), false);
                    } else {
                    	SharedPreferencesUtil.saveServiceVideoMonitorSupport(KShareApplication.getInstance(), true);
                    }
            	} finally {
    			}
            }
            
    	}
    	
    	return super.afterRequest(prevStatus);
    }
    
    public void updateConfig() {
        doAPI(APIKey.APIKey_Machine_Config);
    }
}
