/*
 * Holds one user's profile, credentials and third-party login data, and sends account requests
 * through the RequestObj base. Each action method first stores its arguments in fields and then
 * calls doAPI with an APIKey. When a request finishes, afterRequest acts only if errno is -1000.
 * It then either stores this object in the session or copies the returned values onto the
 * session's current account and stores that account again. toJson and fromJson save and restore a
 * chosen set of fields. A uid of "-1" marks an anonymous or unset account, and isAnonymous and
 * match both rely on that string.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.thirdblog.OAuthUserInfo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.ULog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends RequestObj implements RequestObj.RequestCoding, Serializable,
        Cloneable {

    private static final long serialVersionUID = 98828717260886845L;

    public enum AccountType {
        Default, InfoItem
    }

    /**
     * The string "-1" is a sentinel. isAnonymous tests it, and match treats it as a wildcard, so
     * an unset account matches every other account.
     */
    public String uid = "-1";
    public String userName = "";
    /**
     * @todo 此属性说明：用户昵称
     */
    public String nickname = "";//权威昵称
    /**
     * @todo 此属性说明：系统随机赋予的昵称
     */
    public String gallavia_nickname = "";
    public Integer gender = 0;
    public String password = null;
    public String nPassword = null;
    public String passwordMd5 = "";
    public String email = "";
    public String face = "";
    public String face_small = "";
    public String face_original = "";
    public String province = "";
    public String city = "";
    public String topic_count = "0"; // 发表歌曲数
    public String fans_count = "0"; // 粉丝数 关注我的人数
    public String follow_count = "0"; // 关注数 关注别人的人数
    public String favoriteCount = "0"; // 随心听数 (收藏数)
    public String signature = "";
    public List<UserAlbum> albums = new ArrayList<UserAlbum>();
    public String willdeletepids = "";
    public String listend_count = "0"; // 累计听众数
    public String liked_count = "0"; // 累计被赞数
    public String invite_count = "0"; // 累计邀请数
    public String songs_count = ""; // 累计作品数
    public String gift_count = "0"; // 礼物数
    public String distance = ""; // 距离
    public String address = ""; // 地址
    public String birthday = "";// 生日
    public String constellation = "";
    public OAuthUserInfo qqOAuthUserInfo = null;
    public OAuthUserInfo sinaOAuthUserInfo = null;
    public OAuthUserInfo qqWeiBoOAuthUserInfo = null;
    public OAuthUserInfo weixinOAuthUserInfo = null;
    public OAuthUserInfo mOAuthUserInfo = null;
    public String account_type = null;// 第三方登录参数
    public String bsg_uid = null;
    public String unionid = null;
    public String third_auth = null; // 第三方的access_token
    public int third_gender = 0;
    public int single = 0;
    public String default_signature = "";
    public String auth_string = "";
    public String picturesCover = "";
    public String homeImage = "";
    public UserList recentList = null;
    public Club mClub = null;// 当前玩的俱乐部
    public int mBalance = 0; //琥珀货币
    public String mLevelName = "";
    public int mLevel = 0;
    public boolean isAddedWhiteList = false;// 是否加入白名单
    public String auth_info = "";// 认证
    public String authIcon = "";// 认证图标
    public GuangChang.Item item = null;// 分享源
    public String mFcid = "";// 注册来源渠道
    /**
     * @todo 此属性说明：用户第一次登陆时候返回的接口,用来出时变多个账号之用
     */
    public String mToken;
    /**
     * Kept private so that reads go through getFullName, which falls back to nickname while this
     * is empty.
     */
    private String mFullName = "";
    /**
     * @todo 此属性说明：用户最后所在的房间号
     */
    public Room mRoom;
    /**
     * @todo 此属性说明：忘记密码时获取的发送的短信码
     */
    public String smsCode = "";
    public String sid = "";
    public String rid = "";// 扩展透传回来
    public String mVip = null;
    public String phone = "";
    public String opentoken = "";
    public String editOldPasswordMd5 = "";
    public boolean force = false;

    public String uploadImg;

    public int isNewUser;

    public Boolean validate;

    public Account() {
    }

    public Account(String user) {
        userName = user;
    }

    /**
     * The type decides which API refresh calls, and item keeps the share source that goes with it.
     */
    public Account(AccountType type, GuangChang.Item item) {
        mType = type;
        this.item = item;
    }

    /**
     * This is declared after the constructors, but field initializers run before any constructor
     * body. So the type set by the constructor above is not overwritten with Default.
     */
    public AccountType mType = AccountType.Default;

    public String getFullName() {
        // For example, if mFullName is "" and nickname is "Ann", this returns "Ann".
        return TextUtils.isEmpty(mFullName) ? nickname : mFullName;
    }

    public void setFullName(String name) {
        mFullName = name;
    }

    /**
     * A null or empty auth string is stored but skips the SnsService lookup. A non-empty one
     * passes this account to SnsService.getOAuthUserInfo.
     */
    public void setAuth_string(String auth) {
        auth_string = auth;
        if (!TextUtils.isEmpty(auth_string)) {
            SnsService.getOAuthUserInfo(this);
        }
    }

    /**
     * Same as the one-argument form, but it acts on the given account rather than this one.
     * fromJson uses it to fill the new instance it builds.
     */
    public void setAuth_string(Account acc, String auth) {
        acc.auth_string = auth;
        if (!TextUtils.isEmpty(auth)) {
            SnsService.getOAuthUserInfo(acc);
        }
    }

    /**
     * Equality depends only on userName and passwordMd5, so two accounts with different uids can
     * still be equal. The argument is cast to Account, and both of its fields are dereferenced.
     */
    @Override
    public boolean equals(Object a) {
        Account acc = (Account) a;
        if (!acc.userName.equals(this.userName)) {
            return false;
        }

        if (!acc.passwordMd5.equals(this.passwordMd5)) {
            return false;
        }

        return true;
    }

    public void getUserAlbums() {
        // The album list is emptied before the request goes out, so entries from an earlier fetch
        // do not remain beside the new ones.
        albums.clear();
        doAPI(APIKey.APIKEY_GetUserAlbums);
    }

    public void uploadUserAlbums() {
        doAPI(APIKey.APIKEY_UploadUserAlbums);
    }

    public void modifyUserHomePic() {
        doAPI(APIKey.APIKEY_Modify_UserZoneHomePic);
    }

    public void deleteUserAlbums() {
        doAPI(APIKey.APIKey_DeleteUserPics);
    }

    public void refresh() {
        // A null mType falls back to the same full user-info request as the Default type.
        if (mType == null) {
            ULog.d("luoleiaccount", "begin refresh");
            doAPI(APIKey.APIKey_GetUserInfo);
            return;
        }
        
        switch (mType) {
            case InfoItem:
                doAPI(APIKey.APIKey_GetUserInfoItem);
                break;
            default:
                ULog.d("luoleiaccount", "begin refresh");
                doAPI(APIKey.APIKey_GetUserInfo);
                break;
        }
    }

    public void getUserDialogInfo() {
        doAPI(APIKey.APIKey_GetDialogUserInfo);
    }

    public void login() {
        doAPI(APIKey.APIKey_Login);
    }

    public void logout() {
        doAPI(APIKey.APIKey_Logout);
    }

    public void updateNotifyNum() {
    	doAPI(APIKey.APIKey_AccountUpdateNotify);
    }
    
    public void updateNotifyNum(String rid) {
    	// rid is stored before doAPI, so the request is issued with the new value.
    	this.rid = rid;
    	doAPI(APIKey.APIKey_AccountUpdateNotify);
    }
    
    public void updateBalance() {
        doAPI(APIKey.APIKey_GET_BALANCE);
    }

    public void modifyMyInfo() {
        doAPI(APIKey.APIKey_UserModify_Profile);
    }

    public void modifyPassword() {
        doAPI(APIKey.APIKey_Modify_PassWord);
    }

    public void modifyMyFace() {
        doAPI(APIKey.APIKey_Modify_MyFace);
    }

    public void setSNS() {
    }
    /**
     * 换取 garretra 的 bsg_uid and token
     * 
     * @param bsg_uid
     *            分享源 的 uid
     * @param third_auth
     * @param account_type
     */
    public void exchange(String bsg_uid, String third_auth, String account_type) {
        // All three values are stored in fields before doAPI, so the exchange request is made with
        // them.
        this.bsg_uid = bsg_uid;
        this.third_auth = third_auth;
        this.account_type = account_type;
        doAPI(APIKey.APIKey_Exchange);
    }
    
    public void bindSNS(String bsg_uid, String third_auth, String account_type) {
    	this.bsg_uid = bsg_uid;
    	this.third_auth = third_auth;
    	this.account_type = account_type;
    	doAPI(APIKey.APIKey_BindSNS);
    }

    /**
     * third_auth is not touched here, so it keeps whatever value an earlier exchange or bind left
     * in it.
     */
    public void unbindSNS(String bsg_uid, String account_type) {
    	this.bsg_uid = bsg_uid;
    	this.account_type = account_type;
    	doAPI(APIKey.APIKey_UNBindSNS);
    }

    public void settingPassword(boolean bind) {
        // true sends the bind-phone request and false sends the change-phone request. afterRequest
        // handles both results the same way.
        if (bind) {
            doAPI(APIKey.APIKey_Bind_Phone);
        } else {
            doAPI(APIKey.APIKey_Change_Phone);
        }
    }

    @Override
    public void beforeRequest() {
        // password hash and auth string are kept out of the output
        System.out.println("before:usename:" + userName + " nickname:" + nickname + " uid:" + uid);
        // After logging, the base request preparation still runs.
        super.beforeRequest();
    }
    
    @Override
    public boolean afterRequest(RequestStatus prevStatus) {
        // Only a Finished status is processed. This method returns false for every status.
        if (prevStatus == RequestStatus.Finished) {
            switch (this.getAPIKey()) {
		        case APIKey_Change_Phone:
	            case APIKey_Bind_Phone:
	            case APIKey_Login:
                case APIKey_Exchange:
                case APIKey_BindSNS:
                case APIKey_UNBindSNS:
                    // Each branch commits results only when errno is -1000, so any other errno
                    // leaves the session untouched.
                    if (this.getErrno() == -1000) {
                        Session.getSharedSession().addAccount(this, true);
                    }
                    break;
                case APIKey_Modify_PassWord:
                    if (this.getErrno() == -1000) {
                    	// The new credentials are copied onto the session's account object rather
                    	// than replacing it. That object is then passed to addAccount so the
                    	// stored copy matches.
                    	Session.getSharedSession().getAccount().userName = userName;
                        Session.getSharedSession().getAccount().password = password;
                        Session.getSharedSession().getAccount().passwordMd5 = passwordMd5;
                        Session.getSharedSession().addAccount(Session.getSharedSession().getAccount());
                    }
                    break;
                case APIKey_UserModify_Profile:
                    if (this.getErrno() == -1000) {
                        // Only these five profile fields are copied, so other values in this
                        // request object do not reach the session account.
                        Session.getSharedSession().getAccount().nickname = nickname;
                        Session.getSharedSession().getAccount().gender = gender;
                        Session.getSharedSession().getAccount().signature = signature;
                        Session.getSharedSession().getAccount().birthday = birthday;
                        Session.getSharedSession().getAccount().single = single;
                        Session.getSharedSession().addAccount(Session.getSharedSession().getAccount());
                    }
                    break;
                case APIKey_GetUserInfo:
                	if (this.getErrno() == -1000) {
                		// Two cases skip the update: the current account is anonymous, or the
                		// response uid differs from it (compared without regard to case). So info
                		// fetched for another user never changes the logged-in user's room.
                		if (Session.getCurrentAccount().isAnonymous()) {
                			break;
                		}
                		
                		if (Session.getCurrentAccount().uid.equalsIgnoreCase(uid) == false) {
                			break;
                		}
                		
                		ULog.d("luoleiaccount", "after getUserInfo");
                		// mRoom is the only value copied from a user-info response.
                		Session.getCurrentAccount().mRoom = mRoom;
                		Session.getSharedSession().addAccount(
                                Session.getSharedSession().getAccount());
                	}
                	
                	break;

                default:
                    break;
            }

        }
        return false;
    }

    @Override
    public Object getObj() {
        return this;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the albums list, mRoom, mClub and other referenced
        // objects are shared with the clone.
        return (Account) super.clone();
    }

    @Override
    public boolean match(Object cmpObj) {
        // For example, this uid "-1" against "42" returns true, "42" against "42" returns true,
        // and "7" against "42" returns false.
        Account acc = (Account) cmpObj;
        if (this.uid.equals("-1") || this.uid.equals(acc.uid)) {
            return true;
        }
        return false;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("username", userName);
            jsonObj.put("uid", uid);
            jsonObj.put("nickname", nickname);
            jsonObj.put("password", passwordMd5);
            jsonObj.put("authStr", auth_string);
            jsonObj.put("face", face);
            jsonObj.put("face_small", face_small);
            jsonObj.put("face_original", face_original);
            jsonObj.put("gender", gender);
            jsonObj.put("token", mToken);
            jsonObj.put("phone", phone);
            
            if (!TextUtils.isEmpty(mFullName)) {
                jsonObj.put("full", mFullName);
            }
            
            if (mRoom != null) {
            	ULog.d("luoleiaccount", "push to json rid: " + mRoom.rid);
            	jsonObj.put("roomid", mRoom.rid);
            }

            if (mLevel > 0) {
                jsonObj.put("level", mLevel);
            }
            jsonObj.put("levelname", mLevelName);
            jsonObj.put("vip", mVip);
            jsonObj.put("auth", auth_info);
            jsonObj.put("icon", authIcon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    public Object fromJson(JSONObject jsonObj) {
        // A new Account is built and returned, and this object is not changed. username, uid,
        // nickname and password use getString, which throws when a key is missing. The catch then
        // returns a partly filled account whose later fields keep their defaults.
        Account ret = new Account("");
        try {
        	ret.userName = jsonObj.getString("username");
            ret.uid = jsonObj.getString("uid");
            ret.nickname = jsonObj.getString("nickname");
            ret.passwordMd5 = jsonObj.getString("password");
            // The auth string is applied only when the key exists, so the SnsService lookup runs
            // only for a saved, non-empty value.
            if(jsonObj.has("authStr")){
                ret.setAuth_string(ret, jsonObj.optString("authStr"));
            }
            ret.face = jsonObj.optString("face");
            ret.face_small = jsonObj.optString("face_small");
            ret.face_original = jsonObj.optString("face_original");
            ret.gender = jsonObj.optInt("gender");
            ret.mToken = jsonObj.optString("token", "");
            ret.phone = jsonObj.optString("phone", "");
            // When "full" is absent, the nickname just read is used, so getFullName still gives a
            // sensible value.
            ret.mFullName = jsonObj.optString("full", ret.nickname);
            
            // A missing roomid defaults to "-1". A non-numeric value or one of zero or less leaves
            // mRoom null, and the parse exception is discarded. For example, "305" creates a Room
            // with rid "305", while "0" or "abc" creates none.
            String ridstr = jsonObj.optString("roomid", "-1");
            try {
            	int rid = Integer.parseInt(ridstr);
            	if (rid > 0) {
            		ULog.d("luoleiaccount", "load room id: " + rid);
            		ret.mRoom = new Room();
            		ret.mRoom.rid = ridstr;
                }
            } catch(Exception e) {
            }
            
            ret.mLevel = jsonObj.optInt("level", 0);
            ret.mLevelName = jsonObj.optString("levelname", "");
            ret.mVip = jsonObj.optString("vip", null);
            ret.auth_info = jsonObj.optString("auth", null);
            ret.authIcon = jsonObj.optString("icon", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean isAnonymous() {
        // Calling equals on the constant means a null uid returns false rather than throwing.
        return "-1".equals(this.uid);
    }

    @Override
    public String toString() {
        return "usename:" + userName + " nickname:" + nickname + " uid:" + uid
                + " password:" + passwordMd5
                + " authString: " + auth_string;
    }

}
