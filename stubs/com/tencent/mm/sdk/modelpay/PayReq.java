// Stand-in for the WeChat SDK's PayReq: a payment request for the WeChat app. There is no WeChat
// app here, so a payment never starts and nothing is paid; see IWXAPI.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;

	@Override
	public int getType() {
		return 5;
	}
}
