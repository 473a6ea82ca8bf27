/*
 * Models one room socket message in both directions. Outbound, a subclass sets mKey and its own
 * fields, and getSocketMessage emits cmd, uid and room before the subclass appends the rest.
 * Inbound, parseResult reads the JSON "type", turns it into a MessageKey with getMessageKey,
 * builds the matching subclass with a null room, and calls its parseOut. Each subclass parseOut
 * shown calls this class's parseOut first, so flag, rid, uid and panel are filled before the
 * type-specific fields.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import com.garretra.kshare.requestobjs.Room;

import org.json.JSONObject;

public class LiveMessage {
	/**
	 * Tells which panel a message belongs to; the lowercase strings are the wire values matched in
	 * getType.
	 */
	public enum PanelType {
		Public("public"),
		TalkTo("talkto"),
		Gift("gift");
		
		private String value = "";
		PanelType(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
		/**
		 * Matches case-insensitively against the wire strings and falls back to Public for empty
		 * or unknown input, so it never returns null; for example "GIFT" gives Gift and "whisper"
		 * gives Public.
		 */
		public static PanelType getType(String value) {
			if (TextUtils.isEmpty(value)) {
				return Public;
			}
			else if (value.equalsIgnoreCase(Public.value)) {
				return Public;
			}
			else if (value.equalsIgnoreCase(TalkTo.value)) {
				return TalkTo;
			}
			else if (value.equalsIgnoreCase(Gift.value)) {
				return Gift;
			}
			else {
				return Public;
			}
		}
	}
	public enum Message_Flag {
		Message_Normal,
		Message_ACK,
		Message_Broadcast, // 广播
		Message_Server // 系统消息
	}
	/**
	 * Stays Message_Normal unless parseOut finds an ack or broadcast flag or a server cmd.
	 */
	public Message_Flag mFlag = Message_Flag.Message_Normal;
	/**
	 * Each subclass constructor shown assigns this; getSocketMessage calls getKey on it without a
	 * null check, so it must be set before sending.
	 */
	public MessageKey mKey;
	public PanelType mPanel;
	public User mUser = null;
	/**
	 * -1 means no room id; parseOut also writes -1 when "rid" is absent.
	 */
	public int mRid = -1;
	public String mUid = "";
	public long mTestMessageId = 0; // just for view test
	public String mMsg = null;
	public long mBegin = 0;
	public long mEnd = 0;
	
	
	/**
	 * Outbound messages start on the Public panel with the current user, which getSocketMessage
	 * later reads for uid and room.
	 */
	public LiveMessage(Room room) {
		mPanel = PanelType.Public;
		mUser = User.getCurrentUser(room);
		mRid = -1;
	}
	
	/**
	 * Builds the common header only; subclass overrides call this first and then push their own
	 * fields into the same SocketMessage.
	 */
	public SocketMessage getSocketMessage() {
		SocketMessage message = new SocketMessage();
		// An empty key leaves out "cmd" entirely rather than sending a blank one.
		if (!TextUtils.isEmpty(mKey.getKey())) {
			message.pushCommend("cmd", mKey.getKey());
		}
		if (mUser != null) {
			message.pushCommend("uid", mUser.mUid);
			// The room id is sent only when the user carries a room, so a user without one
			// produces a message without "room".
			if (mUser.mRoom != null) {
				message.pushCommend("room", mUser.mRoom.rid);
			}
		}
		return message;
	}
	
	/**
	 * A null result leaves every field unchanged; otherwise each common field is overwritten,
	 * using a default when its key is missing.
	 */
	public void parseOut(JSONObject result) {
		if (result != null) {
			// Keeps the raw JSON text of the whole message, not just a text body.
			mMsg = result.toString();
	        String flag = result.optString("flag", "");
	        // The checks run in order, so a server cmd wins over any flag:
	        // {"flag":"ack","cmd":"server"} ends as Message_Server. If neither matches, the
	        // previous mFlag stays.
	        if (flag.equalsIgnoreCase("ack")) {
	        	mFlag = Message_Flag.Message_ACK;
	        }
	        if (flag.equalsIgnoreCase("broadcast")) {
	        	mFlag = Message_Flag.Message_Broadcast;
	        }
	        String cmd = result.optString("cmd", "");
	        if (cmd.equalsIgnoreCase("server")) {
	        	mFlag = Message_Flag.Message_Server;
	        }
	        mRid = result.optInt("rid", -1);
	        mUid = result.optString("uid", "");
	        // A missing panel gives "" here, which getType turns into Public.
	        mPanel = PanelType.getType(result.optString("panel", ""));
		}
	}
	
	public static LiveMessage parseResult(String result) {
		return null;
	}
	/**
	 * Returns null for a null object or a type with no case below; the switch maps each MessageKey
	 * back to the subclass and subtype that produced it.
	 */
	public static LiveMessage parseResult(JSONObject result) {
		LiveMessage message = null;
		if (result != null) {
			// A missing or empty "type" becomes Message_Null through getMessageKey and falls
			// through to the default.
			switch (getMessageKey(result.optString("type", ""))) {
			case Message_Talk:
			{
				message = new ChatMessage(ChatMessage.ChatType.Chat_Public, null);
				message.parseOut(result);
			}
				break;
			case Message_STalk:
			{
				message = new ChatMessage(ChatMessage.ChatType.Chat_Secret, null);
				message.parseOut(result);
			}
				break;
			case Message_Login:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Login, null);
				message.parseOut(result);
			}
				break;
			case Message_Logout:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Logout, null);
				message.parseOut(result);
			}
				break;
			case Message_Join:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Join, null);
				message.parseOut(result);
			}
				break;
			case Message_Leave:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Leave, null);
				message.parseOut(result);
			}
				break;
			case Message_GetMics:
			{
				message = new MicMessage(MicMessage.MicType.GetMicList, null);
				message.parseOut(result);
			}
				break;
			case Message_GetUsers:
			{
				message = new UserMessage(UserMessage.UserMessageType.User_List,null);
				message.parseOut(result);
			}
				break;
			case Message_Gift:
			{
				message = new GiftMessage(GiftMessage.GiftMessageType.Message_Gift, null);
				message.parseOut(result);
			}
				break;
			case Message_GlobalGift:
			{
				message = new GiftMessage(GiftMessage.GiftMessageType.Message_GlobalGift, null);
				message.parseOut(result);
			}
				break;
			case Message_ReqMic:
			{
				message = new MicMessage(MicMessage.MicType.ReqMic, null);
				message.parseOut(result);
			}
				break;
			case Message_CancelMic:
			{
				message = new MicMessage(MicMessage.MicType.CancelMic, null);
				message.parseOut(result);
			}
				break;
			case Message_OpenMic:
			{
				message = new MicMessage(MicMessage.MicType.OpenMic, null);
				message.parseOut(result);
			}
				break;
			case Message_CloseMic:
			{
				message = new MicMessage(MicMessage.MicType.CloseMic, null);
				message.parseOut(result);
			}
				break;
			case Message_KickUser:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Kick, null);
				message.parseOut(result);
			}
				break;
			case Message_ChangeMic:
			{
				message = new MicMessage(MicMessage.MicType.ChangeMic, null);
				message.parseOut(result);
			}
				break;
			case Message_Media:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Media, null);
				message.parseOut(result);
			}
				break;
			case Message_MuteRoom:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_MuteRoom, null);
				message.parseOut(result);
			}
				break;
			case Message_ServerError:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Error, null);
				message.parseOut(result);
			}
				break;
			case Message_ServerSys:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Sys, null);
				message.parseOut(result);
			}
				break;
			case Message_AdjustMic:
			{
				message = new MicMessage(MicMessage.MicType.AdjustMic, null);
				message.parseOut(result);
			}
				break;
			case Message_ChangeBanzou:
			{
				message = new MicMessage(MicMessage.MicType.ChangeBanzou, null);
				message.parseOut(result);
			}
				break;
			case Message_RoomUpdate:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_RoomUpdate, null);
				message.parseOut(result);
			}
				break;
			case Message_Family:
			{
				// Club and private messages have no subtype, so only the room argument is passed.
				message = new ClubMessage(null);
				message.parseOut(result);
			}
				break;
			case Message_FAMILY_DISSOLVE:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_FAMILY_DISSOLVE, null);
				message.parseOut(result);
			}
				break;
			case Message_RoomMod:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_RoomMod, null);
				message.parseOut(result);
			}
				break;
			case Message_Toast:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_Toast, null);
				message.parseOut(result);
			}
				break;
			case Message_RoomParam:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_RoomParam, null);
				message.parseOut(result);
			}
				break;
			case MessageCenter_Private:
			{
				message = new PrivateMessage(null);
				message.parseOut(result);
			}
				break;
			case Message_MultiReqMic:
			{
				message = new MicMessage(MicMessage.MicType.MultiReqMic, null);
				message.parseOut(result);
			}
				break;
			case Message_MultiCancelMic:
			{
				message = new MicMessage(MicMessage.MicType.MultiCancelMic, null);
				message.parseOut(result);
			}
				break;
			case Message_MultiChangeMic:
			{
				message = new MicMessage(MicMessage.MicType.MultiChangeMic, null);
				message.parseOut(result);
			}
				break;
			case Message_MultiConfirmMic:
			{
				message = new MicMessage(MicMessage.MicType.MultiConfirmMic, null);
				message.parseOut(result);
			}
				break;
			case Message_MultiCloseMic:
			{
				message = new MicMessage(MicMessage.MicType.MultiCloseMic, null);
				message.parseOut(result);
			}
				break;
			case Message_MultiDelMic:
			{
				message = new MicMessage(MicMessage.MicType.MultiDelMic, null);
				message.parseOut(result);
			}
				break;
			case Message_MultiInviteMic:
			{
				message = new MicMessage(MicMessage.MicType.MultiInviteMic, null);
				message.parseOut(result);
			}
				break;
			case Message_MultiMedia:
			{
				message = new SimpleMessage(SimpleMessage.SimpleType.Message_MultiMedia, null);
				message.parseOut(result);
			}
				break;
			case Message_MultiOpenMic:
			{
				message = new MicMessage(MicMessage.MicType.MultiOpenMic, null);
				message.parseOut(result);
			}
				break;

			// Keys with no case here, Message_Null among them, give a null message.
			default:
				break;
			}
		}
		return message;
	}
	
	/**
	 * Scans the MessageKey values in declaration order and compares each key case-insensitively,
	 * so the first match wins. Empty or unmatched input returns Message_Null instead of null,
	 * which keeps the switch in parseResult free of null checks.
	 */
	public static MessageKey getMessageKey(String key) {
		if (!TextUtils.isEmpty(key)) {
			for(MessageKey t : MessageKey.values()) {
				if (key.equalsIgnoreCase(t.getKey())) {
					return t;
				}
			}
		}
		return MessageKey.Message_Null;
	}
}
