/*
 * Loads message conversations as Talk entries for one of three request kinds, fixed at
 * construction. refresh clears mTalkList and then calls doAPI with the key for mType: all
 * messages, messages with one person (mUid), or deleting that list. getNew and getNextPage each
 * set isMore before refreshing, so isNew tells which of the two started the latest load.
 */
package com.garretra.kshare.requestobjs;

import cn.symetix.gallavia.message.model.Talk;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SmsList extends RequestObj implements Serializable {
    public SmsList(SmsListType type) {
        mType = type;
    }

    public SmsList(SmsListType type, String uid) {
        mType = type;
        mUid = uid;
    }

    public enum SmsListType {
        MyAllList, MyToPeopleList, DelList
    }

    private static final long serialVersionUID = 123287172609888683L;
    public String mMaxId;
    public String mMinId;
    public String mNickname;
    public String mFace;
    public int mPage = -1;
    public String mTotal = "20";
    public String mRequestCount = "20";
    public String mNewcount = "";
    public String mCount = "";
    public String mUid = "-1";
    SmsListType mType;
    public List<Talk> mTalkList = new ArrayList<Talk>();
    public boolean isMore = true;

    public void clear() {
        mTalkList.clear();
    }

    public void add(Talk mTalk) {
        if (mTalk != null) {
            mTalkList.add(mTalk);
        }
    }

    public void reset(){
        isMore = true;
        this.clear();
    }
    
    public List<Talk> getList() {
        return mTalkList;
    }

    /**
     * True only after getNew; false after getNextPage, reset or construction.
     */
    public boolean isNew() {
        return !isMore;
    }

    public void getMySmsForAll() {
        doAPI(APIKey.APIKey_SMS_ALL);
    }

    public void getMySmsForFixedPeople() {
        doAPI(APIKey.APIKey_SMS_PEOPLE);

    }

    public void deleteSmsListForFixedPeople() {
        doAPI(APIKey.APIKey_SMS_DEL_LIST);
    }

    public void refresh() {
        this.clear();
        switch (mType) {
        case MyAllList:
            getMySmsForAll();
            break;
        case MyToPeopleList:
            getMySmsForFixedPeople();
            break;
        case DelList:
            deleteSmsListForFixedPeople();
            break;
        }

    }

    public void getNew() {
        isMore = false;
        refresh();
    }

    public void getNextPage() {
        isMore = true;
        refresh();
    }

    /**
     * Parses mCount and mTotal as integers and returns true unless count exceeds total. Any parse
     * failure leaves count at 0 and total at 0, which returns true: with the defaults "20" and "",
     * the empty count fails to parse. "25" against "20" gives false.
     */
    public boolean hasMoreData() {
        int total = 0;
        int count = 0;
        try {
            total = Integer.parseInt(this.mTotal);
            count = Integer.parseInt(this.mCount);
        } catch (Exception e) {
            total = 0;
        }
        return !(count > total);
    }
}
