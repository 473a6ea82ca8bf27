// Stand-in for the WeChat SDK's WXAPIFactory: makes the IWXAPI stand-in. No WeChat app is
// installed here and nothing goes over the network: isWXAppInstalled is false, the supported API
// is 0, sendReq sends nothing and answers false, and handleIntent finds nothing from WeChat.
// A test (never the app) may call setWXAppInstalledForTest(true) to reach the callers' request
// code: then the app counts as installed with a payment-capable API, and sendReq takes the
// request. Even then no payment is made and no answer comes back, as no WeChat app exists to
// make one.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {

	/**
	 * Read on every call, so setting it also changes IWXAPI objects made earlier; volatile lets a
	 * change made on one thread show on others.
	 */
	private static volatile boolean sInstalledForTest;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return sInstalledForTest;
			}

			@Override
			public boolean isWXAppInstalled() {
				return sInstalledForTest;
			}

			@Override
			public int getWXAppSupportAPI() {
				return sInstalledForTest ? 0x22000001 : 0;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return sInstalledForTest;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}

	/** Test hook: lets a test count WeChat as installed; the app never calls it. */
	public static void setWXAppInstalledForTest(boolean installed) {
		sInstalledForTest = installed;
	}
}
