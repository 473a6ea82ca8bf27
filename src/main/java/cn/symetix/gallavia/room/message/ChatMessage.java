/*
 * Represents a public or private chat message, either outgoing, where getSocketMessage builds the
 * socket command, or incoming, where parseOut fills the fields from a JSON object. The chat type
 * picks the message key in the constructors. The source, room or hall, decides the wire format:
 * hall messages carry their text inside a JSON string with type, content, broadcast and rid
 * fields, while room messages carry plain text. Each of the three lookup enums matches wire keys
 * case-insensitively and falls back to a fixed constant.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import cn.symetix.gallavia.message.model.Message;
import cn.symetix.gallavia.utils.StringUtil;

import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ULog;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends LiveMessage {
	public static enum ChatType {
		Chat_Public, // 公聊
		Chat_Secret; // 私聊
	}

	public static enum ChatSource {
		In_Room("ROOM"),

		In_Hall("HALL");

		private String mKey = "";

		ChatSource(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}

		/**
		 * Empty or unknown keys fall back to In_Room, so a message without a src field is treated
		 * as room chat.
		 */
		public static ChatSource parseChatSource(String key) {
			if (!TextUtils.isEmpty(key)) {
				for (ChatSource param : ChatSource.values()) {
					if (key.equalsIgnoreCase(param.getKey())) {
						return param;
					}
				}
			}
			return In_Room;
		}
	}
	
	
	/**
	 * 消息类型
	 */
	public static enum ChatMessageType {
		TEXT("text"), // 文本

		NO_SUPPORT("___no___"); // 暂不支持
		
		private String mKey = "";

		ChatMessageType(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}

		/**
		 * Falls back to NO_SUPPORT, and parseMessageExtends then replaces the message text with a
		 * placeholder string.
		 */
		public static ChatMessageType parseChatMessageType(String key) {
			if (!TextUtils.isEmpty(key)) {
				for (ChatMessageType param : ChatMessageType.values()) {
					if (key.equalsIgnoreCase(param.getKey())) {
						return param;
					}
				}
			}
			return NO_SUPPORT;
		}
	}
	
	/**
	 * 信息广播类型
	 */
	public static enum ChatBroadcastType {
		NO("___no___"), // 非广播消息

		SYSTEM("system"), // 运营后台消息

		FAMILY("family"); // 家族消息
		
		private String mKey = "___no___";

		ChatBroadcastType(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}

		public static ChatBroadcastType parseChatBroadcastType(String key) {
			if (!TextUtils.isEmpty(key)) {
				for (ChatBroadcastType param : ChatBroadcastType.values()) {
					if (key.equalsIgnoreCase(param.getKey())) {
						return param;
					}
				}
			}
			return NO;
		}
	}
	

	public ChatType mChatType = ChatType.Chat_Public;
	public String mMessage = "";

	public User mFrom;
	public User mTo;
	public String mToUid = "";
	public String mFromUid = "";
	public String mToNickname = "";
	public String mFromNickname = "";
	public String mMessageId = "";
	public ChatSource mSource = ChatSource.In_Room;
	
	// 消息类型（仅大厅聊天）
	public ChatMessageType mMessageType = ChatMessageType.TEXT;
	// 消息广播类型（仅大厅聊天）
	public ChatBroadcastType mBroadcastType = ChatBroadcastType.NO;
	// 原始消息内容
	public String mMessageExtends = "";
	
	// 房间ID
	public String mRid = "";
	// 服务器时间戳
	public long mTs = 0;

	/**
	 * Always uses In_Room as the source; hall chat needs the three-argument constructor.
	 */
	public ChatMessage(ChatType chatType, Room room) {
		super(room);
		mChatType = chatType;
		mSource = ChatSource.In_Room;

		switch (mChatType) {
		case Chat_Public:
			mKey = MessageKey.Message_Talk;
			break;
		case Chat_Secret:
			mKey = MessageKey.Message_STalk;
			break;
		default:
			break;
		}
	}
	
	public ChatMessage(ChatType chatType, Room room, ChatSource src) {
		super(room);
		mChatType = chatType;
		mSource = src;

		switch (mChatType) {
		case Chat_Public:
			mKey = MessageKey.Message_Talk;
			break;
		case Chat_Secret:
			mKey = MessageKey.Message_STalk;
			break;
		default:
			break;
		}
	}
	

	@Override
	public SocketMessage getSocketMessage() {
		SocketMessage message = super.getSocketMessage();
		
		message.pushCommend("touid", mToUid);
		// Hall messages wrap the text as a JSON string, e.g. {"type":"text","content":"hi"}. If
		// building it throws, the literal msg "error" is sent instead.
		if (mSource == ChatSource.In_Hall) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("type", "text");
				obj.put("content", mMessage);
				ULog.d("SocketRouter", obj.getString("content"));
				message.pushCommend("msg", obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
				message.pushCommend("msg", "error");
			}
		} else {
			message.pushCommend("msg", mMessage);
		}
		// cdata is sent only when an id is set; parseOut reads cdata back into mMessageId.
		if (!TextUtils.isEmpty(mMessageId)) {
			message.pushCommend("cdata", mMessageId);
		}
		
		return message;
	}
	
	/**
	 * Only hall messages are parsed as JSON. A parse failure leaves the type, broadcast, rid and
	 * text unchanged. The raw string is stored in mMessageExtends in every case.
	 */
	private void parseMessageExtends(String message) {
		if (mSource == ChatSource.In_Hall) {
			try {
				JSONObject obj = new JSONObject(message);
				mBroadcastType = ChatBroadcastType.parseChatBroadcastType(obj.optString("broadcast", ""));
				
				mMessageType = ChatMessageType.parseChatMessageType(obj.optString("type", ""));
				
				if (mMessageType == ChatMessageType.TEXT) {
					mMessage = obj.optString("content", "");
				} else {
					mMessage = "不支持的类型";
				}
				
				mRid = obj.optString("rid", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mMessageExtends = message;
	}

	@Override
	public void parseOut(JSONObject object) {
		super.parseOut(object);

		if (object != null) {
			// Every chat type takes the default branch, so public and private chats parse the same
			// way.
			switch (mChatType) {
			default:
				// The text field is taken as the message first. For hall chat,
				// parseMessageExtends, which runs after src is read, replaces it with the content
				// inside that JSON.
				mMessage = StringUtil.optStringFromJson(object, "text", "");
				mFromUid = object.optString("uid", "");
				mToUid = object.optString("touid", "");
				
				if (object.has("from")) {
					mFrom = new User();
					mFrom.parseUser(object.optJSONObject("from"));
				}
				
				if (object.has("to")) {
					mTo = new User();
					mTo.parseUser(object.optJSONObject("to"));
				}
				
				// 消息来源
				mSource = ChatSource.parseChatSource(object.optString("src"));
				// 解析extends
				parseMessageExtends(mMessage);
				
				// 大厅消息没有接收者时，接收者为当前用户
				if (mSource == ChatSource.In_Hall && mTo == null) {
					mTo = User.getCurrentUser(null);
				}
				
				// cdata overrides mMessageId only when present. The ts value in seconds is scaled
				// to milliseconds, e.g. 1500 becomes 1500000, and a missing ts gives 0.
				if (object.has("cdata")) {
					mMessageId = object.optString("cdata", "");
				}
				// 服务器毫秒时间戳
				mTs = object.optLong("ts", 0) * 1000;
				break;
			}
		}
	}
	
	public Message convertToMessage() {
		return Message.createMessage(this);
	}
}
