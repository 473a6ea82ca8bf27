// Stand-in for the QQ wallet SDK's OpenApiFactory: makes the IOpenApi stand-in. No QQ app is
// installed here and nothing goes over the network: the app is not installed, no API is
// supported, execApi sends nothing and answers false, so the callers take their own "install QQ"
// path and nothing is paid. A test (never the app) may call setMobileQQInstalledForTest(true) to
// reach the callers' order code: then QQ counts as installed and supporting "pay", and execApi
// keeps the last order for the test (getLastPayApiForTest). Even then nothing is paid.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public final class OpenApiFactory {

	private static volatile boolean sInstalledForTest;
	private static volatile PayApi sLastPayApi;

	private OpenApiFactory() {
	}

	public static IOpenApi getInstance(Context context, String appId) {
		return new IOpenApi() {
			@Override
			public boolean isMobileQQInstalled() {
				return sInstalledForTest;
			}

			@Override
			public boolean isMobileQQSupportApi(String apiName) {
				return sInstalledForTest && "pay".equals(apiName);
			}

			@Override
			public boolean execApi(PayApi api) {
				if (!sInstalledForTest) {
					return false;
				}
				sLastPayApi = api;
				return true;
			}
		};
	}

	/** Test hook: lets a test count QQ as installed; the app never calls it. */
	public static void setMobileQQInstalledForTest(boolean installed) {
		sInstalledForTest = installed;
		sLastPayApi = null;
	}

	/** Test hook: the last order that execApi took while installed for a test, or null. */
	public static PayApi getLastPayApiForTest() {
		return sLastPayApi;
	}
}
