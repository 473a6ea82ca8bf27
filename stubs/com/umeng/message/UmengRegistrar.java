// Stand-in for Umeng's push UmengRegistrar: no push service here, so the device is never
// registered and its registration id is empty.
package com.umeng.message;

import android.content.Context;

public final class UmengRegistrar {

	private UmengRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}
}
