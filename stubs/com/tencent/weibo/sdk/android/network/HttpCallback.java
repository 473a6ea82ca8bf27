// Stand-in for the Tencent Weibo SDK's HttpCallback: gets the answer (a ModelResult) of a call.
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {

	void onResult(Object object);
}
