/*
 * Base class for the app's fragment activities. On create it registers a receiver for the finish
 * broadcast, initializes application data if needed and sets MainTabHostActivity.isRunning. On
 * destroy it unregisters the receiver. Pause and resume report to MobclickAgent analytics and keep
 * isRunningInBg current. The receiver dispatches by action to the showNotify and showMessageNotify
 * hooks, which subclasses may override, or finishes the activity.
 */
package cn.symetix.gallavia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.utils.ULog;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentActivity extends FragmentActivity{
    public static final String UPDATE_NOTIFY_BROADCAST = "update_notify_broadcast";
    public static final String UPDATE_NOTIFYMESSAGE_BROADCAST = "update_notifymessage_broadcast";
    public static final String FINISH_ACTIVITY_BROADCAST = "finish_activity_broadcast";
    public static final String UPDATE_DOWNLOAD_NOTIFY_BROADCAST = "update_download_notify_broadcast";
	/**
	 * Replaced with the concrete class's simple name in onCreate and used as the log tag.
	 */
	public String TAG = "BaseFragmentActivity";
	public boolean isRunningInBg = false;
	
	/**
	 * Must already be false when onCreate runs for receiver registration to be skipped.
	 */
	public boolean isRegisterUpdateUIReceiver = true;
    private UpdateUIReceiver mUpdateUIReceiver = null;
    
    public void showNotify() {}
    public void showMessageNotify() {}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = this.getClass().getSimpleName();
        registerUpdateUIReceiver(this); 
        // Application data is initialized here only when the application reports it has not yet
        // done so.
        if(!KShareApplication.getInstance().isInitData)
        	KShareApplication.getInstance().initData();
        
        // A static flag read by the receiver, which ignores every broadcast while the flag is
        // false.
        MainTabHostActivity.isRunning = true;
    }

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Stays true from onPause until the next onResume.
		isRunningInBg = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	    isRunningInBg = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ULog.i(TAG, "onDestroy");
		// Does nothing when no receiver is held, for example when registration was turned off.
		unregisterUpdateUIReceiver(this);	
	}
	
	public void processToken(RequestObj mRequestObj){}
	
	 /**
     * Registers the receiver for the finish broadcast, replacing any earlier one.
     */
    public void registerUpdateUIReceiver(Context context) {
        if (mUpdateUIReceiver != null) {
            unregisterUpdateUIReceiver(context);
        }
        if (isRegisterUpdateUIReceiver) {
            mUpdateUIReceiver = new UpdateUIReceiver();
            // Only the finish action is added, so it is the only action this registration
            // delivers.
            IntentFilter filter = new IntentFilter();
            filter.addAction(FINISH_ACTIVITY_BROADCAST);
            context.registerReceiver(mUpdateUIReceiver, filter);
        }
    }

    /**
     * Unregisters the receiver if one is registered.
     */
    public void unregisterUpdateUIReceiver(Context context) {
        if (mUpdateUIReceiver != null) {
            context.unregisterReceiver(mUpdateUIReceiver);
            // Cleared so that a second unregister call does nothing.
            mUpdateUIReceiver = null;
        }
    }
    
    private class UpdateUIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While MainTabHostActivity.isRunning is false, every action is ignored.
            if(MainTabHostActivity.isRunning) {
                ULog.d(TAG, "intent.getAction()=" + intent.getAction());
                if (!TextUtils.isEmpty(action)
                        && action.equals(BaseFragmentActivity.UPDATE_NOTIFY_BROADCAST)) {
                    showNotify();
                } else if (!TextUtils.isEmpty(action)
                        && action.equals(BaseFragmentActivity.UPDATE_NOTIFYMESSAGE_BROADCAST)) {
                    showMessageNotify();
                } else if (!TextUtils.isEmpty(action)
                        && action.equals(BaseFragmentActivity.FINISH_ACTIVITY_BROADCAST)) {
                    if(!(BaseFragmentActivity.this instanceof SimpleLiveRoomActivity)) { // the live room stays open
                        finish(); 
                    }
                } else if (!TextUtils.isEmpty(action)
                        && action.equals(BaseFragmentActivity.UPDATE_DOWNLOAD_NOTIFY_BROADCAST)) {
                    
                }
            }
        }
    }

}
