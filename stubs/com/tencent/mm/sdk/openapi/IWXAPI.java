// Stand-in for the WeChat SDK's IWXAPI: no WeChat app here and no network. The app counts as not
// installed (supported API 0), so the callers take their own "please install WeChat" path; a
// request is not sent (sendReq answers false) and no answer ever reaches an event handler.
// Made by WXAPIFactory.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** The API level of the installed WeChat app, 0 when there is none. */
	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	/** Hands what the WeChat app sent in an Intent to the handler; false when it holds nothing. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
