// Stand-in for the WeChat SDK's ShowMessageFromWX: the WeChat app asking this app to show a
// message that was shared from it. No WeChat app exists here to send one.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class ShowMessageFromWX {

	private ShowMessageFromWX() {
	}

	public static class Req extends BaseReq {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return 4;
		}
	}
}
