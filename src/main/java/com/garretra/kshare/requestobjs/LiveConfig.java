/*
 * Holds the settings for a live room: server address and port, room id, signature, and the
 * gift-animation options. The three request methods each pass one API key to doAPI. parseParam
 * copies values out of a JSON object, and any key that is absent keeps the field's current value.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.utils.ULog;

import org.json.JSONObject;

public class LiveConfig extends RequestObj {
    public String addr = "";
    public int port = 0;
    public String mRid = "";
    public String livesig = "";
    // 礼物动画配置
    public String giftMode = "0";
    public LiveConfig() {

    }

    public LiveConfig(String rid) {
        mRid = rid;
    }

    public int send_flower_fre_time = 0;
    public void getLiveConfig() {
        doAPI(APIKey.APIKey_LiveServer);
    }

    public void getLiveHallConfig() {
        doAPI(APIKey.APIKey_LiveServerHall);
    }
    
    public void getRoomparam() {
        doAPI(APIKey.APIKey_RoomParam);
    }
    /**
     * Starts as 2. parseParam multiplies the value it reads by 1000, so after parsing the field
     * holds milliseconds.
     */
    public int giftPlayTime= 2;
    public long giftPlayMinMoney = 2000;

	/**
	 * Worked example: {"freegift_freq":30,"gift":{"time":3,"minmoney":500}} sets
	 * send_flower_fre_time to 30, giftPlayTime to 3000 and giftPlayMinMoney to 500. A null
	 * argument changes nothing.
	 */
	public void parseParam(JSONObject jsonValue) {
        if (jsonValue != null) {
            ULog.d("LiveRoomActivity", "jsonValue = " + jsonValue.toString());
            send_flower_fre_time = jsonValue.optInt("freegift_freq", send_flower_fre_time);
            JSONObject gift = jsonValue.optJSONObject("gift");
            ULog.d("LiveRoomActivity", "this.send_flower_fre_time = " + send_flower_fre_time);
            if (gift != null) {
                giftMode = gift.optString("mode", giftMode);
                // 服务端给出秒，这里换算为毫秒
                giftPlayTime = gift.optInt("time", giftPlayTime) * 1000;
                giftPlayMinMoney = gift.optLong("minmoney", giftPlayMinMoney);
            }
        }
	}
}
