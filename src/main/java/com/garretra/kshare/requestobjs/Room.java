/*
 * Holds one chat room's settings and state, fills them from a server JSON object in parseRoom, and
 * issues create, edit and info requests through the inherited doAPI with the key for each call.
 * The vice admin and VIP checks read the lists that parseRoom rebuilds. isClubRoom reads the club
 * that parseRoom creates when the JSON carries a positive fid. The two nested string-backed enums
 * map server type strings to constants and fall back to a default for unknown or empty text.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import cn.symetix.gallavia.room.message.User;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Room extends RequestObj  implements Serializable {
	private static final long serialVersionUID = 2684030268962542059L;

	public String rid = "";
	public String name = "";
	public String creator = "";
	public String passward = "";
	public String pic_small = "";
	public String pic_mid = "";
	public String shareContent;
	public int allowmic = 1;
	public boolean needpwd = false;
	/** allowVideo 的參數取值為0或1 0  不允許視頻; 1 允許視頻*/
	public int allowVideo = 0;
	public boolean isonline = false;
	public int onlineusers = 0;
	public int maxuser = 100;
	public User owner = null;
	public User micUser = null;
	public boolean isNew=false;
	public int gender=1;
	public Club mClub = null;
	public GuangChang.Item item = null;
	public String uploadImg;
	/**
	 * Starts at DEFAULT_HEARTBEAT (5); parseRoom overwrites it with the server's heartbeat value,
	 * or 5 when the key is absent.
	 */
	public int heartbeat = DEFAULT_HEARTBEAT;
	public long escaped = 0;
	public long totalescaped = 0;
	/**
	 * Chooses which info request getRoomInfo sends: InfoItem uses the item endpoint, Default the
	 * plain one.
	 */
	public enum RoomType{
		Default,
		InfoItem,
	}
	
	public RoomType mType = RoomType.Default;

	public String welcome = "";
	public boolean mPrivilegeNormal = false;
	public boolean mPrivilegeMatch = false;
	public boolean mPrivilegeShow = false;
	public boolean mPrivilegeVideo = false;
	public String mShowMessage = "";
	public String mMatchMessage = "";
	public String mNormalMessage = "";
	public String mVideoMessage = "";
	public List<String> mViceAdmins = null;
	public List<String> mVips = null;
	public int talk_fre_time = 0;
	public int send_flower_fre_time = 0;
	public int talk_level = 0;
	public String setting_talk_fre_time = "";
	public String setting_send_flower_fre_time = "";
	public String setting_talk_level = "";
	public String micnt = "0";
	public long send_flower_last_time = 0;
    public List<Gift> mHanhuas = null;
    public String mediatype="";

	public enum RoomClass {
		Normal("user"),
		Match("match"),
		Show("show");
		
		private String value;

		RoomClass(String v) {
			this.value = v;
		}
		
		public String getValue() {
			return this.value;
		}
		
		/**
		 * Matches each constant's string case-insensitively; for example "MATCH" gives Match,
		 * while null, empty or unknown text such as "vip" gives Normal.
		 */
		public static RoomClass getType(String v) {
			if (!TextUtils.isEmpty(v)) {
				for (RoomClass type : values()) {
					if (v.equalsIgnoreCase(type.getValue())) {
						return type;
					}
				}
			}
			return Normal;
		}
	}
	
	public enum RoomOnMicMediaType {
		Audio("audio"),
		Video("video"),
		Multi_Mic("multi_mic");
		
		private String value;
		RoomOnMicMediaType(String v) {
			this.value = v;
		}
		
		public String getValue() {
			return this.value;
		}
		
		/**
		 * Same lookup as RoomClass.getType: "Video" gives Video, and anything unmatched or empty
		 * gives Audio.
		 */
		public static RoomOnMicMediaType getType(String v) {
			if (!TextUtils.isEmpty(v)) {
				for (RoomOnMicMediaType type : values()) {
					if (v.equalsIgnoreCase(type.getValue())) {
						return type;
					}
				}
			}
			return Audio;
		}		
	}
	
	public RoomClass mClass = RoomClass.Normal;
	public RoomOnMicMediaType mOnMicMediaType = RoomOnMicMediaType.Audio;
	public Room() {
		
	}
	
	public Room(RoomType type, GuangChang.Item item) {
		mType = type;
		this.item = item; 	
	}

	public void createRoom() {
		doAPI(APIKey.APIKey_Room_Create);
	}

	public void editRoom() {
		doAPI(APIKey.APIKey_Room_Edit);
	}

	/**
	 * Copies only the online count and online flag from another room and leaves everything else; a
	 * null argument changes nothing.
	 */
	public void copyBaseInfo(Room room) {
		if (room != null) {
			this.onlineusers = room.onlineusers;
			this.isonline = room.isonline;
					}
	}

	public void getRoomInfo() {
		switch(mType) {
		case InfoItem:
			doAPI(APIKey.APIKey_Room_Info_Item);
			break;
		case Default:
		default:
			doAPI(APIKey.APIKey_Room_Info);
			break;
		}
	}
	
	public void getRondomRoomInfo()
	{
		doAPI(APIKey.APIKey_Rondom_Room_Info);
	}
	
	@Override
	public String toString() {
		return "rid: " + rid + "; create: " + creator + "; name: " + name + "; mClass: " + mClass.value;
	}
	
	public boolean isClubRoom() {
		return mClub != null && mClub.hasClub();
	}
	
	/**
	 * True only for a non-empty uid found by exact, case-sensitive equals in mViceAdmins; false
	 * while the list has not been created.
	 */
	public boolean isViceAdmin(String uid) {
		return !TextUtils.isEmpty(uid) && mViceAdmins != null && mViceAdmins.indexOf(uid) >= 0;
	}
		
	public boolean isVip(String uid) {
		return !TextUtils.isEmpty(uid) && mVips != null && mVips.indexOf(uid) >= 0;
	}
	
	/**
	 * Returns 0 until parseRoom has seen an admins key.
	 */
	public int viceCount() {
		return mViceAdmins != null ? mViceAdmins.size() : 0;
	}

	public static final int DEFAULT_HEARTBEAT = 5;
	/**
	 * Every scalar field is overwritten with the JSON value or its default. owner, micUser, mClub,
	 * the privilege fields, the admin and VIP lists and mHanhuas keep their earlier values when
	 * their keys are absent. A null argument leaves the room unchanged.
	 */
	public void parseRoom(JSONObject jsonValue) {
		if (jsonValue != null) {
			rid = jsonValue.optString("rid", "");
			// name starts from roomname, but a name key replaces it, even one holding an empty
			// string.
			name = jsonValue.optString("roomname", "");
			if (jsonValue.has("name")) {
				name = jsonValue.optString("name", "");
			}
			creator = jsonValue.optString("creator", "");
			allowmic = jsonValue.optInt("allowmic", 1);
			allowVideo = jsonValue.optInt("allowvideo", 0);
			needpwd = (jsonValue.optString("needpwd", "0").equalsIgnoreCase("1"));
			isonline = (jsonValue.optString("isonline", "0").equalsIgnoreCase("1"));
			// A missing maxuser gives 0 here, not the field's initial 100.
			maxuser = jsonValue.optInt("maxuser",0);
			onlineusers = jsonValue.optInt("usercount", 0);
			pic_small = jsonValue.optString("img_path_s", "");
			pic_mid = jsonValue.optString("img_path_m", "");
			passward = jsonValue.optString("password", "");
			isNew = jsonValue.optBoolean("new", false);

			JSONObject obj = jsonValue.optJSONObject("anchor");
			if (obj != null && obj.length() > 0) {
				micUser = new User();
				micUser.parseUser(obj);
			}
			obj = jsonValue.optJSONObject("owner");
			if (obj != null && obj.length() > 0) {
				owner = new User();
				owner.parseUser(obj);
				if (owner != null) {
					// When an owner object is present, creator takes the owner's uid instead of
					// the creator key read above.
					creator = owner.mUid;
				}
			}
			// Falls back to the top-level nickname only when the owner's own nickname came back
			// empty.
			if (owner != null) {
				if (TextUtils.isEmpty(owner.mNickname)) {
					owner.mNickname = jsonValue.optString("nickname", "");
				}
			}
			heartbeat = jsonValue.optInt("heartbeat", DEFAULT_HEARTBEAT);
			passward = jsonValue.optString("password");
			welcome = jsonValue.optString("welcome", welcome);
			talk_fre_time = jsonValue.optInt("talk_freq", 0);
			talk_level = jsonValue.optInt("level_restrict", 0);
			send_flower_fre_time = jsonValue.optInt("freegift_freq", 0);
			
			// type takes precedence over roomtype; either is mapped through RoomClass.getType, so
			// unknown values become Normal.
			if (jsonValue.has("type")) {
				mClass = RoomClass.getType(jsonValue.optString("type", ""));
			} else {
				mClass = RoomClass.getType(jsonValue.optString("roomtype", ""));
			}
			mOnMicMediaType = RoomOnMicMediaType.getType(jsonValue.optString("onmic_media_type", ""));
			
			if (jsonValue.has("privilege")) {
				JSONObject privilege = jsonValue.optJSONObject("privilege");
				if (privilege != null) {
					JSONObject item = privilege.optJSONObject("user");
					if (item != null) {
						// Within a present privilege entry a missing allow counts as true; an
						// absent entry leaves the flag as it was.
						mPrivilegeNormal = item.optBoolean("allow", true);
						mNormalMessage = item.optString("msg", "");
					}
					item = privilege.optJSONObject("show");
					if (item != null) {
						mPrivilegeShow= item.optBoolean("allow", true);
						mShowMessage = item.optString("msg", "");
					}
					item = privilege.optJSONObject("match");
					if (item != null) {
						mPrivilegeMatch = item.optBoolean("allow", true);
						mMatchMessage = item.optString("msg", "");
					}
					item = privilege.optJSONObject("videoenable");
					if (item != null) {
						mPrivilegeVideo = item.optBoolean("allow", true);
						mVideoMessage = item.optString("msg", "");
					}
				}
			}
			int fid = jsonValue.optInt("fid", -1);
			// A zero, negative or missing fid (default -1) keeps any existing club; a positive one
			// replaces it with a club parsed from this same top-level object.
			if (fid > 0) {
				if (mClub != null) {
					mClub = null;
				}
				mClub = new Club();
				mClub.parseClub(jsonValue, false);
			}
			
			// A present admins key always resets the list, so an admins value that is not an array
			// leaves it empty; blank ids are skipped and duplicates kept.
			if (jsonValue.has("admins")) {
				if (mViceAdmins != null) {
					mViceAdmins.clear();
				} else {
					mViceAdmins = new ArrayList<String>();
				}
								  
				JSONArray admins = jsonValue.optJSONArray("admins");
				if (admins != null && admins.length() > 0) {
					for (int i = 0; i < admins.length(); i++) {
						String id = admins.optString(i, "");
						if (!TextUtils.isEmpty(id)) {
							mViceAdmins.add(id);
						}
					}
				}
			}
			
			if (jsonValue.has("vips")) {
				if (mVips == null) {
					mVips = new ArrayList<String>();
				}
				mVips.clear();
								    
				JSONArray admins = jsonValue.optJSONArray("vips");
				if (admins != null && admins.length() > 0) {
					for (int i = 0; i < admins.length(); i++) {
						String id = admins.optString(i, "");
						if (!TextUtils.isEmpty(id)) {
							mVips.add(id);
						}
					}
				}
			}
			
			if (jsonValue.has("extents")) {
				JSONObject ext = jsonValue.optJSONObject("extents");
				// The gift list is cleared only when hanhua is a non-empty array, so an empty
				// array keeps the earlier gifts; entries without a gid are skipped.
				if (ext != null && ext.has("hanhua")) {
					JSONArray hanhua =  ext.optJSONArray("hanhua");
					if (hanhua != null && hanhua.length() > 0) {
					    if (mHanhuas == null) {
						mHanhuas = new ArrayList<Gift>();
					    }
					    mHanhuas.clear();
					    for (int i = 0; i < hanhua.length(); i++) {
					    	JSONObject giftobj = hanhua.optJSONObject(i);
					    	if (giftobj != null && giftobj.has("gid")) {
					    		Gift gift = new Gift();
					    		gift.parseGift(giftobj);
					    		mHanhuas.add(gift);
					    	}
					    }
					}
				}
			}
			
			// micnt stays a string, and is "0" when missing.
			micnt = jsonValue.optString("micnt", "0");
			
		}
	}

}
