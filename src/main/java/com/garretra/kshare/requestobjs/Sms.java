/*
 * Carries one private message with its sender, receiver and unread counts, and starts the send,
 * delete-one and get-new requests by passing a different API key to doAPI for each. add collects
 * further Sms objects into returnSms, which is created on first use and so stays null until
 * something is added.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import com.garretra.kshare.API.APIKey;

import java.util.ArrayList;
import java.util.List;

public class Sms extends RequestObj {

    public Sms() {
        super();
    }

    // mType 字段用来标识短信类型
    public String mType = "text";
    // 短信发出者ID
    public String mFrom;

    public String mFromdel;

    public String mFromGender;

    public String mFromNickname;
    public String mFromFace;
    public String mTodel;
    // 短信ID
    public String mId;
    // 短信接收者ID
    public String mTo;

    public String mToGender;

    public String mToNickname;

    public String mToFace;
    // 接收到的短信内容
    public String mMessage;
    public String mUid;
    public String mCtime;
    public String mIsread;
    // 未读短信条数
    public String mNewcount = "0";
    public String mCount = "0";

    public String mNickname;

    public String mFace;

    public boolean isdelete = false;
    public List<Sms> returnSms = null;

    private String toFullName = "";

    /**
     * Falls back to mToNickname when no full name has been set, or it was set to null or empty.
     * getFromFullName does the same with mFromNickname.
     */
    public String getToFullName() {
        return TextUtils.isEmpty(toFullName) ? mToNickname : toFullName;
    }

    public void setToFullName(String toFullName) {
        this.toFullName = toFullName;
    }

    public String getFromFullName() {
        return TextUtils.isEmpty(fromFullName) ? mFromNickname : fromFullName;
    }

    public void setFromFullName(String fromFullName) {
        this.fromFullName = fromFullName;
    }

    /**
     * Starts empty, so getFromFullName returns mFromNickname until setFromFullName stores a
     * non-empty name.
     */
    private String fromFullName = "";

    public void sendMessage() {
        doAPI(APIKey.APIKey_SMS_ADD);
    }

    public void deleteMessage() {
        doAPI(APIKey.APIKey_SMS_DEL_ONE);
    }

    public void add(Sms sms) {
        if (this.returnSms == null) {
            this.returnSms = new ArrayList<Sms>();
        }
        this.returnSms.add(sms);
    }

    public void getUnReadInfo() {
        doAPI(APIKey.APIKey_SMS_GET_NEW);
    }

}
