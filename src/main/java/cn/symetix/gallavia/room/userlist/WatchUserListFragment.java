/*
 * Watcher user-list fragment that passes false for refresh, so no broadcast receiver is ever
 * registered, and leaves every hook empty.
 */
package cn.symetix.gallavia.room.userlist;

import cn.symetix.gallavia.room.SocketRouter;

import com.garretra.kshare.requestobjs.Room;

public class WatchUserListFragment extends BaseUserListFragment {
	
	public WatchUserListFragment(SocketRouter router, Room room) {
        super(router, room, false);
    }

	@Override
	public void initUserList() {
		
	}

	@Override
	public void refreshData() {
		
	}

	@Override
	public void initView() {

	}
	
}
