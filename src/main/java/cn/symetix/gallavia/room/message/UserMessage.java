/*
 * Carries user-list, kick and mute requests; the type picks the message key in the constructor.
 * For list requests, getSocketMessage sends page_next and limit from the last parsed reply, so a
 * message reused after parseOut asks for the next page, and a first request sends no paging
 * values. isMore is only stored.
 */
package cn.symetix.gallavia.room.message;

import com.garretra.kshare.requestobjs.Room;

import org.json.JSONObject;

public class UserMessage extends LiveMessage{

	public enum UserMessageType{
		User_List,
		Kick_User,
		Mute_User,
	}
	
	public UserList mUsers = null;
	public UserMessageType mType = UserMessageType.User_List;
	public boolean isMore = false;
	
	public UserMessage(UserMessageType type, Room room) {
		super(room);
		mType = type;
		switch (type) {
		case User_List:
			mKey = MessageKey.Message_GetUsers;
			break;
		case Kick_User:
			mKey = MessageKey.Message_KickUser;
			break;
		case Mute_User:
			mKey = MessageKey.Message_MuteUser;
			break;
		default:
			break;
		}
		isMore = false;
	}
	
	/**
	 * Picks the key the same way as the other constructor and also stores isMore.
	 */
	public UserMessage(UserMessageType type, Room room, boolean isMore) {
		super(room);
		mType = type;
		switch (type) {
		case User_List:
			mKey = MessageKey.Message_GetUsers;
			break;
		case Kick_User:
			mKey = MessageKey.Message_KickUser;
			break;
		case Mute_User:
			mKey = MessageKey.Message_MuteUser;
			break;
		default:
			break;
		}
		this.isMore = isMore;
	}
	
	@Override
	public SocketMessage getSocketMessage() {
		SocketMessage sock = super.getSocketMessage();
		
		switch (mType) {
		case User_List:
			// With no earlier reply, no page or limit is pushed and the server's defaults apply.
			if(mUsers != null){
				sock.pushCommend("page", mUsers.page_next);
				sock.pushCommend("limit", mUsers.limit);
			}
			break;

		default:
			break;
		}
		
		return sock;
	}

	/**
	 * For list messages, result is used without a null check. A new UserList replaces the old one,
	 * so the previous page's users are not kept; a reply without "users" leaves the old list in
	 * place.
	 */
	@Override
	public void parseOut(JSONObject result) {
		super.parseOut(result);
		
		switch (mType) {
		case User_List:
			if(result.has("users")){
				if(mUsers == null){
					mUsers = null;
				}
				mUsers = new UserList();
				mUsers.parseUsers(result.optJSONObject("users"));
			}
			break;

		default:
			break;
		}
	}
}
