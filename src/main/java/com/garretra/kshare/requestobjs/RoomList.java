/*
 * Pages through room lists from the server: mType picks the endpoint in getNextPage, refreshPage
 * restarts paging, and the paging counters decide whether more pages exist. The CommonSearch
 * methods delegate to these, so a search screen drives the same flow and sets mSearchKey through
 * setKey.
 */
package com.garretra.kshare.requestobjs;

import cn.symetix.gallavia.ui.SearchCommonActivity;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomList extends RequestObj implements Serializable,SearchCommonActivity.CommonSearch<Room>{

	private static final long serialVersionUID = -9121509006757625682L;
	private List<Room> mRooms = new ArrayList<Room>();
	public int total = 0;
	public int count = 20;
	public int page_count = 1;
	public int page = 0;
	public int page_next = 1;
	public int page_previous = 0;
	public int offset = 0;
	public int limit = 20;
	public Room topRoom;
    public GuangChang.Item item = null;
    public GuangChang guangChangHead = null;
    public String mSearchKey = "";
    public boolean isFirstLoading = true;

	public enum RoomListType {
		LIST, Rank, HOT, Search, Follow, GetMicRoomList, GetFaymilyMicRoomList
	}
	
	public RoomListType mType;
	
	public RoomList(RoomListType type) {
		mType = type;
	}
	
	/**
	 * Copies the paging counters and the item and guangChangHead references into dst and returns
	 * it; rooms, mType, topRoom, mSearchKey and isFirstLoading stay as dst had them.
	 */
	public static RoomList copy(RoomList src, RoomList dst) {
		dst.total = src.total;
		dst.count = src.count;
		dst.page_count = src.page_count;
		dst.page = src.page;
		dst.page_next = src.page_next;
		dst.page_previous = src.page_previous;
		dst.offset = src.offset;
		dst.limit = src.limit;
		dst.item = src.item;
		dst.guangChangHead = src.guangChangHead;
		return dst;
	}	

	public RoomList(RoomListType type, GuangChang.Item item) {
		mType = type;
		this.item = item;
	}
	
	/**
	 * Resets page_next to 1 and sets isFirstLoading before requesting anew.
	 */
	public void refreshPage() {
		page_next = 1;
		isFirstLoading = true;
		clear();
		getNextPage();
	}
	
	/**
	 * More pages remain while page_count exceeds page: with page_count 3, page 2 gives true and
	 * page 3 gives false.
	 */
	public boolean canDoNext() {
		return page_count > page;
	}
	
	public void getNextPage() {
		// The room list is emptied before every request is issued.
		clear();
		switch (mType) {
		case LIST:
			doAPI(APIKey.APIKey_GetRoomList);
			break;
		case HOT:
			doAPI(APIKey.APIKey_HotRoomList);
			break;
		case Search:
			doAPI(APIKey.APIKey_SearchRoom);
			break;
		case Follow:
			doAPI(APIKey.APIKey_FollowRoomList);
			break;
		case Rank:
	        doAPI(APIKey.APIKey_RoomRank);
	        break;
		case GetMicRoomList:
			doAPI(APIKey.APIKey_GetMic_RoomList);
			break;
		case GetFaymilyMicRoomList:
			doAPI(APIKey.APIKey_GetMic_FarmilyRoomList);
			break;
		}
	}
	
	public void add(Room room) {
		mRooms.add(room);
	}

	public void clear() {
		mRooms.clear();
	}

	public List<Room> getList() {
		return mRooms;
	}

	public Room get(int index) {
		return mRooms.get(index);
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty list, as get does for an out-of-range index.
	 */
	public Room getLast() {
		return mRooms.get(mRooms.size() - 1);
	}

	public int length() {
		return mRooms.size();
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

	@Override
	public void setKey(String key) {
		mSearchKey = key;
	}

	@Override
	public void commonClean() {
		this.clear();
	}

	@Override
	public List<Room> commonGetList() {
		return this.getList();
	}

	@Override
	public void commonSetListener(RequestListener listen) {
		setListener(listen);
	}
	
}
