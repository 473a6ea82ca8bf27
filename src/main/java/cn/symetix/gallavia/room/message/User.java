/*
 * Holds one user's profile and room-side state as a Serializable value, filled from the current
 * session Account, from a given Account, or from a server JSON object by parseUser. getAccount
 * copies the shared profile fields (uid, names, gender, face, room, signature, auth fields, vip)
 * back into a new Account, so the two types convert both ways for those fields. When no face URL
 * is known, getFace builds one from the user-face API address plus uid and size and caches it in
 * mFace.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import cn.symetix.gallavia.utils.StringUtil;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.utils.ULog;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable{
	private static final long serialVersionUID = 2684030268962542023L;
	public String mUid = "";
	public String mNickname = "";
	/**
	 * Private so that reads go through getFullName, which falls back to mNickname while this is
	 * empty.
	 */
	private String mFullName = "";
	public int mGender = 0;
	public String mFace = "";
	
	public Room mRoom = null;
	public Club mClub = null;
	
	public boolean onMic = false;
	public boolean onLine = false;
	public String mBzid = "";
	public String mBzname = "";
	/**
	 * Starts at 0 here, but parseUser sets -1 when the reply has no "micorder" key.
	 */
	public int micorder = 0; 
	public boolean isAdmin = false;
	public boolean isVice = false;
	public boolean isVip = false;
	public String signature = "";
	
	public Banzou mBanzou = null;
	
	public String mMedia = "";
	public String mMicId = "";
	
	public int mLevel = 0;
	public String mLevelName = "";
	public String mLevelImage = "";
	
	public int mExperience = 0;
	public String mExperienceMsg = "";
	
	/**
	 * -1 marks a value the server did not send; parseUser uses -1 as the default for rank, score,
	 * highscore, giftcount and giftvalue.
	 */
	public int mRank = -1;
	public String mRankString = "";
	
	public int mHighScore = -1;
	public int mGiftCount = -1;
	public int mGiftValue = -1;
	public int mScore = -1;

	public String mSongName = "";
	
	public String auth_info = "";
	public int applyStatu = 0;
	
	public boolean mInFamily = false;
	
	public String authIcon = "";
	
	public boolean mIsMultiMic = false;

	/**
	 * Null rather than empty: parseUser also sets null when the reply has no "vip" key.
	 */
	public String mVip = null;

	public boolean isMixStreams = false;
	
	/**
	 * Builds from the session's current account; with no account the result is a default User, and
	 * the room argument is not attached either.
	 */
	public static User getCurrentUser(Room room){
		Account account = Session.getCurrentAccount();
		User user = new User();
		if(account != null){
			user.mUid = account.uid;
			user.mNickname = account.nickname;
			user.mFullName = account.getFullName();
			user.mGender = account.gender;
			ULog.d("SimpleMessage", "getcurrent: " + account.gender + "; " + account.uid + "; " + account.nickname);
			user.mFace = account.face;
			user.mRoom = room;
			user.signature = account.signature;

			user.auth_info = account.auth_info;
			user.authIcon = account.authIcon;
			user.mVip = account.mVip;
		}
		return user;
	}
	/**
	 * Copies the same profile fields as getCurrentUser, but takes the room from the account; a
	 * null account gives a default User.
	 */
	public static User getUser(Account account){
		User user = new User();
		if(account != null){
			user.mUid = account.uid;
			user.mNickname = account.nickname;
			user.mFullName = account.getFullName();
			user.mGender = account.gender;
			user.mFace = account.face;
			user.mRoom = account.mRoom;
			user.signature = account.signature;
			user.auth_info = account.auth_info;
			user.authIcon = account.authIcon;
			user.mVip = account.mVip;
		}
		return user;
	}
	
	/**
	 * Only the profile fields go into the Account; mic, level, score and other room state are not
	 * carried over.
	 */
	public Account getAccount(){
		Account account = new Account();
		account.uid = mUid;
		account.nickname = mNickname;
		account.setFullName(mFullName);
		account.gender = mGender;
		account.face = mFace;
		account.mRoom = mRoom;
		account.signature = signature;
		account.auth_info = auth_info;
		account.authIcon = authIcon;
		account.mVip = mVip;
		return account;
	}
	
	@Override
	public String toString() {
		return mUid + "; " + mNickname;
	}
	
	public void getFace(){
		
	}

	/**
	 * Only the exact uid "-1" counts as anonymous; the default empty uid does not.
	 */
	public boolean isAnonymous(){
		return "-1".equals(mUid);
	}
	
	/**
	 * Each value is sent as the size parameter of the face URL.
	 */
	public enum FACE_SIZE {
		SIM("s"), MID("m"), LARGE("o");

		private String mValue = "m";
		
		FACE_SIZE(String value){
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}
	
	/**
	 * The generated URL is cached in mFace, so once it is set, later calls return that first URL
	 * even when asked for a different size.
	 */
	public String getFace(FACE_SIZE size){
		if(TextUtils.isEmpty(mFace)){
			mFace = getFace(mUid, size);
		}
		return mFace;
	}

	/**
	 * A null size means MID. The query is appended with "&" when the base address already holds a
	 * "?" after its first character, else it starts with "?"; a base with no query and uid 42 gets
	 * "?uid=42&size=m".
	 */
	public static String getFace(String uid, FACE_SIZE size){
		if (size == null) {
			size = FACE_SIZE.MID;
		}
		String faceurl = UrlConfig.urlForApiKey(APIKey.APIKey_GetUserFace);
		if(faceurl.indexOf("?") > 0){
			faceurl += "&uid=" + uid + "&size=" + size.getValue();
		}else {
			faceurl += "?uid=" + uid + "&size=" + size.getValue();
		}
		return faceurl;
	}
	
	/**
	 * A null object changes nothing. Most fields are overwritten with their key's default when the
	 * key is absent; banzou, room, family, nickname, mt and icon are only taken when present.
	 */
	public void parseUser(JSONObject obj){
		if(obj != null){
			mUid = obj.optString("uid", "");
			mNickname = StringUtil.optStringFromJson(obj, "name", "");
			mGender = obj.optInt("gender", 0);
			mFace = StringUtil.optStringFromJson(obj, "face","");
			// The fallback face URL uses the uid parsed just above, so uid must be read first.
			if(TextUtils.isEmpty(mFace)){
				mFace = getFace(FACE_SIZE.MID);
			}
			onMic =obj.optBoolean("onmic", false);
			micorder = obj.optInt("micorder", -1);
			isAdmin = obj.optBoolean("admin", false);
			if(obj.has("banzou")){
				mBanzou = new Banzou();
				mBanzou.parseBanzou(obj.optJSONObject("banzou"));
			}
			
			// "nickname" wins over "name" when both are present.
			if(obj.has("nickname")){
				mNickname = StringUtil.optStringFromJson(obj, "nickname", "");
			}
			mMedia = obj.optString("media", "");
			
			// "mt" overrides "media" when both are present.
			if(obj.has("mt")){
				mMedia = obj.optString("mt", "");
			}
			
			mMicId = obj.optString("mid", "");
			
			mLevel = obj.optInt("level", 0);
			mLevelName = obj.optString("levelname", "未知");
			// Only positive levels get an image; otherwise mLevelImage keeps its earlier value.
			if(mLevel > 0) {
				mLevelImage = Level.getLevelStaticImage(Level.ImageSize.SIM, mLevel);
			}
			
			mExperience = obj.optInt("exp", 0);
			mExperienceMsg = obj.optString("msg", "");
			
			if(obj.has("room")){
				mRoom = new Room();
				mRoom.parseRoom(obj.optJSONObject("room"));
			}
			
			// A "family" key replaces any earlier club with a freshly parsed one.
			if(obj.has("family")){
				if(mClub != null){
					mClub = null;
				}
				mClub = new Club();
				mClub.parseClub(obj.optJSONObject("family"));
			}
			
			mScore = obj.optInt("score", -1);
			mRank = obj.optInt("rank", -1);
			mHighScore = obj.optInt("highscore", -1);
			mGiftCount = obj.optInt("giftcount", -1);
			mGiftValue= obj.optInt("giftvalue", -1);
			mSongName = obj.optString("songname", "");
			
			mRankString = obj.optString("rank_str", "");
			
			auth_info = obj.optString("auth", "");			
			
			// This comes after the nickname keys are resolved so that an empty "full" falls back
			// to the final nickname.
			mFullName = obj.optString("full","");
			if (TextUtils.isEmpty(mFullName)) {
				mFullName = mNickname;
			}
			
			// These flags are strings, and only "1" (in any case) is true; "true" or a missing key
			// gives false.
			mInFamily = obj.optString("infamily", "0").equalsIgnoreCase("1");
			
			onLine = obj.optString("isonline", "0").equalsIgnoreCase("1");
			
			// The current authIcon is the default, so a reply without "icon" keeps the old value.
			this.authIcon = obj.optString("icon", authIcon);

			if(obj.optInt("multi_mic", 0) == 1){
				mIsMultiMic = true;
			} else {
				mIsMultiMic = false;
			}

			mVip = obj.optString("vip", null);

			// optString gives an empty string for a missing key, so only an exact "mix" sets this.
			isMixStreams = "mix".equals(obj.optString("streams"));
		}
	}

	public String getFullName() {
		return TextUtils.isEmpty(mFullName) ? mNickname : mFullName ;
	}
	
	public void setFullName(String full){
		mFullName = full;
	}
}
