/*
 * Models one room control message for the live-room socket, such as login, join, kick, media or
 * ack, both as a request to send and as a parsed server reply. The constructors set the SimpleType
 * and map it to a MessageKey through initTypeAndSig. Before getSocketMessage is called, callers
 * fill public fields such as roomPass, mKicktime, mMedia and mSdat. getSocketMessage then adds the
 * parameters for that type to the SocketMessage built by LiveMessage. parseOut works in the other
 * direction: it reads a reply JSON object into the public fields (user, anchor, room, property
 * changes, media, rtmp, text and ack) and may also push room parameters into
 * SimpleLiveRoomActivity.mConfig.
 */
package cn.symetix.gallavia.room.message;

import android.os.Bundle;
import android.text.TextUtils;

import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.log.SystemDevice;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleMessage extends LiveMessage {
    
    private static final String TAG = "SimpleMessage";
    /**
     * Each constant maps to exactly one MessageKey in initTypeAndSig. Some keys have different
     * names: Kick maps to Message_KickUser, Error to Message_ServerError, Sys to Message_ServerSys
     * and Ack to Message_ACK. A new constant needs a matching case there, or it gets no key of its
     * own.
     */
    public static enum SimpleType {
        Message_Login,
        Message_Logout,
        Message_Join,
        Message_Leave,
        Message_Kick,
        Message_HeartBeat,
        Message_Media,
        Message_MuteRoom,
        Message_Error,
        Message_Sys,
        Message_RoomUpdate,
        Message_FAMILY_DISSOLVE,
        Message_RoomMod,
        Message_Toast,
        Message_RoomParam,
        Message_Ack,
        Message_MultiMedia, 
        Message_RtmpProp,
    }
    
    /**
     * These are the room properties that a reply's "propertys" array may report as changed. Keys
     * match without regard to case. NoSurport is the answer for any key not listed, and parseOut
     * drops properties that resolve to it.
     */
    public static enum PropertyType {
        Type("type"),
        RoomName("roomname"),
        NoSurport("__no");
        String mKey = "__no";
        PropertyType(String key) {
            mKey = key;
        }
        
        public String getKey() {
            return mKey;
        }
        /**
         * Scans the constants in order and returns the first whose key equals the argument,
         * ignoring case, so "RoomName" gives RoomName. A null or empty key, or one that matches
         * nothing, gives NoSurport.
         */
        public static PropertyType getType(String key) {
            if (!TextUtils.isEmpty(key)) {
                for (PropertyType t : values()) {
                    if (key.equalsIgnoreCase(t.getKey()))  {
                        return t;
                    }
                }
            }
            return NoSurport;
        }
    };
    
    /**
     * The reply to an ack request, taken from a reply's "ack" field. It uses the same
     * case-insensitive lookup as PropertyType, and NoSurport means the field was missing or not
     * recognised.
     */
    public static enum ACKType {
        Refuse("refuse"),
        Accept("accept"),
        NoSurport("__no");
        String mKey = "__no";
        ACKType(String key) {
            mKey = key;
        }
        public String getKey() {
            return mKey;
        }
        public static ACKType getType(String key) {
            if (!TextUtils.isEmpty(key)) {
                for (ACKType t : values()) {
                    if (key.equalsIgnoreCase(t.getKey()))  {
                        return t;
                    }
                }
            }
            return NoSurport;
        }
    };

    /**
     * The values are 86400 and 259200, which are one and three days counted in seconds. mKicktime
     * defaults to the short one, and a kick message sends it as the decimal string in "time".
     */
    public static final long KICK_SHORT = 24 * 60 * 60;
    public static final long KICK_LONG = 3 * 24 * 60 * 60;

    /**
     * Only a default; both constructors overwrite it through initTypeAndSig.
     */
    public SimpleType mType = SimpleType.Message_Login;
    public String roomPass = "";
    
    /**
     * Set by parseOut only when the reply contains a "room" object; otherwise it keeps its earlier
     * value.
     */
    public Room retRoom = null;
    public long mKicktime = KICK_SHORT;
    /**
     * mMsg holds the reply's "text" (or "msg" for Toast). mMessage takes "message" and falls back
     * to mMsg when that key is absent.
     */
    public String mMsg = "";
    public String mMessage = "";
    public String mProperty = "";
    public String mValue = "";
    /**
     * An Ack request sends "sdat" and "touid" only when this is non-empty, so a null value sends
     * neither.
     */
    public String mSdat = null;
    public ACKType mAckType = ACKType.NoSurport;
    
    /**
     * Stays null unless a reply carries a non-empty "propertys" array. It can be an empty list
     * when every entry has an unsupported key.
     */
    public List<Property> mPropertys = null;
    
    /**
     * Serves both directions: a Media or MultiMedia request sends it, and parseOut overwrites it
     * from the reply.
     */
    public String mMedia = "";
    
    public Rtmp mRtmp = null;
    public User mAnchor = null;
    
	public String mMsgType = "";
    
    /**
     * An empty livesig means the login or join request carries no "livesig" parameter.
     */
    public SimpleMessage(SimpleType type, Room room) {
        super(room);
        initTypeAndSig(type, "");
    }
    
    private String livesig;
    public SimpleMessage(SimpleType type, Room room, String livesig) {
        super(room);
        initTypeAndSig(type, livesig);
    }
    
    /**
     * Must run from every constructor, so that mKey matches mType before the message is encoded.
     * Each SimpleType constant has its own case, so the default branch leaves mKey as the
     * superclass set it only if the enum grows.
     */
    private void initTypeAndSig(SimpleType type, String livesig) {
        this.livesig = livesig;
        mType = type;
        switch (mType) {
        case Message_Login:
            mKey = MessageKey.Message_Login;
            break;
        case Message_Logout:
            mKey = MessageKey.Message_Logout;
            break;
        case Message_Join:
            mKey = MessageKey.Message_Join;
            break;
        case Message_Leave:
            mKey = MessageKey.Message_Leave;
            break;
        case Message_Kick:
            mKey = MessageKey.Message_KickUser;
            break;
        case Message_HeartBeat:
            mKey = MessageKey.Message_HeartBeat;
            break;
        case Message_Media:
            mKey = MessageKey.Message_Media;
            break;
        case Message_MuteRoom:
            mKey = MessageKey.Message_MuteRoom;
            break;
        case Message_Error:
            mKey = MessageKey.Message_ServerError;
            break;
        case Message_Sys:
            mKey = MessageKey.Message_ServerSys;
            break;
        case Message_RoomUpdate:
            mKey = MessageKey.Message_RoomUpdate;
            break;
        case Message_FAMILY_DISSOLVE:
            mKey = MessageKey.Message_FAMILY_DISSOLVE;
            break;
        case Message_RoomMod:
            mKey = MessageKey.Message_RoomMod;
            break;
        case Message_Toast:
            mKey = MessageKey.Message_Toast;
            break;
        case Message_RoomParam:
        	mKey = MessageKey.Message_RoomParam;
        	break;
        case Message_Ack:
        	mKey = MessageKey.Message_ACK;
        	break;
        case Message_MultiMedia:
        	mKey = MessageKey.Message_MultiMedia;
        	break;
        case Message_RtmpProp:
	    	mKey = MessageKey.Message_RtmpProp;
	    	break;
        default:
            break;
        }
    }
    
    /**
     * Starts from the superclass's SocketMessage and adds parameters only when mUser is set;
     * without a user the base message is returned unchanged. isreal is decided before the 3.9
     * rewrite, so "4.1.0" sends ver and real_ver as "4.1.0", while "3.9.2" sends ver "4.0.0" and
     * no real_ver. Parameters go into an ordered map, so they are encoded in the order they are
     * pushed here.
     */
    @Override
    public SocketMessage getSocketMessage() {
        SocketMessage socket = super.getSocketMessage();
        if (mUser != null) {
        	String ver = KShareApplication.getPackInfo();
        	boolean isreal = false;
        	if (ver.startsWith("4.")) {
        		isreal = true;
        	}
        	// 3.9.x builds report themselves as 4.0.0
        	if (ver.startsWith("3.9.")) {
        		ver = "4.0.0";
        	}
        	// Falls back to "no_market" unless the application metadata holds a "market" string.
        	String market = "no_market";
        	Bundle extraDatas = KShareApplication.getApplicationMetaData();
        	if (extraDatas != null) 
        		if (extraDatas.getString("market") != null) {
        			market = extraDatas.getString("market");
        		}
            // Login and Join send the same identity, device, version and platform fields. Join
            // also adds "password" when roomPass is non-empty, and always adds streams=mix. The
            // other types add only what their case lists, or nothing at all.
            switch (mType) {
            case Message_Login:
                socket.pushCommend("name", mUser.mNickname);
                socket.pushCommend("gender", mUser.mGender);
                socket.pushCommend("face", mUser.mFace);
                if (!TextUtils.isEmpty(livesig)) {
                    socket.pushCommend("livesig", livesig);
                }
                // The device id is sent as "0" when the device has none, so the parameter is
                // always present.
                if (!TextUtils.isEmpty(SystemDevice.getInstance().DEVICE_ID)) {
                    socket.pushCommend("device_id", SystemDevice.getInstance().DEVICE_ID);
                } else {
                    socket.pushCommend("device_id", "0");
                }
                
                socket.pushCommend("base_market", market);
                socket.pushCommend("ver", ver);
                if (isreal) {
                	socket.pushCommend("real_ver", ver);
                }
                if (!TextUtils.isEmpty(SystemDevice.getInstance().getSystemMachine()))  {
                	socket.pushCommend("base_machine", SystemDevice.getInstance().getSystemMachine());
                }
                
                socket.pushCommend("platform", "android");
                ULog.d(TAG, "login: gender: " + mUser.mGender);
                break;
            case Message_Join:
                socket.pushCommend("name", mUser.mNickname);
                socket.pushCommend("gender", mUser.mGender);
                socket.pushCommend("face", mUser.mFace);
                if (!TextUtils.isEmpty(livesig)) {
                    socket.pushCommend("livesig", livesig);
                }
                if (!TextUtils.isEmpty(SystemDevice.getInstance().DEVICE_ID)) {
                    socket.pushCommend("device_id", SystemDevice.getInstance().DEVICE_ID);
                } else {
                    socket.pushCommend("device_id", "0");
                }
                
                ULog.d(TAG, "join: gender: " + mUser.mGender);
                if (!TextUtils.isEmpty(roomPass)) {
                    socket.pushCommend("password", roomPass);
                }
                
                socket.pushCommend("base_market", market);
                socket.pushCommend("ver", ver);
                if (isreal) {
                	socket.pushCommend("real_ver", ver);
                }
                if (!TextUtils.isEmpty(SystemDevice.getInstance().getSystemMachine()))  {
                	socket.pushCommend("base_machine", SystemDevice.getInstance().getSystemMachine());
                }
                socket.pushCommend("platform", "android");
                
                socket.pushCommend("streams", "mix");
                
                break;
            // "touid" and "time" are sent together or not at all, depending on mUid, which comes
            // from the superclass.
            case Message_Kick:
                if (!TextUtils.isEmpty(mUid)) {
                    socket.pushCommend("touid", mUid);
                    socket.pushCommend("time", "" + mKicktime);
                }
                break;
            case Message_Media:
            case Message_MultiMedia:
                if (!TextUtils.isEmpty(mMedia)) {
                    socket.pushCommend("media", mMedia);
                }
                break;
            // The target uid here comes from mUser.mUid, not mUid as in the kick case.
            case Message_Ack:
                if (!TextUtils.isEmpty(mSdat)) {
                    socket.pushCommend("sdat", mSdat);
                    socket.pushCommend("touid", mUser.mUid);
                }
                break;
            default:
                break;
            }
        }
        return socket;
    }
    
    /**
     * Runs the superclass parse first; a null result adds nothing further. User fields are read
     * from the top level of the reply and then from a nested "user" object when one is present, so
     * the nested object is applied last.
     */
    @Override
    public void parseOut(JSONObject result) {
        super.parseOut(result);
        if (result != null) {
            if (mUser == null) {
                mUser = new User();
            }
            
            ULog.d(TAG, result.toString());
            mUser.parseUser(result);
            if (result.has("user")) {
                mUser.parseUser(result.optJSONObject("user"));
            }
            
            if (result.has("anchor")) {
            	mAnchor = new User();
            	mAnchor.parseUser(result.optJSONObject("anchor"));
            }
            
            if (result.has("room")) {
                retRoom = new Room();
                retRoom.parseRoom(result.optJSONObject("room"));
                
                // Both counters are read from the top level of the reply, beside "room", not from
                // inside it, and they default to 0.
                retRoom.escaped = result.optLong("escaped", 0);
                retRoom.totalescaped = result.optLong("t_escaped", 0);
            }
            
            // Each entry needs a "key"; "new" and "old" default to "". For example,
            // {"key":"roomname","new":"B","old":"A"} becomes Property(RoomName, "B", "A"), while
            // an entry with key "foo" is skipped.
            if (result.has("propertys")) {
                JSONArray propertysArray = result.optJSONArray("propertys");
                if (propertysArray != null && propertysArray.length() > 0) {
                    mPropertys = new ArrayList<SimpleMessage.Property>();
                    for (int i = 0; i < propertysArray.length(); ++i) {
                        JSONObject propertyObject = propertysArray.optJSONObject(i);
                        if (propertyObject != null) {
                            PropertyType t = PropertyType.getType(propertyObject.optString("key"));
                            if (t != PropertyType.NoSurport) {
                                mPropertys.add(new Property(t, propertyObject.optString("new", ""), propertyObject.optString("old", "")));
                                
                            }
                        }
                    }
                }
            }
            
            // "V" in any case is expanded to "video". A present "mt" then overrides both, so
            // {"media":"v","mt":"audio"} leaves mMedia as "audio". A reply with neither key resets
            // mMedia to "".
            mMedia = result.optString("media", "");
            if (mMedia.equalsIgnoreCase("V")) {
                mMedia = "video";
            }
            if (result.has("mt")) {
            	mMedia = result.optString("mt", "");
            }
            
            if (result.has("rtmp")) {
            	 mRtmp = new Rtmp();
            	 mRtmp.parseRtmp(result.optJSONObject("rtmp"));
            }
            
            mMsg = result.optString("text", "");
            mMsgType = result.optString("msgtype", "");
            
            // Toast replies carry their text under "msg", which replaces the "text" value.
            if (mType == SimpleType.Message_Toast) {
                mMsg = result.optString("msg", "");
            }
            
            mAckType = ACKType.getType(result.optString("ack", ""));
            mMessage = result.optString("message", mMsg);
            
            // Only value.result is used, and only when the shared static config exists; otherwise
            // the block has no effect.
            if (result.has("value")) {
                JSONObject valueObject = result.optJSONObject("value");
                if (valueObject != null) {
                    valueObject = valueObject.optJSONObject("result");
                    if (valueObject != null && SimpleLiveRoomActivity.mConfig != null) {
                        SimpleLiveRoomActivity.mConfig.parseParam(valueObject);
                    }
                }
            }
        }
    }
    
    /**
     * Holds one changed room property with its new and old string values, as built by parseOut.
     */
    public static class Property {
        PropertyType type;
        public PropertyType getType() {
            return type;
        }
        public void setType(PropertyType type) {
            this.type = type;
        }
        public String getNewValue() {
            return newValue;
        }
        public void setNewValue(String newValue) {
            this.newValue = newValue;
        }
        public String getOldValue() {
            return oldValue;
        }
        public void setOldValue(String oldValue) {
            this.oldValue = oldValue;
        }
        String newValue;
        String oldValue;
        
        public Property(PropertyType type, String newValue, String oldValue) {
            this.type = type;
            this.newValue = newValue;
            this.oldValue = oldValue;
        }
    }
}
