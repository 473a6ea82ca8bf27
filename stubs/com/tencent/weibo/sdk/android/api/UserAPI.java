// Stand-in for the Tencent Weibo SDK's UserAPI: no Tencent Weibo service and no network here, so
// no token can be verified. The stand-in holds no authorization (isAuthorizeExpired is true), and
// getUserInfo answers at once, through the caller's callback, that the token is refused: an
// answered result whose JSON has ret 3 (authorization failed) and a msg, so the caller's own
// "authorize again" path runs.
package com.tencent.weibo.sdk.android.api;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAPI {

	final AccountModel account;

	public UserAPI(AccountModel account) {
		this.account = account;
	}

	public boolean isAuthorizeExpired(Context context) {
		return true;
	}

	public void getUserInfo(Context context, String format, HttpCallback callback, Class<?> targetClass,
			int resultType) {
		JSONObject refused = new JSONObject();
		try {
			refused.put("ret", 3);
			refused.put("msg", "no Tencent Weibo service here: token not accepted");
		} catch (JSONException e) {
			// put with a plain key and value does not fail
		}
		if (callback != null) {
			// The callback runs on the calling thread before getUserInfo returns; the SDK answers
			// only after its network request.
			callback.onResult(new ModelResult(true, refused));
		}
	}
}
