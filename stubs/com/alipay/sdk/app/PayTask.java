// Stand-in for the Alipay SDK's PayTask: no Alipay app or service here, so nothing is ever paid.
// pay answers at once in the SDK's result form, resultStatus={...};memo={...};result={...},
// with status 6001 (cancelled): the caller's own "payment failed" path runs.
// Only a test may change the answer, with setResultStatusForTest (the app never calls it): 9000
// (paid) or 8000 (pending). A paid answer carries the order string it was given plus
// &success="true" in its result part, the form in which the caller finds its out_trade_no.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String STATUS_CANCELLED = "6001";

	private static volatile String sResultStatusForTest;

	/**
	 * The activity is ignored here; the real SDK uses it to open its payment screen.
	 */
	public PayTask(Activity activity) {
	}

	/** Blocks in the real SDK; here it answers at once. */
	public String pay(String orderInfo) {
		String status = sResultStatusForTest;
		if (status == null) {
			return "resultStatus={" + STATUS_CANCELLED + "};memo={payment cancelled: no Alipay here};result={}";
		}
		String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
		return "resultStatus={" + status + "};memo={set by a test};result={" + result + "}";
	}

	/** Test hook: the status that the next payments answer; null restores "cancelled". */
	public static void setResultStatusForTest(String resultStatus) {
		sResultStatusForTest = resultStatus;
	}
}
