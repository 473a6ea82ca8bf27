/*
 * Responds to a connectivity broadcast by running NetWorkUtil's checks, logging the NO_NETWORK,
 * MOBLE_NET and ONLYWAP values, and showing a long toast when isSwitch3GNetwork reports true.
 * Broadcasts with any other action are ignored.
 */
package cn.symetix.gallavia.http.netconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.symetix.gonghui.R;

import com.garretra.kshare.utils.NetWorkUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

/**
 * 网络状态变化广播接收器: registered by KShareApplication for CONNECTIVITY_ACTION. Refreshes the
 * network flags NetWorkUtil caches and, when the phone moves onto mobile data, tells the user that
 * playing goes over the mobile network now.
 */
public class NetApnChangeReceiver extends BroadcastReceiver {

	public static final String TAG = "NetApnChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		// The return values are not used; the log line below reads NetWorkUtil's fields only after
		// these calls have run.
		NetWorkUtil.isNetworkState(context);
		NetWorkUtil.getNetWorkInfoType(context);
		// MOBLE_NET is written before the log line and before isSwitch3GNetwork, so both see the
		// value for the new network.
		NetWorkUtil.MOBLE_NET = NetWorkUtil.is3GNetwork(context);
		ULog.d(TAG, "network changed, no network: " + NetWorkUtil.NO_NETWORK + "; mobile: " + NetWorkUtil.MOBLE_NET
				+ "; wap: " + NetWorkUtil.ONLYWAP);
		if (NetWorkUtil.isSwitch3GNetwork(context)) {
			Toaster.showLongToast(R.string.net_3g_status_tip);
		}
	}
}
