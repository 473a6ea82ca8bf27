/*
 * Holds a one-to-one message between two users, sent with a target uid and text and read back with
 * sender and receiver uids plus optional sender and receiver user objects.
 */
package cn.symetix.gallavia.room.message;

import cn.symetix.gallavia.utils.StringUtil;

import com.garretra.kshare.requestobjs.Room;

import org.json.JSONObject;

public class PrivateMessage extends LiveMessage {
	
	public String mMessage = "";
	public String mToUid = "";
	public String mFromUid = "";
	public String mToNickname = "";
	public String mFromNickname = "";
	public User mFrom;
	public User mTo;
	
	public PrivateMessage(Room room) {
		super(room);
		mKey = MessageKey.MessageCenter_Private;
	}
	
	/**
	 * Both fields are pushed even when empty, after the common cmd, uid and room.
	 */
	@Override
	public SocketMessage getSocketMessage() {
		SocketMessage message = super.getSocketMessage();
		message.pushCommend("touid", mToUid);
		message.pushCommend("msg", mMessage);
		return message;
	}
	
	@Override
	public void parseOut(JSONObject result) {
		super.parseOut(result);
		if (result != null) {
			mMessage = StringUtil.optStringFromJson(result, "text", "");
			// The incoming "uid" is the sender; the base parseOut also keeps it in
			// LiveMessage.mUid.
			mFromUid = result.optString("uid", "");
			mToUid = result.optString("touid", "");
			if (result.has("from")) {
				mFrom = new User();
				mFrom.parseUser(result.optJSONObject("from"));
			}
			if (result.has("to")) {
				mTo = new User();
				mTo.parseUser(result.optJSONObject("to"));
			}
		}
	}
}
