/*
 * Requests a room's user list under Message_GetUsers and, on reply, builds a fresh UserList from
 * the "users" object. getSocketMessage adds nothing to the base message.
 */
package cn.symetix.gallavia.room.message;

import com.garretra.kshare.requestobjs.Room;

import org.json.JSONObject;

public class UserListMessage extends LiveMessage{

	public enum UserType{
		UserList,
	}
	
	public String mBzid = null;
	
	public UserList mUsers = null;

	public UserType mType = UserType.UserList;
	
	public UserListMessage(UserType type, Room room) {
		super(room);
		mType = type;
		switch (type) {
		case UserList:
			mKey = MessageKey.Message_GetUsers;
			break;

		default:
			break;
		}
	}
	
	@Override
	public SocketMessage getSocketMessage() {
		SocketMessage socket = super.getSocketMessage();
		
		return socket;
	}

	@Override
	public void parseOut(JSONObject result) {
		super.parseOut(result);
		// The old list is dropped first, so a reply without "users" leaves mUsers null.
		if(mUsers != null){
			mUsers = null;
		}
		if(result != null && result.has("users")){
			mUsers = new UserList();
			mUsers.parseUsers(result.optJSONObject("users"));
		}
	}
}
