/*
 * Base for room user-list fragments that can listen for a refresh broadcast and call the
 * subclass's refreshData when one arrives. The constructor fixes the router, the room and whether
 * to listen. Registration is tried in onCreate and again in onViewCreated, and unregistration runs
 * in both onDestroyView and onDestroy; the mReceiver field keeps these repeat calls from
 * registering or unregistering twice. Subclasses supply initView, initUserList and refreshData.
 */
package cn.symetix.gallavia.room.userlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import cn.symetix.gallavia.room.BaseFragment;
import cn.symetix.gallavia.room.SocketRouter;

import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomUserList;
import com.garretra.kshare.utils.ULog;

public abstract class BaseUserListFragment extends BaseFragment {
    public String TAG = "BaseUserListFragment";
	public static final String USER_LIST_REFRESH_ACTION = "cn.symetix.gallavia.userlist.refresh";
    public SocketRouter mRouter = null;
    Room mRoom = null;
    protected RoomUserList mUserList;
    /**
     * When false, initRefreshReceiver never creates or registers a receiver.
     */
    private boolean mReceiveRefreshData = false;
    public BaseUserListFragment(SocketRouter router, Room room, boolean receiveRef) {
        mRouter = router;
        mRoom = room;
        mReceiveRefreshData = receiveRef;
        // Replaced with the runtime subclass name so each subclass logs under its own tag.
        TAG = this.getClass().getSimpleName();
    }
    public abstract void initView();
    public abstract void initUserList();
    public abstract void refreshData();
    private refreshDataReceiver mReceiver = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRefreshReceiver();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed as well as onCreate because onDestroyView clears mReceiver; when the view is
        // rebuilt from the back stack, onCreate is not called again, so this is where listening
        // resumes.
        initRefreshReceiver();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ULog.d(TAG, "onDestroy");
        unregisterReceiver();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	ULog.d(TAG, "onDestroyView");
    	unregisterReceiver();
    }
    
    public class refreshDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null)
                ULog.d(TAG, "key: "+intent.getStringExtra("message_key"));
            // Runs for any intent matching the filter, whether or not message_key is present.
            refreshData();
        }
    }
    
    private void initRefreshReceiver() {
        if(mReceiveRefreshData && mReceiver == null){
            mReceiver = new refreshDataReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(USER_LIST_REFRESH_ACTION);
            try {
            	if(getActivity() != null)
                getActivity().registerReceiver(mReceiver, filter);
            } catch (Exception e) {
            }
        }
    }
    
    private void unregisterReceiver() {
        try {
            if(mReceiver != null) {
            	if(getActivity() != null)
            	    getActivity().unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception e) {
        }
    }
}
