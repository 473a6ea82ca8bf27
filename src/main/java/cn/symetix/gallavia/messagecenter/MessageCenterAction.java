/*
 * Lists the broadcast actions the message center sends, with their action strings;
 * createCenterAction maps a string back to one case-insensitively, returning MessageCenter_Null
 * for empty or unknown text.
 */
package cn.symetix.gallavia.messagecenter;

import android.text.TextUtils;

public enum MessageCenterAction {

	MessageCenter_Null("__null__"), 
	MessageCenter_Private("private_message");

	private final String mKey;

	private MessageCenterAction(String msg) {
		mKey = msg;
	}

	public String getValue() {
		return mKey;
	}

	public static MessageCenterAction createCenterAction(String msg) {

		if (!TextUtils.isEmpty(msg)) {
			for (MessageCenterAction action : MessageCenterAction.values()) {
				if (action.mKey.equalsIgnoreCase(msg)) {
					return action;
				}
			}
		}

		return MessageCenterAction.MessageCenter_Null;
	}
}
