/*
 * Fetches a user's offline hall messages. getMyOfflineMessages stores a tag and sends the request,
 * and parseMessages replaces mMessages with ChatMessage objects built from a JSON array.
 */
package com.garretra.kshare.requestobjs;

import cn.symetix.gallavia.room.message.ChatMessage;

import com.garretra.kshare.API.APIKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageList extends RequestObj {
	public List<ChatMessage> mMessages = new ArrayList<ChatMessage>();
	
	public String mTag = null;
	public String mResultTag = null;
	
    public void getMyOfflineMessages(String tag) {
    	mTag = tag;
    	doAPI(APIKey.APIKey_HallOfflineMessage);
    }

    public void parseMessages(JSONArray obj) {
    	// A null or empty array returns early and leaves earlier messages in place, so an empty
    	// response does not clear the list.
    	if (obj == null || obj.length() == 0) {
    		return;
    	}
    	
    	if (mMessages == null) {
    		mMessages = new ArrayList<ChatMessage>();
    	}
    	
    	mMessages.clear();
    	
    	for (int i = 0; i < obj.length(); i ++) {
    		JSONObject item = obj.optJSONObject(i);
    		// Each entry becomes a secret chat message from the hall, and parseOut fills it from
    		// the JSON entry.
    		ChatMessage msg = new ChatMessage(ChatMessage.ChatType.Chat_Secret, null, ChatMessage.ChatSource.In_Hall);
    		msg.parseOut(item);
    		mMessages.add(msg);
    	}
    }
    
    public void clear() {
    	if (mMessages != null) {
    		mMessages.clear();
    	}
    }
}
