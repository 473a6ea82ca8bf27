/*
 * Holds one page of Account results for a user-list request and drives its paging. The type enum
 * picks which API key getNextPage passes to doAPI, and canDoNext reads the page fields to decide
 * whether more can be asked for. add appends to mUserList, and every next-page or refresh call
 * empties it first, so the list holds only what arrived after the latest request. getHotList and
 * getHotUser split the first twenty results of a first load into two halves of ten, with
 * isFirstLoading deciding which view callers get. The CommonSearch methods forward to the same
 * paging, keyword, clearing and listener methods so a generic search screen can drive this list.
 */
package com.garretra.kshare.requestobjs;

import cn.symetix.gallavia.ui.SearchCommonActivity;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserList extends RequestObj implements Serializable, SearchCommonActivity.CommonSearch<Account> {
    private static final long serialVersionUID = -652387172609888612L;
	/**
	 * getList and commonGetList return this same instance, not a copy, so callers see every later
	 * add and clear.
	 */
	public List<Account> mUserList = new ArrayList<Account>();
    public int total = 0;
    public int count = 20;
    /**
     * canDoNext compares page_count with page; with the defaults 1 and 0 the first check allows a
     * request.
     */
    public int page_count = 1;// 页数
    public int page = 0;// 当前页码
    public int page_next = 1;
    public int page_previous = 0;
    public int offset = 0;
    public int limit = 20;
    public UserListType type = UserListType.Fans;
    public String searchName = null;// 搜索关键字
    public String uid = "0";
    public String id_max = null;
    public String thirdType = null;// 第三方类型名称
    public boolean isFirstLoading = true;//第一次刷新
    public String mTitle = "";
    public GuangChang.Item item = null;//广场item
    public GuangChang guangChangHead = null;

    public boolean isStartForResult = false;//是否是startActivityForResult跳转的列表，警告：此参数必须手动改
    public String roomid = "";//房间id
    public String clubId = "";//俱乐部id

    /**
     * Copies only the paging state plus item and guangChangHead from src into dest and returns
     * dest. mUserList, type, searchName, uid, thirdType, isFirstLoading and the room and club ids
     * keep dest's values; item and guangChangHead are shared by reference afterwards.
     */
    public static UserList copy(UserList src, UserList dest) {
    	dest.id_max = src.id_max;
    	dest.total = src.total;
    	dest.count = src.count;
    	dest.page_count = src.page_count;
    	dest.page = src.page;
    	dest.page_next = src.page_next;
    	dest.page_previous = src.page_previous;
    	dest.offset = src.offset;
    	dest.limit = src.limit;
    	dest.item = src.item;
        dest.guangChangHead = src.guangChangHead;
    	return dest;
    }

    public UserList(UserListType t){
    	type = t;
    }

    public UserList(UserListType t, GuangChang.Item ii){
    	type = t;
    	item = ii;
    }

    /**
     * True while page is below page_count: page 2 of 3 allows another call, while page 3 of 3
     * stops. Neither field changes here, so the answer only moves when something else updates page
     * or page_count.
     */
    public boolean canDoNext() {
    	return page_count > page;
    }

    public void getNextPage() {//下一页
        // Emptying first means the previous page's accounts are dropped rather than appended to.
        clear();// 清除已获取的用户

        // Each of the 15 enum constants has its own case and API key, so a new constant needs a
        // case here or the call only clears the list. A null type throws NullPointerException at
        // the switch.
        switch (type) {
            case Fans:
                doAPI(APIKey.APIKey_UserFans);
                break;
            case Follows:
                doAPI(APIKey.APIKey_UserFollowers);
                break;
            case Top:
                doAPI(APIKey.APIKey_UserTop);
                break;
            case Search:
                doAPI(APIKey.APIKey_SearchUser);
                break;
            case RecentLike:
                doAPI(APIKey.APIKey_RecentLike);
                break;
            case Rank:
                doAPI(APIKey.APIKey_UserRank);
                break;
            case FRIENDS:
                doAPI(APIKey.APIKey_USER_FRIENDS);
                break;
            case SearchByThird:
                doAPI(APIKey.APIKey_Search_From_Third);
                break;
            case SearchBySina:
                doAPI(APIKey.APIKey_Search_From_Sina);
                break;
            case SearchByQQWeibo:
                doAPI(APIKey.APIKey_Search_From_QQ_Weibo);
                break;
            case BlackList:
                doAPI(APIKey.APIKey_UserBlack_List);
                break;
            case GetMicsWhiteList:
                doAPI(APIKey.APIKey_Room_GetMicesWhiteList);
                break;
            case Club_Apply_List:
                doAPI(APIKey.APIKey_Club_Apply_List);
                break;
            case Club_User_List:
                doAPI(APIKey.APIKey_Club_User_List);
                break;
            case User_Subscription:
                doAPI(APIKey.APIKey_USER_SUBSCRIPTION);
                break;
        }
	}

	/**
	 * Resets page_next to 1 and raises isFirstLoading again so the hot and all split applies to
	 * the fresh result; page, offset and id_max are left as they were.
	 */
	public void refreshPage() {
        page_next = 1;
        isFirstLoading = true;
    	clear();
    	getNextPage();
    }

    public void add(Account user) {
        mUserList.add(user);
    }

    public void clear() {
        mUserList.clear();
    }

    public List<Account> getList() {
        return mUserList;
	}

    /**
     * While isFirstLoading is set, returns a new list of the first ten accounts, but only when
     * more than ten are loaded; ten or fewer give an empty list. Afterwards it returns null. It
     * never clears the flag, so calling it after getHotUser yields null.
     */
    public List<Account> getHotList() {
        if (isFirstLoading) {//最热关注的人
            List<Account> hot = new ArrayList<Account>();
            if (mUserList.size() > 10) {
                for (int i = 0; i < 10; i++) {
                    hot.add(mUserList.get(i));
                }
            }
            return hot;
        }

        return null;
    }

    /**
     * While isFirstLoading is set, returns indexes 10 to 19 only when exactly twenty accounts are
     * loaded; 15 or 25 give an empty list. This call clears the flag, so later calls return the
     * live mUserList itself.
     */
    public List<Account> getHotUser() {
        if (isFirstLoading) {//所有人
            List<Account> all = new ArrayList<Account>();
            if (mUserList.size() == 20) {
                for (int i = 10; i < 20; i++) {
                    all.add(mUserList.get(i));
                }
            }
            isFirstLoading = false;
            return all;
        }
        return mUserList;
    }

	/**
	 * An index outside 0 to length()-1 makes List.get throw IndexOutOfBoundsException.
	 */
	public Account get(int itemPosition) {
        return mUserList.get(itemPosition);
	}

    /**
     * On an empty list the index is -1 and get throws IndexOutOfBoundsException.
     */
    public Account getLast() {
        return mUserList.get(mUserList.size() - 1);
    }

	public int length() {
        return mUserList.size();
	}

    @Override
    public void commonRefresh() {
        refreshPage();
    }

    @Override
    public boolean commonHasMore() {
        return canDoNext();
    }

    @Override
    public void commonMore() {
        getNextPage();
    }

    /**
     * Only stores the keyword in searchName; no request is sent until a refresh or more call.
     */
    @Override
    public void setKey(String key) {
        searchName = key;
    }

    @Override
    public void commonClean() {
        clear();
    }

    @Override
    public List<Account> commonGetList() {
        return getList();
    }

    @Override
    public void commonSetListener(RequestListener listen) {
        setListener(listen);
    }

    /**
     * Each constant maps to exactly one API key in the getNextPage switch.
     */
    public enum UserListType {
        Fans,
        Follows,
        Top,
        Search,
        RecentLike,
        Rank,
        FRIENDS,
        SearchByThird,
        BlackList,
        SearchBySina,
        SearchByQQWeibo,
        GetMicsWhiteList,// 获取连麦白名单
        Club_Apply_List,//俱乐部的申请人名单
        Club_User_List,//俱乐部成员
        User_Subscription,//获取订阅的用户列表
    }
}
