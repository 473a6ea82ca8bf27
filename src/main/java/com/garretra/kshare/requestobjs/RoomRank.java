/*
 * Carries a user id, a room id and an optional mid for song-score or fixed room rank requests, and
 * collects ranked users in mUsers.
 */
package com.garretra.kshare.requestobjs;

import cn.symetix.gallavia.room.message.User;

import com.garretra.kshare.API.APIKey;

import java.util.ArrayList;
import java.util.List;

public class RoomRank extends RequestObj {

	public User mUser = null;
	public String mRid;
	public String mUid;
	public String mMid;
	public List<User> mUsers = new ArrayList<User>();
	/**
	 * Without a mid, mMid is the empty string rather than null.
	 */
	public RoomRank(String uid, String rid) {
		mRid = rid;
		mUid = uid;
		mMid = "";
	}

	public RoomRank(String uid, String rid, String mid) {
		mRid = rid;
		mUid = uid;
		mMid = mid;
	}

	public void getSongScore() {
		doAPI(APIKey.APIKey_GetRoomSongScore);
	}

	public void getRoomRank() {
		doAPI(APIKey.APIKey_GetFixedRoomRank);
	}
	
	/**
	 * Recreates mUsers if it was set to null before adding.
	 */
	public void addUser(User user) {
		if (mUsers == null) {
			mUsers = new ArrayList<User>();
		}
		
		mUsers.add(user);
	}

	
}
