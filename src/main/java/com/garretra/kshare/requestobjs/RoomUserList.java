/*
 * Pages through user lists for a room, its mic queues, friends, and club applications or members,
 * with type choosing the endpoint in getNextPage. The paging counters mirror RoomList, but
 * page_next restarts at 0 instead of 1. Only mUserList is managed by add, clear and the accessors;
 * the admin and VIP lists and the owner are separate fields.
 */
package com.garretra.kshare.requestobjs;

import cn.symetix.gallavia.room.message.User;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomUserList extends RequestObj implements Serializable{


	private static final long serialVersionUID = 3906854739193565822L;
	public String roomid;
	public String clubid;
	public List<User> mUserList = new ArrayList<User>();
	public List<User> mAdminUserList = new ArrayList<User>();
	public List<User> mVipUserList = new ArrayList<User>();
	public User mOwner = null;
	public int total = 0;
	public int count = 20;
	public int page_count = 1;
	public int page = 0;
	public int page_next = 0;
	public int page_previous = 0;
	public int offset = 0;
	public int limit = 20;
	public int guest = 0;
	public String id_max=null;
	
	public enum UserListType {
		GetMics, GetUsers, GetFriendsRoom, GetRecommentRoom,GetFirendsInRoom,Club_Apply_List/* 星座申请列表*/,Club_User_List/* 星座成员管理*/,GetMultiReqMics,None
	}
	public String thirdType=null;
	public boolean isFirstLoading = true;
	
	/**
	 * Defaults to GetUsers; None makes getNextPage send nothing after clearing the list.
	 */
	public UserListType type = UserListType.GetUsers;
	public boolean isStartForResult = false;
	public boolean isAllowMic = false;//是否允许上麦
	public String forbidreason = "";//禁麦理由

	public RoomUserList(UserListType type) {
		this.type = type;
	}

	/**
	 * With page_count 1 and page 0, as initialised, one page is available; once page reaches
	 * page_count, no more are.
	 */
	public boolean canDoNext() {
		return page_count > page;
	}

	public void getNextPage() {
		clear();
		switch (type) {
		case GetMics:
			doAPI(APIKey.APIKey_Room_GetMices);
			break;
		case GetUsers:
			doAPI(APIKey.APIKey_Room_GetUsers);
			break;
		case GetFriendsRoom:
			doAPI(APIKey.APIKey_Friends_ROOM);
			break;
		case GetRecommentRoom:
			doAPI(APIKey.APIKey_Friends_Recommend_ROOM);
			break;
		case GetFirendsInRoom:
			doAPI(APIKey.APIKey_Friends_In_ROOM);
			break;
			case Club_Apply_List:
				doAPI(APIKey.APIKey_Club_Apply_List);
				break;
			case Club_User_List:
				doAPI(APIKey.APIKey_Club_User_List);
				break;
			case GetMultiReqMics:
				doAPI(APIKey.APIKey_Room_Multi_GetMices);
				break;
			case None:
				break;
		}
	}

	/**
	 * page_next goes back to 0 here, unlike RoomList, which restarts at 1.
	 */
	public void refreshPage() {
		page_next = 0;
		isFirstLoading = true;
		clear();
		getNextPage();
	}

	public void add(User user) {
		mUserList.add(user);
	}

	public void clear() {
		mUserList.clear();
	}

	public List<User> getList() {
		return mUserList;
	}

	public User get(int index) {
		return mUserList.get(index);
	}

	/**
	 * Throws IndexOutOfBoundsException when mUserList is empty.
	 */
	public User getLast() {
		return mUserList.get(mUserList.size() - 1);
	}

	public int length() {
		return mUserList.size();
	}
}
