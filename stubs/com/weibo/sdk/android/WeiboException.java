// Stand-in for the Sina Weibo SDK's WeiboException: an error answer of the Weibo API. Its message
// is the API's JSON error, so toString() reads "com.weibo.sdk.android.WeiboException: {json}".
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
