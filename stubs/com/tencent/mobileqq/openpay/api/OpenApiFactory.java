// Stand-in for the QQ wallet SDK's OpenApiFactory: makes the IOpenApi stand-in. No QQ app is
// installed here and nothing goes over the network: the app is not installed, no API is
// supported, execApi sends nothing and answers false, so the callers take their own "install QQ"
// path and nothing is paid.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public final class OpenApiFactory {

	private OpenApiFactory() {
	}

	public static IOpenApi getInstance(Context context, String appId) {
		return new IOpenApi() {
			@Override
			public boolean isMobileQQInstalled() {
				return false;
			}

			@Override
			public boolean isMobileQQSupportApi(String apiName) {
				return false;
			}

			@Override
			public boolean execApi(PayApi api) {
				return false;
			}
		};
	}
}
