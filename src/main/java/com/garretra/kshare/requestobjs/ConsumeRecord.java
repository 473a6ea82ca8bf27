/*
 * Holds one consumption record and fills it from a server JSON object through parseConsumeInfo.
 */
package com.garretra.kshare.requestobjs;

import java.io.Serializable;

import org.json.JSONObject;

public class ConsumeRecord extends RequestObj implements Serializable{
	
	private static final long serialVersionUID = 1284930268962541021L;
	
	public String uid = "" ;
    /**
     * The 0.01 default lasts only until parsing; a parsed record without money gets an empty
     * string.
     */
    public String money = "0.01";
    public String touid = "";
    public String gid = "";
    public String giftcount = "";
    public long recvtime = 0;
    public String mesg = "";
    public String giftname = "";
    public String cunsumeId = "";
    public String orderStr = "";
    public ConsumeRecord(String uid)
    {
        this.uid = uid;
    }

    public void parseConsumeInfo(JSONObject jsonValue)
    {
        // Every parsed field falls back to empty or 0 when its key is missing, so values set
        // earlier, including the constructor's uid, are overwritten rather than kept.
        if(jsonValue != null)
        {
            this.cunsumeId = jsonValue.optString("id", "");
            this.uid = jsonValue.optString("uid", "");
            this.touid = jsonValue.optString("touid", "");
            this.gid = jsonValue.optString("gid", "");
            this.giftcount = jsonValue.optString("giftcount", "");
            this.recvtime = jsonValue.optLong("recvtime", 0);
            this.mesg = jsonValue.optString("mesg", "");
            this.money = jsonValue.optString("money", "");
            this.giftname = jsonValue.optString("giftname", "");
        }

    }

}
