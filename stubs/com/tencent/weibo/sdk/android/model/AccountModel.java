// Stand-in for the Tencent Weibo SDK's AccountModel: holds a signed-in account's access token.
package com.tencent.weibo.sdk.android.model;

public class AccountModel {

	final String accessToken;

	public AccountModel(String accessToken) {
		this.accessToken = accessToken;
	}
}
