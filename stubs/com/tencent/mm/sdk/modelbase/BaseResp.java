// Stand-in for the WeChat SDK's BaseResp: the answer that the WeChat app sends back, with its
// error code. There is no WeChat app here, so no answer ever arrives; see IWXAPI.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
}
