/*
 * Holds one club's data as a request object: the constructors fix the id and ClubType, the action
 * methods set any target uid and then pass one APIKey to the inherited doAPI, and the parse
 * methods fill the fields from server JSON. ClubRelation maps the server's relation string onto a
 * fixed set of states. hasClub and toString read the parsed id, name and room.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;

import org.json.JSONObject;

public class Club extends RequestObj implements Serializable{
	private static final long serialVersionUID = 6123223527500786209L;
	/**
	 * Only Info makes refresh issue a request; for Normal and MyClub, refresh does nothing.
	 */
	public static enum ClubType{Normal,MyClub,Info}
	public String mId = "-1";
	public String mName= "";
	public String mOwnerId = "";
	public String mQQClub = "";
	public String mCount = "0";
	public Room mRoom = null;
	public Page mPage = null;
	public ClubList mTuijianClubs = null;
    public String mTitle = "";
    public boolean mAllow = false;
    public String mAllowReason = "";
    public String mMsg = "";
    public String rid;
    public String mRid = "";
    public ClubType mType = ClubType.Normal;
    /**
     * Starts as NO_GET until a relation is parsed; getClubRelation falls back to Normal, not
     * NO_GET, for an unknown key.
     */
    public ClubRelation mRelation = ClubRelation.NO_GET;
    public String toUid = "";
    // 公会状态
	public enum ClubRelation
	{
		// 一般情况，什么也不是
		// 公会：操作：申请加入家族
		Normal("no"),
		
		// 家族成员
		// 公会：操作：退出家族
		Member("member"),
		
		// 申请状态：取消申请
		// 公会：操作：取消申请 
		Apply("apply"),
		
		// 初始状态，还没有获得关系
		// 公会：操作："",没有可操作的内容
		NO_GET("__no__get__"),
		
		// 已经有了自己的家族：忽略该状态
		// 公会：操作：无法申请
		HAS_FAMILY("hasfamily");
		
		private String mKey = "";
		private ClubRelation(String key)
		{
			mKey = key;
		}
		
		/**
		 * Matches the key case-insensitively against each constant's server string; null, empty or
		 * unknown keys give Normal, so "MEMBER" gives Member and "xyz" gives Normal.
		 */
		public static ClubRelation getClubRelation(String key)
		{
			if (!TextUtils.isEmpty(key))
			{
				for (ClubRelation frel : ClubRelation.values())
				{
					if (frel.mKey.equalsIgnoreCase(key))
					{
						return frel;
					}
				}
			}
			return Normal;
		}
	}
	
	public Club()
	{
		mType = ClubType.Normal;
	}
	
	public Club(ClubType type)
	{
		mType = type;
	}
	
	public Club(String id)
	{
		mId = id;
	}

	public Club(String id, ClubType type)
	{
		mId = id;
		mType = type;
	}
	
	public void cleanClubProperty()
	{
		this.mId = "-1";
		this.mName= "";
		this.mOwnerId = "-1";
		this.mQQClub = "";
		this.mCount = "";
		this.mRoom = null;
	}
	
	public void getMyClub(boolean addtuijian)
	{
		if(addtuijian)
		{
			this.doAPI(APIKey.APIKey_Get_My_Club_Tuijian);
		}
		else
		{
			this.doAPI(APIKey.APIKey_Get_My_Club);			
		}
	}
	
	public void getRelation()
	{
		this.doAPI(APIKey.APIKey_Club_Relation);
	}

	/* 创建新公会 */
	public void addClub()
	{
		this.doAPI(APIKey.APIKey_Club_Add);
	}
	
	/* 删除公会 */
	public void delClub()
	{
		this.doAPI(APIKey.APIKey_Club_Del);
	}
	
	/* 编辑公会 */
	public void editClub()
	{
		this.doAPI(APIKey.APIKey_Club_Edit);
	}
	
	public void quitClub()
	{
		this.doAPI(APIKey.APIKey_Quit_Club);
	}
	
	public void applyAdd(String uid)
	{
		// toUid is set before doAPI so it already holds the target uid when the request is issued;
		// the same order holds in applyDel, addUser and delUser.
		this.toUid = uid;
		this.doAPI(APIKey.APIKey_Club_Apply_Add);
	}
	
	public void applyDel(String uid)
	{
		this.toUid = uid;
		this.doAPI(APIKey.APIKey_Club_Apply_Del);
	}
	
	public void addUser(String uid)
	{
		this.toUid = uid;
		this.doAPI(APIKey.APIKey_AddTo_Club);
	}
	
	public void delUser(String uid)
	{
		this.toUid = uid;
		this.doAPI(APIKey.APIKey_DelTo_Club);
	}
	
	public void refresh()
	{
		if(mType != null)
		{
			switch (mType) 
			{
				case Info:
				{
					this.doAPI(APIKey.APIKey_Get_Club_Info);
				}
				break;
				default:
				{
				}
				break;
			}
		}
	}
	
	public String toString()
	{
		String res = "";
		
		if(mRoom == null)
		{
			res = "fid: " + mId + ";" +
			" fname: " + mName;
			return res;
		}
		else
		{
			res = "fid: " + mId + ";" +
				  " fname: " + mName +
				  mRoom.toString();
			return res;			
		}
	}
	
	/**
	 * True only when mId parses as an integer above zero: the default "-1" gives false, "12" gives
	 * true, and a non-numeric id throws inside parseInt, is printed and gives false.
	 */
	public boolean hasClub()
	{
		try 
		{
			if(Integer.parseInt(mId) > 0)
			{
				return true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public void parseClubReason(JSONObject jsonValue)
	{
		if(jsonValue != null)
		{
			// A missing allow reads as 0 and so denies; any non-zero value allows.
			int allow = jsonValue.optInt("allow", 0);
			if(allow == 0)
			{
				mAllow = false;
			}
			else
			{
				mAllow = true;
			}
			mTitle = jsonValue.optString("title", "");
			mMsg = jsonValue.optString("msg", "");
			mAllowReason = jsonValue.optString("reason", "");
		}
	}
	
	public void parseClub(JSONObject jsonValue)
	{
		this.parseClub(jsonValue , true);
	}

	public void parseClub(JSONObject jsonValue , boolean parseRoom)
	{
		if(jsonValue != null)
		{
			// The previous room is always dropped; a new Room is parsed from this same JSON object
			// only when parseRoom is set, so with false mRoom ends up null.
			if(this.mRoom != null)
			{
				this.mRoom = null;
			}
			
			if (parseRoom)
			{
				this.mRoom = new Room();
				this.mRoom.parseRoom(jsonValue);
			}

			// fid, rid, family_name and qqgroup keep their current values when absent, while
			// population and family_owner reset to "0" and "-1".
			this.mId = jsonValue.optString("fid", this.mId);
			this.rid = jsonValue.optString("rid", rid);
			this.mName = jsonValue.optString("family_name", this.mName);
			this.mQQClub = jsonValue.optString("qqgroup", this.mQQClub);
			this.mCount = jsonValue.optString("population", "0");
			this.mOwnerId = jsonValue.optString("family_owner", "-1");
		}
	}
}
