// Stand-in for the WeChat SDK's WXAppExtendObject: app data carried in a shared message (here
// the room id that a shared room link opens).
package com.tencent.mm.sdk.modelmsg;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;
}
