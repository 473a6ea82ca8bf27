/*
 * Holds one paged list of Gift items for a single request kind, chosen at construction through
 * GiftListType. refresh() always empties mGiftList first and then passes the API key matching
 * mType to the inherited doAPI. getNew() and getNextPage() set isMore before calling refresh(),
 * and isNew() reports that flag. The counters total, page, nextpage and limit feed hasMoreData().
 * reset() puts those counters back to their starting values without sending a request.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.utils.ULog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GiftList extends RequestObj implements Serializable {

    private static final long serialVersionUID = 451287172609888123L;
    /**
     * 我的礼物列表或人气礼物列
     */
    public static enum GiftListType {
        GiftList,
        UserGiftList,// 我的礼物
        UserGiftListByUser,
        UserGiftListGroup,// 分组收到的礼物，仅获取anchor的
        FanChangGiftTopUser,//获取排行榜
        RoomVip,//获取房间vip
        RoomGiftSpendTop,//获取房间礼物消费排行榜
        TouPiaoTopUser;
    };

    public int total = 0;
    public int page = 0;
    public int nextpage = 1;
    public int page_count = 0;
    public int limit = 20;
    public String id_max = null;
    public String id_min = null;
    public boolean isMore = true;
    public String uid = "";
    public List<Gift> mGiftList = new ArrayList<Gift>();
    public List<Gift> myGiftList = new ArrayList<Gift>();
    public String tag = "";
    public String mRoomid = "";
    public String fcid = "";
    public String rid = "";
    public String tid = "";
    public String allvote = "";
    public String myvote = "";
    public GiftListType mType = GiftListType.GiftList;

    public GiftList(GiftListType type) {
        mType = type;
    }

    /**
     * The rid argument is stored in mRoomid; the separate rid field keeps its empty default.
     */
    public GiftList(GiftListType type, String rid) {
        mType = type;
        mRoomid = rid;
    }

    public void refresh() {
        clear();
        // Each enum constant maps to exactly one API key. The default branch cannot be reached for
        // a non-null mType, and a null mType throws NullPointerException at the switch.
        switch (mType) {
            case GiftList: {
                doAPI(APIKey.APIKey_GiftList);
            }
                break;
            case UserGiftList: {
                doAPI(APIKey.APIKey_UserGift);
            }
                break;
            case UserGiftListByUser: {
                doAPI(APIKey.APIKey_MyGiftByUser);
            }
                break;
            case UserGiftListGroup: {
                doAPI(APIKey.APIKey_MyGiftGroup);
            }
                break;
            case FanChangGiftTopUser: {
                doAPI(APIKey.APIKey_Get_Super_Gift_Fans);
            }
                break;
            case RoomVip: {
                doAPI(APIKey.APIKey_RoomVipList);
            }
                break;
            case RoomGiftSpendTop: {
                doAPI(APIKey.APIKey_RoomGiftSpendTop);
            }
                break;
            case TouPiaoTopUser: {
                doAPI(APIKey.APIKey_WEIBO_QZPLAY);
            }
                break;
            default:
                break;
        }
    }

    /**
     * Restores every paging field to its declared initial value and empties the list. limit is
     * left as it is, and no request is sent.
     */
    public void reset() {
        isMore = true;
        id_max = null;
        id_min = null;
        total = 0;
        page = 0;
        nextpage = 1;
        page_count = 0;
        this.clear();
    }

    public boolean isNew() {
        return !isMore;
    }

    public void getNextPage() {
        isMore = true;
        refresh();
    }

    /**
     * nextpage is set back to 1 before the request, so the fetch starts from the first page.
     */
    public void getNew() {
        isMore = false;
        nextpage = 1;
        refresh();
    }

    /**
     * Worked example: total 45, limit 20, page 1 and nextpage 2 give true. With total 15 the
     * result is false whatever the page values, because the total fits within one limit.
     */
    public boolean hasMoreData() {
        ULog.d("gifttrace", "total: " + total + "; limit: " + limit + "; page: " + page + "; nextPage: " + nextpage);
        return total > limit && page < nextpage;
    }

    public void add(Gift room) {
        mGiftList.add(room);
    }

    public void clear() {
        mGiftList.clear();
    }

    public List<Gift> getList() {
        return mGiftList;
    }

    public Gift get(int index) {
        return mGiftList.get(index);
    }

    /**
     * On an empty list the index is -1, and ArrayList throws IndexOutOfBoundsException.
     */
    public Gift getLast() {
        return mGiftList.get(mGiftList.size() - 1);
    }

    public int length() {
        return mGiftList.size();
    }

    public GuangChang mGuangChang;


}
