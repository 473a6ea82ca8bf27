/*
 * Maps each room socket command to its wire text through a per-constant string fixed at
 * construction; callers go from key to text with getKey and back by comparing texts.
 */
package cn.symetix.gallavia.room.message;

/**
 * The room socket protocol's message types. getKey() is the text sent as "cmd" and matched (ignoring
 * case) against an incoming "type" by LiveMessage.getMessageKey; Message_Null has an empty key, so it
 * never goes out as a cmd and stands for an unknown type.
 * The order matters: SimpleLiveRoomActivity.checkMessage drops ordinals 6 and 7 (the chat messages,
 * Message_Talk and Message_STalk) from a masked user.
 */
public enum MessageKey {
	Message_Null(""),
	Message_Login("login"),
	Message_Logout("logout"),
	Message_Join("join"),
	Message_Leave("leave"),
	Message_HeartBeat("heartbeat"),
	Message_Talk("talk"), // 公聊
	Message_STalk("stalk"), // 私聊
	Message_ACK("ack"),
	Message_GetUsers("getusers"),
	Message_KickUser("kickuser"),
	Message_MuteUser("muteuser"),
	Message_MuteRoom("muteroom"),
	Message_GetMics("getmics"),
	Message_ReqMic("reqmic"), // 排麦
	Message_CancelMic("cancelmic"),
	Message_OpenMic("openmic"), // 开麦
	Message_CloseMic("closemic"), // 关麦
	Message_ChangeMic("changemic"), // 切麦
	Message_AdjustMic("adjustmic"), // 调麦
	Message_ChangeBanzou("changebanzou"), // 切播放
	Message_Media("media"),
	Message_Gift("gift"),
	Message_GlobalGift("globalgift"),
	Message_ServerError("servererror"),
	Message_ServerSys("serversys"),
	Message_RoomUpdate("roomupdate"),
	Message_RoomMod("roommod"),
	Message_RoomParam("roomparam"),
	Message_Toast("toast"),
	Message_Family("family"),
	Message_FAMILY_DISSOLVE("family_dissolve"),
	Message_RtmpProp("rtmpprop"),
	/**
	 * Multi-person rooms use this separate set of mic commands, each with wire text distinct from
	 * the single-mic keys above.
	 */
	Message_MultiReqMic("multireqmic"), // 多人房排麦
	Message_MultiCancelMic("multicancelmic"),
	Message_MultiChangeMic("multichangemic"),
	Message_MultiConfirmMic("multiconfirmmic"),
	Message_MultiCloseMic("multiclosemic"),
	Message_MultiDelMic("multidelmic"),
	Message_MultiInviteMic("multiinvitemic"),
	Message_MultiOpenMic("multiopenmic"),
	Message_MultiMedia("multimedia"),
	MessageCenter_Private("private"); // 消息中心私信

	/**
	 * The empty default is always replaced by the constructor, so every constant holds exactly the
	 * text given in its declaration.
	 */
	private String mKey = "";

	MessageKey(String key) {
		mKey = key;
	}

	/**
	 * Returns the lowercase text as declared; incoming types are matched ignoring case, but
	 * outgoing cmds always carry this exact spelling.
	 */
	public String getKey() {
		return mKey;
	}
}
