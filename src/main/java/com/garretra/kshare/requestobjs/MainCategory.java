/*
 * Collects the data for the main category screen: singer lists, channels, and two request lists
 * addressed by an int type. refresh() first empties all four lists, then sets the UseALL cache
 * policy, then sends the request. The add() overloads send each object to its list, where type 0
 * means mNormalLists and type 1 means mTuijianLists. The getters return the internal lists
 * themselves, not copies.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.http.KHttpRequest;

import java.util.ArrayList;
import java.util.List;

public class MainCategory extends RequestObj {
    
    private List<SingerList> mSingerLists = new ArrayList<SingerList>();
    private List<Channel> mChannelLists = new ArrayList<Channel>();
    private List<RequestObj> mTuijianLists = new ArrayList<RequestObj>();
    private List<RequestObj> mNormalLists = new ArrayList<RequestObj>();
    
    public void refresh() {
        clear();
        
        // Set on every refresh, before doAPI, so each request goes out with this cache policy.
        setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
        doAPI(APIKey.APIKey_GetMainCategory);
    }
    
    public List<SingerList> getSingerList() {
        return mSingerLists;
    }
    
    /**
     * Returns null for an index out of range.
     */
    public SingerList get(int index) {
        return (index >= 0 && index < mSingerLists.size()) ? mSingerLists.get(index) : null;
    }
    
    /**
     * A null request is ignored, and any type other than 0 or 1 is dropped without notice.
     */
    public void add(RequestObj request, int type) {
        
        if (request == null) return;
        
        switch (type) {
            case 0: {
                mNormalLists.add(request);
            }
                break;
                
            case 1: {
                mTuijianLists.add(request);
            }
                break;

            default:
                break;
        }
    }
    
    /**
     * Returns null for any type other than 0 or 1, so callers must check the result before using
     * it.
     */
    public List<RequestObj> getList(int type) {
        List<RequestObj> list = null;
        switch (type) {
            case 0: {
                list = mNormalLists;
            }
                break;
                
            case 1: {
                list = mTuijianLists;
            }
                break;
                
            default:
                break;
        }
        
        return list;
    }
    
    public void add(SingerList singerList) {
        mSingerLists.add(singerList);
    }
    
    /**
     * As in get(), an index out of range returns null.
     */
    public Channel getChannel(int index) {
        return (index >= 0 && index < mChannelLists.size()) ? mChannelLists.get(index) : null;
    }
    
    public void add(Channel channel) {
        mChannelLists.add(channel);
    }
    
    /**
     * Empties all four lists, including the two only reachable through getList().
     */
    public void clear() {
        mSingerLists.clear();
        mChannelLists.clear();
        mNormalLists.clear();
        mTuijianLists.clear();
    }
}
