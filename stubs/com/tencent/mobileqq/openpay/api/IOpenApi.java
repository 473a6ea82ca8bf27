// Stand-in for the QQ wallet SDK's IOpenApi: no QQ app here, so it counts as not installed and
// nothing is paid; made by OpenApiFactory (see there for the test hook).
package com.tencent.mobileqq.openpay.api;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {

	boolean isMobileQQInstalled();

	boolean isMobileQQSupportApi(String apiName);

	/** Hands a payment to the QQ app; false when it was not sent. */
	boolean execApi(PayApi api);
}
