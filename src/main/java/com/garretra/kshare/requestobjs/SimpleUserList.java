/*
 * Keeps two static uid lookups, one for the current account's follow list and one for system
 * users, shared by every instance and each rebuilt by issuing short-list requests. The follow
 * lookup rebuilds when the account uid differs from the one recorded at its last rebuild.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.KHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimpleUserList extends RequestObj {
	/**
	 * Static, so getTag and setTag on any instance read and write the same value.
	 */
	private static String mTag = "";
	/**
	 * Holds the uid of the account the follow map was last rebuilt for; it is the string "null"
	 * before any rebuild.
	 */
	private static String mUid = "null";
	public List<SimpleUser> mUsers = new ArrayList<SimpleUser>(0);
	public class SimpleUser {
		public String mPinyin;
		public String mUid = "";
		public String mUserName = "";
		public String mNickName = "";
		public int mGender = 0;
		public String mFace = "";
	}
	
	public static HashMap<String, String> mUids = new HashMap<String, String>();
	public static boolean isMyFollow(String uid) {
		// Compared case-insensitively with the current account, so switching accounts triggers a
		// rebuild before the lookup.
		if (Session.getCurrentAccount().uid.equalsIgnoreCase(mUid)) {
			return mUids.containsKey(uid);
		}
		initSimpleUids();
		return mUids.containsKey(uid);
	}

	public static boolean isGetSystemed = false;
	public static HashMap<String, String> mSystemUids = new HashMap<String, String>();
	public static boolean isSystemUser(String uid) {
		// While isGetSystemed is false, each call reloads the system map before checking.
		if (isGetSystemed) {
			return mSystemUids.containsKey(uid);
		}
		initSimpleSystemUids();
		return mSystemUids.containsKey(uid);
	}
	
	public static void initSimpleUids() {
		cleanSimpleUids();
		SimpleUserList userlist = new SimpleUserList();
		// The same object first runs a synchronous cache-only request, so cached data is handled
		// before this returns. It then sends an asynchronous request that falls back to the cache
		// on failure.
		userlist.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_OnlyUseCache);
		userlist.setSynchronous(true);
		userlist.doAPI(APIKey.APIKey_UserFollowList_Short);
		userlist.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
		userlist.setSynchronous(false);
		userlist.doAPI(APIKey.APIKey_UserFollowList_Short);
	}
	
	public static void initSimpleSystemUids() {
		mSystemUids.clear();
		SimpleUserList userlist = new SimpleUserList();
		userlist.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_OnlyUseCache);
		userlist.setSynchronous(true);
		userlist.doAPI(APIKey.APIKey_SystemUserList_Short);		
		userlist.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
		userlist.setSynchronous(false);
		userlist.doAPI(APIKey.APIKey_SystemUserList_Short);
	}
	
	private static void cleanSimpleUids() {
	    mTag = "";
	    mUids.clear();
		mUid = Session.getCurrentAccount().uid;
	}
	
	public String getTag() {
		return mTag;
	}
	
	public void setTag(String tag) {
		mTag = tag;
	}
	
	public void getFriends() {
		doAPI(APIKey.APIKey_USER_FRIENDS);
	}
	
	public void getFriendUids() {
		doAPI(APIKey.APIKey_UserFollowList_Short);
	}
}
