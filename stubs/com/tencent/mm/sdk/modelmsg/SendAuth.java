// Stand-in for the WeChat SDK's SendAuth: the sign-in exchange with the WeChat app. Only the
// answer is used here (its code is traded for a token); no WeChat app exists to send one.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Resp extends BaseResp {
		/** The one-time code that the server trades for an access token. */
		public String code;
	}
}
