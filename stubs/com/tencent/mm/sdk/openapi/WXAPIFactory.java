// Stand-in for the WeChat SDK's WXAPIFactory: makes the IWXAPI stand-in. No WeChat app is
// installed here and nothing goes over the network: isWXAppInstalled is false, the supported API
// is 0, sendReq sends nothing and answers false, and handleIntent finds nothing from WeChat.
// A test (never the app) may call setWXAppInstalledForTest(true) to reach the callers' request
// code: then the app counts as installed with a payment-capable API, and sendReq keeps the last
// request for the test to read (getLastRequestForTest). Even then no payment is made and no
// answer comes back, as no WeChat app exists to make one.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {

	private static volatile boolean sInstalledForTest;
	private static volatile BaseReq sLastRequest;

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
				if (!sInstalledForTest) {
					return false;
				}
				sLastRequest = req;
				return true;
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
		sLastRequest = null;
	}

	/** Test hook: the last request that sendReq took while installed for a test, or null. */
	public static BaseReq getLastRequestForTest() {
		return sLastRequest;
	}
}
