/*
 * Models one gift with its display, pricing and sender data, and issues buy, VIP and shout
 * requests through the inherited doAPI. parseGift fills the fields and the nested SimpleUser
 * sender from server JSON, converting string codes through four enums whose lookups fall back to a
 * default constant. getSimpleUser builds a SimpleUser from a room User, and cope produces a second
 * Gift that shares the sender objects.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.utils.SoundUtil;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.utils.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Gift extends RequestObj implements Serializable{
	
	private static final long serialVersionUID = 988287172609888123L;
	public enum GiftPrivilegeType
	{
		Normal("normal"), Level("level"), VIP("vip");
		private String _mKey = "normal";
		private GiftPrivilegeType(String type)
		{
			_mKey = type;
		}
		
		/**
		 * Null or empty input is treated as "normal"; matching ignores case, and unknown strings
		 * also give Normal.
		 */
		public static GiftPrivilegeType getGiftPrivilegeType(String type)
		{
			if(TextUtils.isEmpty(type)) type = "normal";
			for(GiftPrivilegeType t : GiftPrivilegeType.values())
			{
				if(t._mKey.equalsIgnoreCase(type))
				{
					return t;
				}
			}
			
			return Normal;
		}
	};
	
	public enum GiftSendType
	{
		ToOne("0"), ToAll("1");
		private String _mKey = "0";
		private GiftSendType(String type)
		{
			_mKey = type;
		}
		
		/**
		 * Has no empty check: null never matches equalsIgnoreCase, so null, empty or unknown input
		 * gives ToOne, and "1" gives ToAll.
		 */
		public static GiftSendType getGiftSendType(String type)
		{
			for(GiftSendType t : GiftSendType.values())
			{
				if(t._mKey.equalsIgnoreCase(type))
				{
					return t;
				}
			}
			
			return ToOne;
		}
	};
	
	public enum GiftViewType
	{
		All("0"), OnlyRoom("1"), OnlyPlayer("2");
		private String _mKey = "0";
		private GiftViewType(String type)
		{
			_mKey = type;
		}
		
		/**
		 * Unknown, empty or null input gives All; "2" gives OnlyPlayer.
		 */
		public static GiftViewType getGiftViewType(String type)
		{
			for(GiftViewType t : GiftViewType.values())
			{
				if(t._mKey.equalsIgnoreCase(type))
				{
					return t;
				}
			}
			
			return All;
		}
	};
	
	public enum GiftType
	{
		Normal("normal"), SaQian("saqian"), HanHua("hanhua"), GuiBin("guibin");
		private String _mKey = "normal";
		private GiftType(String type)
		{
			_mKey = type;
		}
		
		/**
		 * Case-insensitive lookup where null, empty or unknown input gives Normal, so "HanHua"
		 * gives HanHua.
		 */
		public static GiftType getGiftType(String type)
		{
			if(TextUtils.isEmpty(type)) type = "normal";
			for(GiftType t : GiftType.values())
			{
				if(t._mKey.equalsIgnoreCase(type))
				{
					return t;
				}
			}
			
			return Normal;
		}
	}

	/**
	 * A lightweight sender or recipient record, filled either from gift JSON or from a room User.
	 */
	public static class SimpleUser
	{
		public String uid;
		public String username;
		public String nickname;
		
		public int gender = 0;
		public String room = "";
		public int level = 0;
		public String icon = "";
		public String auth_info = "";
		public String face;
		public String mFullName = null;
		public String mLevelImage = "";
		public boolean onLine = false;
		public String mVip = null;
		
		public String toString()
		{
			String res = "";
			res += "uid: " + uid;
			res += "; username: " + username;
			res += "; nickname: " + nickname;
			return res;
		}
		
		public String getFullName()
		{
			// Falls back to nickname when no full name was set or it is empty.
			return TextUtils.isEmpty(mFullName) ? nickname : mFullName;
		}
		
        public void setFullName(String full)
        {
        	mFullName = full;
        }
		
		public String getFace(User.FACE_SIZE size)
		{
			// Caches the looked-up face in the field on first use, so later calls return it
			// whatever size they pass.
			if(TextUtils.isEmpty(face))
			{
				face = User.getFace(uid, size);
			}
			return face;
		}
		
	};
	
	public String id = "";
	public String gid = "";
	public String price = "0";
	public String name ="";
	public String icon = "";
	public String icon_s = "";
	public String giftcount = "";
	public String message = "";
	public String recvtime = "0";
	/**
	 * Milliseconds; parseGift multiplies the server's value by 1000.
	 */
	public int playtime = 1000; //ms
	public int repeats = 1;
	public String fileType = "gif";
	public String beginTime = "";
	public String endTime = "";
	public String stock = "-1";
	public String giftValue = "";
	public SimpleUser user = null;
	public SimpleUser touser = null;
	public int width = 100;
	public int height = 100;
	public int ifprecious = 0;
	public int mBalance = -1;
	public String mSound = "";
	public String mSoundPath = "";
	public String mBzid = "";
	public String mMicId = "";
	public String nickname = "";
	public String fcid = "";
	public String mShowValue = "";
	public String mTitle = "";
	/**
	 * Defaults to 20 here, but parseGift uses 50 when wordcount is missing.
	 */
	public int mLimitMessage = 20;
	public String mRoomId = "";
	public double mExChange = 0.0;
	public int mFreeCount = 0;
	public String mGlobal = "0";
	public String[] mCustomMessages = null;
	public boolean mPlaySound = true;
	
	public ArrayList<SimpleUser> userList = new ArrayList<SimpleUser>();
	public GiftSendType mSendType = GiftSendType.ToOne;
	public GiftViewType mViewType = GiftViewType.All;
	public GiftType mType = GiftType.Normal;
	public GiftPrivilegeType mPrivilegeType = GiftPrivilegeType.Normal;

	public void buyGift()
	{
		this.doAPI(APIKey.APIKey_BuyGift);
	}
	
	public void buyVip(String roomid)
	{
		// Does nothing without a room id; mRoomId is set before doAPI so the request holds the
		// target room.
		if(!TextUtils.isEmpty(roomid))
		{
			this.mRoomId = roomid;
			this.doAPI(APIKey.APIKey_RoomBuyVip);
		}
	}
	
	public void Hanhua(String roomid, String tomsg)
	{
		// Requires both a room id and a message; otherwise no request is sent.
		if(!TextUtils.isEmpty(roomid) && !TextUtils.isEmpty(tomsg))
		{
			this.mRoomId = roomid;
			this.message = tomsg;
			this.doAPI(APIKey.APIKey_RoomHanHua);
		}
	}
	
	public String toString()
	{
		String res = "";
		res += "gid: " + gid;
		res += "; price: " + price;
		res += "; name: " +name;
		res += "; icon: " + icon;
		res += "; count: " + giftcount;
		res += "; giftValue: " + giftValue;
		res += "; user: { " + user + "}";
		
		return res;
	}
	
	

	
	/**
	 * Always returns a new SimpleUser; a null user leaves all of its fields at their defaults,
	 * with uid, nickname and face null.
	 */
	static public SimpleUser getSimpleUser(User user)
	{
		SimpleUser s = new SimpleUser();
		if (user != null)
		{
			s.uid = user.mUid;
			s.mFullName = user.getFullName();
			s.nickname = user.mNickname;
			s.gender = user.mGender;
			s.face = user.mFace;
			s.level = user.mLevel;
			s.mLevelImage = user.mLevelImage;
			s.auth_info = user.auth_info;
			s.icon = user.authIcon;
			s.mVip = user.mVip;
		}
		return s;
	}
	
	public SoundUtil.SoundType getSoundType()
	{
		// Only these two gid values have a sound; every other gid returns null, so callers must
		// check.
		if("16".equalsIgnoreCase(gid)) return SoundUtil.SoundType.Kiss;
		else if("17".equalsIgnoreCase(gid)) return SoundUtil.SoundType.ZhangSheng;
		return null;
	}
	
	public void parseGift(JSONObject jsonValue)
	{
		if(jsonValue != null)
		{
			// Every scalar field is overwritten on each parse, falling back to the defaults given
			// here when a key is missing.
			this.id = jsonValue.optString("id", "0");
			this.gid = jsonValue.optString("gid", "0");
			this.giftcount = jsonValue.optString("giftcount", "0");
			this.price = jsonValue.optString("price", "0");
			this.name = jsonValue.optString("name", "");
			this.icon = jsonValue.optString("iconpath_b", "");
			this.icon_s = jsonValue.optString("iconpath_s", "");
			// When a money key is present it replaces giftvalue, so {giftvalue:5, money:8} leaves
			// giftValue "8".
			this.giftValue = jsonValue.optString("giftvalue", "0");
			if (jsonValue.has("money"))
			{
				this.giftValue = jsonValue.optString("money", "0");
			}
			this.recvtime = jsonValue.optString("recvtime", "0");
			// A missing playtime counts as one second, so the default is 1000 ms and a playtime of
			// 3 gives 3000.
			this.playtime = jsonValue.optInt("playtime", 1) * 1000;
			this.repeats = jsonValue.optInt("repeats", 1);
			this.fileType = jsonValue.optString("filetype", "");
			this.beginTime = jsonValue.optString("begintime", "0");
			this.endTime = jsonValue.optString("endtime", "0");
			this.stock = jsonValue.optString("stock", "-1");
			// Sizes pass through CommonUtil.dipToPixel, both for given values and for the 100
			// default.
			this.height = CommonUtil.dipToPixel(jsonValue.optInt("height", 100));
			this.width = CommonUtil.dipToPixel(jsonValue.optInt("width", 100));
			this.ifprecious = jsonValue.optInt("ifprecious", 0);
			this.mSound = jsonValue.optString("sound", "");
			this.mSoundPath = jsonValue.optString("soundpath", "");
			this.mViewType = GiftViewType.getGiftViewType(jsonValue.optString("viewtype", ""));
			this.mType = GiftType.getGiftType(jsonValue.optString("type", ""));
			// A missing totype falls back to "0", which maps to ToOne.
			this.mSendType = GiftSendType.getGiftSendType(jsonValue.optString("totype", "0"));
			this.mPrivilegeType = GiftPrivilegeType.getGiftPrivilegeType(jsonValue.optString("privilege", ""));
			this.mShowValue = jsonValue.optString("abbr", "");
			this.mTitle = jsonValue.optString("title", "");
			this.mLimitMessage = jsonValue.optInt("wordcount", 50);
			this.mExChange = jsonValue.optDouble("exchange", 0.0);
			this.mFreeCount = jsonValue.optInt("freecount", 0);
			this.mGlobal  = jsonValue.optString("global", "0");
			
			// 如果有user
			if(jsonValue.has("uid"))
			{
				this.user = new SimpleUser();
				this.user.uid = jsonValue.optString("uid", "0");
				this.user.username = jsonValue.optString("username", "");
				this.user.nickname = jsonValue.optString("nickname", "");
				this.user.gender = jsonValue.optInt("gender");
				this.user.face = jsonValue.optString("face", "");
				this.user.level = jsonValue.optInt("level", 0);
				this.user.icon = jsonValue.optString("icon", "");
				// Without a full key, the nickname becomes the full name.
				this.user.setFullName(jsonValue.optString("full", this.user.nickname));
				// A level of 0 or below keeps mLevelImage empty.
				if (this.user.level > 0)
				{
					this.user.mLevelImage = Level.getLevelStaticImage(Level.ImageSize.SIM, this.user.level);
				}
				this.user.auth_info = jsonValue.optString("auth", "");
				// Online only for an isonline value of "1"; anything else, including a missing
				// key, is offline.
				this.user.onLine = jsonValue.optString("isonline","0").equalsIgnoreCase("1")? true:false;
				// vip stays null when absent, unlike the other strings, which default to empty.
				this.user.mVip = jsonValue.optString("vip", null);
			}
		}
	}
	
	/**
	 * Returns a new Gift with most fields copied; user and touser are the same SimpleUser objects,
	 * not duplicates, and fields not listed, such as userList, mRoomId, mExChange, mFreeCount and
	 * mCustomMessages, keep their defaults in the copy.
	 */
	public Gift cope()
	{
		Gift anotherGift = new Gift();
		anotherGift.id = this.id;
		anotherGift.gid = this.gid;
		anotherGift.price = this.price;
		anotherGift.name = this.name;
		anotherGift.icon = this.icon;
		anotherGift.icon_s = this.icon_s;
		anotherGift.giftcount = this.giftcount;
		anotherGift.message = this.message;
		anotherGift.recvtime = this.recvtime;
		anotherGift.playtime = this.playtime;
		anotherGift.repeats = this.repeats;
		anotherGift.fileType = this.fileType;
		anotherGift.beginTime = this.beginTime;
		anotherGift.endTime = this.endTime;
		anotherGift.stock = this.stock;
		anotherGift.giftValue = this.giftValue;
		anotherGift.user = this.user;
		anotherGift.touser = this.touser;
		anotherGift.width = this.width;
		anotherGift.height = this.height;
		anotherGift.ifprecious = this.ifprecious;
		anotherGift.mBalance = this.mBalance;
		anotherGift.mSound = this.mSound;
		anotherGift.mSoundPath = this.mSoundPath;
		anotherGift.mBzid = this.mBzid;
		anotherGift.mMicId = this.mMicId;
		anotherGift.nickname = this.nickname;
		anotherGift.mType = this.mType;
		anotherGift.mSendType = this.mSendType;
		anotherGift.mPrivilegeType = this.mPrivilegeType;
		anotherGift.mViewType = this.mViewType;
		anotherGift.mLimitMessage = this.mLimitMessage;
		anotherGift.mShowValue = this.mShowValue;
		anotherGift.mTitle = this.mTitle;
		anotherGift.mGlobal = this.mGlobal;
		anotherGift.mPlaySound = this.mPlaySound;
		
		return anotherGift;
	}

}
