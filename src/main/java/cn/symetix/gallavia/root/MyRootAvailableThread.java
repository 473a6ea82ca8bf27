/*
 * Checks root access on its own thread, saves a positive result as the allows-use-root preference
 * and logs the outcome. It then passes the result to doSomething, which does nothing here and is
 * meant for subclasses to override.
 */
package cn.symetix.gallavia.root;

import android.content.Context;

import com.garretra.kshare.utils.ULog;

public class MyRootAvailableThread extends Thread {

    private static final String TAG = "MyRootAvailableThread";

    public Context mContext;

    public MyRootAvailableThread(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        boolean isSuccess = Root.isRootAvailable();
        if(isSuccess) {
            RootUtils.setAllowsUseRoot(mContext, isSuccess);
            ULog.d(TAG, "Root授权成功！");
        } else {
            ULog.d(TAG, "Root授权被拒绝！");
        }

        doSomething(isSuccess);
    }

    public void doSomething(boolean isRoot) {

    }
}
