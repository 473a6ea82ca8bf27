/*
 * Base class for tab fragments. It initializes application data on create if needed, reports page
 * start and end to MobclickAgent under the class's simple name on resume and pause, and keeps
 * isRunningInBg current.
 */
package cn.symetix.gallavia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ULog;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentTab extends Fragment{
	public String TAG = "BaseFragmentActivity";
    /**
     * Starts true, so the fragment counts as being in the background until its first onResume.
     */
    public boolean isRunningInBg = true;
    
    public void updateNotify() {};
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = this.getClass().getSimpleName();
        if(!KShareApplication.getInstance().isInitData)
        	KShareApplication.getInstance().initData();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// TAG is the simple class name set in onCreate, so start and end events pair up by that
		// name.
		MobclickAgent.onPageEnd(TAG);
		isRunningInBg = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	    isRunningInBg = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ULog.i(TAG, "onDestroy");
	}
}
