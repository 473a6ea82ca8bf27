/*
 * Holds one feed of WeiBo items together with the paging state used to request more of it. The
 * WeiBoListType chosen at construction decides which APIKey refresh passes to doAPI, and refresh
 * empties the held list before that call. getNextPage, getNew and refreshRecorder set isMore (and
 * sometimes nextpage) and then call refresh. reset restores the paging defaults without sending
 * any request. Items come in through add and are read through get, getLast, getList and
 * getMySendList, while copy moves paging and cursor fields from one instance to another.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeiBoList extends RequestObj implements Serializable{

    private static final long serialVersionUID = -723287172609881234L;
    public  enum    WeiBoListType{
        MyRelease,      //个人发布的 
        MyFriends,      //最新动态列表 
        MyFriends_Original, //最新原创动态列表 
        Public,         //广场 
        MyFavorite,     //最火爆推荐
        MyFavoriteShort,// 最受欢迎列表
        WeiBoReply,     //个人 评论/回复 列表  
        AtMe,           //@我列表 
        CommentMe,      //@我的   即绿色或黑色的回复都在这里了
        MyComment,      //我的评论  我发的有回复的微博都在这里了
        HotRecord,      //热点录制列表
        HotRecordToday,
        HotRecordHistory, //热点录制历史  热门更多页面
        ListHeChang,
        ListPeopleHeChang,//个人的合唱列表 个人页面
        WeiBoRank,
        WeiBoForward,
        TodaySelected
    }
    
    public enum WeiBoFilter{
        FIRST,
        FORWARD,
        REPLY
    }


    
    /**
     * Backing list of loaded items; getList hands out this same instance, so a caller that changes
     * it also changes what get, getLast and length see.
     */
    private List<WeiBo>     mWeiBoList;
    public WeiBoListType    type;
    public String            uid;
    public int              total;
    public int              page;  //当前页 
    public int              nextpage;
    public int              page_count;
    public int              limit;
    /**
     * Id cursors; both start null, reset sets them back to null, and copy carries both across.
     */
    public String           id_max;
    public String           id_min;
    public boolean          isMore;  //true-获取下页； false - 获取最新页

    public String           bzid;   //指定返回某个合唱的微博列表
    public String           yqid;   //指定返回某个歌曲的微博列表

    public String           mTitle;
    public WeiBoFilter mFilter;
    public String           tid;
    public Map<String, String>   tidToName; //我关注的人的参与贴吧的名称列表
    public GuangChang.Item item;

    public GuangChang guangChangHead;

    /**
     * Default page size is 20, the list starts empty, and paging starts at page 0 with nextpage 1
     * and isMore true.
     */
    public WeiBoList(WeiBoListType type){
        mWeiBoList = new ArrayList<WeiBo>();    
        total = 0;
        page = 0;
        nextpage = 1;
        page_count = 0;
        limit = 20;
        id_max = null;
        id_min = null;
        isMore = true;
        bzid = null;
        yqid = null;
        
        mTitle = "";
        mFilter = WeiBoFilter.FIRST;
        tidToName = new HashMap<>();
        item = null;
        guangChangHead = null;
        this.type = type;
    }
    
    /**
     * Same starting values as the one-argument constructor, except that limit ends up as the given
     * value.
     */
    public WeiBoList(WeiBoListType type, int limit){
        mWeiBoList = new ArrayList<WeiBo>();    
        total = 0;
        page = 0;
        nextpage = 1;
        page_count = 0;
        this.limit = 20;
        id_max = null;
        id_min = null;
        isMore = true;
        bzid = null;
        yqid = null;
        this.limit = limit;
        mTitle = "";
        mFilter = WeiBoFilter.FIRST;
        tid = null;
        tidToName = new HashMap<>();
        item = null;
        guangChangHead = null;
        this.type = type;
    }
    
    /**
     * Like the two-argument constructor but also keeps the given GuangChang.Item, which copy later
     * passes on to another list.
     */
    public WeiBoList(WeiBoListType type, int limit, GuangChang.Item item){
        mWeiBoList = new ArrayList<WeiBo>();    
        total = 0;
        page = 0;
        nextpage = 1;
        page_count = 0;
        this.limit = 20;
        id_max = null;
        id_min = null;
        isMore = true;
        bzid = null;
        yqid = null;
        this.limit = limit;
        mTitle = "";
        mFilter = WeiBoFilter.FIRST;
        tid = null;
        tidToName = new HashMap<>();
        this.item = item;
        guangChangHead = null;
        this.type = type;
    }
    
    /**
     * Copies the paging counters, both id cursors, isMore, item, guangChangHead and the cache
     * policy from src onto dst, and returns dst so the call can be chained; dst keeps its own
     * items, type, filter, title, tid, bzid and yqid.
     */
    public static WeiBoList copy(WeiBoList src, WeiBoList dst) {
    	dst.id_max = src.id_max;
    	dst.id_min = src.id_min;
    	dst.total = src.total;
    	dst.page = src.page;
    	dst.page_count = src.page_count;
    	dst.limit = src.limit;
    	dst.isMore = src.isMore;
    	dst.nextpage = src.nextpage;
    	dst.item = src.item;
    	dst.guangChangHead = src.guangChangHead;
    	dst.setCachePolicy(src.getCachePlicy());
    	return dst;
    }

    /**
     * True while page_count is greater than page: page_count 3 with page 2 gives true, page 3
     * gives false, and a fresh list with both at 0 gives false.
     */
    public boolean isMoreRecorder() {
        if(page_count > page) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves the same state as getNew, with isMore false and nextpage back at 1, then sends the
     * request again.
     */
    public void refreshRecorder() {
        isMore = false;
        nextpage = 1;
        refresh();
    }
    
    /**
     * True only for the six types listed here; every other type, Public and MyFriends among them,
     * gives false.
     */
    public boolean isPageGet(){
        if(type == WeiBoListType.HotRecord||
                type == WeiBoListType.WeiBoRank||
                type == WeiBoListType.HotRecordHistory ||
                type == WeiBoListType.MyFavorite ||
                type == WeiBoListType.MyFavoriteShort ||
                type == WeiBoListType.HotRecordToday)
            return true;
        else
            return false;
    }
    
    /**
     * Clears first, so the held list holds only what arrives after this call; type must not be
     * null, because a switch on a null enum throws NullPointerException.
     */
    public void refresh(){

        clear();
        
        switch(type){
        case HotRecord:
            doAPI(APIKey.APIKey_WeiboList_Top);
            break;
        case ListPeopleHeChang:
            doAPI(APIKey.APIKey_ListPeopleHeChang);
            break;
        case WeiBoRank:
            doAPI(APIKey.APIKey_WeiBoRank);
            break;
        case HotRecordHistory:
            doAPI(APIKey.APIKey_WeiboList_HotRecordHistory);
            break;
        case MyFavorite:
            doAPI(APIKey.APIKey_WeiboList_Favorite);
            break;
        case MyFavoriteShort:
            doAPI(APIKey.APIKey_WeiboList_Favorite_Short);
            break;
        case HotRecordToday:
            doAPI(APIKey.APIKey_WeiboList_HotRecordToday);
            break;
        case MyRelease:
            doAPI(APIKey.APIKey_WeiboList_Post);
            break;
        case MyFriends:
            doAPI(APIKey.APIKey_WeiboList_Friends);
            break;
        case MyFriends_Original:
            doAPI(APIKey.APIKey_WeiboList_Friends_Original);
            break; 
        case Public:
            doAPI(APIKey.APIKey_WeiboList_Public);
            break;
        case WeiBoReply:
            doAPI(APIKey.APIKey_WeiboList_Reply);
            break;
        case WeiBoForward:
            // Only this type drops id_min before the request; the other cases leave the cursors as
            // they are.
            id_min = null;
            doAPI(APIKey.APIKey_WeiboList_Forward);
            break;
        case AtMe:
            doAPI(APIKey.APIKey_WeiboList_AtMe);
            break;
        case CommentMe:
            doAPI(APIKey.APIKey_WeiboList_CommentMe);
            break;
        case MyComment:
            doAPI(APIKey.APIKey_WeiboList_MyComment);
            break;
        case ListHeChang:
            doAPI(APIKey.APIkey_ListHeChang);
            break;
        case TodaySelected:
            doAPI(APIKey.APIKey_Hot_Today_Selected);
            break;
        }
    }
    
    /**
     * Puts the paging back to the constructor's starting values and empties the list, but unlike
     * refresh it sends no request; limit, type and the filter fields stay as they are.
     */
    public void reset(){
        isMore = true;
        id_max = null;
        id_min = null;
        total = 0;
        page = 0;
        nextpage = 1;
        page_count = 0;
        
        clear();
    }
    
    /**
     * isMore is false when the last request asked for the newest page, which is how getNew and
     * refreshRecorder leave it.
     */
    public boolean isNew(){
        return !isMore;
    }
    
    /**
     * Marks the request as a fetch of a following page; nextpage is not changed here, so the
     * request goes out with whatever value it already holds.
     */
    public void getNextPage(){
        isMore = true;
        refresh();
    }
    
    /**
     * nextpage goes back to 1 before refresh, so paging starts again from the newest page.
     */
    public void getNew(){
        isMore = false;
        nextpage = 1;
        refresh();
    }
    
    public boolean hasMoreData(){
        
        // Needs more items in total than one page holds and page still behind nextpage: total 45,
        // limit 20, page 1 and nextpage 2 gives true, while total 15 gives false whatever the
        // pages are.
        return (total > limit  && page < nextpage);
    }
    
    public void add(WeiBo weibo){
        mWeiBoList.add(weibo);
    }
    
    public void clear(){
        mWeiBoList.clear();
    }
    
    public List<WeiBo> getList(){
        return mWeiBoList;
    }
    
    /**
     * Builds a new list of only the items whose replyTo is null and keeps their order; the held
     * list is not changed.
     */
    public List<WeiBo> getMySendList() {
        List<WeiBo> list = new ArrayList<>();
        for (WeiBo weibo: mWeiBoList) {
            if (weibo.replyTo == null) {
                list.add(weibo);
            }
        }
        return list;
    }
    
    public WeiBo get(int index){
        return mWeiBoList.get(index);
    }
    
    /**
     * Throws IndexOutOfBoundsException when the list is empty, because the index becomes -1.
     */
    public WeiBo getLast(){
        return mWeiBoList.get(mWeiBoList.size() - 1);
    }
    
    public int length(){
        return mWeiBoList.size();
    }
    
}
