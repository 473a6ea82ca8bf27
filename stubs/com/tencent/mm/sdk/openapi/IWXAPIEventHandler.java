// Stand-in for the WeChat SDK's IWXAPIEventHandler: receives what the WeChat app sends back
// through IWXAPI.handleIntent. With no WeChat app here, nothing is delivered.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
