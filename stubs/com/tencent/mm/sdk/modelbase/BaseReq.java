// Stand-in for the WeChat SDK's BaseReq: the base of a request sent to or from the WeChat app.
// There is no WeChat app here; see IWXAPI.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** The kind of request; the callers switch on 3 (get a message) and 4 (show a message). */
	public abstract int getType();
}
