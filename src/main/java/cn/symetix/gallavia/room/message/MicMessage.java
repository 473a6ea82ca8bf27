/*
 * Carries microphone-queue commands and events: joining, leaving, reordering and switching mics,
 * plus the accompaniment track being sung. The constructor links each MicType to its MessageKey,
 * getSocketMessage appends type-specific fields to the common header, and parseOut reads the
 * users, reason, up/down users, media and stream data the server sends back. Outbound
 * CannelMicAction values and inbound action codes share one numbering, so a value sent as mAction
 * comes back as the matching SwitchMicReason.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import com.garretra.kshare.requestobjs.Room;

import org.json.JSONObject;

public class MicMessage extends LiveMessage {
	/**
	 * Every constant has a case in the constructor, so mKey is always set for a MicMessage.
	 */
	public enum MicType {
		ReqMic,
		CancelMic,
		GetMicList,
		OpenMic, // 开麦
		CloseMic, // 关麦
		ChangeMic, // 切麦
		AdjustMic, // 调麦
		ChangeBanzou, // 切播放
		MultiReqMic, // 多人房排麦
		MultiDelMic,
		MultiInviteMic,
		MultiCloseMic,
		MultiConfirmMic,
		MultiChangeMic,
		MultiOpenMic,
		MultiCancelMic,
	}

	/**
	 * Accompaniment id; for ReqMic it also controls whether song data is sent.
	 */
	public String mBzid = null;
	public String mMicId = null; // 麦的id
	public UserList mUsers = null;
	public MicType mType = MicType.GetMicList;
	/**
	 * Used as the target uid ("touid" or "destuid") when sending. It is a separate field from
	 * LiveMessage.mUid, so the inherited parseOut fills the parent's copy, not this one.
	 */
	public String mUid = "";
	public User mUser = null;
	public Banzou mBanzou = null;
	public User mUpUser = null;
	public User mDownUser = null;
	/**
	 * Chosen by the sender before a cancel; getSocketMessage turns it into the numeric "action"
	 * code.
	 */
	public enum CannelMicAction {
		No,
		OnLine, // 在麦上直接取消
		OnList, // 在麦队列中直接取消
		OnLineByAdmin, // 在麦上被禁麦
		OnListByAdmin, // 在麦队列上被禁麦
		NetError, // 网速差
		TIME_END, // 断开文件的传输
	}
	/**
	 * Filled from the numeric "action" of an incoming message; codes 4 to 6 only come from the
	 * server side and have no CannelMicAction counterpart.
	 */
	public enum SwitchMicReason {
		NO_USER_ON_MIC, // 默认值，没有用户正在下麦的状态 
		USER_CANCEL_MIC,  // 用户取消排麦
		USER_CANCEL_WEAK_NET,  // 弱网速取消排麦
		ADMIN_CANEL_MIC,  // admin 取消或禁麦用户
		SERVER_CANCEL_NO_HB,  // 麦用户超时没发心跳被取消 
		SERVER_CANCEL_HB_DIE,  // 心跳不动了
		SERVER_CANCEL_USERLEAVE,  // 用户下线
		SERVER_TIME_END,  // 用户上麦计时结束
		USER_CANCEL_MIC_QUEUE,  // 用户下麦队列
		ADMIN_CANCEL_MIC_QUEUE,  // ADMIN取消麦队列
	}
	public CannelMicAction mAction = CannelMicAction.No;
	public SwitchMicReason mReason = SwitchMicReason.NO_USER_ON_MIC;
	public Rtmp mRtmp = null;
	public String mSongId = "";
	public String mSongName = "";
	public String mSongArtist = "";
	public String mSongDuration = "";
	public String mMedia = "audio";
	/**
	 * Queue position for AdjustMic; values of zero or below are raised to 1 when sending.
	 */
	public int mOrder = 1;
	/**
	 * Filled from the incoming "message" field; the inherited parseOut keeps the raw JSON in
	 * LiveMessage's own mMsg.
	 */
	public String mMsg = "";
	
	/**
	 * The inherited constructor runs first, setting the panel and current user, before the type
	 * picks the MessageKey that goes out as "cmd".
	 */
	public MicMessage(MicType type, Room room) {
		super(room);
		mType = type;
		switch (mType) {
		case ReqMic:
			mKey = MessageKey.Message_ReqMic;
			break;
		case CancelMic:
			mKey = MessageKey.Message_CancelMic;
			break;
		case GetMicList:
			mKey = MessageKey.Message_GetMics;
			break;
		case OpenMic:
			mKey = MessageKey.Message_OpenMic;
			break;
		case CloseMic:
			mKey = MessageKey.Message_CloseMic;
			break;
		case ChangeMic:
			mKey = MessageKey.Message_ChangeMic;
			break;
		case AdjustMic:
			mKey = MessageKey.Message_AdjustMic;
			break;
		case ChangeBanzou:
			mKey = MessageKey.Message_ChangeBanzou;
			break;
		case MultiReqMic:
			mKey = MessageKey.Message_MultiReqMic;
			break;
		case MultiDelMic:
			mKey = MessageKey.Message_MultiDelMic;
			break;
		case MultiCloseMic:
			mKey = MessageKey.Message_MultiCloseMic;
			break;
		case MultiConfirmMic:
			mKey = MessageKey.Message_MultiConfirmMic;
			break;
		case MultiInviteMic:
			mKey = MessageKey.Message_MultiInviteMic;
			break;
		case MultiChangeMic:
			mKey = MessageKey.Message_MultiChangeMic;
			break;
		case MultiOpenMic:
			mKey = MessageKey.Message_MultiOpenMic;
			break;
		case MultiCancelMic:
			mKey = MessageKey.Message_MultiCancelMic;
			break;
		default:
			break;
		}
	}

	/**
	 * Extends the common header only for the types listed; the others, such as GetMicList or
	 * OpenMic, send just cmd, uid and room.
	 */
	@Override
	public SocketMessage getSocketMessage() {
		SocketMessage message = super.getSocketMessage();
		switch (mType) {
		case ReqMic:
		{
			// Sends the requested media type; it defaults to "audio" for a new message.
			if (!TextUtils.isEmpty(mMedia))
				message.pushCommend("media", mMedia);
			// Without an accompaniment id, neither cdata nor any song detail is sent; singer and
			// duration also need a song name.
			if (!TextUtils.isEmpty(mBzid)) {
				message.pushCommend("bzid", mBzid);
				message.pushCommend("cdata", mSongId);
				if (!TextUtils.isEmpty(mSongName)) {
					message.pushCommend("name", mSongName);
					message.pushCommend("singer", mSongArtist);
					message.pushCommend("bztime", mSongDuration);
				}
			}
		}
			break;
		case CancelMic:
		case MultiCancelMic:
		{
			if (!TextUtils.isEmpty(mUid)) {
				message.pushCommend("touid", mUid);
			}
			if (!TextUtils.isEmpty(mMicId)) {
				message.pushCommend("mid", mMicId);
			}
			// Codes sent: OnLine 1, NetError 2, OnLineByAdmin 3, TIME_END 7, OnList 8,
			// OnListByAdmin 9. No has no case, so no "action" field is pushed for it.
			if (mAction != null) 
			{
				switch (mAction)
				{
				case NetError:
					message.pushCommend("action", 2);
					break;
				case OnLine:
					message.pushCommend("action", 1);
					break;
				case OnList:
					message.pushCommend("action", 8);
					break;
					
				case OnLineByAdmin:
					message.pushCommend("action", 3);
					break;
				case OnListByAdmin:
					message.pushCommend("action", 9);
					break;
				case TIME_END:
					message.pushCommend("action", 7);
					break;
				}
			}
		}
			break;
		case AdjustMic:
		{
			if (!TextUtils.isEmpty(mUid)) {
				message.pushCommend("touid", mUid);
			}
			if (!TextUtils.isEmpty(mMicId)) {
				message.pushCommend("mid", mMicId);
			}
			// This also writes the corrected value back into the field, so a later send uses 1 as
			// well.
			if (mOrder <= 0) {
				mOrder = 1;
			}
			message.pushCommend("order", mOrder);
		}
			break;
		case ChangeBanzou:
		{
			// Unlike ReqMic, bzid is pushed here even when it is empty or null.
			message.pushCommend("bzid", mBzid);
			if (!TextUtils.isEmpty(mMicId)) {
				message.pushCommend("mid", mMicId);
			}
			if (!TextUtils.isEmpty(mSongName)) {
				message.pushCommend("name", mSongName);
				message.pushCommend("singer", mSongArtist);
				message.pushCommend("bztime", mSongDuration);
			}
		}
			break;
		case MultiDelMic:
		{
			if (!TextUtils.isEmpty(mUid)) {
				// The multi-room delete and invite commands name their target "destuid", not
				// "touid".
				message.pushCommend("destuid", mUid);
			}
			if (!TextUtils.isEmpty(mMicId)) {
				message.pushCommend("mid", mMicId);
			}
		}
			break;
		case MultiConfirmMic:
		{
			if (!TextUtils.isEmpty(mMedia))
				message.pushCommend("media", mMedia);
		}
			break;
		case MultiInviteMic:
		{
			if (!TextUtils.isEmpty(mMedia))
				message.pushCommend("media", mMedia);
			if (!TextUtils.isEmpty(mUid)) {
				message.pushCommend("destuid", mUid);
			}
		}
			break;
		default:
			break;
		}
		return message;
	}
	/**
	 * Runs the common parse first, then overwrites the mic fields; a null result leaves them
	 * unchanged.
	 */
	@Override
	public void parseOut(JSONObject result) {
		super.parseOut(result);
		// Only mUsers is cleared ahead of parsing; mUser, mBanzou, mUpUser, mDownUser and mRtmp
		// keep earlier values when their keys are missing.
		if (mUsers != null) {
			mUsers = null;
		}
		if (result != null) {
			if (result.has("users")) {
				mUsers = new UserList();
				mUsers.parseUsers(result);
			}
			// A missing action reads as 0, which lands in default and gives NO_USER_ON_MIC; for
			// example action 8 gives USER_CANCEL_MIC_QUEUE.
			int action = result.optInt("action", 0);
			switch (action)
			{
			default:
				mReason = SwitchMicReason.NO_USER_ON_MIC;
				break;
			case 1:
				mReason = SwitchMicReason.USER_CANCEL_MIC;
				break;
				
			case 8:
				mReason = SwitchMicReason.USER_CANCEL_MIC_QUEUE;
				break;
			case 2:
				mReason = SwitchMicReason.USER_CANCEL_WEAK_NET;
				break;
			case 3:
				mReason = SwitchMicReason.ADMIN_CANEL_MIC;
				break;
			case 9:
				mReason = SwitchMicReason.ADMIN_CANCEL_MIC_QUEUE;
				break;
			case 4:
				mReason =SwitchMicReason.SERVER_CANCEL_NO_HB;
				break;	
			case 5:
				mReason = SwitchMicReason.SERVER_CANCEL_HB_DIE;
				break;
				
			case 6:
				mReason = SwitchMicReason.SERVER_CANCEL_USERLEAVE;
				break;	
			case 7:
				mReason = SwitchMicReason.SERVER_TIME_END;
				break;	
				
			}
			
			
			if(result.has("user")){
				mUser = new User();
				mUser.parseUser(result.optJSONObject("user"));
			}
			
			if (result.has("banzou")) {
				mBanzou = new Banzou();
				mBanzou.parseBanzou(result.optJSONObject("banzou"));
			}
			// An empty "up" or "down" object leaves the user unset, which tells apart "no one
			// moved" from a real user.
			if (result.has("up")) {
				JSONObject upjson = result.optJSONObject("up");
				if (upjson.length() > 0) {
					mUpUser = new User();
					mUpUser.parseUser(upjson);
				}
			}
			if (result.has("down")) {
				JSONObject downjson = result.optJSONObject("down");
				if (downjson.length() > 0) {
					mDownUser = new User();
					mDownUser.parseUser(downjson);
				}
			}
			// A missing "media" gives "", not the "audio" default, and "V" is widened to "video".
			// A present "mt" then replaces it, so {"media":"V","mt":"audio"} ends as "audio".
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
			// "cdata" carries the song id that ReqMic sends out under the same key.
			mSongId = result.optString("cdata", "");
			mMsg = result.optString("message");
			mMicId = result.optString("mid", "");
		}
	}
	
	@Override
	public String toString() {
		return "MicMessage type: " + mKey;
	}
}
