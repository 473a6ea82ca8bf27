// Stand-in for the WeChat SDK's WXMediaMessage: a shared message and the object it carries.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** What a message carries (for this app: a WXAppExtendObject). */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
}
