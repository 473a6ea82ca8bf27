// Stand-in for the Sina Weibo SDK's AccountAPI: no Sina Weibo service and no network here, so no
// token can be verified. getUid answers at once, through the caller's listener, that the token is
// refused: onError with the API's JSON error for an expired token (error_code 21332, as in the
// sample that the callers quote), so the caller's own "authorize again" path runs.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class AccountAPI {

	final Oauth2AccessToken token;

	public AccountAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void getUid(RequestListener listener) {
		if (listener != null) {
			// Called on the caller's thread before getUid returns; the SDK answers later, after
			// its request.
			listener.onError(new WeiboException("{\"request\":\"/2/account/get_uid.json\",\"error_code\":\"21332\","
					+ "\"error\":\"no Sina Weibo service here: token not accepted\"}"));
		}
	}
}
