/*
 * Sends url through a new NetworkManager, waits for the reply and parses it as JSON, returning
 * null on any exception, including a reply that is not JSON.
 */
package cn.symetix.gallavia.utils;

import android.content.Context;

import cn.symetix.gallavia.alipay.NetworkManager;

import com.garretra.kshare.utils.ULog;

import org.json.JSONObject;

public class HttpUtil {
	
	public static JSONObject sendRequest(String url,Context context){
		NetworkManager nM = new NetworkManager(context); //建立网络服务管理类
		JSONObject jsonResponse = null;
		try {
			String response = null;
			synchronized (nM) { // 对其进行线程同步
				response = nM.SendAndWaitResponse(url);
			}
			jsonResponse = new JSONObject(response);
		} catch (Exception e){
			e.printStackTrace();
		}
		if (jsonResponse != null) {
			ULog.d("HttpUtil", jsonResponse.toString());
		}
		return jsonResponse;
		
	}
}
