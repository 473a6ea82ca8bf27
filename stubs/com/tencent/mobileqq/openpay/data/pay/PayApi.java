// Stand-in for the QQ wallet SDK's PayApi: the fields of a QQ wallet payment order. checkParams
// really checks that the required fields are filled. No QQ app here to pay it; see IOpenApi.
package com.tencent.mobileqq.openpay.data.pay;

import android.text.TextUtils;

public class PayApi {

	public String appId;
	public String serialNumber;
	public String callbackScheme;
	public String tokenId;
	public String pubAcc;
	public String pubAccHint;
	public String nonce;
	public long timeStamp;
	public String bargainorId;
	public String sig;
	public String sigType;

	/** True when every field that a payment needs is set (the public account ones are optional). */
	public boolean checkParams() {
		return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serialNumber)
				&& !TextUtils.isEmpty(callbackScheme) && !TextUtils.isEmpty(tokenId)
				&& !TextUtils.isEmpty(nonce) && timeStamp > 0 && !TextUtils.isEmpty(bargainorId)
				&& !TextUtils.isEmpty(sig) && !TextUtils.isEmpty(sigType);
	}
}
