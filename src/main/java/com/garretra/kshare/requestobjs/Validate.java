/*
 * Carries the fields of the verification calls. Callers fill phone or mCode, call one of four
 * methods that each only pass an API key to doAPI, and read the answer fields afterwards. These
 * methods reset no fields, so values from an earlier call stay until an answer overwrites them.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

/**
 * 验证: the SMS code sent to a phone (for registering, finding a password and binding) and the
 * picture code asked after a risky sign-in (error 24). Inputs are set on the fields before a call;
 * the answer fills the others.
 */
public class Validate extends RequestObj {

	/** In: the phone the SMS code goes to. */
	public String phone = "";

	/** Out of getSmsCode: the id of the SMS session, sent again with the code. */
	public String smssid = "";

	/** Out of getSmsCode: set when the phone already belongs to a user. */
	public String uid = "";
	public String nickname = "";

	/** Out of getValidCode (and a failed doValidate): the picture code, Base64 encoded. */
	public String mImage = "";

	/** In: the picture code that the user typed. */
	public String mCode = "";

	/** Out of doValidate: the new sign-in token. */
	public String mToken = "";

	public void getSmsCode() {
		doAPI(APIKey.APIKey_GetSmsCode);
	}

	public void getSmsCodeAgain() {
		doAPI(APIKey.APIKey_ReGetSmsCode);
	}

	public void getValidCode() {
		doAPI(APIKey.APIKey_GetValidCode);
	}

	public void doValidate() {
		doAPI(APIKey.APIKey_ValidDate);
	}
}
