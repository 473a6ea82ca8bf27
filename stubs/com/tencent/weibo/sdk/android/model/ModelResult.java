// Stand-in for the Tencent Weibo SDK's ModelResult: the answer to an API call, whether it was
// answered and the answer's JSON object.
package com.tencent.weibo.sdk.android.model;

public class ModelResult {

	private final boolean success;
	private final Object obj;

	public ModelResult(boolean success, Object obj) {
		this.success = success;
		this.obj = obj;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getObj() {
		return obj;
	}
}
