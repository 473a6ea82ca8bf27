/*
 * Implementers get the user bound to the tapped row together with its adapter position, so they
 * can act on that user or refresh that row. The interface has no default behaviour.
 */
package cn.symetix.gallavia.room;

import cn.symetix.gallavia.room.message.User;

/**
 * Taps inside a row of the room's user lists (PeopleAdapter, MultiMicPeopleAdapter): the status
 * button, the portrait, the message button and the connect-mic button. Each gets the row's user and
 * its position in the adapter.
 */
public interface UserItemClick {
	void onUserProcessClick(User user, int position);

	void onUserIconClick(User user, int position);

	void onSendMessageClick(User user, int position);

	void onConnectMicClick(User user, int position);
}
